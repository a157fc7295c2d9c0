/*
 * Holds configuration keys and their default values as constants. Each key joins a private section
 * prefix to a property name, so in the XML file read by ConfigurationBuilder a key such as
 * service.ronDbThreadNumber addresses a ronDbThreadNumber element nested inside service. Callers
 * pass a key together with its default to a Configuration getter, as OnlineFS does for the metrics
 * port and both thread counts. The class is final and has only a private constructor.
 */
package com.ixlenex.onlinefs.conf;

public final class OnlineFSConf {

  /**
   * The trailing dot is what separates section and property. Without it, service and threadNumber
   * would merge into a single flat key that the nested XML element no longer matches.
   */
  private static final String SERVICE_PREFIX = "service.";
  public static final String SERVICE_THREAD_NUMBER = SERVICE_PREFIX + "threadNumber";
  /**
   * These defaults are boxed Integer values. Passing one to getInt(String, int) unboxes it, so a
   * null here would throw NullPointerException at the call site.
   */
  public static final Integer SERVICE_THREADS_DEFAULT = 10;
  public static final String SERVICE_RON_DB_THREAD_NUMBER = SERVICE_PREFIX + "ronDbThreadNumber";
  /**
   * OnlineFS creates a fixed pool of this size but submits one fewer consumer to it, running the
   * last one on the main thread. The value must be at least 1, because
   * Executors.newFixedThreadPool rejects 0 with IllegalArgumentException.
   */
  public static final Integer SERVICE_RON_DB_THREAD_NUMBER_DEFAULT = 10;
  public static final String SERVICE_VECTOR_DB_THREAD_NUMBER = SERVICE_PREFIX + "vectorDbThreadNumber";
  /**
   * All of these consumers run in the pool. A value of 0 makes newFixedThreadPool throw
   * IllegalArgumentException before any thread starts, and main logs it and exits.
   */
  public static final Integer SERVICE_VECTOR_DB_THREAD_NUMBER_DEFAULT = 5;
  public static final String SERVICE_REPORTING_QUEUE_SIZE = SERVICE_PREFIX + "reportingQueueSizePerThread";
  public static final Integer SERVICE_REPORTING_QUEUE_SIZE_DEFAULT = 100;
  public static final String SERVICE_GET_SESSION_RETRY_SLEEP_MS = SERVICE_PREFIX + "getSessionRetrySleepMs";
  public static final Integer SERVICE_GET_SESSION_RETRY_SLEEP_MS_DEFAULT = 100;
  public static final String SERVICE_MAX_BLACKLIST_SIZE = SERVICE_PREFIX + "maxBlacklistSize";
  public static final Integer SERVICE_MAX_BLACKLIST_SIZE_DEFAULT = 100;
  public static final String SERVICE_FEATURE_GROUP_CACHE_MAX_SIZE = SERVICE_PREFIX + "maxFeatureGroupCacheSize";
  public static final Integer SERVICE_FEATURE_GROUP_CACHE_MAX_SIZE_DEFAULT = 1000;
  public static final String SERVICE_FEATURE_STORE_CACHE_MAX_SIZE = SERVICE_PREFIX + "maxFeatureStoreCacheSize";
  public static final Integer SERVICE_FEATURE_STORE_CACHE_MAX_SIZE_DEFAULT = 1000;
  public static final String SERVICE_FEATURE_VIEW_CACHE_MAX_SIZE = SERVICE_PREFIX + "maxFeatureViewCacheSize";
  public static final Integer SERVICE_FEATURE_VIEW_CACHE_MAX_SIZE_DEFAULT = 1000;
  public static final String SERVICE_FEATURE_GROUP_CACHE_EXPIRE = SERVICE_PREFIX + "featureGroupCacheExpire";
  public static final Integer SERVICE_FEATURE_GROUP_CACHE_EXPIRE_DEFAULT = 30;
  public static final String SERVICE_FEATURE_STORE_CACHE_EXPIRE = SERVICE_PREFIX + "featureStoreCacheExpire";
  public static final Integer SERVICE_FEATURE_STORE_CACHE_EXPIRE_DEFAULT = 30;
  public static final String SERVICE_FEATURE_VIEW_CACHE_EXPIRE = SERVICE_PREFIX + "featureViewCacheExpire";
  public static final Integer SERVICE_FEATURE_VIEW_CACHE_EXPIRE_DEFAULT = 10;
  /**
   * Several defaults in this section are strings rather than numbers: pool size, cached sessions,
   * reconnect timeout, maximum transactions and cached instances. Whoever reads them must use a
   * string getter or convert the value. The batch size default is an Integer, and the two cache
   * flags below are primitive booleans.
   */
  private static final String RONDB_PREFIX = "rondb.";
  public static final String RONDB_CONNECTION_STR = RONDB_PREFIX + "connectionString";
  public static final String RONDB_CONNECTION_STR_DEFAULT = "127.0.0.1:1186";
  public static final String RONDB_BATCH_SIZE = RONDB_PREFIX + "batchSize";
  public static final Integer RONDB_BATCH_SIZE_DEFAULT = 1000;
  public static final String RONDB_CONNECTION_POOL_SIZE = RONDB_PREFIX + "poolSize";
  public static final String RONDB_CONNECTION_POOL_SIZE_DEFAULT = "1";
  public static final String RONDB_MAX_CACHED_SESSIONS = RONDB_PREFIX + "maxCachedSessions";
  public static final String RONDB_MAX_CACHED_SESSIONS_DEFAULT = "20";
  public static final String RONDB_RECONNECT_TIMEOUT = RONDB_PREFIX + "reconnectTimeout";
  public static final String RONDB_RECONNECT_TIMEOUT_DEFAULT = "5";
  public static final String RONDB_CONNECTION_MAX_TRANSACTIONS = RONDB_PREFIX + "maxTransactions";
  public static final String RONDB_CONNECTION_MAX_TRANSACTIONS_DEFAULT = "1024";
  public static final String RONDB_CONNECTION_MAX_CACHED_INSTANCES =
      RONDB_PREFIX + "maxCachedInstances";
  public static final String RONDB_CONNECTION_MAX_CACHED_INSTANCES_DEFAULT = "1024";
  public static final String RONDB_USE_DYNAMIC_OBJECT_CACHE = RONDB_PREFIX + "useDynamicObjectCache";
  public static final boolean RONDB_USE_DYNAMIC_OBJECT_CACHE_DEFAULT = true;
  public static final String RONDB_USE_SESSION_CACHE = RONDB_PREFIX + "useSessionCache";
  public static final boolean RONDB_USE_SESSION_CACHE_DEFAULT = true;
  /**
   * The two file name defaults are bare relative names with no directory part.
   */
  private static final String KAFKA_PREFIX = "kafka.";
  public static final String KAFKA_PROPERTIES_FILE = KAFKA_PREFIX + "propertiesFile";
  public static final String KAFKA_PROPERTIES_FILE_DEFAULT = "onlinefs-kafka.properties";
  public static final String KAFKA_PROPERTIES_FILE_VECTOR_DB = KAFKA_PREFIX + "propertiesFileVectorDb";
  public static final String KAFKA_PROPERTIES_FILE_VECTOR_DB_DEFAULT = "onlinefs-kafka-vector-db.properties";
  private static final String KAFKA_CONSUMER_PREFIX = "kafkaConsumer.";
  public static final String KAFKA_CONSUMER_TOPIC_PATTERN =
      KAFKA_CONSUMER_PREFIX + "topicPattern";
  /**
   * As a regular expression, the default accepts any name ending in _onlinefs. Matched against a
   * whole name, it accepts sales_onlinefs but not sales_onlinefs_old, since .* may only consume
   * the part before the suffix.
   */
  public static final String KAFKA_CONSUMER_TOPIC_PATTERN_DEFAULT = ".*_onlinefs";
  public static final String KAFKA_CONSUMER_TOPIC_LIST = KAFKA_CONSUMER_PREFIX + "topicList";
  public static final String KAFKA_CONSUMER_TOPIC_LIST_DEFAULT = "";
  public static final String KAFKA_CONSUMER_POLL_TIMEOUT_MS =
      KAFKA_CONSUMER_PREFIX + "pollTimeoutMs";
  /**
   * This default is a Long, unlike the Integer defaults above, so it fits a getLong call. The
   * value is one second.
   */
  public static final Long KAFKA_CONSUMER_POLL_TIMEOUT_MS_DEFAULT = 1000L;
  private static final String HOPSWORKS_PREFIX = "hopsworks.";
  public static final String HOPSWORKS_URL = HOPSWORKS_PREFIX + "url";
  public static final String HOPSWORKS_URL_DEFAULT = "https://hopsworks.glassfish.service.consul:8182";
  /**
   * Both defaults here are bare file names with no directory part.
   */
  public static final String HOPSWORKS_TRUSTSTORE_LOCATION = HOPSWORKS_PREFIX + "trustStoreLocation";
  public static final String HOPSWORKS_TRUSTSTORE_LOCATION_DEFAULT = "trustStore.jks";
  public static final String HOPSWORKS_TOKEN_LOCATION = HOPSWORKS_PREFIX + "tokenLocation";
  public static final String HOPSWORKS_TOKEN_LOCATION_DEFAULT = "token";
  private static final String OPENSEARCH_PREFIX = "opensearch.";
  public static final String OPENSEARCH_HOST = OPENSEARCH_PREFIX + "host";
  public static final String OPENSEARCH_HOST_DEFAULT = "https://elastic.service.consul:9200";
  public static final String OPENSEARCH_USER_NAME = OPENSEARCH_PREFIX + "userName";
  public static final String OPENSEARCH_USER_NAME_DEFAULT = "onlinefs";
  public static final String OPENSEARCH_PASSWORD = OPENSEARCH_PREFIX + "password";
  public static final String OPENSEARCH_PASSWORD_DEFAULT = "CHANGE_ME_PASSWORD";
  private static final String METRICS_PREFIX = "metrics.";
  /**
   * OnlineFS starts the Prometheus HTTPServer on this port, 12800 by default, before any consumer
   * is created. If the port is already taken, the IOException aborts startup.
   */
  public static final String METRICS_PORT = METRICS_PREFIX + "port";
  public static final Integer METRICS_PORT_DEFAULT = 12800;

  private OnlineFSConf() {}
}
