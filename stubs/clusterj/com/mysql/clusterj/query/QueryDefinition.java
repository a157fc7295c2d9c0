/*
 * Stands in for ClusterJ: part of a small replacement that does the work on MariaDB through JDBC.
 */
package com.mysql.clusterj.query;

/**
 * A query on the table of E, handed to Session.createQuery.
 */
public interface QueryDefinition<E> {
}
