/*
 * Restores Kafka read positions from offsets stored in per-project databases when partitions are
 * assigned to a consumer. On assignment it fetches the project list once if it is empty. It then
 * walks every project database and seeks each partition that has a stored row for its topic,
 * partition and consumer group. Partitions found in one database are removed from the set searched
 * in the next. On revocation the shared list is cleared, so the next assignment fetches it again.
 * The list is static and guarded by a read-write lock.
 */
package com.ixlenex.onlinefs.kafka;

import com.google.common.collect.Iterables;
import com.ixlenex.onlinefs.DatabaseType;
import com.ixlenex.onlinefs.hopsworks.api.ProjectApi;
import com.ixlenex.onlinefs.hopsworks.dto.ProjectDto;
import com.ixlenex.onlinefs.rondb.KafkaOffsets;
import com.ixlenex.onlinefs.rondb.SharedCommitHelper;
import com.ixlenex.onlinefs.util.LogArgument;
import com.ixlenex.onlinefs.util.LogArgumentKey;
import com.ixlenex.onlinefs.util.LoggingUtils;
import com.ixlenex.onlinefs.util.OnlineFeatureStoreException;
import com.mysql.clusterj.Query;
import com.mysql.clusterj.Session;
import com.mysql.clusterj.query.Predicate;
import com.mysql.clusterj.query.QueryBuilder;
import com.mysql.clusterj.query.QueryDomainType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ixlenex.onlinefs.util.LogArgumentKey.CONSUMER_GROUP_TYPE;
import static com.ixlenex.onlinefs.util.LogArgumentKey.DATABASE_NAME;
import static com.ixlenex.onlinefs.util.LogArgumentKey.THREAD_NAME;
import static com.ixlenex.onlinefs.util.LogArgumentKey.TOPIC;
import static org.slf4j.event.Level.DEBUG;
import static org.slf4j.event.Level.ERROR;

