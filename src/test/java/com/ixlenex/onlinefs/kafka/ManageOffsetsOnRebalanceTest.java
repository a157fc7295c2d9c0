/*
 * Checks that ManageOffsetsOnRebalance, when a partition is assigned, seeks it to the offset
 * stored in kafka_offsets for its own consumer group. Two rows exist for the same topic and
 * partition, 7 under VECTORDB and 42 under RONDB, so only a lookup by group gives 42. A
 * MockConsumer takes the broker's place.
 */
package com.ixlenex.onlinefs.kafka;

import com.ixlenex.onlinefs.DatabaseType;
import com.ixlenex.onlinefs.TestHosts;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.apache.kafka.clients.consumer.MockConsumer;
import org.apache.kafka.clients.consumer.OffsetResetStrategy;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ManageOffsetsOnRebalanceTest {

  @BeforeAll
  static void start() throws Exception {
    TestHosts.start();
  }

  @Test
  void seeksAnAssignedPartitionToTheOffsetStoredForItsConsumerGroup() throws Exception {
    try (Connection connection = TestHosts.database(); Statement statement = connection.createStatement()) {
      // Values follow the table's columns: consumer group, topic, partition, offset.
      statement.execute("INSERT INTO kafka_offsets VALUES ('VECTORDB', 'seek_onlinefs', 0, 7),"
          + " ('RONDB', 'seek_onlinefs', 0, 42)");
    }
    MockConsumer<String, ByteBuffer> consumer = new MockConsumer<>(OffsetResetStrategy.EARLIEST);
    TopicPartition partition = new TopicPartition("seek_onlinefs", 0);
    consumer.assign(List.of(partition));

    new ManageOffsetsOnRebalance(consumer, DatabaseType.RONDB).onPartitionsAssigned(List.of(partition));

    // 42 can only come from the RONDB row, not the VECTORDB one.
    assertEquals(42L, consumer.position(partition));
  }
}
