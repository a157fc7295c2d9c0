/*
 * Writes decoded Kafka rows for one feature group into RonDB through ClusterJ, or into a vector
 * index, and stores the next Kafka offset for each partition in the same RonDB transaction.
 * commitRows groups rows by subject id and sends each group down one of two retrying paths, chosen
 * once in the constructor. Both paths get a session from SharedCommitHelper and call
 * commitFeatureGroupRows. That method sorts rows by offset, splits them into batches of the
 * configured size, and runs one transaction per batch: convert rows, write them, save offsets,
 * then commit through commitAndReport. getAndCastValue maps Avro values to RonDB column types.
 */
package com.ixlenex.onlinefs.rondb;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ixlenex.onlinefs.DatabaseType;
import com.ixlenex.onlinefs.conf.OnlineFSConf;
import com.ixlenex.onlinefs.handler.Embedding;
import com.ixlenex.onlinefs.handler.Row;
import com.ixlenex.onlinefs.notification.NotificationManager;
import com.ixlenex.onlinefs.util.LogArgument;
import com.ixlenex.onlinefs.util.LoggingUtils;
import com.mysql.clusterj.ClusterJDatastoreException;
import com.mysql.clusterj.DynamicObject;
import com.mysql.clusterj.Session;

import io.hops.hopsworks.vectordb.Index;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.Decoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ixlenex.onlinefs.util.LogArgumentKey.ATTEMPT;
import static com.ixlenex.onlinefs.util.LogArgumentKey.COUNT;
import static com.ixlenex.onlinefs.util.LogArgumentKey.DATABASE_NAME;
import static com.ixlenex.onlinefs.util.LogArgumentKey.FEATURE_GROUP_ID;
import static com.ixlenex.onlinefs.util.LogArgumentKey.PROJECT_ID;
import static com.ixlenex.onlinefs.util.LogArgumentKey.SUBJECT_ID;
import static com.ixlenex.onlinefs.util.LogArgumentKey.TABLE_NAME;
import static com.ixlenex.onlinefs.util.LogArgumentKey.THREAD_NAME;
import static com.ixlenex.onlinefs.util.LogArgumentKey.WAIT_TIME;
import static java.util.stream.Collectors.groupingBy;
import static org.slf4j.event.Level.DEBUG;
import static org.slf4j.event.Level.ERROR;
import static org.slf4j.event.Level.INFO;
import static org.slf4j.event.Level.WARN;

public class Committer {

    private static final Logger LOGGER = LoggerFactory.getLogger(Committer.class);

    /**
     * When a table's column metadata contains this name, the column is left unset and the row is
     * inserted with makePersistent instead of savePersistent.
     */
    private static final String HIDDEN_PK_COLUMN_NAME = "$PK";

    /**
     * Attempts per subject group in both commit paths; getWaitTimeExp waits 100, 200 and 400 ms
     * for attempts 0, 1 and 2.
     */
    private static final int MAX_ATTEMPTS = 3;

    /**
     * Rows per transaction, e.g. 250 rows with a size of 100 give batches of 100, 100 and 50;
     * Guava's Iterables.partition rejects a size below 1.
     */
    private final Integer maxBatchSize;

    /**
     * Fixed at construction; picks the vector-index path over the ClusterJ path in commitRows,
     * commitFeatureGroupRows and elsewhere.
     */
    private final Boolean isVectorDb;
    /**
     * Passed to saveOffset so that stored offsets belong to the consumer group of this database
     * type.
     */
    private final String consumerGroupType;

    public Committer(Configuration configuration, DatabaseType databaseType) {
        this.maxBatchSize = configuration.getInt(
          OnlineFSConf.RONDB_BATCH_SIZE,
          OnlineFSConf.RONDB_BATCH_SIZE_DEFAULT);

        this.isVectorDb = databaseType.equals(DatabaseType.VECTORDB);
        this.consumerGroupType = databaseType.getConsumerGroupType();
    }

