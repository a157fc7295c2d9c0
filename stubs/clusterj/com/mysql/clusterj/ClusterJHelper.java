/*
 * Stands in for ClusterJ: part of a small replacement that does the work on MariaDB through JDBC.
 */
package com.mysql.clusterj;

import java.util.Map;

public class ClusterJHelper {

    private ClusterJHelper() {
    }

    /**
     * com.mysql.clusterj.connectstring is taken as host:port of the MariaDB server.
     */
    public static SessionFactory getSessionFactory(Map<?, ?> properties) {
        return new JdbcSessionFactory((String) properties.get("com.mysql.clusterj.connectstring"));
    }
}
