/*
 * Looks up a project's own feature store through the Hopsworks REST API, leaving out feature
 * stores shared from other projects, and requires exactly one result.
 */
package com.ixlenex.onlinefs.hopsworks.api;

import com.damnhandy.uri.template.UriTemplate;
import com.ixlenex.onlinefs.hopsworks.dto.FeatureStoreDto;
import com.ixlenex.onlinefs.util.LogArgument;
import com.ixlenex.onlinefs.util.LogArgumentKey;
import com.ixlenex.onlinefs.util.LoggingUtils;
import com.ixlenex.onlinefs.util.OnlineFeatureStoreException;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class FeatureStoreApi {

  private static final String FEATURE_STORE_PATH = "/featurestores{?include_shared}";
  private static final Logger LOGGER = LoggerFactory.getLogger(FeatureStoreApi.class);
  

  public static FeatureStoreDto getProjectFeatureStore(Integer projectId) throws IOException,
    OnlineFeatureStoreException {
    HopsworksClient hopsworksClient = HopsworksClient.getInstance();

    String pathTemplate = HopsworksClient.PROJECT_PATH + FEATURE_STORE_PATH;
    // The {?include_shared} form adds a query string, so projectId 5 expands to
    // /hopsworks-api/api/project/5/featurestores?include_shared=false.
    String uri = UriTemplate.fromTemplate(pathTemplate)
      .set("projectId", projectId)
      .set("include_shared", "false")
      .expand();

    LoggingUtils.log(LOGGER, Level.INFO, "Sending metadata request",
      new LogArgument(LogArgumentKey.URI, uri),
      new LogArgument(LogArgumentKey.PROJECT_ID, projectId));
  
    FeatureStoreDto[] featureStoreDtos = hopsworksClient.handleRequest(new HttpGet(uri), FeatureStoreDto[].class);
    // An empty reply and a reply with several feature stores are both treated as not found.
    if (featureStoreDtos.length == 1) {
      return featureStoreDtos[0];
    } else {
      throw new OnlineFeatureStoreException("Project feature store not found.");
    }
  }
}