    /**
     * Each subject group is committed on its own, so a failure in one group is logged and
     * swallowed and the other groups still go ahead. Rows of a failed group are not retried here.
     */
    public void commitRows(List<Row> rows) {
        rows.stream()
            .collect(groupingBy(Row::getSubjectId))
            .forEach((subjectId, subjectRows) -> {
                try {
                    LoggingUtils.log(LOGGER, DEBUG, "Committing rows",
                      new LogArgument(THREAD_NAME, Thread.currentThread().getName()),
                      new LogArgument(SUBJECT_ID, subjectId),
                      new LogArgument(COUNT, subjectRows.size()));
                    if (isVectorDb) {
                        commitFeatureGroupRowsVectorDb(subjectRows);
                    } else {
                        commitFeatureGroupRowsClusterj(subjectRows);
                    }
                } catch (Exception e) {
                    LoggingUtils.log(LOGGER, ERROR, "Error committing", e,
                      new LogArgument(THREAD_NAME, Thread.currentThread().getName()),
                      new LogArgument(COUNT, subjectRows.size()));
                }
            });
    }

    protected void commitFeatureGroupRowsVectorDb(List<Row> rows) throws Exception {

        // The list must not be empty; groups built by groupingBy in commitRows always hold at
        // least one row.
        Row firstRow = rows.get(0);
        String dbName = firstRow.getDatabaseName();

        int attempt = 0;
        Session session = null;
        Exception exception = null;
        // Only InterruptedException leads to another attempt here; any other exception leaves the
        // loop at once, after finally has closed the session.
        while (attempt < MAX_ATTEMPTS) {
            try {
                // A fresh session is taken on each attempt, and finally closes it after every
                // attempt, whether it succeeded or failed.
                session = SharedCommitHelper.getInstance().getSession(dbName);
                commitFeatureGroupRows(session, rows, null);

            LoggingUtils.log(LOGGER, DEBUG, "Committed rows to vector db",
              new LogArgument(THREAD_NAME, Thread.currentThread().getName()),
              new LogArgument(SUBJECT_ID, firstRow.getSubjectId()),
              new LogArgument(COUNT, rows.size()));
                return;
            } catch (InterruptedException e) {
                LoggingUtils.log(LOGGER, WARN, "Interrupted commit of feature group rows!", e,
                  new LogArgument(THREAD_NAME, Thread.currentThread().getName()),
                  new LogArgument(ATTEMPT, attempt),
                  new LogArgument(PROJECT_ID, firstRow.getProjectId()),
                  new LogArgument(FEATURE_GROUP_ID, firstRow.getFeatureGroupId()),
                  new LogArgument(SUBJECT_ID, firstRow.getSubjectId()),
                  new LogArgument(DATABASE_NAME, dbName));
                exception = e;
                // Waits out the backoff first, then sets the interrupt status again, which was
                // cleared when InterruptedException was thrown.
                Thread.sleep(getWaitTimeExp(attempt));
                Thread.currentThread().interrupt();
                attempt++;
            } finally {
                if (session != null) {
                    SharedCommitHelper.getInstance().closeSession(session, dbName);
                }
            }
        }
        // Reached only after MAX_ATTEMPTS failed attempts; rethrows the exception from the last
        // one.
        throw exception;
    }

