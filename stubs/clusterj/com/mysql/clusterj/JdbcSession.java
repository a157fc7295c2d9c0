/*
 * Stands in for ClusterJ: part of a small replacement that does the work on MariaDB through JDBC.
 */
package com.mysql.clusterj;

import com.mysql.clusterj.annotation.Column;
import com.mysql.clusterj.annotation.PersistenceCapable;
import com.mysql.clusterj.annotation.PrimaryKey;
import com.mysql.clusterj.query.QueryBuilder;
import com.mysql.clusterj.query.QueryDefinition;
import com.mysql.clusterj.query.QueryDomainType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * A session on one database over one JDBC connection. DynamicObject subclasses map the table they
 * name with the columns read from the live table; interfaces map the table and columns that their
 * annotations name.
 */
class JdbcSession implements Session, QueryBuilder {
    private static final String HIDDEN_PK_COLUMN_NAME = "$PK";
    private static final int NO_SUCH_TABLE = 1146;
    private static final Map<Class<?>, Mapping> MAPPINGS = new ConcurrentHashMap<>();

    private final JdbcSessionFactory factory;
    private final Connection connection;
    private final String databaseName;
    private final JdbcTransaction transaction = new JdbcTransaction();

    JdbcSession(JdbcSessionFactory factory, Connection connection, String databaseName) {
        this.factory = factory;
        this.connection = connection;
        this.databaseName = databaseName;
    }

