/*
 * The cursor that the query callbacks fill: rows for the requested projection, and extras that
 * carry the paging token ("more_token") and the etag ("etag_out") back to the caller.
 */
package com.velnenor.socialengine.plugins.common;

import android.database.MatrixCursor;
import android.os.Bundle;

public class OnlineCursor extends MatrixCursor {

    public OnlineCursor(String[] columnNames) {
        super(columnNames);
        // A bundle of its own, so that the plugin can write into getExtras().
        setExtras(new Bundle());
    }
}