    protected void commitFeatureGroupRowsClusterj(List<Row> rows) throws Exception {
        Row firstRow = rows.get(0);
        int attempt = 0;
        String dbName = firstRow.getDatabaseName();
        String tableName = firstRow.getTableName();
        // Looked up once by database and table name and reused on every attempt; a later schema
        // unload refreshes the table definition but keeps this class.
        Class<?> rowClass = SharedCommitHelper.getInstance().getRowClass(dbName, tableName);
        Exception exception = null;
        while (attempt < MAX_ATTEMPTS) {
            // Declared inside the loop so that each catch block closes only the session of the
            // current attempt.
            Session session = null;
            try {
                session = SharedCommitHelper.getInstance().getSession(dbName);
                commitFeatureGroupRows(session, rows, rowClass);
                // Closed here on success; the catch blocks close it on failure.
                SharedCommitHelper.getInstance().closeSession(session, dbName);
                return;
            } catch (InterruptedException e) {
                LoggingUtils.log(LOGGER, WARN, "Interrupted commit of feature group rows!", e,
                  new LogArgument(THREAD_NAME, Thread.currentThread().getName()),
                  new LogArgument(ATTEMPT, attempt),
                  new LogArgument(PROJECT_ID, firstRow.getProjectId()),
                  new LogArgument(FEATURE_GROUP_ID, firstRow.getFeatureGroupId()),
                  new LogArgument(SUBJECT_ID, firstRow.getSubjectId()),
                  new LogArgument(DATABASE_NAME, dbName),
                  new LogArgument(TABLE_NAME, tableName));
                // The interrupted branch sets the interrupt status again and goes straight to the
                // next attempt without a backoff sleep.
                Thread.currentThread().interrupt();
                if (session != null) {
                    SharedCommitHelper.getInstance().closeSession(session, dbName);
                }
                exception = e;
                attempt++;
            } catch (Exception e) {
                LoggingUtils.log(LOGGER, WARN, "Exception committing rows- Reset schema, dynamic object and session", e,
                  new LogArgument(THREAD_NAME, Thread.currentThread().getName()),
                  new LogArgument(ATTEMPT, attempt),
                  new LogArgument(PROJECT_ID, firstRow.getProjectId()),
                  new LogArgument(FEATURE_GROUP_ID, firstRow.getFeatureGroupId()),
                  new LogArgument(SUBJECT_ID, firstRow.getSubjectId()),
                  new LogArgument(DATABASE_NAME, dbName),
                  new LogArgument(TABLE_NAME, tableName));
                if (session != null) {
                    if (rowClass != null && e instanceof ClusterJDatastoreException) {
                        // unload the cached schema so that the next attempt picks up the current table definition
                        session.unloadSchema(rowClass);
                    }
                    SharedCommitHelper.getInstance().closeSession(session, dbName);
                }
                // Matched on the message text, so a missing table ends the retries for good, while
                // every other failure, of a datastore or other kind, is tried again.
                if (e instanceof ClusterJDatastoreException
                        && e.getMessage().contains("No such table existed")) {
                    // the table is gone, stop processing this subject
                    SharedCommitHelper.getInstance().getSubjectBlacklist().add(firstRow.getSubjectId());
                    throw e;
                } else {
                    exception = e;
                }
                // Sleeps 100 ms after attempt 0, 200 ms after attempt 1 and 400 ms after attempt
                // 2, the last sleep coming before the final throw.
                Thread.sleep(getWaitTimeExp(attempt));
                attempt++;
            }
        }
        throw exception;
    }

