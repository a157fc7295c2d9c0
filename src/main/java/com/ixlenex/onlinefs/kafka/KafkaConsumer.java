/*
 * Consumes feature rows from Kafka and hands them to a committer for the chosen database type. The
 * constructor loads the Kafka properties file picked by database type, fixes the deserializers and
 * applies environment overrides. It then passes the final properties to the shared admin metrics
 * and the notification manager. run() subscribes to either an explicit topic list or a topic
 * pattern, with a listener that restores offsets from the database on assignment. It then loops
 * forever: poll, filter and deserialize through the handler, commit the rows.
 */
package com.ixlenex.onlinefs.kafka;

import com.ixlenex.onlinefs.DatabaseType;
import com.ixlenex.onlinefs.conf.OnlineFSConf;
import com.ixlenex.onlinefs.handler.OnlineFsHandler;
import com.ixlenex.onlinefs.handler.Row;
import com.ixlenex.onlinefs.notification.NotificationManager;
import com.ixlenex.onlinefs.rondb.Committer;
import com.ixlenex.onlinefs.util.LogArgument;
import com.ixlenex.onlinefs.util.LoggingUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.Configuration;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.serialization.ByteBufferDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ixlenex.onlinefs.util.LogArgumentKey.COUNT;
import static com.ixlenex.onlinefs.util.LogArgumentKey.THREAD_NAME;
import static org.slf4j.event.Level.DEBUG;
import static org.slf4j.event.Level.ERROR;
import static org.slf4j.event.Level.INFO;

public class KafkaConsumer {
    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaConsumer.class);

    private final Properties kafkaProperties = new Properties();


    private final Pattern topicPattern;
    private final List<String> topicList;
    private final OnlineFsHandler onlineFsHandler;
    private final long pollTimeoutMs;
    private final DatabaseType databaseType;
    private final Committer committer;

    public KafkaConsumer(Configuration configuration, Committer committer, DatabaseType databaseType)
            throws IOException {
        LoggingUtils.log(LOGGER, INFO, "KafkaConsumer thread started");
        this.databaseType = databaseType;
        this.committer = committer;
        onlineFsHandler = new OnlineFsHandler();
        Path propertiesPath = null;

        // VECTORDB and RONDB each read their own properties file name from configuration, falling
        // back to a default. ONLINEFS_HOME must be set, since Paths.get rejects a null first
        // element. Any other type throws before anything is loaded.
        switch(databaseType) {
            case VECTORDB:
                propertiesPath = Paths.get(System.getenv("ONLINEFS_HOME"), "etc",
                        configuration.getString(OnlineFSConf.KAFKA_PROPERTIES_FILE_VECTOR_DB,
                                OnlineFSConf.KAFKA_PROPERTIES_FILE_VECTOR_DB_DEFAULT));
                break;
            case RONDB:
                propertiesPath = Paths.get(System.getenv("ONLINEFS_HOME"), "etc",
                        configuration.getString(OnlineFSConf.KAFKA_PROPERTIES_FILE,
                                OnlineFSConf.KAFKA_PROPERTIES_FILE_DEFAULT));
                break;
            default:
                throw new IllegalArgumentException(String.format("databaseType '%s' is not allowed.", databaseType));
        }

        try (InputStream input = new FileInputStream(propertiesPath.toString())) {
            kafkaProperties.load(input);
        }

        // Fixed serialization
        kafkaProperties.setProperty("key.deserializer", StringDeserializer.class.getName());
        kafkaProperties.setProperty("value.deserializer", ByteBufferDeserializer.class.getName());

        // Overwrite property file with env vars if available
        overrideKafkaPropsFromEnv();

        // Both receive the properties after the overrides, so they use the same connection
        // settings and group.id as this consumer.
        KafkaAdmin.createInstance(kafkaProperties);
        NotificationManager.createInstance(configuration, kafkaProperties);

        topicPattern = Pattern.compile(configuration.getString(OnlineFSConf.KAFKA_CONSUMER_TOPIC_PATTERN,
                OnlineFSConf.KAFKA_CONSUMER_TOPIC_PATTERN_DEFAULT));
        // Empty entries are dropped, so "a,,b" gives [a, b] and an empty string gives an empty
        // list. An empty list makes run() subscribe by pattern instead.
        topicList = Arrays.stream(configuration.getString(OnlineFSConf.KAFKA_CONSUMER_TOPIC_LIST,
                        OnlineFSConf.KAFKA_CONSUMER_TOPIC_LIST_DEFAULT).split(","))
                .filter(topic -> !topic.isEmpty())
                .collect(Collectors.toList());
        pollTimeoutMs = configuration.getLong(OnlineFSConf.KAFKA_CONSUMER_POLL_TIMEOUT_MS,
                OnlineFSConf.KAFKA_CONSUMER_POLL_TIMEOUT_MS_DEFAULT);
    }

    /**
     * Blocks the calling thread. Any exception from subscribing, polling, deserializing or
     * committing is logged and ends the loop. The consumer is closed by try-with-resources before
     * the closing log line.
     */
    public void run() {
        try (Consumer<String, ByteBuffer> consumer = new org.apache.kafka.clients.consumer.KafkaConsumer<>(kafkaProperties)) {
            if (topicList.isEmpty()) {
                consumer.subscribe(topicPattern, new ManageOffsetsOnRebalance(consumer, databaseType));
            } else {
                consumer.subscribe(topicList, new ManageOffsetsOnRebalance(consumer, databaseType));
            }

            while (true) {
                // Returns after the configured timeout even when nothing arrived. The possibly
                // empty batch still goes through filtering and commitRows.
                ConsumerRecords<String, ByteBuffer> records = consumer.poll(Duration.ofMillis(pollTimeoutMs));

                LoggingUtils.log(LOGGER, DEBUG, "Consumed records",
                        new LogArgument(COUNT, records.count()),
                        new LogArgument(THREAD_NAME, Thread.currentThread().getName()));

                List<Row> rows = onlineFsHandler.filterAndDeserialize(records, databaseType);
                committer.commitRows(rows);
            }
        } catch (Exception e) {
            LoggingUtils.log(LOGGER, ERROR,
                    "KafkaConsumer exception", e,
                    new LogArgument(THREAD_NAME, Thread.currentThread().getName()));
        } finally {
            LoggingUtils.log(LOGGER, INFO,
                    "KafkaConsumer thread closed",
                    new LogArgument(THREAD_NAME, Thread.currentThread().getName()));
        }
    }

    /**
     * Only keys already in the loaded file can be overridden. Each key maps to an environment name
     * by replacing dots with underscores, upper-casing and prefixing KAFKA_, so bootstrap.servers
     * is read from KAFKA_BOOTSTRAP_SERVERS.
     */
    private void overrideKafkaPropsFromEnv() {
        for (String key: kafkaProperties.stringPropertyNames()) {
            String envVariableName = key.replaceAll("\\.", "_").toUpperCase();
            String value = System.getenv(String.format("KAFKA_%s", envVariableName));
            if (value != null) {
                kafkaProperties.setProperty(key, value);
            }
        }
    }
}
