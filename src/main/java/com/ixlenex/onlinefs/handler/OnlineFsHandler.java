package com.ixlenex.onlinefs.handler;

import com.ixlenex.onlinefs.DatabaseType;
import com.ixlenex.onlinefs.hopsworks.HopsworksCacheKey;
import com.ixlenex.onlinefs.hopsworks.dto.FeatureStoreDto;
import com.ixlenex.onlinefs.rondb.SharedCommitHelper;
import com.ixlenex.onlinefs.util.LogArgument;
import com.ixlenex.onlinefs.util.LogArgumentKey;
import com.ixlenex.onlinefs.util.LoggingUtils;
import com.mysql.clusterj.Session;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.Decoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class OnlineFsHandler {
  // empty byte array used for decoder initialisation
  private final BinaryDecoder binaryDecoder = DecoderFactory.get().binaryDecoder(new byte[0], null);
  private static final Logger LOGGER = LoggerFactory.getLogger(OnlineFsHandler.class);

  /**
   * Returns only the rows meant for databaseType. Records skipped once their feature store is
   * known have their next offset saved per database at the end. Records that fail before that
   * point are only logged, so no offset is saved for them.
   */
  public List<Row> filterAndDeserialize(ConsumerRecords<String, ByteBuffer> records, DatabaseType databaseType) {
    List<Row> deserializedRows = new ArrayList<>();
    // database name -> Map(topic partition, offset)
    Map<String, Map<TopicPartition, Long>> ignoredDatabaseOffsetMap = new HashMap<>();
    for (ConsumerRecord<String, ByteBuffer>  consumerRecord : records) {
      Row row;
      try {
        // A missing header reaches Integer.valueOf as null and throws NumberFormatException, which
        // lands here.
        row = getRow(consumerRecord);
      } catch (Exception e) {
        // TODO can't save offset because we are missing information ie database name
        LoggingUtils.log(LOGGER, Level.ERROR, "Failed to create Row from ConsumerRecord", e,
                new LogArgument(LogArgumentKey.THREAD_NAME, Thread.currentThread().getName()),
                new LogArgument(LogArgumentKey.RECORD, consumerRecord),
                new LogArgument(LogArgumentKey.TOPIC, consumerRecord.topic()));
        continue;
      }
      // Fetch FeatureStoreDto
      try {
        FeatureStoreDto featureStoreDto =
                SharedCommitHelper.getInstance().getFeatureStoreMap().get(row.getProjectId());
        row.setFeatureStoreDto(featureStoreDto);
      } catch (ExecutionException e) {
        LoggingUtils.log(LOGGER, Level.ERROR, "Failed to get feature store for project", e,
                new LogArgument(LogArgumentKey.PROJECT_ID, row.getProjectId()),
                new LogArgument(LogArgumentKey.FEATURE_GROUP_ID, row.getFeatureGroupId()),
                new LogArgument(LogArgumentKey.SUBJECT_ID, row.getSubjectId()),
                new LogArgument(LogArgumentKey.RECORD, consumerRecord));
        // TODO can't save offset because we are missing information ie database name
        // or retry?
        continue;
      }
      // drop blacklisted subject
      if (isBlackList(row)) {
        // Blacklisted rows still advance the saved offset, so the stored position moves past them.
        setOffset(ignoredDatabaseOffsetMap, row);
        continue;
      }

      // Fetch FeatureGroupDto, Embedding, Schema, AvroSchema etc
      SharedCommitHelper.HopsworksMetadata metadata;
      try {
        HopsworksCacheKey cacheKey = new HopsworksCacheKey(row);
        metadata = SharedCommitHelper.getInstance().getFeatureGroupMap().get(cacheKey.getKey());
        row.setEmbedding(metadata.getEmbedding());
        row.setFeatureGroupDto(metadata.getFeatureGroupDto());
        row.setTableName(metadata.getSchema().getName());
      } catch (ExecutionException e) {
        LoggingUtils.log(LOGGER, Level.ERROR, "Failed to get hopsworks metadata", e,
                new LogArgument(LogArgumentKey.PROJECT_ID, row.getProjectId()),
                new LogArgument(LogArgumentKey.FEATURE_STORE_ID, row.getFeatureStoreDto().getFeaturestoreId()),
                new LogArgument(LogArgumentKey.FEATURE_GROUP_ID, row.getFeatureGroupId()),
                new LogArgument(LogArgumentKey.SUBJECT_ID, row.getSubjectId()),
                new LogArgument(LogArgumentKey.RECORD, consumerRecord));
        // Metadata failures also advance the offset, since the database name is already known
        // here.
        setOffset(ignoredDatabaseOffsetMap, row);
        continue;
      }

      try {
        // A row for the other database type is not an error. It falls through to the setOffset
        // below so this consumer group moves past it.
        if (isDatabaseType(row, databaseType)) {
          // database type match then save deserialized row
          row.setGenericRecord(deserialize(metadata, consumerRecord));
          LoggingUtils.log(LOGGER, Level.DEBUG, "Deserialized row",
                  new LogArgument(LogArgumentKey.PROJECT_ID, row.getProjectId()),
                  new LogArgument(LogArgumentKey.FEATURE_STORE_ID, row.getFeatureStoreDto().getFeaturestoreId()),
                  new LogArgument(LogArgumentKey.FEATURE_GROUP_ID, row.getFeatureGroupId()),
                  new LogArgument(LogArgumentKey.SUBJECT_ID, row.getSubjectId()),
                  new LogArgument(LogArgumentKey.RECORD, consumerRecord),
                  new LogArgument(LogArgumentKey.DESERIALIZED_RECORD, row.getGenericRecord()),
                  new LogArgument(LogArgumentKey.DESERIALIZATION_TIME, row.getDeserializationNanos()));
          deserializedRows.add(row);
          continue;
        }
      } catch (IOException e) {
        LoggingUtils.log(LOGGER, Level.ERROR, "Error deserializing", e,
                new LogArgument(LogArgumentKey.PROJECT_ID, row.getProjectId()),
                new LogArgument(LogArgumentKey.FEATURE_STORE_ID, row.getFeatureStoreDto().getFeaturestoreId()),
                new LogArgument(LogArgumentKey.FEATURE_GROUP_ID, row.getFeatureGroupId()),
                new LogArgument(LogArgumentKey.SUBJECT_ID, row.getSubjectId()),
                new LogArgument(LogArgumentKey.RECORD, consumerRecord));
      }
      // Reached by rows of the other database type and by deserialization failures. Successful
      // rows skip it through the continue above.
      setOffset(ignoredDatabaseOffsetMap, row);
    }

    // Written once per batch after the loop, not per record.
    saveOffset(ignoredDatabaseOffsetMap, databaseType);

    return deserializedRows;
  }

  private void setOffset(Map<String, Map<TopicPartition, Long>> ignoredDatabaseOffsetMap, Row row) {
    String dbName = row.getDatabaseName();
    // getOrDefault returns a fresh map that is not yet stored, hence the put back below.
    Map<TopicPartition, Long> partitionMap = ignoredDatabaseOffsetMap.getOrDefault(dbName, new HashMap<>());
    // Stores the next offset to read, not the record's own: record 41 saves 42. Kafka returns a
    // partition's records in offset order, so a later record overwrites an earlier one and the
    // highest offset wins.
    partitionMap.put(new TopicPartition(row.getTopic(), row.getPartition()), row.getOffset() + 1);
    ignoredDatabaseOffsetMap.put(dbName, partitionMap);
  }

  private void saveOffset(Map<String, Map<TopicPartition, Long>> databaseOffsetMap, DatabaseType databaseType) {
    for (Map.Entry<String, Map<TopicPartition, Long>> databaseOffsetEntry : databaseOffsetMap.entrySet()) {
      String dbName = databaseOffsetEntry.getKey();
      // Collects the session objects saveOffset creates, so the finally block can release them
      // even when saving fails partway.
      List<Object> clusterjDtos = new ArrayList<>();
      Session session = null;
      // Each database has its own try, so a failure is logged at WARN and the remaining databases
      // are still saved.
      try {
        session = SharedCommitHelper.getInstance().getSession(dbName);
        Map<TopicPartition, Long> partitionMap = databaseOffsetEntry.getValue();
        for (Map.Entry<TopicPartition, Long> partitionEntry : partitionMap.entrySet()) {
          SharedCommitHelper.getInstance().saveOffset(session, partitionEntry.getKey(),
                  partitionEntry.getValue(), databaseType.getConsumerGroupType(), clusterjDtos);
        }
      } catch (Exception e) {
        LoggingUtils.log(LOGGER, Level.WARN, "Failed to save offsets", e,
                new LogArgument(LogArgumentKey.THREAD_NAME, Thread.currentThread().getName()),
                new LogArgument(LogArgumentKey.DATABASE_TYPE, databaseType),
                new LogArgument(LogArgumentKey.DATABASE_NAME, dbName));
      } finally {
        for (Object dto: clusterjDtos) {
          SharedCommitHelper.getInstance().releaseSessionObject(session, dto);
        }
        // If getSession threw, session is null. The DTO list is then still empty, so no release
        // above was called with it.
        if (session != null) {
          SharedCommitHelper.getInstance().closeSession(session, dbName);
        }
      }
    }
  }

  /**
   * Kafka coordinates are taken first. The ids come from headers holding UTF-8 decimal text.
   */
  private Row getRow(ConsumerRecord<String, ByteBuffer>  consumerRecord) {
    Row row = new Row(consumerRecord.serializedValueSize(), consumerRecord.topic(),
            consumerRecord.partition(), consumerRecord.offset(),
            consumerRecord.key());
    Headers headers = consumerRecord.headers();
    row.setProjectId(Integer.valueOf(getHeader(headers, "projectId")));
    row.setSubjectId(Integer.valueOf(getHeader(headers, "subjectId")));
    row.setFeatureGroupId(Integer.valueOf(getHeader(headers,"featureGroupId")));
    return row;
  }

  private Boolean isDatabaseType(Row row, DatabaseType databaseType) {
    // rows with an embedding go to the vector db, all others to RonDB
    if (row.getEmbedding() != null) {
      return databaseType == DatabaseType.VECTORDB;
    }
    return databaseType == DatabaseType.RONDB;
  }

  private boolean isBlackList(Row row) {
    return SharedCommitHelper.getInstance().getSubjectBlacklist().contains(row.getSubjectId());
  }

  private GenericRecord deserialize(SharedCommitHelper.HopsworksMetadata metadata,
                                    ConsumerRecord<String, ByteBuffer>  consumerRecord) throws IOException {
    // Passing the field as reuse reinitialises that single decoder over this record's bytes
    // instead of allocating a new one. So one handler must not deserialize on two threads at once.
    Decoder decoder = DecoderFactory.get().binaryDecoder(consumerRecord.value().array(), binaryDecoder);
    GenericRecord result = new GenericData.Record(metadata.getSchema());
    return metadata.getDatumReader().read(result, decoder);
  }

  private static String getHeader(Headers headers, String headerKey) {
    // With repeated keys the last header wins. An absent key yields null.
    Header header = headers.lastHeader(headerKey);
    if (header != null) {
      return new String(header.value(), StandardCharsets.UTF_8);
    }
    return null;
  }
}