    /**
     * Write a list of rows into an online feature group table.
     * @param rows
     */
    protected void commitFeatureGroupRows(
        Session session, List<Row> rows, Class<?> rowClass) throws Exception {
        // Sorting by offset keeps batches in consumption order, so each batch holds later offsets
        // than the one before it and offsets are stored in increasing order.
        Iterable<List<Row>> batches = Iterables.partition(
            rows.stream()
                    .sorted(Comparator.comparingLong(Row::getOffset))
                    .collect(Collectors.toList()),
            this.maxBatchSize);
        for (List<Row> rowBatch: batches) {
            // Aborts the remaining batches with an exception; batches committed before this point
            // stay committed.
            if (session.isClosed()) {
              LoggingUtils.log(LOGGER, INFO, "The session is closed, no point in continuing hammering it");
              throw new NullPointerException("Session is already closed");
            }
            // Holds the ClusterJ objects made in this batch, the row objects and the list handed
            // to saveOffset, so finally can release them whether the commit works or fails.
            List<Object> clusterjDtos = new ArrayList<>(rowBatch.size());

            try {
                // One transaction per batch; the rows and their offsets of this batch commit or
                // roll back together. In vector mode only the offsets go through this session.
                session.currentTransaction().begin();
                Map<TopicPartition, Long> partitionMap = new HashMap<>();
                List<Map<String, Object>> docs = Lists.newArrayList();
                Map<String, Map<String, Object>> docsWithId = Maps.newHashMap();
                for (Row row : rowBatch) {
                    // Stores offset + 1, the next offset to read. Since rows are sorted, the last
                    // put for a partition wins and holds its highest offset, e.g. offsets 5, 6 and
                    // 7 on one partition store 8.
                    partitionMap.put(
                        new TopicPartition(row.getTopic(), row.getPartition()),
                            row.getOffset() + 1);
                    if (isVectorDb) {
                        Map<String, Object> doc = getRowVectorDb(row);
                        // A feature group with a primary key gets a fixed id per key, so the map
                        // keeps only the last document for each id within a batch.
                        String docId = getDocId(row.getFeatureGroupDto().getPrimaryKeyWithPrefix(),
                            doc, row.getFeatureGroupDto().getBytesFieldsWithPrefix(), row.getFeatureGroupId());
                        if (docId != null) {
                            docsWithId.put(docId, doc);
                        } else {
                            // Without a primary key the document has no id and is written as a
                            // plain list entry.
                            docs.add(doc);
                        }
                    } else {
                        LoggingUtils.log(LOGGER, DEBUG, "Committing row",
                            new LogArgument(PROJECT_ID, row.getProjectId()),
                            new LogArgument(FEATURE_GROUP_ID, row.getFeatureGroupId()),
                            new LogArgument(SUBJECT_ID, row.getSubjectId()),
                            new LogArgument(TABLE_NAME, rowClass.getName()),
                            new LogArgument(THREAD_NAME, Thread.currentThread().getName()));
                        commitRowClusterj(session, clusterjDtos, row, rowClass);
                    }
                }

                // Batch update
                if (isVectorDb && rows.size() > 0) {
                    if (docs.size() > 0) {
                        // The index name comes from the first row of the whole list; every row in
                        // it belongs to one subject, as grouped in commitRows.
                        SharedCommitHelper.getInstance()
                          .getVectorDatabase()
                          .batchWriteMap(new Index(rows.get(0).getEmbedding().getIndexName()), docs);
                    }
                    if (docsWithId.size() > 0) {
                        SharedCommitHelper.getInstance()
                          .getVectorDatabase()
                          .batchWriteMap(new Index(rows.get(0).getEmbedding().getIndexName()), docsWithId);
                    }
                }

                // store the next offset of each partition within the same transaction
                for (Entry<TopicPartition, Long> partitionEntry : partitionMap.entrySet()) {
                    // One saveOffset call per partition seen in this batch, inside the batch's
                    // open transaction.
                    SharedCommitHelper.getInstance()
                        .saveOffset(
                            session,
                            partitionEntry.getKey(),
                            partitionEntry.getValue(),
                            consumerGroupType,
                            clusterjDtos);
                }
                // Any exception from the commit leaves the transaction active, and finally then
                // rolls it back.
                commitAndReport(session, rowBatch);
            } finally {
                // Runs whether the batch succeeded or not, releasing every object made for it.
                for (Object dto : clusterjDtos) {
                    SharedCommitHelper.getInstance().releaseSessionObject(session, dto);
                }
                // Still active only when the commit was not reached or failed; rolling back drops
                // this batch's rows and offsets together.
                if (session.currentTransaction().isActive()) {
                    session.currentTransaction().rollback();
                }
            }
        }
    }

    /**
     * Builds an id of the feature group id followed by the primary key values, joined with "|".
     * For fgId 12, key [id, name] and doc {id: 5, name: "a"} the id is "12|5|a". Returns null when
     * there is no primary key; a missing key value throws, which fails the whole batch.
     */
    protected String getDocId(List<String> primaryKey, Map<String, Object> doc, Set<String> bytesFields,
                              Integer fgId) {
        if (primaryKey != null && !primaryKey.isEmpty()) {
            List<String> primaryKeyValues = Lists.newArrayList(fgId.toString());
            for (String pk: primaryKey) {
                Object primaryKeyValue = doc.get(pk);
                if (primaryKeyValue == null) {
                    throw new IllegalStateException(
                        String.format(
                            "Primary key '%s' not found from available set [%s].",
                            pk,
                            Joiner.on(", ").join(primaryKey)));
                } else if (bytesFields != null && bytesFields.contains(pk)) {
                    // Bytes keys become Base64 text so the id stays a string; the value is the
                    // byte[] that getAndCastValue gives for non-decimal BYTES fields.
                    primaryKeyValues.add(Base64.getEncoder().encodeToString((byte[]) primaryKeyValue));
                } else {
                    primaryKeyValues.add(primaryKeyValue.toString());
                }
            }
            return Joiner.on("|").join(primaryKeyValues);
        }
        return null;
    }

