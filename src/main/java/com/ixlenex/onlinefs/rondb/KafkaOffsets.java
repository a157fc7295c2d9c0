/*
 * ClusterJ mapping of the kafka_offsets table: one row per consumer group, topic and partition,
 * which together form the primary key, each holding a stored offset as a long.
 */
package com.ixlenex.onlinefs.rondb;

import com.mysql.clusterj.annotation.Column;
import com.mysql.clusterj.annotation.PersistenceCapable;
import com.mysql.clusterj.annotation.PrimaryKey;

@PersistenceCapable(table = "kafka_offsets")
public interface KafkaOffsets {

    @PrimaryKey
    @Column(name = "consumer_group")
    String getConsumerGroup();

    void setConsumerGroup(String consumerGroup);

    @PrimaryKey
    @Column(name = "topic")
    String getTopic();

    void setTopic(String topic);

    @PrimaryKey
    @Column(name = "partition")
    short getPartition();

    void setPartition(short partition);

    @Column(name = "offset")
    long getOffset();

    void setOffset(long offset);

}
