/*
 * Stands in for the search-server-backed vector database: documents are kept in memory only.
 */
package io.hops.hopsworks.vectordb;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps each index's documents by id. A document written again under the same id replaces the
 * earlier one.
 */
public class VectorDatabase {
    private static final Logger LOGGER = LoggerFactory.getLogger(VectorDatabase.class);

    private final Map<String, Map<String, Map<String, Object>>> indices = new ConcurrentHashMap<>();

    /**
     * Documents without an id get a generated one.
     */
    public void batchWriteMap(Index index, List<Map<String, Object>> documents) {
        for (Map<String, Object> document : documents) {
            write(index, UUID.randomUUID().toString(), document);
        }
    }

    public void batchWriteMap(Index index, Map<String, Map<String, Object>> documents) {
        documents.forEach((id, document) -> write(index, id, document));
    }

    /**
     * A copy of the index's documents by id; empty for an index never written.
     */
    public Map<String, Map<String, Object>> getDocuments(String indexName) {
        return new HashMap<>(indices.getOrDefault(indexName, Map.of()));
    }

    public void close() {
        indices.clear();
    }

    private void write(Index index, String id, Map<String, Object> document) {
        indices.computeIfAbsent(index.getName(), name -> new ConcurrentHashMap<>()).put(id, document);
        LOGGER.info("Wrote document index={} id={} document={}", index.getName(), id, document);
    }
}
