/*
 * Stands in for ClusterJ: part of a small replacement that does the work on MariaDB through JDBC.
 */
package com.mysql.clusterj;

public enum LockMode {
    READ_COMMITTED,
    SHARED,
    EXCLUSIVE
}
