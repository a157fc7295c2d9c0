/*
 * Checks that two embedding records from one Kafka topic are kept out of the RonDB path, written
 * to the vector database as documents keyed by feature group and id, and followed by stored
 * offsets of 5 for both consumer groups. The test builds Avro records whose embedding field holds
 * a separately Avro-encoded float array, filters them through the handler once per database type,
 * commits the vector batch, and then reads documents through the shared helper and offsets
 * straight from the kafka_offsets table. TestHosts.start must run before the test, since it
 * supplies the configuration.
 */
package com.ixlenex.onlinefs.rondb;

import com.ixlenex.onlinefs.DatabaseType;
import com.ixlenex.onlinefs.TestHosts;
import com.ixlenex.onlinefs.handler.OnlineFsHandler;
import com.ixlenex.onlinefs.hopsworks.dto.FeatureGroupDto;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.commons.configuration2.Configuration;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.ixlenex.onlinefs.TestHosts.EMBEDDINGS_GROUP;
import static com.ixlenex.onlinefs.TestHosts.EMBEDDINGS_SUBJECT;
import static com.ixlenex.onlinefs.TestHosts.PROJECT_ID;
import static com.ixlenex.onlinefs.TestHosts.record;
import static com.ixlenex.onlinefs.TestHosts.records;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VectorDbCommitTest {
  /**
   * Set once by start and shared by every test in the class.
   */
  private static Configuration configuration;

  @BeforeAll
  static void start() throws Exception {
    configuration = TestHosts.start();
  }

  @Test
  void writesEmbeddingRowsAsDocumentsAndOnlyAdvancesTheRonDbOffset() throws Exception {
    Schema schema = TestHosts.schema(EMBEDDINGS_SUBJECT);
    OnlineFsHandler handler = new OnlineFsHandler();
    ConsumerRecords<String, ByteBuffer> records = records(
        record("items_onlinefs", 3, "501", PROJECT_ID, EMBEDDINGS_SUBJECT, EMBEDDINGS_GROUP,
            item(schema, 501, "chair", List.of(0.5f, -1.25f))),
        record("items_onlinefs", 4, "502", PROJECT_ID, EMBEDDINGS_SUBJECT, EMBEDDINGS_GROUP,
            item(schema, 502, "table", List.of(2f, 3f))));

    // The RonDB filter yields no rows for this embeddings group, so only the vector commit below
    // writes anything.
    assertTrue(handler.filterAndDeserialize(records, DatabaseType.RONDB).isEmpty());
    new Committer(configuration, DatabaseType.VECTORDB)
        .commitRows(handler.filterAndDeserialize(records, DatabaseType.VECTORDB));

    Map<String, Map<String, Object>> documents =
        SharedCommitHelper.getInstance().getVectorDatabase().getDocuments("demo_embeddings");
    // Document ids join the group and the record key with a pipe, for example EMBEDDINGS_GROUP +
    // "|501".
    Map<String, Object> chair = documents.get(EMBEDDINGS_GROUP + "|501");
    // Stored field names carry an emb_ prefix, while the Avro fields are id, name and embedding.
    assertEquals(501, chair.get("emb_id"));
    assertEquals("chair", chair.get("emb_name"));
    assertEquals(List.of(0.5f, -1.25f), chair.get("emb_embedding"));
    assertEquals(List.of(2f, 3f), documents.get(EMBEDDINGS_GROUP + "|502").get("emb_embedding"));
    // Both groups are expected at 5, one past the highest record offset of 4, although only the
    // vector batch is committed here.
    assertEquals(Map.of("RONDB", 5L, "VECTORDB", 5L), offsets("items_onlinefs"));
  }

  /**
   * Builds one value of the converted feature-group schema; the embedding is not a native array
   * but the bytes of an Avro encoding under the input schema's embedding field.
   */
  static GenericRecord item(Schema schema, int id, String name, List<Float> embedding) throws Exception {
    Schema embeddingSchema = schema.getField("embedding").schema();
    GenericRecord item = new GenericData.Record(
        SharedCommitHelper.getInstance().convertComplexType(schema, new FeatureGroupDto()));
    item.put("id", id);
    item.put("name", name);
    // The array takes the second branch of the embedding field's union as its element schema.
    item.put("embedding", ByteBuffer.wrap(TestHosts.avro(embeddingSchema,
        new GenericData.Array<>(embeddingSchema.getTypes().get(1), embedding))));
    return item;
  }

  /**
   * Reads partition 0 only and maps each consumer group to its stored offset; a group without a
   * row is simply absent from the map.
   */
  private static Map<String, Long> offsets(String topic) throws Exception {
    Map<String, Long> offsets = new HashMap<>();
    try (Connection connection = TestHosts.database(); Statement statement = connection.createStatement();
         ResultSet rows = statement.executeQuery("SELECT consumer_group, `offset` FROM kafka_offsets"
             + " WHERE topic = '" + topic + "' AND `partition` = 0")) {
      while (rows.next()) {
        offsets.put(rows.getString(1), rows.getLong(2));
      }
    }
    return offsets;
  }
}
