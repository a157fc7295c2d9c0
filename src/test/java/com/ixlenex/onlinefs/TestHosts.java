/*
 * Brings up, once per test JVM, the local services the tests share and returns the service
 * configuration. start is synchronized and returns the cached configuration on later calls, so any
 * test class can call it from @BeforeAll. The first call writes the token and trust store files,
 * loads the demo SQL and offsets table into MariaDB and empties them, and starts MetadataServer on
 * the registry file. It then starts a Kafka broker and waits for it, initialises
 * SharedCommitHelper, and creates the notification manager through a KafkaConsumer. The other
 * helpers build Avro payloads and consumer records by hand, so tests can drive the handler and
 * committer without the broker.
 */
package com.ixlenex.onlinefs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixlenex.onlinefs.conf.ConfigurationBuilder;
import com.ixlenex.onlinefs.kafka.KafkaConsumer;
import com.ixlenex.onlinefs.rondb.Committer;
import com.ixlenex.onlinefs.rondb.SharedCommitHelper;
import com.ixlenex.onlinefs.standin.MetadataServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.commons.configuration2.Configuration;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.record.TimestampType;

/**
 * Starts, once per test run, what the service needs on this machine: the demo database in
 * MariaDB, the metadata stand-in with its registry, a Kafka broker on KAFKA_BOOTSTRAP_SERVERS,
 * and the shared helper and notification manager, made as the service makes them.
 */
public final class TestHosts {
  /**
   * Ids that tests put in record headers; schema() looks subjects up under these numbers in the
   * registry file.
   */
  public static final int PROJECT_ID = 119;
  public static final int SALES_GROUP = 13;
  public static final int SALES_SUBJECT = 1013;
  public static final int EMBEDDINGS_GROUP = 14;
  public static final int EMBEDDINGS_SUBJECT = 1014;

  /**
   * Stays null until the first start completes its first step, and so marks whether setup has
   * already run.
   */
  private static Configuration configuration;

  private TestHosts() {}

  public static synchronized Configuration start() throws Exception {
    if (configuration != null) {
      return configuration;
    }
    configuration = ConfigurationBuilder.getConfiguration();
    writeTokenAndTrustStore();
    try (Connection connection = DriverManager.getConnection("jdbc:mariadb://localhost:3306/", "root", "");
         Statement statement = connection.createStatement()) {
      // The two scripts are joined and run one statement per execute call.
      String sql = Files.readString(Paths.get("stubs/metadata/demo.sql"))
          + Files.readString(Paths.get("src/main/resources/kafka_offsets.sql"));
      // Lines starting with -- are blanked first, then the text is split at every semicolon, so
      // the scripts may hold no semicolon other than statement ends.
      for (String part : sql.replaceAll("(?m)^--.*$", "").split(";")) {
        if (!part.isBlank()) {
          statement.execute(part);
        }
      }
      // Emptied so that offsets and sales rows left in the same database by an earlier run do not
      // change the exact values the tests assert.
      statement.execute("DELETE FROM kafka_offsets");
      statement.execute("DELETE FROM sales_1");
    }
    new MetadataServer(new File("stubs/metadata/registry.json")).start();
    startBroker();
    // Initialised here so that handlers and committers built directly by tests find the shared
    // instance.
    SharedCommitHelper.initInstance(configuration);
    // Made for the notification manager it creates, as the service's start makes it
    new KafkaConsumer(configuration, new Committer(configuration, DatabaseType.RONDB), DatabaseType.RONDB);
    return configuration;
  }

  public static Connection database() throws Exception {
    return DriverManager.getConnection("jdbc:mariadb://localhost:3306/demo", "root", "");
  }

  public static String bootstrapServers() {
    // KAFKA_BOOTSTRAP_SERVERS must be set, as host:port, because startBroker takes the broker's
    // port from it.
    return System.getenv("KAFKA_BOOTSTRAP_SERVERS");
  }

  /**
   * The Avro schema of a subject in the stand-in's registry.
   */
  public static Schema schema(int subjectId) throws Exception {
    // Takes the first project's schemas map and the entry under the subject id written as text.
    // toString turns that JSON back into text for Schema.Parser, so the entry must be stored as a
    // JSON schema object.
    JsonNode registry = new ObjectMapper().readTree(new File("stubs/metadata/registry.json"));
    return new Schema.Parser().parse(registry.get("projects").get(0).get("schemas").get(String.valueOf(subjectId))
        .toString());
  }