    /**
     * Uses the first row's feature group id as the counter label for the whole batch. On success
     * it records processing time, raises the success counter by the batch size and sends
     * notifications. On a RuntimeException it raises the error counter by the batch size and
     * rethrows, so the caller's finally rolls back.
     */
    protected void commitAndReport(Session session, List<Row> committedRows) {
        Row row = committedRows.get(0);
        String fgId = row.getFeatureGroupId().toString();
        try {
            session.currentTransaction().commit();
            SharedCommitHelper.getInstance().recordProcessingTime(committedRows, Instant.now());
            SharedCommitHelper.getInstance().getSuccessCounter().labels(fgId).inc(committedRows.size());
            // send notifications once the commit is successful
            NotificationManager.getInstance().sendNotifications(committedRows);
        } catch (RuntimeException e) {
            SharedCommitHelper.getInstance().getErrorCounter().labels(fgId).inc(committedRows.size());
            throw e;
        }
    }


    /**
     * Write a row into an online feature group table using the ClusterJ API.
     * @param session   session
     * @throws Exception if the row cannot be written
     */
    protected void commitRowClusterj(Session session, List<Object> clusterjDtos, Row row, Class<?> rowClass)
            throws Exception {
        // One ClusterJ object per row; it is added to the list at once so it gets released even if
        // filling it fails.
        DynamicObject rowSessionObject = (DynamicObject) session.newInstance(rowClass);
        clusterjDtos.add(rowSessionObject);

        try {
            // Loop over each column
            boolean hasHiddenPK = false;
            // Columns are addressed by position, and set(i, ...) writes the same index that the
            // metadata was read from.
            for (int i = 0; i < rowSessionObject.columnMetadata().length; i++) {
                String fieldName = rowSessionObject.columnMetadata()[i].name();

                if (fieldName.equals(HIDDEN_PK_COLUMN_NAME)) {
                    hasHiddenPK = true;
                } else {
                    rowSessionObject.set(i, getAndCastValue(row, fieldName));
                }
            }

            // ClusterJ makePersistent inserts a new row; savePersistent inserts the row or updates
            // the row with the same primary key.
            if (hasHiddenPK) {
                session.makePersistent(rowSessionObject);
            } else {
                session.savePersistent(rowSessionObject);
            }
        } catch (Exception e) {
            LoggingUtils.log(LOGGER, ERROR, "Could not commit the row for feature group",
              new LogArgument(PROJECT_ID, row.getProjectId()),
              new LogArgument(FEATURE_GROUP_ID, row.getFeatureGroupId()),
              new LogArgument(SUBJECT_ID, row.getSubjectId()),
              new LogArgument(TABLE_NAME, rowClass.getName()),
              new LogArgument(THREAD_NAME, Thread.currentThread().getName()));
            throw e;
        }
    }


    /**
     * Builds one index document per row, keyed by field name with the embedding's column prefix in
     * front. For prefix "fg_" and field "vec" the key is "fg_vec"; a null prefix keeps the bare
     * name. Embedding fields are decoded into lists and the rest go through getAndCastValue.
     */
    protected Map<String, Object> getRowVectorDb(Row row) throws Exception {
        Map<String, Object> doc = Maps.newHashMap();
        try {
            for (Schema.Field field : row.getGenericRecord().getSchema().getFields()) {
                String fieldName = field.name();
                // find embedding field
                Embedding.EmbeddingFeature feature = row.getEmbedding().getFeatures().get(fieldName);
                String prefix = row.getEmbedding().getColPrefix();
                String featureName = prefix != null ? prefix + fieldName : fieldName;
                if (feature != null) {
                    doc.put(featureName, deserializeEmbedding(row, feature));
                } else {
                    doc.put(featureName, getAndCastValue(row, fieldName));
                }
            }
            return doc;
        } catch (Exception e) {
            LoggingUtils.log(LOGGER, ERROR, "Failed to index to opensearch",
              new LogArgument(PROJECT_ID, row.getProjectId()),
              new LogArgument(FEATURE_GROUP_ID, row.getFeatureGroupId()),
              new LogArgument(SUBJECT_ID, row.getSubjectId()),
              new LogArgument(THREAD_NAME, Thread.currentThread().getName()));
            throw e;
        }
    }

