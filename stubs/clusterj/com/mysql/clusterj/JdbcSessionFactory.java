/*
 * Stands in for ClusterJ: part of a small replacement that does the work on MariaDB through JDBC.
 */
package com.mysql.clusterj;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Opens one JDBC connection per session, as root without a password, and keeps the column lists
 * of the tables it has read.
 */
class JdbcSessionFactory implements SessionFactory {
    private final String url;
    final Map<String, ColumnMetadata[]> columnCache = new ConcurrentHashMap<>();

    JdbcSessionFactory(String hostPort) {
        this.url = "jdbc:mariadb://" + hostPort + "/";
    }

    @Override
    public Session getSession(String databaseName) {
        try {
            Connection connection = DriverManager.getConnection(url + databaseName, "root", "");
            return new JdbcSession(this, connection, databaseName);
        } catch (SQLException e) {
            throw new ClusterJDatastoreException("Could not open a session on " + databaseName, e);
        }
    }

    @Override
    public Session getSession() {
        // In this stub, getSession() with no arguments always throws, unlike ClusterJ, where it
        // returns a session built from the factory's own properties.
        throw new UnsupportedOperationException();
    }

    @Override
    public Session getSession(Map properties) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Integer> getConnectionPoolSessionCounts() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() {
        // In this stub, close() always throws, unlike ClusterJ, where it closes the factory and
        // its connections to the cluster.
        throw new UnsupportedOperationException();
    }

    @Override
    public void reconnect(int timeout) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void reconnect() {
        throw new UnsupportedOperationException();
    }

    @Override
    public State currentState() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setRecvThreadCPUids(short[] cpuids) {
        throw new UnsupportedOperationException();
    }

    @Override
    public short[] getRecvThreadCPUids() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setRecvThreadActivationThreshold(int threshold) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getRecvThreadActivationThreshold() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dropSessionCache() {
        throw new UnsupportedOperationException();
    }
}
