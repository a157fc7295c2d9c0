/*
 * Process-wide helper that consumers use to write feature rows to RonDB through ClusterJ and to an
 * OpenSearch vector database; initInstance must build it once from the service Configuration, and
 * getInstance then returns that same object. Three Guava loading caches fetch feature group,
 * feature store and feature view metadata from the Hopsworks APIs when first asked for. The
 * feature group loader downloads the Avro schema, rewrites complex fields as bytes, builds a datum
 * reader and makes ClusterJ reload the table schema. Sessions come from one lazily built
 * SessionFactory, and a gauge counts those taken by getSession and not yet returned through
 * closeSession. Prometheus metrics and Avro logical-type conversions live here so every caller
 * shares them.
 */
package com.ixlenex.onlinefs.rondb;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.EvictingQueue;
import com.ixlenex.onlinefs.conf.OnlineFSConf;
import com.ixlenex.onlinefs.handler.Embedding;
import com.ixlenex.onlinefs.handler.Row;
import com.ixlenex.onlinefs.hopsworks.HopsworksCacheKey;
import com.ixlenex.onlinefs.hopsworks.api.FeatureGroupApi;
import com.ixlenex.onlinefs.hopsworks.api.FeatureStoreApi;
import com.ixlenex.onlinefs.hopsworks.api.FeatureViewApi;
import com.ixlenex.onlinefs.hopsworks.api.SchemaApi;
import com.ixlenex.onlinefs.hopsworks.dto.FeatureGroupDto;
import com.ixlenex.onlinefs.hopsworks.dto.FeatureStoreDto;
import com.ixlenex.onlinefs.hopsworks.dto.FeatureViewDto;
import com.ixlenex.onlinefs.hopsworks.dto.SubjectDto;
import com.ixlenex.onlinefs.util.LogArgument;
import com.ixlenex.onlinefs.util.LogArgumentKey;
import com.ixlenex.onlinefs.util.LoggingUtils;
import com.ixlenex.onlinefs.util.OnlineFeatureStoreException;
import com.mysql.clusterj.ClusterJHelper;
import com.mysql.clusterj.Session;
import com.mysql.clusterj.SessionFactory;

import io.hops.hopsworks.vectordb.VectorDatabase;
import io.hops.hopsworks.vectordb.VectorDatabaseFactory;
import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Summary;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javassist.CannotCompileException;
import javassist.NotFoundException;