public class ManageOffsetsOnRebalance implements ConsumerRebalanceListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ManageOffsetsOnRebalance.class);

    /**
     * Static, so every listener instance in the process shares one project list. The read-write
     * lock lets several assignments read it at once, while clearing and filling take exclusive
     * access.
     */
    protected static final List<ProjectDto> projectDtoList = new ArrayList<>();
    private static final ReadWriteLock projectListLock = new ReentrantReadWriteLock();

    private final Consumer<?, ?> consumer;
    private final DatabaseType databaseType;

    public ManageOffsetsOnRebalance(Consumer<?, ?> consumer, DatabaseType databaseType) {
        this.consumer = consumer;
        this.databaseType = databaseType;
    }

    @Override
    public void onPartitionsRevoked(Collection<TopicPartition> topicPartitions) {
        // Free up memory
        try {
            projectListLock.writeLock().lock();
            projectDtoList.clear();
        } finally {
            projectListLock.writeLock().unlock();
        }
    }

    /**
     * Fills the list only when it is empty, so the first assignment after a revoke fetches
     * projects and later ones reuse them. A failed fetch is logged and leaves the list empty; that
     * assignment then seeks nothing.
     */
    private void setProjectDtoList() {
        try {
            projectListLock.writeLock().lock();
            if (projectDtoList.isEmpty()) {
                projectDtoList.addAll(ProjectApi.getProjects());
            }
        } catch (IOException | OnlineFeatureStoreException e) {
            LoggingUtils.log(LOGGER, ERROR, "Failed to get all projects", e,
                    new LogArgument(THREAD_NAME, Thread.currentThread().getName()));
        } finally {
            projectListLock.writeLock().unlock();
        }
    }

    /**
     * Partitions never found in any database get no seek, so the Kafka consumer falls back to its
     * committed offset or its auto.offset.reset setting for them.
     */
    @Override
    public void onPartitionsAssigned(Collection<TopicPartition> topicPartitions) {
        // Get offset from RonDB
        setProjectDtoList();

        // Partitions for which we couldn't find an offset
        Collection<TopicPartition> remainingPartitions = new ArrayList<>(topicPartitions);

        try {
            projectListLock.readLock().lock();

            for (ProjectDto projectDto: projectDtoList) {
                String db = projectDto.getName().toLowerCase();
                LoggingUtils.log(LOGGER, DEBUG, "Getting kafka offsets",
                        new LogArgument(THREAD_NAME, Thread.currentThread().getName()),
                        new LogArgument(DATABASE_NAME, db));

                // Get session
                Session session = null;
                try {
                    session = SharedCommitHelper.getInstance().getSession(db);
                    // If setOffset throws, remainingPartitions keeps its previous value, and the
                    // next database is searched for the same partitions.
                    remainingPartitions = setOffset(session, remainingPartitions);
                } catch (Exception e) {
                    LoggingUtils.log(LOGGER, ERROR, "Error getting kafka offset", e,
                            new LogArgument(THREAD_NAME, Thread.currentThread().getName()),
                            new LogArgument(DATABASE_NAME, db));
                } finally {
                    // Free up memory
                    if (session != null) {
                        // Closed in finally so a session is released even when the lookup throws.
                        SharedCommitHelper.getInstance().closeSession(session, db);
                    }
                }
            }
        } finally {
            projectListLock.readLock().unlock();
        }
    }

    /**
     * Seeks every partition that has a stored offset and returns those that do not. For example,
     * if p0, p1 and p2 are assigned and only p1 has a row, the consumer seeks p1 and [p0, p2] is
     * returned.
     */
    private Collection<TopicPartition> setOffset(Session session, Collection<TopicPartition> topicPartitions) {
        Collection<TopicPartition> remainingPartitions = new ArrayList<>();

        for (TopicPartition topicPartition: topicPartitions) {
            KafkaOffsets kafkaOffsets = getOffset(session, topicPartition);
            if (kafkaOffsets == null) {
                // No offset was found. Keep adding partitions to set such that we might find a valid offset for it
                // in other databases
                LoggingUtils.log(LOGGER, DEBUG, "No kafka offset was found",
                        new LogArgument(CONSUMER_GROUP_TYPE, getConsumerGroup()),
                        new LogArgument(TOPIC, topicPartition.topic()),
                        new LogArgument(LogArgumentKey.PARTITION, topicPartition.partition()));
                remainingPartitions.add(topicPartition);
                continue;
            }
            consumer.seek(topicPartition, kafkaOffsets.getOffset());
        }

        // Partitions for which we couldn't find an offset
        return remainingPartitions;
    }

    /**
     * Builds a ClusterJ query matching topic, partition and consumer group, with the partition
     * narrowed to short for its parameter. Returns the first matching row, or null when none
     * exists.
     */
    protected KafkaOffsets getOffset(Session session, TopicPartition topicPartition) {
        QueryBuilder qb = session.getQueryBuilder();
        QueryDomainType<KafkaOffsets> qdc = qb.createQueryDefinition(KafkaOffsets.class);

        String topicParam = "topic_param";
        String partitionParam = "partition_param";
        String consumerGroupParam = "consumer_group_param";

        Predicate topicPredicate = qdc.get("topic").equal(qdc.param(topicParam));
        Predicate partitionPredicate = qdc.get("partition").equal(qdc.param(partitionParam));
        Predicate consumerGroupPredicate = qdc.get("consumerGroup").equal(qdc.param(consumerGroupParam));

        qdc.where(topicPredicate.and(partitionPredicate).and(consumerGroupPredicate));

        Query<KafkaOffsets> qc = session.createQuery(qdc);
        qc.setParameter(topicParam, topicPartition.topic());
        qc.setParameter(partitionParam, (short) topicPartition.partition());
        qc.setParameter(consumerGroupParam, getConsumerGroup());

        LoggingUtils.log(LOGGER, DEBUG, "Getting offset",
                new LogArgument(CONSUMER_GROUP_TYPE, getConsumerGroup()),
                new LogArgument(TOPIC, topicPartition.topic()),
                new LogArgument(LogArgumentKey.PARTITION, topicPartition.partition()));
        return Iterables.getFirst(qc.getResultList(), null);
    }

    /**
     * Offsets are looked up under the database type's consumer group type, not the Kafka group.id
     * from the properties.
     */
    String getConsumerGroup() {
        return databaseType.getConsumerGroupType();
    }
}
