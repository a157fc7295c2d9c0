package com.ixlenex.onlinefs;

/**
 * Enum to describe for which database a consumer group will be used.
 */
public enum DatabaseType {
    /**
     * Each constant's name() is the consumer group type string, so renaming a constant changes
     * that value.
     */
    RONDB,
    VECTORDB;

    /**
     * Returns "RONDB" or "VECTORDB".
     */
    public String getConsumerGroupType() {
        return name();
    }
}
