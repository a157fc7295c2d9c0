package com.ixlenex.onlinefs.util;

/**
 * One key and value of a log line's log_arguments map. The value is kept as its String form, so a
 * null value logs as "null".
 */
public class LogArgument {
    private final String key;
    private final String value;

    public LogArgument(LogArgumentKey key, Object value) {
        this.key = key.name().toLowerCase();
        this.value = String.valueOf(value);
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
