/*
 * Stands in for ClusterJ: part of a small replacement that does the work on MariaDB through JDBC.
 */
package com.mysql.clusterj;

import java.util.List;

public interface Query<E> {
    void setParameter(String parameterName, Object value);

    List<E> getResultList();
}
