/*
 * Stands in for ClusterJ: part of a small replacement that does the work on MariaDB through JDBC.
 */
package com.mysql.clusterj;

/**
 * A database error. A missing table reads "No such table existed".
 */
public class ClusterJDatastoreException extends RuntimeException {
    public ClusterJDatastoreException(String message) {
        super(message);
    }

    public ClusterJDatastoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