import org.apache.avro.Conversions;
import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.data.TimeConversions;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;
import org.apache.commons.configuration2.Configuration;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class SharedCommitHelper {

  private final static Logger LOGGER = LoggerFactory.getLogger(SharedCommitHelper.class);

  /**
   * Namespaces are expected to contain this text; getDatabaseName keeps everything before its
   * first occurrence.
   */
  private static final String FEATURE_STORE_SUFFIX = "_featurestore.db";

  // Singleton
  private static SharedCommitHelper instance = null;

  /**
   * Generates one row class per database and table; dynamicObjects below holds the results keyed
   * by "db_table" so each class is generated at most once.
   */
  protected ClassGenerator classGenerator;
  // With dynamic objects
  protected final ConcurrentHashMap<String, Class<?>> dynamicObjects = new ConcurrentHashMap<>();

  /**
   * Stays null until the first getSessionFactory call, which builds it from sessionProperties.
   */
  private SessionFactory sessionFactory;
  private Properties sessionProperties;
  private Properties vectorDatabaseProperties;
  /**
   * Used only by recordProcessingTime, so metric updates run off the flushing thread.
   */
  private ThreadPoolExecutor timeThreadPool;
  /**
   * Pause in milliseconds between failed attempts in getSession.
   */
  private Integer getSessionRetrySleepMs;
  /**
   * Created on the first getVectorDatabase call from vectorDatabaseProperties.
   */
  private VectorDatabase vectorDatabase;

  /**
   * Keys are strings that HopsworksCacheKey.parseKey splits into project, feature store, subject
   * and feature group ids.
   */
  private LoadingCache<String, HopsworksMetadata> featureGroupMap;
  private LoadingCache<Integer, FeatureStoreDto> featureStoreMap;
  private LoadingCache<String, List<FeatureViewDto>> featureViewMap;
  /**
   * Subject ids whose feature group lookup failed with the not-found error matched in the feature
   * group loader; bounded, so the oldest ids drop out once it is full.
   */
  private Queue<Integer> subjectBlacklist;

  /**
   * Avro types that convertComplexType stores as bytes when they appear in a field's union.
   */
  private final List<Schema.Type> complexTypes = new ArrayList<>(Arrays.asList(Schema.Type.ARRAY, Schema.Type.MAP,
    Schema.Type.RECORD));

  /**
   * Each metric registers itself with the Prometheus default registry when this object is built,
   * and registering the same name twice fails, so a second instance in one JVM would fail here.
   */
  private final Counter successCounter = Counter.build().name("onlinefs_clusterj_success_write_counter")
    .labelNames("feature_group_id")
    .help("Number of ndb success row writes").register();
  private final Counter errorCounter = Counter.build().name("onlinefs_clusterj_error_write_counter")
    .labelNames("feature_group_id")
    .help("Number of ndb error row writes").register();
  /**
   * Labelled by database name; getSession increments it and each close path decrements it with the
   * same label.
   */
  private final Gauge sessionGauge = Gauge.build().name("onlinefs_clusterj_session").labelNames("db")
    .help("Number of open sessions")
    .register();

  /**
   * Row count and byte totals are added in bulk per feature group by recordProcessingTime.
   */
  private final Counter rowFeatureGroupCounter = Counter.build().name("onlinefs_row_counter").labelNames("feature_group_id")
    .help("Number of messages seen for each feature group")
    .register();
  private final Counter rowFeatureGroupBytesCounter = Counter.build().name("onlinefs_row_total_bytes")
    .labelNames("feature_group_id")
    .help("Total bytes of row in kafka message.")
    .register();
  /**
   * Quantiles are tracked within 1% error; recordProcessingTime feeds both summaries only from
   * every tenth row.
   */
  private final  Summary featureGroupDeserTimeSummary = Summary.build()
    .quantile(0.5D, 0.01D)
    .quantile(0.9D, 0.01D)
    .quantile(0.95D, 0.01D)
    .quantile(0.99D, 0.01D)
    .name("onlinefs_row_deserialization_time").labelNames("feature_group_id")
    .help("Total time to deserialize a row in seconds.")
    .register();
  private final Summary featureGroupProcessingTimeSummary = Summary.build()
    .quantile(0.5D, 0.01D)
    .quantile(0.9D, 0.01D)
    .quantile(0.95D, 0.01D)
    .quantile(0.99D, 0.01D)
    .name("onlinefs_row_processing_time").labelNames("feature_group_id")
    .help("Total time needed from reading row from Kafka until committed to RonDB in seconds.")
    .register();

  /**
   * Shared Avro logical-type conversions handed out by the getters at the end of the class.
   */
  private final Conversions.DecimalConversion decimalConversion = new Conversions.DecimalConversion();
  private final TimeConversions.TimestampMicrosConversion timestampConversion =
    new TimeConversions.TimestampMicrosConversion();
  private final TimeConversions.DateConversion dateConversion = new TimeConversions.DateConversion();

  /**
   * These flags choose between ClusterJ's cached and plain paths in releaseSessionObject and
   * closeSession.
   */
  private boolean useDynamicObjectCache;
  private boolean useSessionCache;

  // Singleton
  public static SharedCommitHelper getInstance() {
    // getInstance works only after initInstance has run.
    if (instance == null) {
      throw new NullPointerException("SharedCommitHelper not initialized.");
    }
    return instance;
  }

  public static void initInstance(Configuration conf) {
    // A second call throws instead of replacing the helper, so caches, sessions and metrics stay
    // shared by all callers.
    if (instance == null) {
      instance = new SharedCommitHelper(conf);
      LoggingUtils.log(LOGGER, Level.INFO, "SharedCommitHelper initialized");
    } else {
      throw new UnsupportedOperationException("SharedCommitHelper can only be initialized once.");
    }
  }

  protected SharedCommitHelper(Configuration conf) {
    this.classGenerator = new ClassGenerator();

    // Initialize threadpool used to report processing time
    int threadNumber = conf.getInt(OnlineFSConf.SERVICE_THREAD_NUMBER, OnlineFSConf.SERVICE_THREADS_DEFAULT);
    // One core thread that can grow to threadNumber. A bounded LinkedBlockingQueue only adds
    // threads once it is full: with threadNumber 4 and a reporting queue size of 100, 400 tasks
    // wait before more threads start. When the queue and all threads are busy, CallerRunsPolicy
    // runs the report on the submitting thread.
    this.timeThreadPool = new ThreadPoolExecutor(1, threadNumber,
            30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(conf.getInt(OnlineFSConf.SERVICE_REPORTING_QUEUE_SIZE,
                    OnlineFSConf.SERVICE_REPORTING_QUEUE_SIZE_DEFAULT) * threadNumber),
            new ThreadPoolExecutor.CallerRunsPolicy());

    this.getSessionRetrySleepMs = conf.getInt(OnlineFSConf.SERVICE_GET_SESSION_RETRY_SLEEP_MS,
            OnlineFSConf.SERVICE_GET_SESSION_RETRY_SLEEP_MS_DEFAULT);

    // Initialize rondb properties
    this.useDynamicObjectCache = conf.getBoolean(OnlineFSConf.RONDB_USE_DYNAMIC_OBJECT_CACHE,
            OnlineFSConf.RONDB_USE_DYNAMIC_OBJECT_CACHE_DEFAULT);
    this.useSessionCache = conf.getBoolean(OnlineFSConf.RONDB_USE_SESSION_CACHE,
            OnlineFSConf.RONDB_USE_SESSION_CACHE_DEFAULT);
    // ClusterJ reads these properties only once, when getSessionFactory first builds the factory;
    // changing them afterwards has no effect.
    sessionProperties = new Properties();
    sessionProperties.setProperty("com.mysql.clusterj.connection.pool.size",
            conf.getString(OnlineFSConf.RONDB_CONNECTION_POOL_SIZE,
                    OnlineFSConf.RONDB_CONNECTION_POOL_SIZE_DEFAULT));
    sessionProperties.setProperty("com.mysql.clusterj.max.cached.sessions",
            conf.getString(OnlineFSConf.RONDB_MAX_CACHED_SESSIONS,
                    OnlineFSConf.RONDB_MAX_CACHED_SESSIONS_DEFAULT));
    sessionProperties.setProperty("com.mysql.clusterj.max.cached.instances",
            conf.getString(OnlineFSConf.RONDB_CONNECTION_MAX_CACHED_INSTANCES,
                    OnlineFSConf.RONDB_CONNECTION_MAX_CACHED_INSTANCES_DEFAULT));
    sessionProperties.setProperty("com.mysql.clusterj.connection.reconnect.timeout",
            conf.getString(OnlineFSConf.RONDB_RECONNECT_TIMEOUT,
                    OnlineFSConf.RONDB_RECONNECT_TIMEOUT_DEFAULT));
    sessionProperties.setProperty("com.mysql.clusterj.max.transactions",
            conf.getString(OnlineFSConf.RONDB_CONNECTION_MAX_TRANSACTIONS,
                    OnlineFSConf.RONDB_CONNECTION_MAX_TRANSACTIONS_DEFAULT));
    sessionProperties.setProperty(
            "com.mysql.clusterj.connectstring",
            conf.getString(OnlineFSConf.RONDB_CONNECTION_STR,
                    OnlineFSConf.RONDB_CONNECTION_STR_DEFAULT));

    // Passed one by one to VectorDatabaseFactory in getVectorDatabase.
    vectorDatabaseProperties = new Properties();
    vectorDatabaseProperties.setProperty("opensearch.host", conf.getString(OnlineFSConf.OPENSEARCH_HOST,
            OnlineFSConf.OPENSEARCH_HOST_DEFAULT));
    vectorDatabaseProperties.setProperty("opensearch.userName", conf.getString(OnlineFSConf.OPENSEARCH_USER_NAME,
            OnlineFSConf.OPENSEARCH_USER_NAME_DEFAULT));
    vectorDatabaseProperties.setProperty("opensearch.password", conf.getString(OnlineFSConf.OPENSEARCH_PASSWORD,
            "<opensearch-password>"));
    vectorDatabaseProperties.setProperty("hopsworks.trustStoreLocation", conf.getString(
            OnlineFSConf.HOPSWORKS_TRUSTSTORE_LOCATION, OnlineFSConf.HOPSWORKS_TRUSTSTORE_LOCATION_DEFAULT));

    int featureGroupCacheMaxSize = conf.getInt(OnlineFSConf.SERVICE_FEATURE_GROUP_CACHE_MAX_SIZE,
            OnlineFSConf.SERVICE_FEATURE_GROUP_CACHE_MAX_SIZE_DEFAULT);
    int featureGroupCacheExpire = conf.getInt(OnlineFSConf.SERVICE_FEATURE_GROUP_CACHE_EXPIRE,
            OnlineFSConf.SERVICE_FEATURE_GROUP_CACHE_EXPIRE_DEFAULT);
    // Entries are dropped after the configured number of minutes since loading, or when the size
    // limit is reached, so changed schemas are picked up on the next load.
    this.featureGroupMap = CacheBuilder.newBuilder()
            .maximumSize(featureGroupCacheMaxSize)
            .expireAfterWrite(featureGroupCacheExpire, TimeUnit.MINUTES)
            .removalListener((RemovalNotification<String, HopsworksMetadata> notification)-> {
                // The listener only logs the ids carried in the evicted key.
                HopsworksCacheKey key = HopsworksCacheKey.parseKey(notification.getKey());
                LoggingUtils.log(LOGGER, Level.DEBUG, "Invalidating cache for schema",
                        new LogArgument(LogArgumentKey.PROJECT_ID, key.getSubKey(HopsworksCacheKey.SubKey.PROJECT_ID)),
                        new LogArgument(LogArgumentKey.FEATURE_STORE_ID, key.getSubKey(
                                HopsworksCacheKey.SubKey.FEATURE_STORE_ID)),
                        new LogArgument(LogArgumentKey.SUBJECT_ID, key.getSubKey(HopsworksCacheKey.SubKey.SUBJECT_ID)),
                        new LogArgument(LogArgumentKey.FEATURE_GROUP_ID, key.getSubKey(
                                HopsworksCacheKey.SubKey.FEATURE_GROUP_ID)));
            })
            .build(new CacheLoader<String, HopsworksMetadata>() {

                @Override
                public HopsworksMetadata load(String key) throws Exception {
                    // Every subkey must parse as an int; otherwise NumberFormatException fails the
                    // load, and the cache stores nothing for the key.
                    HopsworksCacheKey cacheKey = HopsworksCacheKey.parseKey(key);
                    Integer projectId = Integer.parseInt(cacheKey.getSubKey(HopsworksCacheKey.SubKey.PROJECT_ID));
                    Integer featureStoreId = Integer.parseInt(cacheKey.getSubKey(HopsworksCacheKey.SubKey.FEATURE_STORE_ID));
                    Integer featureGroupId = Integer.parseInt(cacheKey.getSubKey(HopsworksCacheKey.SubKey.FEATURE_GROUP_ID));
                    Integer subjectId = Integer.parseInt(cacheKey.getSubKey(HopsworksCacheKey.SubKey.SUBJECT_ID));

                    HopsworksMetadata metadata = new HopsworksMetadata();
                    FeatureGroupDto featureGroupDto;
                    try {
                        featureGroupDto = FeatureGroupApi.getFeatureGroupById(projectId, featureStoreId, featureGroupId);

                        LoggingUtils.log(LOGGER, Level.DEBUG, "Retrieved feature group",
                                new LogArgument(LogArgumentKey.PROJECT_ID, projectId),
                                new LogArgument(LogArgumentKey.FEATURE_STORE_ID, featureStoreId),
                                new LogArgument(LogArgumentKey.FEATURE_GROUP_ID, featureGroupId));
                    } catch (IOException e) {
                        // If the feature group has been deleted:
                        // 1. Add the subject id to the blacklist
                        // 2. Throw exception to invalidate cache and stop consumer
                        if (e.getMessage().contains("error: 404 errorCode=270009")) {
                            // Goes through getInstance rather than this object, so the load
                            // depends on initInstance having finished.
                            SharedCommitHelper.getInstance().getSubjectBlacklist().add(subjectId);
                        }
                        // Rethrowing means no value is cached for the key; the caller sees the
                        // failure on every get until the lookup succeeds.
                        throw e;
                    }
                    metadata.setFeatureGroupDto(featureGroupDto);

                    // Retrieve the original schema
                    Schema originalSchema = getAvroSchema(projectId, subjectId);
                    // The original schema is kept as well, because embedding features below need
                    // the field types as they were before complex fields became bytes.
                    Schema convertedSchema = convertComplexType(originalSchema, featureGroupDto);

                    // If the feature group has an embedding index, add it to the metadata
                    FeatureGroupDto.EmbeddingDto embeddingDto = featureGroupDto.getEmbeddingIndex();
                    // Embedding metadata is added only for feature groups with an embedding index;
                    // for all others getEmbedding stays null.
                    if (embeddingDto != null) {
                        Embedding embedding = new Embedding();
                        embedding.setColPrefix(embeddingDto.getColPrefix());
                        embedding.setIndexName(embeddingDto.getIndexName());

                        // Keyed by feature name; Collectors.toMap throws IllegalStateException if
                        // two embedding features share a name.
                        embedding.setFeatures(embeddingDto.getFeatures().stream()
                                .map(feature -> new Embedding.EmbeddingFeature(
                                        feature.getName(),
                                        originalSchema.getField(feature.getName()).schema()))
                                .collect(Collectors.toMap(
                                        Embedding.EmbeddingFeature::getName,
                                        ef -> ef)));

                        // update primary key and bytes features in the embedded index fg
                        String colPrefix = embedding.getColPrefix() == null ? "" : embedding.getColPrefix();
                        // Each primary key name gets the column prefix, so with prefix "emb_" a
                        // primary feature "id" becomes "emb_id"; a null prefix is treated as
                        // empty.
                        metadata.getFeatureGroupDto().setPrimaryKeyWithPrefix(featureGroupDto.getFeatures()
                                .stream()
                                .filter(FeatureGroupDto.FeatureDto::getPrimary)
                                .map(feature -> colPrefix + feature.getName())
                                .collect(Collectors.toList()));
                        // Assumes every converted field is a union with at least two branches and
                        // checks branch 1. Complex fields were turned into null|bytes above, so
                        // they are listed here together with fields that were bytes to begin with.
                        metadata.getFeatureGroupDto().setBytesFieldsWithPrefix(convertedSchema.getFields()
                                .stream()
                                .filter(f -> f.schema().getTypes().get(1).getType().equals(Schema.Type.BYTES))
                                .map(Schema.Field::name)
                                .map(field -> colPrefix + field)
                                .collect(Collectors.toSet()));
                        metadata.setEmbedding(embedding);
                    }

                    // Record name and namespace pass through convertComplexType unchanged, so they
                    // still give the RonDB table and database.
                    String tableName = convertedSchema.getName();
                    String dbName = getDatabaseName(convertedSchema.getNamespace());

                    // force ndb api to read the latest schema for this feature group
                    unloadSchema(dbName, tableName);

                    // The reader decodes with the converted schema, so complex fields come out as
                    // raw bytes and not as nested records, maps or arrays.
                    DatumReader<GenericRecord> datumReader = new GenericDatumReader<>(convertedSchema);
                    metadata.setSchema(convertedSchema);
                    metadata.setDatumReader(datumReader);
                    return metadata;
                }
            });

    int featureStoreCacheMaxSize = conf.getInt(OnlineFSConf.SERVICE_FEATURE_STORE_CACHE_MAX_SIZE,
            OnlineFSConf.SERVICE_FEATURE_STORE_CACHE_MAX_SIZE_DEFAULT);
    int featureStoreCacheExpire = conf.getInt(OnlineFSConf.SERVICE_FEATURE_STORE_CACHE_EXPIRE,
            OnlineFSConf.SERVICE_FEATURE_STORE_CACHE_EXPIRE_DEFAULT);
    // Keyed by project id; the loader returns that project's feature store.
    this.featureStoreMap = CacheBuilder.newBuilder()
            .maximumSize(featureStoreCacheMaxSize)
            .expireAfterWrite(featureStoreCacheExpire, TimeUnit.MINUTES)
            .removalListener((RemovalNotification<Integer, FeatureStoreDto> notification)-> {
              // Only logs the project and feature store ids of the evicted entry.
              Integer projectId = notification.getKey();
              FeatureStoreDto featureStoreDto = notification.getValue();
              LoggingUtils.log(LOGGER, Level.DEBUG, "Invalidating cache for feature store",
                      new LogArgument(LogArgumentKey.PROJECT_ID, projectId),
                      new LogArgument(LogArgumentKey.FEATURE_STORE_ID, featureStoreDto.getFeaturestoreId()));
            })
            .build(new CacheLoader<Integer, FeatureStoreDto>() {

              @Override
              public FeatureStoreDto load(Integer projectId) throws Exception {
                  return FeatureStoreApi.getProjectFeatureStore(projectId);
              }
            });

    int featureViewCacheMaxSize = conf.getInt(OnlineFSConf.SERVICE_FEATURE_VIEW_CACHE_MAX_SIZE,
            OnlineFSConf.SERVICE_FEATURE_VIEW_CACHE_MAX_SIZE_DEFAULT);
    int featureViewCacheExpire = conf.getInt(OnlineFSConf.SERVICE_FEATURE_VIEW_CACHE_EXPIRE,
            OnlineFSConf.SERVICE_FEATURE_VIEW_CACHE_EXPIRE_DEFAULT);
    // Same key format as featureGroupMap, with its own size and expiry settings.
    this.featureViewMap = CacheBuilder.newBuilder()
            .maximumSize(featureViewCacheMaxSize)
            .expireAfterWrite(featureViewCacheExpire, TimeUnit.MINUTES)
            .removalListener((RemovalNotification<String, List<FeatureViewDto>> notification) -> {
                HopsworksCacheKey key = HopsworksCacheKey.parseKey(notification.getKey());
                LoggingUtils.log(LOGGER, Level.DEBUG, "Invalidating cache for feature view",
                        new LogArgument(LogArgumentKey.PROJECT_ID, key.getSubKey(HopsworksCacheKey.SubKey.PROJECT_ID)),
                        new LogArgument(LogArgumentKey.FEATURE_STORE_ID, key.getSubKey(
                                HopsworksCacheKey.SubKey.FEATURE_STORE_ID)),
                        new LogArgument(LogArgumentKey.SUBJECT_ID, key.getSubKey(HopsworksCacheKey.SubKey.SUBJECT_ID)),
                        new LogArgument(LogArgumentKey.FEATURE_GROUP_ID, key.getSubKey(
                                HopsworksCacheKey.SubKey.FEATURE_GROUP_ID)));
            })
            .build(new CacheLoader<String, List<FeatureViewDto>>() {

                @Override
                public List<FeatureViewDto> load(String key) throws Exception {
                    HopsworksCacheKey cacheKey = HopsworksCacheKey.parseKey(key);
                    // Only project, feature store and feature group ids are read here; the subject
                    // id in the key is ignored by this loader.
                    Integer projectId = Integer.parseInt(cacheKey.getSubKey(HopsworksCacheKey.SubKey.PROJECT_ID));
                    Integer featureGroupId =
                            Integer.parseInt(cacheKey.getSubKey(HopsworksCacheKey.SubKey.FEATURE_GROUP_ID));
                    Integer featureStoreId =
                            Integer.parseInt(cacheKey.getSubKey(HopsworksCacheKey.SubKey.FEATURE_STORE_ID));
                    return FeatureViewApi.getFeatureViewsByFeatureGroupId(projectId, featureStoreId, featureGroupId)
                            .getItems();
                }
            });

    int maxBlacklistSize = conf.getInt(OnlineFSConf.SERVICE_MAX_BLACKLIST_SIZE,
            OnlineFSConf.SERVICE_MAX_BLACKLIST_SIZE_DEFAULT);
    // EvictingQueue removes its oldest element when an add would exceed maxBlacklistSize.
    this.subjectBlacklist = EvictingQueue.create(maxBlacklistSize);
  }

  /**
   * Synchronized so that concurrent first calls build only one factory.
   */
  public synchronized SessionFactory getSessionFactory() {
    if (sessionFactory == null) {
      sessionFactory = ClusterJHelper.getSessionFactory(sessionProperties);
    }
    return sessionFactory;
  }

  /**
   * Loops until a session is obtained, sleeping after each failure; only an interrupt during the
   * sleep ends it, as InterruptedException.
   */
  public Session getSession(String dbName) throws InterruptedException {
      while (true) {
          // Keep trying in case of error in getting session.
          try {
              Session session = getSessionFactory().getSession(dbName);
              // Incremented only after a session exists, so failed attempts never move the gauge.
              getSessionGauge().labels(dbName).inc();
              return session;
          } catch (Exception e) {
              LoggingUtils.log(LOGGER, Level.ERROR, "ClusterJ exception getting session - Wait", e,
                      new LogArgument(LogArgumentKey.DATABASE_NAME, dbName));
              Thread.sleep(getSessionRetrySleepMs);
          }
      }
  }

  /**
   * Must be called with the same dbName passed to getSession, or the gauge is decremented under a
   * different label.
   */
  public void closeSession(Session session, String dbName) {
    if (useSessionCache) {
      closeSessionWithCache(session, dbName);
    } else {
      closeSessionWithoutCache(session, dbName);
    }
  }

  private void closeSessionWithCache(Session session, String dbName) {
    // closeCache is skipped for an already closed session.
    if (!session.isClosed()) {
      LoggingUtils.log(LOGGER, Level.DEBUG, "Returning session",
              new LogArgument(LogArgumentKey.SESSION, session),
              new LogArgument(LogArgumentKey.DATABASE_NAME, dbName));
      session.closeCache();
    }
    // Decremented even when the session was already closed, so each getSession is balanced by
    // exactly one closeSession.
    getSessionGauge().labels(dbName).dec();
  }

  private void closeSessionWithoutCache(Session session, String dbName) {
    if (!session.isClosed()) {
      LoggingUtils.log(LOGGER, Level.DEBUG, "Closing session",
              new LogArgument(LogArgumentKey.SESSION, session),
              new LogArgument(LogArgumentKey.DATABASE_NAME, dbName));
      // Fully closes the session instead of handing it back to ClusterJ's session cache.
      session.close();
    }
    getSessionGauge().labels(dbName).dec();
  }

  /**
   * The object must come from this session; useDynamicObjectCache selects releaseCache, which keys
   * on the object's class, or a plain release.
   */
  public void releaseSessionObject(Session session, Object sessionObject) {
    if (useDynamicObjectCache) {
      session.releaseCache(sessionObject, sessionObject.getClass());
    } else {
      session.release(sessionObject);
    }
  }

  /**
   * Builds a KafkaOffsets row for the partition and stages it with savePersistent in the caller's
   * session, so it is written together with whatever else that session commits.
   */
  public void saveOffset(
    Session session, TopicPartition partition, Long offset, String consumerGroupType, List<Object> clusterjDtos) {
    KafkaOffsets kafkaOffsets = session.newInstance(KafkaOffsets.class);
    // Added to the caller's list before its fields are set, so the caller can still release it if
    // a later step fails.
    clusterjDtos.add(kafkaOffsets);
    kafkaOffsets.setConsumerGroup(consumerGroupType);
    kafkaOffsets.setTopic(partition.topic());
    // Kafka partition numbers are ints but the column is a short; a partition above 32767 wraps to
    // a negative value.
    kafkaOffsets.setPartition((short) partition.partition());
    kafkaOffsets.setOffset(offset);

    LoggingUtils.log(LOGGER, Level.DEBUG, "Saving kafka offset",
            new LogArgument(LogArgumentKey.CONSUMER_GROUP_TYPE, kafkaOffsets.getConsumerGroup()),
            new LogArgument(LogArgumentKey.TOPIC, kafkaOffsets.getTopic()),
            new LogArgument(LogArgumentKey.PARTITION, kafkaOffsets.getPartition()),
            new LogArgument(LogArgumentKey.OFFSET, kafkaOffsets.getOffset()));
    session.savePersistent(kafkaOffsets);
  }

  public Class<?> getRowClass(String dbName, String tableName) throws NotFoundException, CannotCompileException {
    // For example database "fs1" and table "sales_1" give the class name "fs1_sales_1".
    String className = dbName + "_" + tableName;
    // The lock-free lookup serves the common case; only a miss takes the synchronized path.
    Class<?> rowClass = dynamicObjects.get(className);
    if (rowClass == null) {
      return getRowClassSynchronized(className, tableName);
    } else {
      return rowClass;
    }
  }

  private synchronized Class<?> getRowClassSynchronized(String className, String tableName)
          throws NotFoundException, CannotCompileException {
    // Checked again under the lock, because another thread may have generated the class between
    // the first lookup and entering this method.
    if (dynamicObjects.containsKey(className)) {
      return dynamicObjects.get(className);
    }

    Class<?> rowClass = classGenerator.generateClass(className, tableName);
    dynamicObjects.put(className, rowClass);
    return rowClass;
  }

  /**
   * Sends the metric work to timeThreadPool; the caller must not change rows afterwards, since the
   * task reads the list later.
   */
  public void recordProcessingTime(List<Row> rows, Instant end) {
      // Report asynchronously to not slow down every flush interval.
      this.timeThreadPool.submit(() -> {
          Map<String, Long> byteMap = new HashMap<>();
          Map<String, Integer> counterMap = new HashMap<>();
          int i = 0;
          for (Row row : rows) {
            String label = row.getFeatureGroupId().toString();
            // We are just getting samples of the latency here - so only consider every 10th event (for performance)
            if (i % 10 == 0) {
              featureGroupProcessingTimeSummary.labels(label)
                      .observe(Duration.between(row.getStartProcessingTimestamp(), end).toNanos());
              featureGroupDeserTimeSummary.labels(label).observe(row.getDeserializationNanos());
            }
            // Sums per feature group label so each counter gets one increment per batch and not
            // one per row.
            byteMap.put(label, byteMap.getOrDefault(label,0L) + row.getByteSize());
            counterMap.put(label, counterMap.getOrDefault(label, 0)+1);

            i += 1;
          }

          byteMap.forEach((k, v) -> {
              this.rowFeatureGroupBytesCounter.labels(k).inc(v);
          });
          counterMap.forEach((k,v) -> {
              this.rowFeatureGroupCounter.labels(k).inc(v);
          });
      });
  }


  /**
   * Fetches the subject's schema text from the Hopsworks schema API and parses it; invalid schema
   * text makes the Avro parser throw, which fails the cache load.
   */
  private Schema getAvroSchema(Integer projectId, Integer subjectId)
          throws IOException, OnlineFeatureStoreException {
    SubjectDto subjectDto = SchemaApi.getSubjectById(projectId, subjectId);
    String schemaStr = subjectDto.getSchema();

    LoggingUtils.log(LOGGER, Level.INFO, "Retrieved schema",
            new LogArgument(LogArgumentKey.PROJECT_ID, projectId),
            new LogArgument(LogArgumentKey.SUBJECT_ID, subjectId));
    LoggingUtils.log(LOGGER, Level.DEBUG, "Schema string",
            new LogArgument(LogArgumentKey.SUBJECT_ID, subjectId),
            new LogArgument(LogArgumentKey.SCHEMA, schemaStr));

    Schema.Parser schemaParser = new Schema.Parser();
    return schemaParser.parse(schemaStr);
  }

  public static String getDatabaseName(String namespace) {
    // With namespace "demo_featurestore.db" this returns "demo"; if the suffix is missing, indexOf
    // gives -1 and substring throws StringIndexOutOfBoundsException.
    int suffixIndex = namespace.indexOf(FEATURE_STORE_SUFFIX);
    return namespace.substring(0, suffixIndex);
  }

  /**
   * Returns a copy of the record schema in which each field whose union contains an array, map or
   * record becomes a null|bytes union. It also stores the original schemas of those fields on the
   * DTO, keyed by field name.
   */
  protected Schema convertComplexType(Schema schema, FeatureGroupDto featureGroupDto) {
    Map<String, Schema> complexFeatures = new HashMap<>();
    List<Schema.Field> fields = schema.getFields().stream().map(field -> {
      // Calls getTypes on every field schema, so each field must be a union; a field with a plain
      // type makes Avro throw.
      if (field.schema().getTypes().stream().anyMatch(unionType -> complexTypes.contains(unionType.getType()))) {
        complexFeatures.put(field.name(), field.schema());
        // Avro will not reuse a Field object in another record, so even unchanged fields are
        // copied with the constructor that keeps name, doc and default.
        return new Schema.Field(
                field,
                SchemaBuilder.builder().unionOf().nullType().and().bytesType().endUnion()
        );
      } else {
        return new Schema.Field(field, field.schema());
      }
    }).collect(Collectors.toList());
    // Replaces any complex feature map already on the DTO with this schema's map, which is empty
    // if no field is complex.
    featureGroupDto.setComplexFeatures(complexFeatures);

    // Keeps name, namespace and error flag but drops the doc string.
    schema = Schema.createRecord(schema.getName(), null, schema.getNamespace(), schema.isError(), fields);

    LoggingUtils.log(LOGGER, Level.DEBUG, "Encoded complex types for schema",
            new LogArgument(LogArgumentKey.SCHEMA, schema));

    return schema;
  }

  /**
   * Errors are logged and not thrown, so a failed unload never fails the metadata load that calls
   * it.
   */
  public void unloadSchema(String dbName, String tableName) {
    Session session = null;
    try {
      session = getSession(dbName);
      // May generate the row class for the table as a side effect if it was not generated yet.
      Class<?> rowClass = getRowClass(dbName, tableName);
      session.unloadSchema(rowClass);
      // Reached only on success; the normal close path is used, which may return the session to
      // the cache.
      closeSession(session, dbName);
    } catch (InterruptedException e) {
      LoggingUtils.log(LOGGER, Level.WARN, "Interrupted unloading of schema!", e,
              new LogArgument(LogArgumentKey.DATABASE_NAME, dbName),
              new LogArgument(LogArgumentKey.TABLE_NAME, tableName));
      // Restore interrupted state...
      Thread.currentThread().interrupt();
    } catch (Exception e) {
      LoggingUtils.log(LOGGER, Level.ERROR, "Could not unload schema", e,
              new LogArgument(LogArgumentKey.DATABASE_NAME, dbName),
              new LogArgument(LogArgumentKey.TABLE_NAME, tableName));
      // After a failure the session is closed outright instead of going back to the cache; it is
      // null when getSession itself threw.
      if (session != null) {
        closeSessionWithoutCache(session, dbName);
      }
    }
  }

  /**
   * Synchronized lazy creation, so at most one client is built even if several threads call it
   * first.
   */
  public synchronized VectorDatabase getVectorDatabase() throws IOException {
    if (vectorDatabase == null) {
      this.vectorDatabase = VectorDatabaseFactory.getOpensearchDatabase(
              vectorDatabaseProperties.getProperty("opensearch.host"),
              vectorDatabaseProperties.getProperty("opensearch.userName"),
              vectorDatabaseProperties.getProperty("opensearch.password"),
              vectorDatabaseProperties.getProperty("hopsworks.trustStoreLocation"),
              null);
    }
    return vectorDatabase;
  }

  /**
   * Closes the client if one was created; the field is left as it is.
   */
  public synchronized void closeVectorDatabase() {
    if (vectorDatabase != null) {
      vectorDatabase.close();
    }
  }

  public LoadingCache<String, HopsworksMetadata> getFeatureGroupMap() {
      return featureGroupMap;
  }

  public LoadingCache<Integer, FeatureStoreDto> getFeatureStoreMap() {
      return featureStoreMap;
  }

  public LoadingCache<String, List<FeatureViewDto>> getFeatureViewMap() {
      return featureViewMap;
  }

  /**
   * Shared by the feature group loader, which adds subjects, and by every caller of this getter.
   */
  public Queue<Integer> getSubjectBlacklist() {
    return subjectBlacklist;
  }

  public Counter getSuccessCounter() {
      return successCounter;
  }

  public Counter getErrorCounter() {
      return errorCounter;
  }

  public Gauge getSessionGauge() {
      return sessionGauge;
  }

  public Counter getRowFeatureGroupCounter() {
      return rowFeatureGroupCounter;
  }

  public Counter getRowFeatureGroupBytesCounter() {
      return rowFeatureGroupBytesCounter;
  }


  public Summary getFeatureGroupDeserTimeSummary() {
      return featureGroupDeserTimeSummary;
  }

  public Summary getFeatureGroupProcessingTimeSummary() {
      return featureGroupProcessingTimeSummary;
  }

  public Conversions.DecimalConversion getDecimalConversion() {
      return decimalConversion;
  }

  public TimeConversions.TimestampMicrosConversion getTimestampConversion() {
    return timestampConversion;
  }

  public TimeConversions.DateConversion getDateConversion() {
      return dateConversion;
  }

  /**
   * Value type cached per feature group: converted schema, a datum reader for it, optional
   * embedding data and the feature group DTO with its prefixed key and bytes-field lists.
   */
  public static class HopsworksMetadata {
      private Schema schema;
      private DatumReader<GenericRecord> datumReader;
      private Embedding embedding;
      private FeatureGroupDto featureGroupDto;

      /**
       * The no-argument constructor is what the cache loader uses, filling each field through its
       * setter.
       */
      public HopsworksMetadata() {}

    public HopsworksMetadata(
        Schema schema, DatumReader<GenericRecord> datumReader, Embedding embedding, FeatureGroupDto featureGroupDto) {
          this.schema = schema;
          this.datumReader = datumReader;
          this.embedding = embedding;
          this.featureGroupDto = featureGroupDto;
      }

      public Schema getSchema() {
          return schema;
      }

      public void setSchema(Schema schema) {
          this.schema = schema;
      }

      public DatumReader<GenericRecord> getDatumReader() {
          return datumReader;
      }

      public void setDatumReader(DatumReader<GenericRecord> datumReader) {
          this.datumReader = datumReader;
      }

      public Embedding getEmbedding() {
          return embedding;
      }

      public void setEmbedding(Embedding embedding) {
          this.embedding = embedding;
      }

      public FeatureGroupDto getFeatureGroupDto() {
          return featureGroupDto;
      }

      public void setFeatureGroupDto(FeatureGroupDto featureGroupDto) {
          this.featureGroupDto = featureGroupDto;
      }
  }
}
