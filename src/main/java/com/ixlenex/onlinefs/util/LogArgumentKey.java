/*
 * Fixed set of names for structured log arguments, covering record position, schema, store
 * identifiers, timing, retries, HTTP results and errors.
 */
package com.ixlenex.onlinefs.util;

public enum LogArgumentKey {
    RECORD,
    DESERIALIZED_RECORD,
    TOPIC,
    PARTITION,
    OFFSET,
    SUBJECT_ID,
    SCHEMA,
    CONSUMER_GROUP_TYPE,
    SESSION,
    DATABASE_NAME,
    TABLE_NAME,
    PROJECT_ID,
    FEATURE_STORE_ID,
    FEATURE_GROUP_ID,
    THREAD_NAME,
    ATTEMPT,
    WAIT_TIME,
    DESERIALIZATION_TIME,
    URI,
    STATUS_CODE,
    ERROR,
    COUNT,
    DATABASE_TYPE
}
