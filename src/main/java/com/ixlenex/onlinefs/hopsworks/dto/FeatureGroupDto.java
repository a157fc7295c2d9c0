/*
 * Holds feature group metadata as plain objects that JSON can be bound to. Nested types describe
 * an embedding index with its per-feature column names, and each feature's name with its
 * primary-key flag. Every class ignores unknown JSON properties. Every class keeps a no-argument
 * constructor next to its all-fields one, so it can be created empty and then filled through the
 * Lombok setters.
 */
package com.ixlenex.onlinefs.hopsworks.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.avro.Schema;

@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeatureGroupDto {

    @ToString
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EmbeddingFeatureDto {
        public EmbeddingFeatureDto(String name, String colName) {
            this.name = name;
            this.colName = colName;
        }
        /**
         * No-argument constructor for building the object empty and filling it through setters, as
         * a JSON binder does.
         */
        public EmbeddingFeatureDto() { }
        @Getter @Setter
        private String name;
        @Getter @Setter
        private String colName;
    }

    @ToString
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EmbeddingDto {
        public EmbeddingDto(String indexName, String colPrefix, List<EmbeddingFeatureDto> features) {
            this.indexName = indexName;
            this.colPrefix = colPrefix;
            this.features = features;
        }
        public EmbeddingDto() { }
        @Getter @Setter
        private String indexName;
        @Getter @Setter
        private String colPrefix;
        @Getter @Setter
        private List<EmbeddingFeatureDto> features;
    }

    @ToString
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FeatureDto {
        public FeatureDto(String name, Boolean primary) {
            this.name = name;
            this.primary = primary;
        }
        public FeatureDto() { }
        @Getter @Setter
        private String name;
        @Getter @Setter
        private Boolean primary = false;
    }

    /**
     * Stores every argument as given, so passing null for complexFeatures replaces the empty map
     * the field would otherwise start with.
     */
    public FeatureGroupDto(Integer id, String name, Integer version, Integer featurestoreId, EmbeddingDto embeddingIndex,
                           List<FeatureDto> features, String eventTime, String notificationTopicName,
                           List<String> primaryKeyWithPrefix, Set<String> bytesFieldsWithPrefix,
                           Map<String, Schema> complexFeatures) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.featurestoreId = featurestoreId;
        this.embeddingIndex = embeddingIndex;
        this.features = features;
        this.eventTime = eventTime;
        this.notificationTopicName = notificationTopicName;
        this.primaryKeyWithPrefix = primaryKeyWithPrefix;
        this.bytesFieldsWithPrefix = bytesFieldsWithPrefix;
        this.complexFeatures = complexFeatures;
    }

    public FeatureGroupDto() { }

    @Getter @Setter
    private Integer id;
    @Getter @Setter
    private String name;
    @Getter @Setter
    private Integer version;
    @Getter @Setter
    private Integer featurestoreId;
    @Getter @Setter
    private EmbeddingDto embeddingIndex;
    @Getter @Setter
    private List<FeatureDto> features;
    @Getter @Setter
    private String eventTime = null;
    @Getter @Setter
    private String notificationTopicName;
    @Getter @Setter
    private List<String> primaryKeyWithPrefix;
    @Getter @Setter
    private Set<String> bytesFieldsWithPrefix;
    @Getter @Setter
    private Map<String, Schema> complexFeatures = new HashMap<>();
}
