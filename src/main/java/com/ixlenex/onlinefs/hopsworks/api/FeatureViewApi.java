/*
 * Fetches the feature view metadata tied to a feature group from the Hopsworks REST API. The three
 * ids fill a URI template and the request is logged. The shared HopsworksClient then sends the
 * authenticated GET and deserializes the JSON reply into a single FeatureViewDto.
 */
package com.ixlenex.onlinefs.hopsworks.api;

import com.damnhandy.uri.template.UriTemplate;
import com.ixlenex.onlinefs.hopsworks.dto.FeatureViewDto;
import com.ixlenex.onlinefs.util.LogArgument;
import com.ixlenex.onlinefs.util.LogArgumentKey;
import com.ixlenex.onlinefs.util.LoggingUtils;
import com.ixlenex.onlinefs.util.OnlineFeatureStoreException;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class FeatureViewApi {
  /*
    GET /hopsworks-api/api/project{/projectId}/featurestores/{featureStoreId}/featureview/featuregroup/{featureGroupId}
  */
  private static final String FEATURE_STORE_PATH = "/featurestores/{featureStoreId}";
  private static final String FEATURE_VIEW_PATH = "/featureview/featuregroup/{featureGroupId}";
  private static final Logger LOGGER = LoggerFactory.getLogger(FeatureViewApi.class);
  
  /**
   * If the shared client cannot be built, getInstance reports it as OnlineFeatureStoreException.
   * Transport errors and non-2xx replies come back as IOException.
   */
  public static FeatureViewDto getFeatureViewsByFeatureGroupId(Integer projectId, Integer featureStoreId,
                                                            Integer featureGroupId)
    throws IOException, OnlineFeatureStoreException {
    HopsworksClient hopsworksClient = HopsworksClient.getInstance();

    String pathTemplate = HopsworksClient.PROJECT_PATH + FEATURE_STORE_PATH + FEATURE_VIEW_PATH;
    // For projectId 5, featureStoreId 7 and featureGroupId 12 the path is
    // /hopsworks-api/api/project/5/featurestores/7/featureview/featuregroup/12.
    String uri = UriTemplate.fromTemplate(pathTemplate)
      .set("projectId", projectId)
      .set("featureStoreId", featureStoreId)
      .set("featureGroupId", featureGroupId)
      .expand();
  
    LoggingUtils.log(LOGGER, Level.INFO, "Sending metadata request",
      new LogArgument(LogArgumentKey.URI, uri),
      new LogArgument(LogArgumentKey.PROJECT_ID, projectId),
      new LogArgument(LogArgumentKey.FEATURE_STORE_ID, featureStoreId),
      new LogArgument(LogArgumentKey.FEATURE_GROUP_ID, featureGroupId));

    return hopsworksClient.handleRequest(new HttpGet(uri), FeatureViewDto.class);
  }
}
