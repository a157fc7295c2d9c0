package com.mysql.clusterj;

import com.mysql.clusterj.query.QueryBuilder;
import com.mysql.clusterj.query.QueryDefinition;

/**
 * A Session provides services to find, delete, save, and query persistent
 * instances. It also provides services to manage the session.
 */

public interface Session extends AutoCloseable {

    /**
     * The builder from this session creates the QueryDefinition that is later passed to
     * createQuery on the same session.
     */
    public QueryBuilder getQueryBuilder();

    /**
     * The returned Query has the same type parameter as the definition, so its results are
     * instances of T without a cast.
     */
    public <T> Query<T> createQuery(QueryDefinition<T> queryDefinition);

    /**
     * Load the unique persistent instance using the primary key.
     *
     * @param clazz the class of the persistent instance
     * @param key the primary key
     * @return the persistent instance
     */
    public <T> T find(Class<T> clazz, Object key);

    /**
     * Create a new instance of the class to be persistent. The primary key is not filled, allowing it
     * to be specified later. Can be used to insert multiple persistent instances with the same
     * class and different field values without creating a new instance for each one.
     * @param clazz the class of the persistent instance
     * @return the new instance (not persistent and key is not set)
     */
    public <T> T newInstance(Class<T> clazz);

    /** 
     * Create a new instance of the class and fill the primary key that will be used by
     * makePersistent. Can be used to insert multiple persistent instances with the same
     * class and different field values without creating a new instance for each one.
     * @param clazz the class of the persistent instance
     * @param keyValue the source of the primary key for the new instance
     * @return a new instance with primary key filled
     */
    public <T> T newInstance(Class<T> clazz, Object keyValue);

    /**
     * Insert a new instance in persistent store. The class of the instance has to be part of the domain model.
     * @param instance the new instance
     */
    public <T> T makePersistent(T instance);

    /**
     * Load an instance.
     * @param instance the new instance
     */
    public <T> T load(T instance);

    /**
     * Check if an instance with the same identity is loaded.
     * @param instance the new instance
     */
    public Boolean found(Object instance);

    /**
     * Insert the instance in persistent store.
     * @param instance the new instance
     */
    public void persist(Object instance);

    /**
     * Insert new instances in persistent store. The classes of the instances have to be part of the domain model.
     * @param instances the array of new instances
     */
    public Iterable<?> makePersistentAll(Iterable<?> instances);

    /**
     * Delete a persistent instance by class and primary key.
     * @param clazz the class of the persistent instance
     * @param key the primary key
     */
    public <T> void deletePersistent(Class<T> clazz, Object key);

    /**
     * Delete a persistent instance by identity.
     * @param instance the instance of the class of the persistent instance with the key of the instance to be deleted
     */
    public void deletePersistent(Object instance);

    /* drop an instance from the cache */
    public void remove(Object instance);

    /**
     * Delete all persistent instances by class.
     * @param clazz the class of the persistent instance
     */
    public <T> int deletePersistentAll(Class<T> clazz);

    /**
     * Delete multiple persistent instances by class and primary key.
     * @param instances the instances that declare the class of the persistent instance and the primary key
     */
    public void deletePersistentAll(Iterable<?> instances);

    /**
     * Update persistent instance using primary key. The primary can be managed, in which case it's state is updated. The primary can be transient, instance state is not.
     * @param instance the transient instance with primary key set
     */
    public void updatePersistent(Object instance);

    /**
     * Update multiple instances using primary keys. The instances can be managed or transient.
     * @param instances the instances with primary keys set
     */
    public void updatePersistentAll(Iterable<?> instances);

    /**
     * Persist the instance with the given search key with values from another instance
     */
    public <T> T savePersistent(T instance);

    /**
     * Persist the instances with the given search keys with values from other instances
     */
    public Iterable<?> savePersistentAll(Iterable<?> instances);

    /**
     * Get the current transaction. The same transaction may be used over
     * multiple transaction sessions until closed.
     * @return the current transaction
     */
    public Transaction currentTransaction();

    /**
     * Close the session. Closing the session will close the
     * transaction if one is bound to this session.
     */
    @Override
    public void close();

    /**
     * Close the cache and optionally clear all the instances in the cache.
     * @param clearInstances whether or not to clear all the instances from the cache
     */
    public void closeCache(boolean clearInstances);

    /** Close the cache and not clear all the instances in the cache.
     *
     */
    public void closeCache();

    /**
     * Is this Session closed?
     * @return true if this Session is closed. False if it's open.
     */
    public boolean isClosed();

    /**
     * Flush all pending changes to the database.
     * If there is a transaction, the changes are flushed to the database, but are not committed.
     * If there is no transaction, the updates are sent to the database as multiple implicit transactions (e.g. each update is committed individually).
     */
    public void flush();

    /**
     * Set the partition key columns for a table to be used subsequently for all operations on that table within this session.
     * @param clazz the persistent or primary-key interface annotated to be a table with partition key columns annotated
     * @param instance the instance containing values of partition key columns of a table to be fetched in the current transaction
     */
    public void setPartitionKey(Class<?> clazz, Object instance);

    /** Set the lock mode for reading an instance.
     *  @param lockmode The LockMode.
     */
    public void setLockMode(LockMode lockmode);

    /** Mark the field as modified. 
     *  @param instance The domain instance
     *  @param fieldname The name of the field to mark as modified.
     */
    public void markModified(Object instance, String fieldname);

    /** Unload the schema for the domain object. This is only required if the schema
     * is altered to avoid stale cache.
     * @param type the class for the Domain Object of the cached schema to be invalidated.
     * @return the name of the reloaded table
     */
    public String unloadSchema(Class<?> type);

    /** Release the instance from the instance cache. This removes the instance from the
     * Session level cache but retains the internal knowledge of paths. If the instance
     * exists, the instance is detached; first the changes are reverted, then the state
     * is set to DELETED, and finally the instance is detached the same as other detached instances.
     * @param instance the domain instance
     * @return the released Domain Object
     */
    public <T> T release(T instance);

    /** Release the instance from the instance cache and the path cache.
     * If the instance exists, the instance is detached; first the changes are reverted, then the state
     * is set to DELETED, and finally the instance is detached the same as other detached instances.
     * @param instance the domain instance
     * @param t the domain class (or proxy class) of the instance
     * @return the released Domain Object
     */
    public <T> T releaseCache(T instance, Class<?> t);

    /**
     * Drop the instance cache of one table.
     * The table to be released is specified using the appropriate persistence capable interface.
     * @param t the persistence capable interface of the table
     */
    public <T> void dropInstanceCache(Class<?> t);

    /**
     * Drop the instance cache of all tables.
     */
    public void dropInstanceCache();
}
