/*
 * Runs the whole service as a separate Java process with a temporary home whose config asks for
 * two RonDB consumer threads and one vector DB thread. It then polls the service's metrics
 * endpoint until each consumer group reports that many members. Config files are copied from etc
 * and edited as text: the HTTP port moves to 12899, and each group.id gets the prefix threads_, so
 * this run joins consumer groups of its own.
 */
package com.ixlenex.onlinefs;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class OnlineFSTest {

  @Test
  void runsTheConfiguredNumberOfConsumersOfEachDatabaseType() throws Exception {
    TestHosts.start();
    Path home = Files.createTempDirectory("onlinefs");
    Files.createDirectories(home.resolve("etc"));
    // (?s) lets .* span lines, so the whole service element is replaced. The port edit only takes
    // effect if the source file holds <port>12800</port> exactly.
    Files.writeString(home.resolve("etc/onlinefs-site.xml"), Files.readString(Paths.get("etc/onlinefs-site.xml"))
        .replaceAll("(?s)<service>.*</service>",
            "<service><ronDbThreadNumber>2</ronDbThreadNumber><vectorDbThreadNumber>1</vectorDbThreadNumber></service>")
        .replace("<port>12800</port>", "<port>12899</port>"));
    for (String properties : new String[] {"onlinefs-kafka.properties", "onlinefs-kafka-vector-db.properties"}) {
      Files.writeString(home.resolve("etc").resolve(properties),
          Files.readString(Paths.get("etc", properties)).replace("group.id=", "group.id=threads_"));
    }
    // surefire.test.class.path is used when Maven's Surefire sets it; otherwise the child gets
    // this JVM's class path.
    ProcessBuilder builder = new ProcessBuilder("java", "-cp",
        System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
        OnlineFS.class.getName()).redirectErrorStream(true)
        .redirectOutput(Paths.get("target/onlinefs-threads.log").toFile());
    builder.environment().put("ONLINEFS_HOME", home.toString());
    Process onlineFs = builder.start();
    try {
      // These lines must match the metrics text exactly, including the trailing comma in the label
      // set and the member count written as a double.
      String rondb = "onlinefs_members_in_consumer_group{consumer_group=\"threads_onlinefs_rondb\",} 2.0";
      String vectordb = "onlinefs_members_in_consumer_group{consumer_group=\"threads_onlinefs_vectordb\",} 1.0";
      long deadline = System.currentTimeMillis() + 90_000;
      String metrics = "";
      // Polls once a second for up to 90 s. The asserts then show the last metrics text read,
      // which is empty if the port never answered.
      while (!(metrics.contains(rondb) && metrics.contains(vectordb)) && System.currentTimeMillis() < deadline) {
        Thread.sleep(1000);
        metrics = metrics();
      }
      assertTrue(metrics.contains(rondb), metrics);
      assertTrue(metrics.contains(vectordb), metrics);
    } finally {
      // The child process is ended even when an assert fails, so it does not keep port 12899.
      onlineFs.destroy();
    }
  }

  private static String metrics() throws InterruptedException {
    try {
      return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:12899/metrics")).build(),
          HttpResponse.BodyHandlers.ofString()).body();
    } catch (IOException e) {
      // A refused connection while the service is still starting counts as no metrics yet.
      return "";
    }
  }
}
