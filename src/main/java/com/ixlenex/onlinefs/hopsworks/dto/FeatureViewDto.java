package com.ixlenex.onlinefs.hopsworks.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * A feature view, or, as the answer of the feature view API, the list of views in items.
 */
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeatureViewDto {
    public FeatureViewDto() { }

    @Getter
    private String name;
    @Getter
    private Integer version;
    @Getter
    private List<FeatureViewDto> items;
}
