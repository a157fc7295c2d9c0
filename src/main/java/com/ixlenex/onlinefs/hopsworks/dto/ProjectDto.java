package com.ixlenex.onlinefs.hopsworks.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.ToString;

/**
 * A project as listed by the metadata API. Its lowercased name is the name of its database.
 */
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectDto {
    public ProjectDto() { }

    @Getter
    private String name;
}
