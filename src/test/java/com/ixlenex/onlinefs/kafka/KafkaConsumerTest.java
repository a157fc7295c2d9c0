/*
 * Runs the service's KafkaConsumer end to end against the local broker and MariaDB. One Avro sale
 * with the three id headers is produced to e2e_onlinefs, and a RONDB consumer starts on a daemon
 * thread. The test waits for the row in sales_1 and for the offset in kafka_offsets. The consumer
 * thread is never stopped; as a daemon, it does not keep the JVM alive.
 */
package com.ixlenex.onlinefs.kafka;

import com.ixlenex.onlinefs.DatabaseType;
import com.ixlenex.onlinefs.TestHosts;
import com.ixlenex.onlinefs.rondb.Committer;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.commons.configuration2.Configuration;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.ixlenex.onlinefs.TestHosts.PROJECT_ID;
import static com.ixlenex.onlinefs.TestHosts.SALES_GROUP;
import static com.ixlenex.onlinefs.TestHosts.SALES_SUBJECT;
import static org.junit.jupiter.api.Assertions.assertEquals;

class KafkaConsumerTest {
  private static Configuration configuration;

  @BeforeAll
  static void start() throws Exception {
    configuration = TestHosts.start();
  }

  @Test
  void writesAConsumedRecordAndItsNextOffsetToTheProjectDatabase() throws Exception {
    GenericRecord sale = new GenericData.Record(TestHosts.schema(SALES_SUBJECT));
    sale.put("id", 801);
    sale.put("name", "consumed");
    ProducerRecord<String, byte[]> record =
        new ProducerRecord<>("e2e_onlinefs", "801", TestHosts.avro(sale.getSchema(), sale));
    // Header values are decimal UTF-8 text, the same form TestHosts.record builds.
    record.headers().add("projectId", String.valueOf(PROJECT_ID).getBytes(StandardCharsets.UTF_8));
    record.headers().add("subjectId", String.valueOf(SALES_SUBJECT).getBytes(StandardCharsets.UTF_8));
    record.headers().add("featureGroupId", String.valueOf(SALES_GROUP).getBytes(StandardCharsets.UTF_8));
    Properties properties = new Properties();
    properties.setProperty("bootstrap.servers", TestHosts.bootstrapServers());
    try (KafkaProducer<String, byte[]> producer =
             new KafkaProducer<>(properties, new StringSerializer(), new ByteArraySerializer())) {
      // get() blocks until the broker acknowledges, so the record exists before the consumer
      // starts.
      producer.send(record).get();
    }

    KafkaConsumer consumer =
        new KafkaConsumer(configuration, new Committer(configuration, DatabaseType.RONDB), DatabaseType.RONDB);
    Thread thread = new Thread(consumer::run);
    thread.setDaemon(true);
    thread.start();

    assertEquals("consumed", await("SELECT name FROM sales_1 WHERE id = 801"));
    // 1 is the offset after the single record at 0. The broker starts with an empty data
    // directory, so the topic holds only this record.
    assertEquals("1", await("SELECT `offset` FROM kafka_offsets"
        + " WHERE consumer_group = 'RONDB' AND topic = 'e2e_onlinefs' AND `partition` = 0"));
  }

  /**
   * The first column of the query's first row, once there is one, within 60 s.
   */
  private static String await(String query) throws Exception {
    // Opens a fresh connection for each try, every 500 ms for up to 60 s. After the deadline,
    // getString is called on a result with no current row, and the driver's exception fails the
    // test.
    long deadline = System.currentTimeMillis() + 60_000;
    while (true) {
      try (Connection connection = TestHosts.database(); Statement statement = connection.createStatement();
           ResultSet result = statement.executeQuery(query)) {
        if (result.next() || System.currentTimeMillis() > deadline) {
          return result.getString(1);
        }
      }
      Thread.sleep(500);
    }
  }
}
