/*
 * Stands in for ClusterJ: part of a small replacement that does the work on MariaDB through JDBC.
 */
package com.mysql.clusterj;

import com.mysql.clusterj.query.Predicate;
import com.mysql.clusterj.query.PredicateOperand;
import com.mysql.clusterj.query.QueryDomainType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A query on an annotated interface's table; its predicates become a parameterised WHERE clause.
 */
class JdbcQuery<E> implements QueryDomainType<E>, Query<E> {
    private final JdbcSession session;
    private final Class<E> cls;
    private final JdbcSession.Mapping mapping;
    private final Map<String, Object> parameters = new HashMap<>();
    private Condition where;

    JdbcQuery(JdbcSession session, Class<E> cls, JdbcSession.Mapping mapping) {
        this.session = session;
        this.cls = cls;
        this.mapping = mapping;
    }

    @Override
    public PredicateOperand get(String propertyName) {
        return new Condition(JdbcSession.quote(mapping.column(propertyName)), List.of());
    }

    @Override
    public PredicateOperand param(String parameterName) {
        return new Condition("?", List.of(parameterName));
    }

    @Override
    public QueryDomainType<E> where(Predicate predicate) {
        where = (Condition) predicate;
        return this;
    }

    @Override
    public void setParameter(String parameterName, Object value) {
        parameters.put(parameterName, value);
    }

    @Override
    public List<E> getResultList() {
        // Unset parameter names are looked up as null and bound as SQL NULL in this stub, whereas
        // ClusterJ refuses to run a query while any parameter is still unbound.
        return session.select(cls, mapping, where.sql,
            where.parameterNames.stream().map(parameters::get).collect(Collectors.toList()));
    }

    /**
     * A piece of SQL and the names of the parameters it takes, in order.
     */
    private static class Condition implements Predicate, PredicateOperand {
        final String sql;
        final List<String> parameterNames;

        Condition(String sql, List<String> parameterNames) {
            this.sql = sql;
            this.parameterNames = parameterNames;
        }

        @Override
        public Predicate equal(PredicateOperand other) {
            return join(" = ", (Condition) other);
        }

        @Override
        public Predicate and(Predicate other) {
            return join(" AND ", (Condition) other);
        }

        private Condition join(String operator, Condition other) {
            List<String> names = new ArrayList<>(parameterNames);
            names.addAll(other.parameterNames);
            return new Condition("(" + sql + operator + other.sql + ")", names);
        }
    }
}
