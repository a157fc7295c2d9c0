/*
 * Checks the notifications sent after commits. Two embeddings rows are committed through the
 * VECTORDB committer and one sales row through the RONDB committer. Then the demo_notifications
 * topic is read from its start. Exactly two messages, keyed 601 and 602, are expected. The first
 * is checked in full: project, feature store 67, the embeddings group, its two feature views in
 * order, and the key in entries. The sales row keyed 603 must produce none.
 */
package com.ixlenex.onlinefs.notification;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixlenex.onlinefs.DatabaseType;
import com.ixlenex.onlinefs.TestHosts;
import com.ixlenex.onlinefs.handler.OnlineFsHandler;
import com.ixlenex.onlinefs.rondb.Committer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.commons.configuration2.Configuration;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.ixlenex.onlinefs.TestHosts.EMBEDDINGS_GROUP;
import static com.ixlenex.onlinefs.TestHosts.EMBEDDINGS_SUBJECT;
import static com.ixlenex.onlinefs.TestHosts.PROJECT_ID;
import static com.ixlenex.onlinefs.TestHosts.SALES_GROUP;
import static com.ixlenex.onlinefs.TestHosts.SALES_SUBJECT;
import static com.ixlenex.onlinefs.TestHosts.record;
import static com.ixlenex.onlinefs.TestHosts.records;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class NotificationManagerTest {
  private static Configuration configuration;

  @BeforeAll
  static void start() throws Exception {
    configuration = TestHosts.start();
  }

  @Test
  void notifiesTheFeatureViewsOfCommittedRowsOnTheFeatureGroupTopic() throws Exception {
    Schema items = TestHosts.schema(EMBEDDINGS_SUBJECT);
    GenericRecord sale = new GenericData.Record(TestHosts.schema(SALES_SUBJECT));
    sale.put("id", 603);
    OnlineFsHandler handler = new OnlineFsHandler();

    // Each batch goes through the committer for the same database type that was passed to
    // filterAndDeserialize.
    new Committer(configuration, DatabaseType.VECTORDB).commitRows(handler.filterAndDeserialize(records(
        record("notify_onlinefs", 0, "601", PROJECT_ID, EMBEDDINGS_SUBJECT, EMBEDDINGS_GROUP, item(items, 601)),
        record("notify_onlinefs", 1, "602", PROJECT_ID, EMBEDDINGS_SUBJECT, EMBEDDINGS_GROUP, item(items, 602))),
        DatabaseType.VECTORDB));
    new Committer(configuration, DatabaseType.RONDB).commitRows(handler.filterAndDeserialize(records(
        record("notify_onlinefs", 2, "603", PROJECT_ID, SALES_SUBJECT, SALES_GROUP, sale)), DatabaseType.RONDB));

    // Messages are mapped by record key. A repeated key would overwrite an entry, which is why the
    // count is checked on the list instead of the map.
    Map<String, JsonNode> notifications = new HashMap<>();
    List<ConsumerRecord<String, String>> records = readNotifications(2);
    for (ConsumerRecord<String, String> notification : records) {
      notifications.put(notification.key(), new ObjectMapper().readTree(notification.value()));
    }
    assertEquals(2, records.size());
    JsonNode first = notifications.get("601");
    assertEquals(PROJECT_ID, first.get("projectId").asInt());
    assertEquals(67, first.get("featureStoreId").asInt());
    assertEquals(EMBEDDINGS_GROUP, first.get("featureGroupId").asInt());
    // JsonNode array equality is order-sensitive, so the views must come in the order the shared
    // helper lists them.
    assertEquals(new ObjectMapper().readTree(
        "[{\"name\":\"similar_items\",\"version\":1},{\"name\":\"item_search\",\"version\":2}]"),
        first.get("featureViews"));
    // entries holds only the primary key id, as a JSON number.
    assertEquals(new ObjectMapper().readTree("{\"id\":601}"), first.get("entries"));
    assertEquals(602, notifications.get("602").get("entries").get("id").asInt());
    assertFalse(notifications.containsKey("603"));
  }

  private static GenericRecord item(Schema schema, int id) {
    GenericRecord item = new GenericData.Record(schema);
    item.put("id", id);
    return item;
  }

  /**
   * The notifications keyed 601 to 603, read until the expected count arrives or 30 s pass, then
   * one more second for any extra one.
   */
  private static List<ConsumerRecord<String, String>> readNotifications(int expected) {
    // With no group.id, the consumer uses manual assignment and commits no offsets, and seeking to
    // the beginning rereads the whole partition.
    Properties properties = new Properties();
    properties.setProperty("bootstrap.servers", TestHosts.bootstrapServers());
    List<ConsumerRecord<String, String>> notifications = new ArrayList<>();
    try (KafkaConsumer<String, String> consumer =
             new KafkaConsumer<>(properties, new StringDeserializer(), new StringDeserializer())) {
      TopicPartition partition = new TopicPartition("demo_notifications", 0);
      consumer.assign(List.of(partition));
      consumer.seekToBeginning(List.of(partition));
      long deadline = System.currentTimeMillis() + 30_000;
      // Polls in 500 ms steps until the expected count arrives or 30 s pass. The extra 1 s poll
      // lets an unexpected third message reach the size assert.
      while (notifications.size() < expected && System.currentTimeMillis() < deadline) {
        collect(consumer.poll(Duration.ofMillis(500)), notifications);
      }
      collect(consumer.poll(Duration.ofSeconds(1)), notifications);
    }
    return notifications;
  }

  private static void collect(Iterable<ConsumerRecord<String, String>> polled,
                              List<ConsumerRecord<String, String>> notifications) {
    for (ConsumerRecord<String, String> notification : polled) {
      // Messages with any other key on the topic are ignored.
      if (notification.key().matches("60[123]")) {
        notifications.add(notification);
      }
    }
  }
}
