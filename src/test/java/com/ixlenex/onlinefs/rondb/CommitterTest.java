/*
 * Checks Committer against MariaDB. Sales rows are upserted by primary key, with each Avro type
 * mapped to its column, and the next offset is stored per partition. Every row of a table without
 * a primary key is inserted, and a missing table blacklists its subject. A commit whose database
 * cannot be reached gives up when its thread is interrupted. Most tests build Row objects directly
 * with the row helper, using table names and subject ids absent from the registry.
 */
package com.ixlenex.onlinefs.rondb;

import com.ixlenex.onlinefs.DatabaseType;
import com.ixlenex.onlinefs.TestHosts;
import com.ixlenex.onlinefs.handler.OnlineFsHandler;
import com.ixlenex.onlinefs.handler.Row;
import com.ixlenex.onlinefs.hopsworks.dto.FeatureGroupDto;
import com.ixlenex.onlinefs.hopsworks.dto.FeatureStoreDto;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;

import org.apache.avro.Conversions;
import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.commons.configuration2.Configuration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.ixlenex.onlinefs.TestHosts.PROJECT_ID;
import static com.ixlenex.onlinefs.TestHosts.SALES_GROUP;
import static com.ixlenex.onlinefs.TestHosts.SALES_SUBJECT;
import static com.ixlenex.onlinefs.TestHosts.record;
import static com.ixlenex.onlinefs.TestHosts.records;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommitterTest {
  private static Configuration configuration;

  @BeforeAll
  static void start() throws Exception {
    configuration = TestHosts.start();
  }

  @Test
  void writesRowsAndTheirNextOffsetToTheProjectDatabase() throws Exception {
    Schema schema = TestHosts.schema(SALES_SUBJECT);
    OnlineFsHandler handler = new OnlineFsHandler();
    Committer committer = new Committer(configuration, DatabaseType.RONDB);

    // Two commits on one partition: offsets 5 and 6 first, then offset 7, which rewrites id 1 with
    // price 3.5 and name second.
    committer.commitRows(handler.filterAndDeserialize(records(
        record("sales_onlinefs", 5, "1", PROJECT_ID, SALES_SUBJECT, SALES_GROUP, sale(schema, 1, 2.5, "first")),
        record("sales_onlinefs", 6, "2", PROJECT_ID, SALES_SUBJECT, SALES_GROUP, sale(schema, 2, Double.NaN, "nan"))),
        DatabaseType.RONDB));
    committer.commitRows(handler.filterAndDeserialize(records(
        record("sales_onlinefs", 7, "1", PROJECT_ID, SALES_SUBJECT, SALES_GROUP, sale(schema, 1, 3.5, "second"))),
        DatabaseType.RONDB));

    // id 1 must hold the second commit's values as a single row, which shows an update by key
    // rather than a second insert.
    try (Connection connection = TestHosts.database(); Statement statement = connection.createStatement();
         ResultSet rows = statement.executeQuery("SELECT * FROM sales_1 WHERE id IN (1, 2) ORDER BY id")) {
      assertTrue(rows.next());
      assertEquals(1, rows.getInt("id"));
      assertEquals(10L, rows.getLong("units"));
      assertEquals(3.5, rows.getDouble("price"));
      assertEquals("second", rows.getString("name"));
      assertEquals(1, rows.getInt("active"));
      // The decimal, date, timestamp and bytes columns check the conversions from the Avro forms
      // that sale() writes.
      assertEquals(new BigDecimal("12.34"), rows.getBigDecimal("total"));
      assertEquals(LocalDate.of(2024, 2, 29), rows.getDate("day").toLocalDate());
      assertEquals(Instant.parse("2024-02-29T10:15:30.123456Z"), rows.getTimestamp("ts").toInstant());
      assertArrayEquals(new byte[] {1, 2, 3}, rows.getBytes("payload"));
      assertTrue(rows.next());
      assertEquals(2, rows.getInt("id"));
      // The NaN price is stored as SQL NULL; getDouble must be called before wasNull can report
      // it.
      rows.getDouble("price");
      assertTrue(rows.wasNull());
      assertFalse(rows.next());
    }
    try (Connection connection = TestHosts.database(); Statement statement = connection.createStatement();
         ResultSet offsets = statement.executeQuery("SELECT `partition`, `offset` FROM kafka_offsets"
             + " WHERE consumer_group = 'RONDB' AND topic = 'sales_onlinefs'")) {
      assertTrue(offsets.next());
      assertEquals(0, offsets.getInt(1));
      // 8 is one past offset 7, the last record committed, and partition 0 has one offset row for
      // the topic.
      assertEquals(8L, offsets.getLong(2));
      assertFalse(offsets.next());
    }
  }

  @Test
  void insertsEveryRowOfATableWithoutPrimaryKey() throws Exception {
    try (Connection connection = TestHosts.database(); Statement statement = connection.createStatement()) {
      // Dropped and recreated so the table has no primary key and starts empty on each run.
      statement.execute("DROP TABLE IF EXISTS events_1");
      statement.execute("CREATE TABLE events_1 (id INT, name VARCHAR(20))");
    }
    Schema schema = SchemaBuilder.record("events_1").namespace("demo_featurestore.db").fields()
        .optionalInt("id").optionalString("name").endRecord();
    GenericRecord event = new GenericData.Record(schema);
    event.put("id", 1);
    event.put("name", "same");

    // Two rows with equal values at offsets 1 and 2. With no key, both must be inserted, so the
    // count is 2.
    new Committer(configuration, DatabaseType.RONDB).commitRows(List.of(
        row("events_1", 4001, 1, event), row("events_1", 4001, 2, event)));

    try (Connection connection = TestHosts.database(); Statement statement = connection.createStatement();
         ResultSet count = statement.executeQuery("SELECT COUNT(*) FROM events_1 WHERE id = 1")) {
      count.next();
      assertEquals(2, count.getInt(1));
    }
  }

  @Test
  void blacklistsTheSubjectOfAMissingTable() throws Exception {
    // dropped_1 is never created, so the commit finds no table.
    Schema schema = SchemaBuilder.record("dropped_1").namespace("demo_featurestore.db").fields()
        .optionalInt("id").endRecord();
    GenericRecord dropped = new GenericData.Record(schema);
    dropped.put("id", 1);

    new Committer(configuration, DatabaseType.RONDB).commitRows(List.of(row("dropped_1", 4002, 1, dropped)));

    assertTrue(SharedCommitHelper.getInstance().getSubjectBlacklist().contains(4002));
  }

  @Test
  void givesUpAnInterruptedCommitAfterItsAttempts() {
    Schema schema = SchemaBuilder.record("absent_1").namespace("absent_featurestore.db").fields()
        .optionalInt("id").endRecord();
    GenericRecord absent = new GenericData.Record(schema);
    absent.put("id", 1);
    Row row = row("absent_1", 4003, 1, absent);
    // no such database, so every session fetch fails and waits, and the wait is interrupted
    row.setFeatureStoreDto(new FeatureStoreDto(67, PROJECT_ID, "absent"));

    // assertTimeoutPreemptively runs the lambda on its own thread, so the interrupt set inside
    // hits only that thread. The test passes if commitRows returns within 10 s with the interrupt
    // flag still set; Thread.interrupted reads the flag and clears it.
    assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
      Thread.currentThread().interrupt();
      new Committer(configuration, DatabaseType.RONDB).commitRows(List.of(row));
      return Thread.interrupted();
    }));
  }

  private static GenericRecord sale(Schema schema, int id, double price, String name) throws Exception {
    // The second branch of the total union is the decimal bytes type, and its logical type gives
    // the scale used to encode 12.34.
    Schema decimal = schema.getField("total").schema().getTypes().get(1);
    GenericRecord sale = new GenericData.Record(schema);
    sale.put("id", id);
    sale.put("units", 10L);
    sale.put("price", price);
    sale.put("name", name);
    sale.put("active", true);
    sale.put("total", new Conversions.DecimalConversion().toBytes(new BigDecimal("12.34"), decimal,
        decimal.getLogicalType()));
    // Avro dates are days since the epoch.
    sale.put("day", (int) LocalDate.of(2024, 2, 29).toEpochDay());
    // Microseconds since the epoch, read back as the instant asserted in the first test.
    sale.put("ts", 1709201730123456L);
    sale.put("payload", ByteBuffer.wrap(new byte[] {1, 2, 3}));
    return sale;
  }

  private static Row row(String table, int subjectId, long offset, GenericRecord record) {
    // The feature store named demo points the commit at the demo database, as the interrupted test
    // shows by swapping in absent. The other arguments are fixed values on events_onlinefs
    // partition 0.
    return new Row(PROJECT_ID, 40, subjectId, table, null, new FeatureGroupDto(),
        new FeatureStoreDto(67, PROJECT_ID, "demo"), "events_onlinefs", 0, offset, 10, null, record,
        Instant.now(), 0L);
  }
}
