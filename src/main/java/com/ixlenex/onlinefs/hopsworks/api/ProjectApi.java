/*
 * Lists projects by calling the Hopsworks getAll endpoint through the shared HopsworksClient.
 */
package com.ixlenex.onlinefs.hopsworks.api;

import com.damnhandy.uri.template.UriTemplate;
import com.ixlenex.onlinefs.hopsworks.dto.ProjectDto;
import com.ixlenex.onlinefs.util.LogArgument;
import com.ixlenex.onlinefs.util.LogArgumentKey;
import com.ixlenex.onlinefs.util.LoggingUtils;
import com.ixlenex.onlinefs.util.OnlineFeatureStoreException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class ProjectApi {
  private static final Logger LOGGER = LoggerFactory.getLogger(ProjectApi.class);
  
  private static final String GET_ALL_PATH = "/project/getAll";
  
  public static List<ProjectDto> getProjects() throws IOException, OnlineFeatureStoreException {
    HopsworksClient hopsworksClient = HopsworksClient.getInstance();
    
    String pathTemplate = HopsworksClient.API_PATH + GET_ALL_PATH;
    // The template has no variables, so expansion yields /hopsworks-api/api/project/getAll
    // unchanged.
    String uri = UriTemplate.fromTemplate(pathTemplate)
      .expand();
    
    LoggingUtils.log(LOGGER, Level.INFO, "Sending metadata request",
      new LogArgument(LogArgumentKey.URI, uri));
    
    ProjectDto[] projectDtos = hopsworksClient.handleRequest(new HttpGet(uri), ProjectDto[].class);
    // Arrays.asList returns a fixed-size view of the array: callers can replace elements, but add
    // or remove throws UnsupportedOperationException.
    return Arrays.asList(projectDtos);
  }
  
}
