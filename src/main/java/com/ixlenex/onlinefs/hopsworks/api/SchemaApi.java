/*
 * Fetches a Kafka schema subject by its numeric id within a project from the Hopsworks REST API.
 * The shared HopsworksClient sends the authenticated GET and maps the JSON reply to SubjectDto.
 */
package com.ixlenex.onlinefs.hopsworks.api;

import com.damnhandy.uri.template.UriTemplate;
import com.ixlenex.onlinefs.hopsworks.dto.SubjectDto;
import com.ixlenex.onlinefs.util.LogArgument;
import com.ixlenex.onlinefs.util.LogArgumentKey;
import com.ixlenex.onlinefs.util.LoggingUtils;
import com.ixlenex.onlinefs.util.OnlineFeatureStoreException;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class SchemaApi {

  private static final String KAFKA_PATH = "/kafka";
  private static final String SUBJECT_PATH = "/schemas/ids/{id}";
  private static final Logger LOGGER = LoggerFactory.getLogger(SchemaApi.class);

  public static SubjectDto getSubjectById(Integer projectId, Integer subjectId)
    throws IOException, OnlineFeatureStoreException {
    HopsworksClient hopsworksClient = HopsworksClient.getInstance();

    String pathTemplate = HopsworksClient.PROJECT_PATH + KAFKA_PATH + SUBJECT_PATH;
    // For projectId 5 and subjectId 3 this expands to
    // /hopsworks-api/api/project/5/kafka/schemas/ids/3.
    String uri = UriTemplate.fromTemplate(pathTemplate)
      .set("projectId", projectId)
      .set("id", subjectId)
      .expand();

    LoggingUtils.log(LOGGER, Level.INFO, "Sending metadata request",
      new LogArgument(LogArgumentKey.URI, uri),
      new LogArgument(LogArgumentKey.PROJECT_ID, projectId),
      new LogArgument(LogArgumentKey.SUBJECT_ID, subjectId));

    // Client setup failures arrive as OnlineFeatureStoreException from getInstance; request
    // failures and non-2xx replies arrive as IOException.
    return hopsworksClient.handleRequest(new HttpGet(uri), SubjectDto.class);
  }
}
