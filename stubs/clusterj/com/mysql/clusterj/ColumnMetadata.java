/*
 * Stands in for ClusterJ: part of a small replacement that does the work on MariaDB through JDBC.
 */
package com.mysql.clusterj;

/**
 * One column of a table, in the table's column order.
 */
public class ColumnMetadata {
    private final String name;
    private final boolean primaryKey;

    ColumnMetadata(String name, boolean primaryKey) {
        this.name = name;
        this.primaryKey = primaryKey;
    }

    public String name() {
        return name;
    }

    boolean isPrimaryKey() {
        return primaryKey;
    }
}
