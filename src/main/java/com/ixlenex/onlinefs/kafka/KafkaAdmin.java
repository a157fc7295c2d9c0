/*
 * Publishes Prometheus metrics about Kafka consumer groups through one process-wide instance. Each
 * consumer registers its group.id through createInstance, and the first call also builds the admin
 * client and gauges. A single scheduled thread then runs run() at once and every 15 seconds after
 * that. Each pass describes every registered group and sets two gauges labelled by group name:
 * member count and a numeric state code. Groups registered after startup join the next pass
 * through the shared concurrent set.
 */
package com.ixlenex.onlinefs.kafka;

import com.google.common.collect.Sets;
import com.ixlenex.onlinefs.util.LoggingUtils;

import io.prometheus.client.Gauge;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.ConsumerGroupDescription;
import org.apache.kafka.clients.admin.DescribeConsumerGroupsResult;
import org.apache.kafka.common.KafkaFuture;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class KafkaAdmin implements Runnable {
    /**
     * Guards both the registration of group ids and the lazy creation of the single instance.
     */
    private static final Object LOCK = new Object();
    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaAdmin.class);
    private final AdminClient adminClient;
    /**
     * Static and concurrent, so the scheduled thread can read it while later consumers add their
     * groups.
     */
    private static final Set<String> consumerGroups = Sets.newConcurrentHashSet();
    private static KafkaAdmin instance;
    @Getter
    private final Gauge consumerGroupMemberCount;
    @Getter
    private final Gauge consumerGroupState;

    @AllArgsConstructor
    private enum ConsumerGroupStateEnum {
        STABLE(0),
        DEAD(1),
        EMPTY(2),
        COMPLETING_REBALANCE(3),
        PREPARING_REBALANCE(4),
        UNKNOWN(5);

        @Getter
        private final int value;

        public static ConsumerGroupStateEnum fromString(String state) {
            for (ConsumerGroupStateEnum s : ConsumerGroupStateEnum.values()) {
                if (s.name().equalsIgnoreCase(state)) {
                    return s;
                }
            }
            throw new IllegalArgumentException("Invalid ConsumerGroupStateEnum: " + state);
        }
    }

    /**
     * Every call registers its group.id, even when the instance already exists. Only the first
     * call builds the admin client and scheduler, so later calls contribute nothing but their
     * group id.
     */
    public static void createInstance(Properties kafkaProperties) {
        synchronized (LOCK) {
            String groupId = kafkaProperties.getProperty("group.id");
            consumerGroups.add(groupId);

            if (instance == null) {
                instance = new KafkaAdmin(kafkaProperties);
            }
        }
    }

    /**
     * Registers both gauges with the default Prometheus registry, creates the admin client, then
     * starts a one-thread scheduler that runs this object immediately and then every 15 seconds.
     */
    public KafkaAdmin(Properties kafkaProperties) {
        // Create gauges
        consumerGroupMemberCount = Gauge.build()
                .name("onlinefs_members_in_consumer_group")
                .labelNames("consumer_group")
                .help("Total number of consumer group members.")
                .register();

        consumerGroupState = Gauge.build()
                .name("onlinefs_consumer_group_state")
                .labelNames("consumer_group")
                .help("Consumer group state.")
                .register();
        
        adminClient = AdminClient.create(kafkaProperties);

        // Check cluster every 15 seconds
        ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
        executorService.scheduleAtFixedRate(this, 0, 15, TimeUnit.SECONDS);
    }

    @Override
    public void run() {
        // Describes all registered groups in one request, which returns one future per group.
        DescribeConsumerGroupsResult result = adminClient.describeConsumerGroups(consumerGroups);
        Map<String, KafkaFuture<ConsumerGroupDescription>> describedGroups = result.describedGroups();

        try {
            for (Map.Entry<String, KafkaFuture<ConsumerGroupDescription>> entry : describedGroups.entrySet()) {
                // Waits at most 3 seconds per group. Because the whole loop shares one try, a
                // failure or timeout on one group ends this pass, and the groups after it keep
                // their last gauge values until the next run.
                ConsumerGroupDescription desc = entry.getValue().get(3000, TimeUnit.MILLISECONDS);
                consumerGroupMemberCount.labels(entry.getKey()).set(desc.members().size());
                consumerGroupState.labels(entry.getKey()).set(ConsumerGroupStateEnum.fromString(desc.state().name()).getValue());
            }
        } catch (InterruptedException e) {
            LoggingUtils.log(LOGGER, Level.WARN, "Interrupted admin thread!", e);
            // Restores the interrupt flag after catching InterruptedException, so the executor
            // thread can still see it.
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException e) {
            LoggingUtils.log(LOGGER, Level.ERROR, "Failed to describe consumer group", e);
        }
    }
}
