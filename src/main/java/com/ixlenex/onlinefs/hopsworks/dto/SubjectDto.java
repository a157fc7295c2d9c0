package com.ixlenex.onlinefs.hopsworks.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.ToString;

/**
 * A schema registry subject. The schema is the Avro schema as a JSON string.
 */
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubjectDto {
    public SubjectDto() { }

    @Getter
    private String schema;
}
