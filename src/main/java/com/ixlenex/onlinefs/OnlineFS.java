/*
 * Starts the online pipe: it loads the shared configuration, serves Prometheus metrics over HTTP,
 * sets up the shared commit helper, then starts Kafka consumers for each DatabaseType. Each
 * consumer gets its own Committer and runs inside run. All vector database consumers and all but
 * one RonDB consumer run on fixed thread pools; the last RonDB consumer blocks the main thread
 * inside the constructor. When that consumer returns, or startup throws, main closes shared
 * resources and ends the process.
 */
package com.ixlenex.onlinefs;

import com.ixlenex.onlinefs.conf.ConfigurationBuilder;
import com.ixlenex.onlinefs.conf.OnlineFSConf;
import com.ixlenex.onlinefs.kafka.KafkaConsumer;
import com.ixlenex.onlinefs.notification.NotificationManager;
import com.ixlenex.onlinefs.rondb.Committer;
import com.ixlenex.onlinefs.rondb.SharedCommitHelper;
import com.ixlenex.onlinefs.util.LoggingUtils;

import io.prometheus.client.exporter.HTTPServer;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class OnlineFS implements Serializable {
  private static final Logger LOGGER = LoggerFactory.getLogger(OnlineFS.class);

  public OnlineFS() throws ConfigurationException, IOException {
    Configuration configuration = ConfigurationBuilder.getConfiguration();
    new HTTPServer(configuration.getInt(OnlineFSConf.METRICS_PORT,
        OnlineFSConf.METRICS_PORT_DEFAULT));

    // This is set up before any consumer is submitted, so every Committer that run builds is
    // created after this call.
    SharedCommitHelper.initInstance(configuration);
    int numberThreadsRonDb = configuration.getInt(OnlineFSConf.SERVICE_RON_DB_THREAD_NUMBER,
        OnlineFSConf.SERVICE_RON_DB_THREAD_NUMBER_DEFAULT);
    int numberThreadsVectorDb = configuration.getInt(OnlineFSConf.SERVICE_VECTOR_DB_THREAD_NUMBER,
        OnlineFSConf.SERVICE_VECTOR_DB_THREAD_NUMBER_DEFAULT);
    ExecutorService ronDbExecutorService = Executors.newFixedThreadPool(numberThreadsRonDb);
    ExecutorService vectorDbExecutorService = Executors.newFixedThreadPool(numberThreadsVectorDb);

    // With the default of 10 RonDB threads, the loop submits 9 consumers (i from 0 to 8) and the
    // tenth runs on the main thread below. With a value of 1, nothing is submitted.
    for (int i = 0; i < numberThreadsRonDb - 1; i++) {
      ronDbExecutorService.submit(
          () -> {
            run(configuration, DatabaseType.RONDB);
        }
      );
    }

    for (int i = 0; i < numberThreadsVectorDb; i++) {
      vectorDbExecutorService.submit(
          () -> {
            run(configuration, DatabaseType.VECTORDB);
          }
      );
    }

    // The last RonDB consumer runs on the main thread
    run(configuration, DatabaseType.RONDB);
  }

  /**
   * Runs the consumer on the calling thread until it returns. An IOException while building ends
   * only this thread's consumer. On the main thread, though, returning early lets the constructor
   * finish, and main then exits the whole process.
   */
  public void run(Configuration configuration, DatabaseType databaseType) {
    KafkaConsumer consumer = null;
    try {
      Committer committer = new Committer(configuration, databaseType);
      consumer = new KafkaConsumer(configuration, committer, databaseType);
    } catch (IOException e) {
      LoggingUtils.log(LOGGER, Level.ERROR, "Problem when initialising KafkaConsumer", e);
      return;
    }
    consumer.run();
  }

  public static void main(String[] args) {
    LoggingUtils.log(LOGGER, Level.INFO, "Starting online feature store pipe");

    try {
      new OnlineFS();
    } catch (Exception e) {
      LoggingUtils.log(LOGGER, Level.ERROR, "Problem while starting online feature store pipe", e);
    } finally {
      SharedCommitHelper.getInstance().closeVectorDatabase();
      NotificationManager.close();
    }

    // Spawned threads are not daemon threads. When an exception is thrown, stop all threads
    System.exit(0);
  }
}