    /**
     * Fetch a value from the Avro genericRecord and attempt to cast it to the column type in MySQL.
     * @param row  The row object
     * @param fieldName   The name of the field
     * @return   The casted value
     */
    protected Object getAndCastValue(Row row, String fieldName) {
        GenericRecord genericRecord = row.getGenericRecord();

        // Get value
        if (!genericRecord.hasField(fieldName)) {
            // Fields missing from the record become NULL in the column or document.
            return null;
        }
        Object fieldObject = genericRecord.get(fieldName);

        // If this is a null value, we just return null back directly as NULL should be stored
        // in MySQL without any casting
        if (null == fieldObject) {
            return null;
        }

        // Attempt to cast to MySQL type
        Schema fieldSchema = genericRecord.getSchema()
          .getField(fieldName)
          .schema()
          .getTypes()
          .get(1);
        Schema.Type fieldType = fieldSchema.getType();
        switch (fieldType) {
            case STRING:
                return fieldObject.toString();
            case BOOLEAN:
                // Translate True -> 1, False -> 0
                return BooleanUtils.toIntegerObject((Boolean) fieldObject);
            case BYTES:
                // This can be a binary value or a MySQL decimal
                if (fieldSchema.getLogicalType() instanceof LogicalTypes.Decimal) {
                    // Decimals arrive as bytes and are turned into a numeric value with the shared
                    // decimal conversion, using the field's logical type.
                    return SharedCommitHelper.getInstance().getDecimalConversion().fromBytes(
                      (ByteBuffer) fieldObject, fieldSchema, fieldSchema.getLogicalType());
                } else {
                    // Plain binary columns get the buffer's backing byte array.
                    return ((ByteBuffer) fieldObject).array();
                }
            case LONG:
                // Long can normally be cast directly without issues. Except for timestamps
                if (fieldSchema.getLogicalType() instanceof LogicalTypes.TimestampMicros) {
                    // Microseconds since the epoch become an Instant and then a
                    // java.sql.Timestamp.
                    return Timestamp.from(
                      SharedCommitHelper.getInstance().getTimestampConversion().fromLong(
                        (long)fieldObject, fieldSchema, fieldSchema.getLogicalType()));
                } else {
                    return fieldObject;
                }
            case INT:
                // Avro int can represent multiple different MySQL types
                // e.g. tinyint, smallint, mediumint, int, year or date
                if (fieldSchema.getLogicalType() instanceof LogicalTypes.Date) {
                    // Days since the epoch become a LocalDate and then a java.sql.Date.
                    return Date.valueOf(SharedCommitHelper.getInstance().getDateConversion().fromInt(
                      (int)fieldObject, fieldSchema, fieldSchema.getLogicalType()));
                } else {
                    return fieldObject;
                }
            case DOUBLE:
                // RonDB does not support nan values
                if (Double.isNaN((Double) fieldObject)) {
                    return null;
                }
                // A non-NaN double falls through and is returned unchanged.
                break;
            case FLOAT:
                // RonDB does not support nan values
                if (Float.isNaN((Float) fieldObject)) {
                    return null;
                }
                // A non-NaN float falls through and is returned unchanged.
                break;
        }

        // For other basic types, just pass the field value
        return fieldObject;
    }

    /**
     * The embedding field holds Avro binary-encoded bytes, which are decoded with the feature's
     * own schema into a list; a missing or null field gives null.
     */
    protected List<Object> deserializeEmbedding(Row row, Embedding.EmbeddingFeature embeddingFeature) throws IOException {
        GenericRecord genericRecord = row.getGenericRecord();

        // Get value
        if (!genericRecord.hasField(embeddingFeature.getName())) {
            return null;
        }
        Object fieldObject = genericRecord.get(embeddingFeature.getName());
        if (null == fieldObject) {
            return null;
        }

        Decoder decoder = DecoderFactory.get().binaryDecoder(new ByteArrayInputStream(((ByteBuffer) fieldObject).array()), null);
        // Create a GenericDatumReader for the array schema
        GenericDatumReader<List<Object>> reader = new GenericDatumReader<>(embeddingFeature.getSchema());
        return reader.read(null, decoder);
    }

    /**
     * Wait in milliseconds is 2 to the power of attempt, times 100: attempt 0 gives 100, attempt 1
     * gives 200, attempt 2 gives 400.
     */
    private long getWaitTimeExp(int attempt) {
        // "exponential backoff"
        long waitTime = ((long) Math.pow(2, attempt)) * 100;
        LoggingUtils.log(LOGGER, DEBUG, "Sleeping",
          new LogArgument(THREAD_NAME, Thread.currentThread().getName()),
          new LogArgument(WAIT_TIME, waitTime));
        return waitTime;
    }

}
