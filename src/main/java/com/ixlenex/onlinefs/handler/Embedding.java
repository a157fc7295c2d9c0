package com.ixlenex.onlinefs.handler;

import java.util.Map;

import org.apache.avro.Schema;

/**
 * Whether a row carries an Embedding decides where it goes: OnlineFsHandler sends such rows to
 * VECTORDB only. The features map is stored and returned as given, not copied.
 */
public class Embedding {
  private String indexName;
  private String colPrefix;
  private Map<String, EmbeddingFeature> features;

  public Embedding(String indexName, String colPrefix, Map<String, EmbeddingFeature> features) {
    this.indexName = indexName;
    this.colPrefix = colPrefix;
    this.features = features;
  }

  public Embedding() {
  }

  /**
   * Name is set only by the constructor. The no-arg form leaves both fields null until setSchema
   * is called.
   */
  public static class EmbeddingFeature {
    private String name;
    private Schema schema;

    public EmbeddingFeature(String name, Schema schema) {
      this.name = name;
      this.schema = schema;
    }

    public EmbeddingFeature() {}

    public String getName() {
      return name;
    }

    public Schema getSchema() {
      return schema;
    }

    public void setSchema(Schema schema) {
      this.schema = schema;
    }

  }

  public String getIndexName() {
    return indexName;
  }

  public void setIndexName(String indexName) {
    this.indexName = indexName;
  }

  public String getColPrefix() {
    return colPrefix;
  }

  public void setColPrefix(String colPrefix) {
    this.colPrefix = colPrefix;
  }

  public Map<String, EmbeddingFeature> getFeatures() {
    return features;
  }

  public void setFeatures(Map<String, EmbeddingFeature> features) {
    this.features = features;
  }
}
