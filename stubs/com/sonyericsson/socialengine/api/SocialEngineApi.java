/*
 * Stand-in for the social engine's API, which is not to be had: it holds only the engine's
 * plug-in URI that the plug-in builds its result URIs on.
 */
package com.sonyericsson.socialengine.api;

import android.net.Uri;

public final class SocialEngineApi {

    public static final Uri PLUGINS_URI = Uri.parse("content://com.sonyericsson.socialengine/plugins");
}