  public static byte[] avro(Schema schema, Object datum) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Encodes the datum alone, with no file header or schema. flush is needed because the binary
    // encoder buffers its output.
    BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
    new GenericDatumWriter<>(schema).write(datum, encoder);
    encoder.flush();
    return out.toByteArray();
  }

  /**
   * A consumed record as the broker hands it over, with the id headers that are not null.
   */
  public static ConsumerRecord<String, ByteBuffer> record(String topic, long offset, String key, Integer projectId,
      Integer subjectId, Integer featureGroupId, GenericRecord value) throws Exception {
    // Header values are the ids as UTF-8 decimal text. A null id leaves its header out, which is
    // how tests build records that lack headers.
    RecordHeaders headers = new RecordHeaders();
    Map<String, Integer> ids = new HashMap<>();
    ids.put("projectId", projectId);
    ids.put("subjectId", subjectId);
    ids.put("featureGroupId", featureGroupId);
    ids.forEach((name, id) -> {
      if (id != null) {
        headers.add(name, id.toString().getBytes(StandardCharsets.UTF_8));
      }
    });
    byte[] bytes = avro(value.getSchema(), value);
    // Partition 0, timestamp 0 and no leader epoch; the serialized key size is given as 0 and the
    // value size as the payload length.
    return new ConsumerRecord<>(topic, 0, offset, 0L, TimestampType.CREATE_TIME, 0, bytes.length, key,
        ByteBuffer.wrap(bytes), headers, Optional.empty());
  }

  @SafeVarargs
  public static ConsumerRecords<String, ByteBuffer> records(ConsumerRecord<String, ByteBuffer>... records) {
    // Groups records by topic and partition, keeping their given order within each, in the map
    // form ConsumerRecords takes.
    Map<TopicPartition, List<ConsumerRecord<String, ByteBuffer>>> byPartition = new HashMap<>();
    for (ConsumerRecord<String, ByteBuffer> record : records) {
      byPartition.computeIfAbsent(new TopicPartition(record.topic(), record.partition()),
          partition -> new ArrayList<>()).add(record);
    }
    return new ConsumerRecords<>(byPartition);
  }

  private static void writeTokenAndTrustStore() throws Exception {
    // Files that already exist are kept. Otherwise the token is a random UUID, and the trust store
    // is an empty PKCS12 store saved with the password below.
    Path token = Paths.get(configuration.getString("hopsworks.tokenLocation"));
    Path trustStore = Paths.get(configuration.getString("hopsworks.trustStoreLocation"));
    Files.createDirectories(token.getParent());
    if (!Files.exists(token)) {
      Files.writeString(token, UUID.randomUUID().toString());
    }
    if (!Files.exists(trustStore)) {
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      keyStore.load(null, null);
      try (OutputStream out = Files.newOutputStream(trustStore)) {
        keyStore.store(out, "changeit".toCharArray());
      }
    }
  }

  private static void startBroker() throws Exception {
    Path dir = Paths.get("target/test-kafka");
    // Deletes the broker directory left by an earlier run, children before parents through the
    // reversed walk order, so the broker starts with no topics or stored offsets.
    if (Files.exists(dir)) {
      try (var paths = Files.walk(dir)) {
        paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      }
    }
    Files.createDirectories(dir);
    // The port is the text after the last colon of the bootstrap address; for example,
    // localhost:9092 gives 9092.
    String port = bootstrapServers().substring(bootstrapServers().lastIndexOf(':') + 1);
    Process broker = new ProcessBuilder("bash", "bin/kafka-broker", dir.toString(), port)
        .redirectErrorStream(true).redirectOutput(dir.resolve("broker.log").toFile()).start();
    // The broker process is stopped when the test JVM exits, not when start returns.
    Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
    Properties properties = new Properties();
    properties.setProperty("bootstrap.servers", bootstrapServers());
    // Waits up to 300 s, retrying every 500 ms with 5 s per attempt, until describeCluster returns
    // nodes. It fails sooner if the broker process has exited, pointing at its log.
    long deadline = System.currentTimeMillis() + 300_000;
    try (AdminClient admin = AdminClient.create(properties)) {
      while (true) {
        try {
          admin.describeCluster().nodes().get(5, TimeUnit.SECONDS);
          return;
        } catch (Exception e) {
          if (System.currentTimeMillis() > deadline || !broker.isAlive()) {
            throw new IllegalStateException("Kafka broker did not start, see " + dir.resolve("broker.log"), e);
          }
          Thread.sleep(500);
        }
      }
    }
  }
}
