/*
 * Carries a plugin's answer to onRequestMediaStream: one of the FAIL, GOT_STREAM or NOT_MODIFIED
 * codes, the response headers, and a ContentProvider PipeDataWriter typed for an InputStream. All
 * three are set once in the constructor and are only read through the getters.
 */
package com.velnenor.socialengine.plugins.common;

import android.content.ContentProvider;

import java.io.InputStream;

import org.apache.http.Header;

public class MediaStreamResult {

    public static final int FAIL = 0;

    public static final int GOT_STREAM = 1;

    public static final int NOT_MODIFIED = 2;

    private final int mResult;

    private final Header[] mResponseHeaders;

    private final ContentProvider.PipeDataWriter<InputStream> mPipeWriter;

    public MediaStreamResult(int result, Header[] responseHeaders,
            ContentProvider.PipeDataWriter<InputStream> pipeWriter) {
        mResult = result;
        mResponseHeaders = responseHeaders;
        mPipeWriter = pipeWriter;
    }

    public int getResult() {
        return mResult;
    }

    public Header[] getResponseHeaders() {
        return mResponseHeaders;
    }

    public ContentProvider.PipeDataWriter<InputStream> getPipeWriter() {
        return mPipeWriter;
    }
}
