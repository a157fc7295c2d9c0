/*
 * Stands in for ClusterJ: part of a small replacement that does the work on MariaDB through JDBC.
 */
package com.mysql.clusterj;

public interface Transaction {
    void begin();

    void commit();

    void rollback();

    boolean isActive();
}
