package com.ixlenex.onlinefs.handler;

import com.ixlenex.onlinefs.hopsworks.dto.FeatureGroupDto;
import com.ixlenex.onlinefs.hopsworks.dto.FeatureStoreDto;

import java.time.Duration;
import java.time.Instant;

import org.apache.avro.generic.GenericRecord;

/**
 * One Kafka record as it passes through OnlineFsHandler. Kafka coordinates are fixed at
 * construction; the ids, metadata and decoded record are set afterwards.
 */
public class Row {
  private Integer projectId;
  private Integer featureGroupId;
  private Integer subjectId;
  private String tableName;
  private Embedding embedding;
  private FeatureGroupDto featureGroupDto;
  private FeatureStoreDto featureStoreDto;

  // kafka information
  private String topic;
  private int partition;
  /**
   * The record's own offset; the handler saves offset + 1.
   */
  private long offset;
  private int byteSize;
  private String key;

  private GenericRecord genericRecord;

  // statistics
  private Instant startProcessingTimestamp;
  private Long deserializationNanos;

  public Row(int byteSize, String topic, int partition, long offset, String key) {
    // The clock starts here, so deserializationNanos spans header parsing and metadata lookups as
    // well as the Avro decode.
    this.startProcessingTimestamp = Instant.now();
    this.byteSize = byteSize;
    this.topic = topic;
    this.partition = partition;
    this.offset = offset;
    this.key = key;
  }

  public void setGenericRecord(GenericRecord genericRecord) {
    this.genericRecord = genericRecord;
    // deserializationNanos stays null until this setter runs.
    deserializationNanos = Duration.between(startProcessingTimestamp, Instant.now()).toNanos();
  }

  public String getDatabaseName() {
    // Needs featureStoreDto set first, otherwise this throws NullPointerException. Offsets are
    // grouped by this lowercased name, so projects differing only in case share one database name.
    return featureStoreDto.getProjectName().toLowerCase();
  }

  /**
   * This constructor takes startProcessingTimestamp as given and does not stamp the clock.
   */
  public Row(Integer projectId, Integer featureGroupId, Integer subjectId, String tableName,
             Embedding embedding, FeatureGroupDto featureGroupDto,
             FeatureStoreDto featureStoreDto, String topic, int partition,
             long offset, int byteSize, String key,
             GenericRecord genericRecord, Instant startProcessingTimestamp, Long deserializationNanos) {
    this.projectId = projectId;
    this.featureGroupId = featureGroupId;
    this.subjectId = subjectId;
    this.tableName = tableName;
    this.embedding = embedding;
    this.featureGroupDto = featureGroupDto;
    this.featureStoreDto = featureStoreDto;
    this.topic = topic;
    this.partition = partition;
    this.offset = offset;
    this.byteSize = byteSize;
    this.key = key;
    this.genericRecord = genericRecord;
    this.startProcessingTimestamp = startProcessingTimestamp;
    this.deserializationNanos = deserializationNanos;
  }

  public Row() {
  }

  public Integer getProjectId() {
    return projectId;
  }

  public void setProjectId(Integer projectId) {
    this.projectId = projectId;
  }

  public Integer getFeatureGroupId() {
    return featureGroupId;
  }

  public void setFeatureGroupId(Integer featureGroupId) {
    this.featureGroupId = featureGroupId;
  }

  public Integer getSubjectId() {
    return subjectId;
  }

  public void setSubjectId(Integer subjectId) {
    this.subjectId = subjectId;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public Embedding getEmbedding() {
    return embedding;
  }

  public void setEmbedding(Embedding embedding) {
    this.embedding = embedding;
  }

  public FeatureGroupDto getFeatureGroupDto() {
    return featureGroupDto;
  }

  public void setFeatureGroupDto(FeatureGroupDto featureGroupDto) {
    this.featureGroupDto = featureGroupDto;
  }

  public FeatureStoreDto getFeatureStoreDto() {
    return featureStoreDto;
  }

  public void setFeatureStoreDto(FeatureStoreDto featureStoreDto) {
    this.featureStoreDto = featureStoreDto;
  }

  public String getTopic() {
    return topic;
  }

  public int getPartition() {
    return partition;
  }

  public long getOffset() {
    return offset;
  }

  public int getByteSize() {
    return byteSize;
  }

  public String getKey() {
    return key;
  }

  public GenericRecord getGenericRecord() {
    return genericRecord;
  }

  public Instant getStartProcessingTimestamp() {
    return startProcessingTimestamp;
  }

  public Long getDeserializationNanos() {
    return deserializationNanos;
  }
}
