/*
 * Stands in for the search-server-backed vector database: documents are kept in memory only.
 */
package io.hops.hopsworks.vectordb;

import java.io.IOException;

public class VectorDatabaseFactory {

    private VectorDatabaseFactory() {
    }

    /**
     * The connection settings are not used: every database lives in this process.
     */
    public static VectorDatabase getOpensearchDatabase(String host, String userName, String password,
                                                       String trustStoreLocation, String keyStoreLocation)
            throws IOException {
        return new VectorDatabase();
    }
}
