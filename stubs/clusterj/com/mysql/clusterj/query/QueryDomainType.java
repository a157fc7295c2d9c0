/*
 * Stands in for ClusterJ: part of a small replacement that does the work on MariaDB through JDBC.
 */
package com.mysql.clusterj.query;

public interface QueryDomainType<E> extends QueryDefinition<E> {
    /**
     * The column of a property, by the property's name.
     */
    PredicateOperand get(String propertyName);

    PredicateOperand param(String parameterName);

    QueryDomainType<E> where(Predicate predicate);
}
