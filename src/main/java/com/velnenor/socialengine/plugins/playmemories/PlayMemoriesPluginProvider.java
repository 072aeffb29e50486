/*
 * Content provider under AUTHORITY that handles one extra URI, share/image, by uploading the given
 * image. Every other insert, and the rest of the provider's work, goes to PluginProvider, which
 * reaches the plug-in logic through getImplementation. mImplementation is created only in
 * onCreate, so insert and getImplementation rely on onCreate having run first.
 */
package com.velnenor.socialengine.plugins.playmemories;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.net.Uri;

import com.velnenor.socialengine.plugins.common.AlbumPluginApiCallbacks;
import com.velnenor.socialengine.plugins.common.PluginProvider;

/**
 * Plugin provider that uploads shared images and otherwise delegates to {@link PluginProvider}.
 */
public final class PlayMemoriesPluginProvider extends PluginProvider {

    private static final int SHARE_ALL_IMAGES = 0;
    /**
     * The matcher is static and shared by all instances. Only AUTHORITY plus share/image maps to
     * SHARE_ALL_IMAGES; anything else gives NO_MATCH (-1) and reaches the default branch.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private PlayMemoriesImplementation mImplementation = null;

    /**
     * Creates a new PlayMemoriesPluginProvider
     */
    public PlayMemoriesPluginProvider() {
        super(Constants.AUTHORITY);
        MATCHER.addURI(Constants.AUTHORITY, "share/image", SHARE_ALL_IMAGES);
    }

    @Override
    public boolean onCreate() {
        mImplementation = new PlayMemoriesImplementation();
        return super.onCreate();
    }

    @Override
    protected AlbumPluginApiCallbacks getImplementation() {
        return mImplementation;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri uriNewItem = null;
        int uriMatchCode = MATCHER.match(uri);
        switch (uriMatchCode) {
            case SHARE_ALL_IMAGES:
                // A share insert without "image_url", or one whose upload fails, returns null,
                // meaning no item was created.
                if(values.containsKey("image_url")) {
                    Uri contentUri = Uri.parse(values.getAsString("image_url"));
                    if(contentUri != null){
                        try {
                            // The upload is signed with the consumer that Utils builds from the
                            // context, and the returned Uri becomes the insert result.
                            uriNewItem =  mImplementation.uploadPhoto(getContext(), contentUri, uri, Utils.getConsumer(getContext()));
                        } catch (AlbumPluginApiCallbacks.PluginException e) {
                            // The failure is logged and swallowed, so the caller only sees a null
                            // Uri.
                            Utils.log("Failed to upload photo. Exception=" + e.toString());
                            uriNewItem = null;
                        }
                    }
                }
                break;
            default:
                uriNewItem = super.insert(uri, values);
                break;
        }

        return uriNewItem;
    }
}
