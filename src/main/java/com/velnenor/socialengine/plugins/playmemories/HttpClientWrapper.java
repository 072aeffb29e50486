package com.velnenor.socialengine.plugins.playmemories;

import java.io.Closeable;

import org.apache.http.client.HttpClient;

/**
 *
 * Common interface for different wrappers for {@link HttpClient} instances.
 *
 */
public interface HttpClientWrapper extends Closeable {

    /**
     * Get the underlying implementation of {@link HttpClient}.
     *
     * @return the underlying client.
     */
    HttpClient getClient();

}
