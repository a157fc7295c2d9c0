/*
 * Pairs a log text with named string arguments and renders both as one JSON object whose fields
 * are log_message and log_arguments.
 */
package com.ixlenex.onlinefs.util;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public class LogMessage {

    /**
     * One mapper is shared by all instances because Jackson mappers are costly to build and safe
     * to reuse for serialization.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @JsonProperty(value = "log_message")
    private final String message;

    @JsonProperty(value = "log_arguments")
    private Map<String, String> arguments;

    LogMessage(String message, LogArgument... arguments) {
        this.message = message;
        // Collectors.toMap throws if two arguments share a key or any value is null.
        this.arguments = Arrays.stream(arguments).collect(Collectors.toMap(LogArgument::getKey, LogArgument::getValue));
    }

    /**
     * Without this, Jackson would treat getJson as a property and call it while serializing,
     * recursing without end.
     */
    @JsonIgnore
    public String getJson() {
        try {
            return objectMapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // A failed serialization logs the exception text instead of throwing out of the
            // logging call.
            return e.getMessage();
        }
    }

    public String getMessage() {
        return message;
    }

    public Map<String, String> getArguments() {
        return arguments;
    }

    public void setArguments(Map<String, String> arguments) {
        this.arguments = arguments;
    }
}
