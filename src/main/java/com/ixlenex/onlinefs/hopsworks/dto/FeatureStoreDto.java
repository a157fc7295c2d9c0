/*
 * Carries a feature store's id together with the id and name of its project. The fields have
 * getters only, so this class offers no method to change them once built.
 */
package com.ixlenex.onlinefs.hopsworks.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.ToString;

@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeatureStoreDto {
    public FeatureStoreDto(Integer featurestoreId, Integer projectId, String projectName) {
        this.featurestoreId = featurestoreId;
        this.projectId = projectId;
        this.projectName = projectName;
    }
    public FeatureStoreDto() { }

    @Getter
    private Integer featurestoreId;
    @Getter
    private Integer projectId;
    @Getter
    private String projectName;
}
