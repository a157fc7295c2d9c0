/*
 * Fetches one feature group's online feature store metadata from the Hopsworks REST API. It
 * expands a URI template from the three ids, logs the request and hands a GET to the shared
 * HopsworksClient. The client adds the API key, sends the request to the configured host and maps
 * the JSON reply to FeatureGroupDto.
 */
package com.ixlenex.onlinefs.hopsworks.api;

import com.damnhandy.uri.template.UriTemplate;
import com.ixlenex.onlinefs.hopsworks.dto.FeatureGroupDto;
import com.ixlenex.onlinefs.util.LogArgument;
import com.ixlenex.onlinefs.util.LogArgumentKey;
import com.ixlenex.onlinefs.util.LoggingUtils;
import com.ixlenex.onlinefs.util.OnlineFeatureStoreException;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class FeatureGroupApi {
  /*
    GET /hopsworks-api/api/project{/projectId}/featurestores/{featureStoreId}/featuregroups/{featureGroupId}/onlinefs
  */

  private static final String FEATURE_STORE_PATH = "/featurestores/{featureStoreId}";
  private static final String FEATURE_GROUP_PATH = "/featuregroups/{featureGroupId}";
  private static final Logger LOGGER = LoggerFactory.getLogger(FeatureGroupApi.class);
  
  public static FeatureGroupDto getFeatureGroupById(Integer projectId, Integer featureStoreId, Integer id)
      throws IOException, OnlineFeatureStoreException {
    HopsworksClient hopsworksClient = HopsworksClient.getInstance();

    String pathTemplate = HopsworksClient.PROJECT_PATH + FEATURE_STORE_PATH + FEATURE_GROUP_PATH + "/onlinefs";
    // For projectId 5, featureStoreId 7 and id 12 this expands to
    // /hopsworks-api/api/project/5/featurestores/7/featuregroups/12/onlinefs; HopsworksClient
    // supplies the host later.
    String uri = UriTemplate.fromTemplate(pathTemplate)
      .set("projectId", projectId)
      .set("featureStoreId", featureStoreId)
      .set("featureGroupId", id)
      .expand();

    LoggingUtils.log(LOGGER, Level.INFO, "Sending metadata request",
      new LogArgument(LogArgumentKey.URI, uri),
      new LogArgument(LogArgumentKey.PROJECT_ID, projectId),
      new LogArgument(LogArgumentKey.FEATURE_STORE_ID, featureStoreId),
      new LogArgument(LogArgumentKey.FEATURE_GROUP_ID, id));

    // A non-2xx reply surfaces as an IOException thrown by the client's response handler.
    return hopsworksClient.handleRequest(new HttpGet(uri), FeatureGroupDto.class);
  }
}
