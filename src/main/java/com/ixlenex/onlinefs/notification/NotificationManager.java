/*
 * Publishes, after rows are committed, one JSON message per row to its feature group's
 * notification topic. Each message names the feature views that read that group and carries the
 * row's primary key values. A single instance is built by createInstance under LOCK and fetched
 * with getInstance, so creation must come first. sendNotifications reads each row's view list from
 * SharedCommitHelper's map, keyed by HopsworksCacheKey, and builds the message with
 * getNotification. It hands the message to the shared producer; failures from the send callback
 * and from the surrounding catch both go to logFailure.
 */
package com.ixlenex.onlinefs.notification;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixlenex.onlinefs.handler.Row;
import com.ixlenex.onlinefs.hopsworks.HopsworksCacheKey;
import com.ixlenex.onlinefs.hopsworks.dto.FeatureGroupDto;
import com.ixlenex.onlinefs.hopsworks.dto.FeatureViewDto;
import com.ixlenex.onlinefs.rondb.SharedCommitHelper;
import com.ixlenex.onlinefs.util.LogArgument;
import com.ixlenex.onlinefs.util.LogArgumentKey;
import com.ixlenex.onlinefs.util.LoggingUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.Configuration;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Process-wide singleton. After a commit it tells the feature views that read a feature group
 * which primary keys were written, through the feature group's notification topic.
 */
public class NotificationManager {
    /**
     * Guards createInstance and close so only one producer is ever built.
     */
    private static final Object LOCK = new Object();
    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationManager.class);
    /**
     * One mapper serves every call; a Jackson ObjectMapper can be shared across threads once
     * configured, and this one is never reconfigured.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static NotificationManager instance;

    /**
     * Shared by every caller of sendNotifications; KafkaProducer is thread-safe, and both the key
     * and the value are sent as strings.
     */
    private final Producer<String, String> producer;

    /**
     * Later calls keep the instance made by the first one.
     */
    public static void createInstance(Configuration configuration, Properties kafkaProperties) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new NotificationManager(kafkaProperties);
            }
        }
    }

    /**
     * Returns null until createInstance has run.
     */
    public static NotificationManager getInstance() {
        return instance;
    }

    public static void close() {
        synchronized (LOCK) {
            if (instance != null) {
                // KafkaProducer.close waits for records already handed to send before it returns.
                instance.producer.close();
            }
        }
    }

    private NotificationManager(Properties kafkaProperties) {
        // Copies the caller's properties so that the serializer settings below do not change the
        // caller's object.
        Properties producerProperties = new Properties();
        producerProperties.putAll(kafkaProperties);
        // These override any serializer set in the given properties, since the record key and the
        // JSON value are both String.
        producerProperties.setProperty("key.serializer", StringSerializer.class.getName());
        producerProperties.setProperty("value.serializer", StringSerializer.class.getName());
        producer = new KafkaProducer<>(producerProperties);
    }

    /**
     * Sends one record per row whose feature group has a notification topic and is read by at
     * least one feature view. Failures are logged only, since the rows are already committed.
     */
    public void sendNotifications(List<Row> committedRows) {
        // Each row is handled on its own, so a failure on one row is logged and the loop moves on
        // to the next.
        for (Row row : committedRows) {
            try {
                String topic = row.getFeatureGroupDto().getNotificationTopicName();
                // A feature group whose notification topic is null or empty is skipped without
                // logging.
                if (topic == null || topic.isEmpty()) {
                    continue;
                }
                // The key is built from the row, so all rows of one feature group look up the same
                // cached list of views.
                List<FeatureViewDto> featureViews = SharedCommitHelper.getInstance().getFeatureViewMap()
                        .get(new HopsworksCacheKey(row).getKey());
                if (featureViews.isEmpty()) {
                    continue;
                }
                // The row's own Kafka key becomes the record key, so under Kafka's default
                // partitioner notifications for one key share a partition. send is asynchronous:
                // later errors reach the callback, while errors thrown at once, including JSON
                // building, reach the catch below.
                producer.send(new ProducerRecord<>(topic, row.getKey(), getNotification(row, featureViews)),
                    (metadata, exception) -> {
                        if (exception != null) {
                            logFailure(row, exception);
                        }
                    });
            } catch (Exception e) {
                logFailure(row, e);
            }
        }
    }

    /**
     * Builds the JSON with keys in insertion order: projectId, featureStoreId, featureGroupId,
     * featureViews, entries. entries holds only features flagged primary, each read from the Avro
     * record by name. Avro strings such as Utf8 become String so Jackson writes them as JSON text.
     * For the embeddings row keyed 601 in the tests, entries is {"id":601}.
     */
    private String getNotification(Row row, List<FeatureViewDto> featureViews) throws Exception {
        Map<String, Object> entries = new LinkedHashMap<>();
        for (FeatureGroupDto.FeatureDto feature : row.getFeatureGroupDto().getFeatures()) {
            // A null primary flag counts as not primary.
            if (Boolean.TRUE.equals(feature.getPrimary())) {
                Object value = row.getGenericRecord().get(feature.getName());
                entries.put(feature.getName(), value instanceof CharSequence ? value.toString() : value);
            }
        }
        Map<String, Object> notification = new LinkedHashMap<>();
        notification.put("projectId", row.getProjectId());
        notification.put("featureStoreId", row.getFeatureStoreDto().getFeaturestoreId());
        notification.put("featureGroupId", row.getFeatureGroupId());
        // Map.of rejects null, so a view with a null name or version throws here, and
        // sendNotifications catches and logs it.
        notification.put("featureViews", featureViews.stream()
                .map(view -> Map.of("name", view.getName(), "version", view.getVersion()))
                .collect(Collectors.toList()));
        notification.put("entries", entries);
        return objectMapper.writeValueAsString(notification);
    }

    /**
     * When called from a send callback, the thread name logged is the producer's I/O thread rather
     * than the caller's.
     */
    private void logFailure(Row row, Exception e) {
        LoggingUtils.log(LOGGER, Level.ERROR, "Failed to send notification", e,
                new LogArgument(LogArgumentKey.PROJECT_ID, row.getProjectId()),
                new LogArgument(LogArgumentKey.FEATURE_GROUP_ID, row.getFeatureGroupId()),
                new LogArgument(LogArgumentKey.SUBJECT_ID, row.getSubjectId()),
                new LogArgument(LogArgumentKey.THREAD_NAME, Thread.currentThread().getName()));
    }
}
