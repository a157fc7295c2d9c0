/*
 * Stands in for ClusterJ: part of a small replacement that does the work on MariaDB through JDBC.
 */
package com.mysql.clusterj;

/**
 * A row of the table that a subclass names in table(). Its columns are read from the live table
 * when the session makes the instance; a table without a primary key has one more, hidden column
 * named "$PK" that is never written.
 */
public abstract class DynamicObject {
    ColumnMetadata[] columns;
    Object[] values;

    public abstract String table();

    public ColumnMetadata[] columnMetadata() {
        return columns;
    }

    public void set(int columnNumber, Object value) {
        values[columnNumber] = value;
    }
}
