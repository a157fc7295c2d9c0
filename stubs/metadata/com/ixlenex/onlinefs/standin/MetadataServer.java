/*
 * Stands in for the metadata REST API that HopsworksClient calls: a small HTTP server that answers
 * the service's requests from a JSON registry file.
 */
package com.ixlenex.onlinefs.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixlenex.onlinefs.conf.ConfigurationBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.Configuration;

/**
 * Serves, from the registry, the projects, each project's feature store, feature groups, Avro
 * schemas and feature views. It listens on the port of hopsworks.url and answers only requests
 * that carry the token of hopsworks.tokenLocation.
 */
public class MetadataServer {
  private static final String PROJECT = "/hopsworks-api/api/project";
  private static final Pattern GET_ALL = Pattern.compile(PROJECT + "/getAll");
  private static final Pattern FEATURE_STORES = Pattern.compile(PROJECT + "/(\\d+)/featurestores");
  private static final Pattern FEATURE_GROUP =
      Pattern.compile(PROJECT + "/(\\d+)/featurestores/(\\d+)/featuregroups/(\\d+)/onlinefs");
  private static final Pattern SCHEMA = Pattern.compile(PROJECT + "/(\\d+)/kafka/schemas/ids/(\\d+)");
  private static final Pattern FEATURE_VIEWS =
      Pattern.compile(PROJECT + "/(\\d+)/featurestores/(\\d+)/featureview/featuregroup/(\\d+)");
  private static final int FEATURE_GROUP_NOT_FOUND = 270009;

  private final ObjectMapper objectMapper = new ObjectMapper();
  private final JsonNode registry;
  private final String authorization;
  private final HttpServer server;

  public MetadataServer(File registryFile) throws Exception {
    Configuration configuration = ConfigurationBuilder.getConfiguration();
    registry = objectMapper.readTree(registryFile);
    authorization = "ApiKey " + Files.readString(Paths.get(configuration.getString("hopsworks.tokenLocation")),
        StandardCharsets.UTF_8);
    // Only the port of hopsworks.url is used, and the server listens on localhost whatever host
    // the URL names, while the API this stands in for is reached at the URL's own host; getPort
    // gives -1 for a URL with no explicit port, and InetSocketAddress then throws, so the URL must
    // name its port.
    int port = URI.create(configuration.getString("hopsworks.url")).getPort();
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", this::handle);
  }

  public void start() {
    server.start();
  }

  /**
   * Arguments: the registry file. ONLINEFS_HOME names the settings.
   */
  public static void main(String[] args) throws Exception {
    new MetadataServer(new File(args[0])).start();
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        send(exchange, 401, error(401, "Unauthorized"));
        return;
      }
      JsonNode answer = answer(exchange.getRequestURI().getPath());
      if (answer == null) {
        send(exchange, 404, error(FEATURE_GROUP_NOT_FOUND, "Feature group not found"));
      } else if (answer.has("errorCode")) {
        send(exchange, 404, answer);
      } else {
        send(exchange, 200, answer);
      }
    } finally {
      exchange.close();
    }
  }

  /**
   * The body for a path; null for an unknown feature group.
   */
  private JsonNode answer(String path) throws IOException {
    if (GET_ALL.matcher(path).matches()) {
      ArrayNode projects = objectMapper.createArrayNode();
      registry.get("projects").forEach(project -> projects.addObject()
          .put("id", project.get("id").asInt())
          .put("name", project.get("name").asText()));
      return projects;
    }
    Matcher matcher;
    if ((matcher = FEATURE_STORES.matcher(path)).matches()) {
      JsonNode project = project(matcher.group(1));
      return project == null ? notFound("Project") : objectMapper.createArrayNode().add(project.get("featurestore"));
    }
    if ((matcher = SCHEMA.matcher(path)).matches()) {
      JsonNode project = project(matcher.group(1));
      JsonNode schema = project == null ? null : project.get("schemas").get(matcher.group(2));
      return schema == null ? notFound("Schema")
          : objectMapper.createObjectNode().put("schema", objectMapper.writeValueAsString(schema));
    }
    boolean featureGroup = (matcher = FEATURE_GROUP.matcher(path)).matches();
    if (featureGroup || (matcher = FEATURE_VIEWS.matcher(path)).matches()) {
      JsonNode project = project(matcher.group(1));
      if (project == null || !project.get("featurestore").get("featurestoreId").asText().equals(matcher.group(2))) {
        return notFound("Feature store");
      }
      JsonNode group = project.get("featuregroups").get(matcher.group(3));
      if (group == null) {
        return null;
      }
      if (featureGroup) {
        return group;
      }
      JsonNode views = project.get("featureviews").get(matcher.group(3));
      return objectMapper.createObjectNode().set("items", views == null ? objectMapper.createArrayNode() : views);
    }
    return notFound("Path");
  }

  private JsonNode project(String projectId) {
    for (JsonNode project : registry.get("projects")) {
      if (project.get("id").asText().equals(projectId)) {
        return project;
      }
    }
    return null;
  }

  private ObjectNode notFound(String what) {
    return error(404, what + " not found");
  }

  private ObjectNode error(int errorCode, String message) {
    return objectMapper.createObjectNode().put("errorCode", errorCode).put("usrMsg", message).put("devMsg", message);
  }

  private void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
    byte[] bytes = objectMapper.writeValueAsBytes(body);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
