/*
 * Stands in for the search-server-backed vector database: documents are kept in memory only.
 */
package io.hops.hopsworks.vectordb;

public class Index {
    private final String name;

    public Index(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
