/*
 * Stands in for ClusterJ: part of a small replacement that does the work on MariaDB through JDBC.
 */
package com.mysql.clusterj.query;

public interface QueryBuilder {
    <T> QueryDomainType<T> createQueryDefinition(Class<T> cls);
}
