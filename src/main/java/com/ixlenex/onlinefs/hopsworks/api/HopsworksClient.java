/*
 * Holds one process-wide HTTP client for the Hopsworks REST API, configured from OnlineFSConf with
 * the target host, an HTTPS truststore and an API key read from a file. The API classes get it
 * through getInstance, build a path-only URI and call handleRequest. handleRequest sets the
 * Authorization header and sends the request to the configured host. BaseHandler then deserializes
 * 2xx bodies into the requested type and turns any other status into a ClientProtocolException
 * carrying the parsed Hopsworks error.
 */
package com.ixlenex.onlinefs.hopsworks.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixlenex.onlinefs.conf.ConfigurationBuilder;
import com.ixlenex.onlinefs.conf.OnlineFSConf;
import com.ixlenex.onlinefs.util.LogArgument;
import com.ixlenex.onlinefs.util.LogArgumentKey;
import com.ixlenex.onlinefs.util.LoggingUtils;
import com.ixlenex.onlinefs.util.OnlineFeatureStoreException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.io.FileUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class HopsworksClient {
  private static final Logger LOGGER = LoggerFactory.getLogger(HopsworksClient.class);
  
  /**
   * These are relative paths; the host comes from configuration. The {/projectId} expands with its
   * leading slash, so projectId 5 gives /hopsworks-api/api/project/5.
   */
  public static final String API_PATH = "/hopsworks-api/api";
  public static final String PROJECT_PATH = API_PATH + "/project{/projectId}";
  
  private static HopsworksClient client = null;

  private final CloseableHttpClient httpClient;
  private final HttpHost httpHost;
  private final ObjectMapper objectMapper;
  private final String apiKey;
  
  /**
   * Returns the cached client without locking once it exists; only callers arriving before that go
   * through the synchronized initClient.
   */
  public static HopsworksClient getInstance() throws OnlineFeatureStoreException {
    if (client != null) {
      return client;
    }
    return initClient();
  }
  
  /**
   * Rechecks under the class lock so that callers racing on first use build a single client. A
   * failed build leaves client null, so a later call tries again.
   */
  private static synchronized HopsworksClient initClient()
    throws OnlineFeatureStoreException {
    if (client != null) {
      return client;
    }
    try {
      client = new HopsworksClient();
    } catch (ConfigurationException | CertificateException | NoSuchAlgorithmException | KeyStoreException
      | KeyManagementException | IOException e) {
      throw new OnlineFeatureStoreException("Failed to initialize HopsworksClient", e);
    }
    return client;
  }
  
  private HopsworksClient()
    throws ConfigurationException, CertificateException, NoSuchAlgorithmException, KeyStoreException,
    KeyManagementException, IOException {
    Configuration configuration = ConfigurationBuilder.getConfiguration();

    httpHost = HttpHost.create(configuration.getString(OnlineFSConf.HOPSWORKS_URL,
      OnlineFSConf.HOPSWORKS_URL_DEFAULT));
    
    // Every request targets one host, so at most 10 requests use connections at once and further
    // ones wait for a connection to free up.
    PoolingHttpClientConnectionManager connectionPool =
      new PoolingHttpClientConnectionManager(createConnectionFactory(configuration));
    connectionPool.setMaxTotal(10);
    connectionPool.setDefaultMaxPerRoute(10);

    httpClient = HttpClients.custom()
      .setConnectionManager(connectionPool)
      // Keep idle connections alive for 30 seconds
      .setKeepAliveStrategy((response, context) -> 30 * 1000)
      .build();
    
    apiKey = FileUtils.readFileToString(new File(configuration.getString(OnlineFSConf.HOPSWORKS_TOKEN_LOCATION,
      OnlineFSConf.HOPSWORKS_TOKEN_LOCATION_DEFAULT)),
      StandardCharsets.UTF_8);
    
    objectMapper = new ObjectMapper();
    // Unknown properties and nulls for primitive fields are tolerated, so replies may carry more
    // or sparser data than the DTOs model. Null fields are left out when serializing.
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    objectMapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
    objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
  }
  
  private Registry<ConnectionSocketFactory> createConnectionFactory(Configuration configuration)
    throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException,
    KeyManagementException {
    // Only trust material is loaded, with a null store password. The client therefore verifies the
    // server's certificate but presents none of its own.
    Path trustStorePath = Paths.get(configuration.getString(OnlineFSConf.HOPSWORKS_TRUSTSTORE_LOCATION,
      OnlineFSConf.HOPSWORKS_TRUSTSTORE_LOCATION_DEFAULT));
    
    SSLContext sslCtx = SSLContexts
      .custom()
      .loadTrustMaterial(trustStorePath.toFile(), null)
      .build();
    
    // Both schemes are registered; the scheme of the configured Hopsworks URL decides which socket
    // factory a request uses.
    return RegistryBuilder.<ConnectionSocketFactory>create().register(
      "https", new SSLConnectionSocketFactory(sslCtx))
      .register("http", PlainConnectionSocketFactory.getSocketFactory())
      .build();
  }
  
  public <T> T handleRequest(HttpRequest request, Class<T> cls) throws IOException {
    return handleRequest(request, new HopsworksClient.BaseHandler<>(cls, objectMapper));
  }
  
  /**
   * setHeader replaces any Authorization header already on the request. Executing with a
   * ResponseHandler lets HttpClient consume the body and release the pooled connection after the
   * handler returns or throws.
   */
  public <T> T handleRequest(HttpRequest request, ResponseHandler<T> responseHandler)
    throws IOException {
    request.setHeader(HttpHeaders.AUTHORIZATION, "ApiKey " + apiKey);
    
    return httpClient.execute(httpHost, request, responseHandler);
  }
  
  /**
   * Jackson target for Hopsworks error bodies, filled through the no-argument constructor and
   * setters; its toString becomes part of the thrown exception's message.
   */
  private static class HopsworksErrorClass {
    private Integer errorCode;
    private String usrMsg;
    private String devMsg;
    
    @Override
    public String toString() {
      return "errorCode=" + errorCode + ", usrMsg='" + usrMsg + "', devMsg='" + devMsg + "'";
    }
    
    public HopsworksErrorClass(Integer errorCode, String usrMsg, String devMsg) {
      this.errorCode = errorCode;
      this.usrMsg = usrMsg;
      this.devMsg = devMsg;
    }
    
    public HopsworksErrorClass() {
    }
    
    public Integer getErrorCode() {
      return errorCode;
    }
    
    public void setErrorCode(Integer errorCode) {
      this.errorCode = errorCode;
    }
    
    public String getUsrMsg() {
      return usrMsg;
    }
    
    public void setUsrMsg(String usrMsg) {
      this.usrMsg = usrMsg;
    }
    
    public String getDevMsg() {
      return devMsg;
    }
    
    public void setDevMsg(String devMsg) {
      this.devMsg = devMsg;
    }
  }
  
  private static class BaseHandler<T> implements ResponseHandler<T> {
    private final Class<T> cls;
    private final ObjectMapper objectMapper;
    
    public BaseHandler(Class<T> cls, ObjectMapper objectMapper) {
      this.cls = cls;
      this.objectMapper = objectMapper;
    }
    
    @Override
    public T handleResponse(HttpResponse response)
      throws IOException {
      // The body is read before the status check so it can be parsed either as the result or as an
      // error. It is decoded with the platform default charset.
      String responseJson = EntityUtils.toString(response.getEntity(), Charset.defaultCharset());
      
      // Integer division groups statuses by class: 200, 201 and 299 all give 2 and are parsed as
      // cls, while 404 gives 4 and falls through to the error path.
      if (response.getStatusLine().getStatusCode() / 100 == 2) {
        return objectMapper.readValue(responseJson, cls);
      }
  
      // If the error body is not valid JSON, Jackson's own IOException propagates instead of the
      // ClientProtocolException below.
      HopsworksErrorClass error = objectMapper.readValue(responseJson, HopsworksErrorClass.class);
      LoggingUtils.log(LOGGER, Level.INFO, "OnlineFSHandler init thread",
        new LogArgument(LogArgumentKey.STATUS_CODE, response.getStatusLine().getStatusCode()),
        new LogArgument(LogArgumentKey.ERROR, error));
      throw new ClientProtocolException(String.format("Request error: %s %s",
        response.getStatusLine().getStatusCode(), error));
    }
  }
}