    @Override
    public <T> T newInstance(Class<T> cls) {
        if (DynamicObject.class.isAssignableFrom(cls)) {
            DynamicObject row = (DynamicObject) create(cls);
            row.columns = columns(row.table());
            row.values = new Object[row.columns.length];
            return cls.cast(row);
        }
        return cls.cast(Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[] {cls},
            new MappedInstance(mapping(cls))));
    }

    @Override
    public <T> T savePersistent(T instance) {
        write(instance, true);
        return instance;
    }

    @Override
    public <T> T makePersistent(T instance) {
        write(instance, false);
        return instance;
    }

    /**
     * In this stub release keeps no resources and just hands the instance back; ClusterJ's release
     * frees what the session holds for the instance, after which the instance should no longer be
     * used.
     */
    @Override
    public <T> T release(T instance) {
        return instance;
    }

    /**
     * No instance cache exists in this stub, so nothing is kept for reuse, unlike ClusterJ, which
     * can return the instance to the session's cache.
     */
    @Override
    public <T> T releaseCache(T instance, Class<?> t) {
        return instance;
    }

    /**
     * Forgets the cached columns of the type's table, so the next instance reads them again.
     */
    @Override
    public String unloadSchema(Class<?> type) {
        String table = DynamicObject.class.isAssignableFrom(type)
            ? ((DynamicObject) create(type)).table() : mapping(type).table;
        factory.columnCache.remove(databaseName + "." + table);
        return table;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        return this;
    }

    @Override
    public <T> QueryDomainType<T> createQueryDefinition(Class<T> cls) {
        return new JdbcQuery<>(this, cls, mapping(cls));
    }

    @Override
    public <T> Query<T> createQuery(QueryDefinition<T> queryDefinition) {
        return (JdbcQuery<T>) queryDefinition;
    }

    @Override
    public Transaction currentTransaction() {
        return transaction;
    }

    @Override
    public void close() {
        try {
            if (transaction.active) {
                transaction.rollback();
            }
            connection.close();
        } catch (SQLException e) {
            throw datastoreException(e);
        }
    }

    @Override
    public void closeCache() {
        close();
    }

    @Override
    public void closeCache(boolean clearInstances) {
        close();
    }

    @Override
    public boolean isClosed() {
        try {
            return connection.isClosed();
        } catch (SQLException e) {
            throw datastoreException(e);
        }
    }

    <T> List<T> select(Class<T> cls, Mapping mapping, String where, List<Object> parameters) {
        String sql = "SELECT * FROM " + quote(mapping.table) + " WHERE " + where;
        try (PreparedStatement statement = prepare(sql, parameters);
             ResultSet resultSet = statement.executeQuery()) {
            List<T> result = new ArrayList<>();
            while (resultSet.next()) {
                T instance = newInstance(cls);
                MappedInstance mapped = (MappedInstance) Proxy.getInvocationHandler(instance);
                for (String column : mapping.columns.values()) {
                    mapped.values.put(column, resultSet.getObject(column));
                }
                result.add(instance);
            }
            return result;
        } catch (SQLException e) {
            throw datastoreException(e);
        }
    }

    Mapping mapping(Class<?> cls) {
        return MAPPINGS.computeIfAbsent(cls, Mapping::new);
    }

    /**
     * Inserts the instance; with upsert, a row of the same primary key is updated instead.
     */
    private void write(Object instance, boolean upsert) {
        String table;
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        if (instance instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) instance;
            table = row.table();
            for (int i = 0; i < row.columns.length; i++) {
                String name = row.columns[i].name();
                if (!name.equals(HIDDEN_PK_COLUMN_NAME)) {
                    columns.add(name);
                    values.add(row.values[i]);
                }
                if (row.columns[i].isPrimaryKey()) {
                    keys.add(name);
                }
            }
        } else {
            MappedInstance mapped = (MappedInstance) Proxy.getInvocationHandler(instance);
            table = mapped.mapping.table;
            columns.addAll(mapped.values.keySet());
            values.addAll(mapped.values.values());
            keys.addAll(mapped.mapping.keys);
        }
        String sql = "INSERT INTO " + quote(table)
            + " (" + columns.stream().map(JdbcSession::quote).collect(Collectors.joining(", "))
            + ") VALUES (" + columns.stream().map(column -> "?").collect(Collectors.joining(", ")) + ")";
        if (upsert) {
            List<String> updates = columns.stream().filter(column -> !keys.contains(column))
                .map(column -> quote(column) + " = VALUES(" + quote(column) + ")")
                .collect(Collectors.toList());
            if (updates.isEmpty()) {
                updates.add(quote(columns.get(0)) + " = " + quote(columns.get(0)));
            }
            sql += " ON DUPLICATE KEY UPDATE " + String.join(", ", updates);
        }
        try (PreparedStatement statement = prepare(sql, values)) {
            statement.executeUpdate();
        } catch (SQLException e) {
            throw datastoreException(e);
        }
    }

    /**
     * The table's columns in column order. A table without a primary key gets the hidden key
     * column last.
     */
    private ColumnMetadata[] columns(String table) {
        ColumnMetadata[] cached = factory.columnCache.get(databaseName + "." + table);
        if (cached != null) {
            return cached;
        }
        String sql = "SELECT c.COLUMN_NAME, s.INDEX_NAME IS NOT NULL FROM information_schema.COLUMNS c"
            + " LEFT JOIN information_schema.STATISTICS s ON s.TABLE_SCHEMA = c.TABLE_SCHEMA"
            + " AND s.TABLE_NAME = c.TABLE_NAME AND s.COLUMN_NAME = c.COLUMN_NAME AND s.INDEX_NAME = 'PRIMARY'"
            + " WHERE c.TABLE_SCHEMA = ? AND c.TABLE_NAME = ? ORDER BY c.ORDINAL_POSITION";
        List<ColumnMetadata> columns = new ArrayList<>();
        try (PreparedStatement statement = prepare(sql, List.of(databaseName, table));
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                columns.add(new ColumnMetadata(resultSet.getString(1), resultSet.getBoolean(2)));
            }
        } catch (SQLException e) {
            throw datastoreException(e);
        }
        if (columns.isEmpty()) {
            throw new ClusterJDatastoreException("No such table existed: " + databaseName + "." + table);
        }
        if (columns.stream().noneMatch(ColumnMetadata::isPrimaryKey)) {
            columns.add(new ColumnMetadata(HIDDEN_PK_COLUMN_NAME, true));
        }
        ColumnMetadata[] result = columns.toArray(new ColumnMetadata[0]);
        factory.columnCache.put(databaseName + "." + table, result);
        return result;
    }

    private PreparedStatement prepare(String sql, List<Object> parameters) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < parameters.size(); i++) {
            statement.setObject(i + 1, parameters.get(i));
        }
        return statement;
    }

    private static <T> T create(Class<T> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot instantiate " + cls, e);
        }
    }

    static String quote(String identifier) {
        return "`" + identifier.replace("`", "``") + "`";
    }

    private ClusterJDatastoreException datastoreException(SQLException e) {
        if (e.getErrorCode() == NO_SUCH_TABLE) {
            return new ClusterJDatastoreException("No such table existed: " + e.getMessage(), e);
        }
        return new ClusterJDatastoreException(e.getMessage(), e);
    }

    /**
     * The table, property to column map and key columns of an annotated interface.
     */
    static class Mapping {
        final String table;
        final Map<String, String> columns = new LinkedHashMap<>();
        final List<String> keys = new ArrayList<>();

        Mapping(Class<?> cls) {
            table = cls.getAnnotation(PersistenceCapable.class).table();
            for (Method method : cls.getMethods()) {
                Column column = method.getAnnotation(Column.class);
                if (column != null) {
                    columns.put(property(method.getName()), column.name());
                    if (method.isAnnotationPresent(PrimaryKey.class)) {
                        keys.add(column.name());
                    }
                }
            }
        }

        String column(String property) {
            return columns.get(property);
        }

        static String property(String accessor) {
            return Character.toLowerCase(accessor.charAt(3)) + accessor.substring(4);
        }
    }

    /**
     * Holds the column values of one instance of an annotated interface.
     */
    private static class MappedInstance implements InvocationHandler {
        final Mapping mapping;
        final Map<String, Object> values = new LinkedHashMap<>();

        MappedInstance(Mapping mapping) {
            this.mapping = mapping;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (name.startsWith("set") && args != null && args.length == 1) {
                values.put(mapping.column(Mapping.property(name)), args[0]);
                return null;
            }
            if (name.startsWith("get") && args == null) {
                return convert(values.get(mapping.column(Mapping.property(name))), method.getReturnType());
            }
            switch (name) {
                case "toString":
                    return mapping.table + values;
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    throw new UnsupportedOperationException(name);
            }
        }

        private static Object convert(Object value, Class<?> type) {
            if (value == null && type.isPrimitive()) {
                value = 0;
            }
            if (!(value instanceof Number)) {
                return value;
            }
            Number number = (Number) value;
            if (type == short.class || type == Short.class) {
                return number.shortValue();
            } else if (type == int.class || type == Integer.class) {
                return number.intValue();
            } else if (type == long.class || type == Long.class) {
                return number.longValue();
            } else if (type == double.class || type == Double.class) {
                return number.doubleValue();
            }
            return value;
        }
    }

    private class JdbcTransaction implements Transaction {
        private boolean active;

        @Override
        public void begin() {
            try {
                connection.setAutoCommit(false);
                active = true;
            } catch (SQLException e) {
                throw datastoreException(e);
            }
        }

        /**
         * A failed commit leaves the transaction active, so the caller can still roll it back.
         */
        @Override
        public void commit() {
            try {
                connection.commit();
                active = false;
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                throw datastoreException(e);
            }
        }

        @Override
        public void rollback() {
            try {
                active = false;
                connection.rollback();
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                throw datastoreException(e);
            }
        }

        @Override
        public boolean isActive() {
            return active;
        }
    }

    /**
     * Every operation from here to the end throws UnsupportedOperationException in this stub,
     * whereas ClusterJ's Session implements primary-key lookup, loading, bulk and single deletes
     * and updates, flushing, partition keys, lock modes and instance-cache control. Code run
     * against this stub can only create, insert, upsert and query rows.
     */
    @Override
    public <T> T find(Class<T> clazz, Object key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T newInstance(Class<T> clazz, Object keyValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T load(T instance) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Boolean found(Object instance) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void persist(Object instance) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterable<?> makePersistentAll(Iterable<?> instances) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> void deletePersistent(Class<T> clazz, Object key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deletePersistent(Object instance) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove(Object instance) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> int deletePersistentAll(Class<T> clazz) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deletePersistentAll(Iterable<?> instances) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updatePersistent(Object instance) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updatePersistentAll(Iterable<?> instances) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterable<?> savePersistentAll(Iterable<?> instances) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void flush() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setPartitionKey(Class<?> clazz, Object instance) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setLockMode(LockMode lockmode) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void markModified(Object instance, String fieldname) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> void dropInstanceCache(Class<?> t) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dropInstanceCache() {
        throw new UnsupportedOperationException();
    }
}
