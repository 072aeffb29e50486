/*
 * Turns the social engine's calls on content://AUTHORITY/ into AlbumPluginApiCallbacks calls on
 * the subclass's implementation. Queries fill a new OnlineCursor; the query parameters more_token
 * and etag_in carry the paging token and the etag back in. Photo URIs followed by /thumbnail or
 * /content are opened as streams through the implementation's pipe writer.
 */
package com.velnenor.socialengine.plugins.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.velnenor.socialengine.plugins.common.AlbumPluginApiCallbacks.AlbumType;
import com.velnenor.socialengine.plugins.common.AlbumPluginApiCallbacks.MediaItemType;
import com.velnenor.socialengine.plugins.common.AlbumPluginApiCallbacks.MediaVersion;
import com.velnenor.socialengine.plugins.common.AlbumPluginApiCallbacks.PluginException;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * Subclasses pass their authority to the constructor, which builds the matcher before any call
 * arrives, and supply getImplementation, which every operation calls afresh.
 */
public abstract class PluginProvider extends ContentProvider {

    private static final String LOG_TAG = "PluginProvider";

    private static final int METADATA = 1;
    private static final int ALBUMS = 2;
    private static final int ALBUM = 3;
    private static final int ALBUM_PHOTOS = 4;
    private static final int ALBUM_PHOTO = 5;
    private static final int ALBUM_PHOTO_STREAM = 6;
    private static final int LIBRARY_PHOTOS = 7;
    private static final int LIBRARY_PHOTO = 8;
    private static final int LIBRARY_PHOTO_STREAM = 9;

    /** Added to a match code for the contact_shared_albums branch of the same URI. */
    private static final int CONTACT_SHARED = 100;

    /**
     * Unknown URIs give NO_MATCH (-1). In Java -1 % 100 is -1, so they fall to default in query
     * and fail the stream check in openFile.
     */
    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    public PluginProvider(String authority) {
        mMatcher.addURI(authority, "metadata", METADATA);
        // Runs for shared = 0 and 100 only. albums gets codes 2–6 and contact_shared_albums gets
        // 102–106, e.g. contact_shared_albums/X/photos matches as 104.
        for (int shared = 0; shared <= CONTACT_SHARED; shared += CONTACT_SHARED) {
            String albums = shared == 0 ? "albums" : "contact_shared_albums";
            mMatcher.addURI(authority, albums, shared + ALBUMS);
            mMatcher.addURI(authority, albums + "/*", shared + ALBUM);
            mMatcher.addURI(authority, albums + "/*/photos", shared + ALBUM_PHOTOS);
            mMatcher.addURI(authority, albums + "/*/photos/*", shared + ALBUM_PHOTO);
            mMatcher.addURI(authority, albums + "/*/photos/*/*", shared + ALBUM_PHOTO_STREAM);
        }
        // The library branch is registered once, with unshifted codes 7–9.
        mMatcher.addURI(authority, "library_photos", LIBRARY_PHOTOS);
        mMatcher.addURI(authority, "library_photos/*", LIBRARY_PHOTO);
        mMatcher.addURI(authority, "library_photos/*/*", LIBRARY_PHOTO_STREAM);
    }

    protected abstract AlbumPluginApiCallbacks getImplementation();

    @Override
    public boolean onCreate() {
        // Nothing to prepare: the matcher is filled in the constructor and the implementation is
        // fetched on each call.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = mMatcher.match(uri);
        List<String> segments = uri.getPathSegments();
        String etagIn = uri.getQueryParameter("etag_in");
        String moreToken = uri.getQueryParameter("more_token");
        // Computed for every match but used only on the album branches; the library branch passes
        // LIBRARY itself.
        AlbumType albumType = albumTypeOf(match);
        OnlineCursor cursor = new OnlineCursor(projection);
        try {
            // Strips the shared offset: 104 % 100 = 4 selects ALBUM_PHOTOS, while albumType is
            // already CONTACT_SHARED.
            switch (match % CONTACT_SHARED) {
                case METADATA:
                    getImplementation().onQueryMetadata(getContext(), cursor, projection);
                    break;
                case ALBUMS:
                case ALBUM:
                    getImplementation().onQueryAlbums(getContext(), cursor, projection, etagIn,
                            moreToken, albumType, segments.size() > 1 ? segments.get(1) : null);
                    break;
                case ALBUM_PHOTOS:
                case ALBUM_PHOTO:
                    getImplementation().onQueryMediaItemsOfAnAlbum(getContext(), cursor,
                            projection, etagIn, moreToken, albumType, segments.get(1),
                            MediaItemType.PHOTO, segments.size() > 3 ? segments.get(3) : null);
                    break;
                case LIBRARY_PHOTOS:
                case LIBRARY_PHOTO:
                    getImplementation().onQueryMediaItemsOfAnAlbum(getContext(), cursor,
                            projection, etagIn, moreToken, AlbumType.LIBRARY, null,
                            MediaItemType.PHOTO, segments.size() > 1 ? segments.get(1) : null);
                    break;
                // Stream URIs (codes 6, 106 and 9) and unmatched URIs return null, since streams
                // go through openFile.
                default:
                    return null;
            }
        } catch (PluginException e) {
            Log.d(LOG_TAG, "Query failed: " + uri + " " + e.getMessage());
            // A failed callback gives null rather than an empty cursor, so the caller can tell a
            // failure from no rows.
            return null;
        }
        return cursor;
    }

    /** The album type of a match code under albums or contact_shared_albums. */
    private static AlbumType albumTypeOf(int match) {
        // 104 gives CONTACT_SHARED and 4 gives NORMAL; the comparison is strict, and 100 itself is
        // never a code.
        return match > CONTACT_SHARED ? AlbumType.CONTACT_SHARED : AlbumType.NORMAL;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only metadata with an enabled key reaches the callback. The result is 1 on success and 0
        // for any other URI, a missing key or a PluginException.
        if (mMatcher.match(uri) == METADATA && values.containsKey("enabled")) {
            try {
                getImplementation().onUpdateMetaData(getContext(), values.getAsBoolean("enabled"));
                return 1;
            } catch (PluginException e) {
                Log.d(LOG_TAG, "Update failed: " + uri + " " + e.getMessage());
            }
        }
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = mMatcher.match(uri);
        List<String> segments = uri.getPathSegments();
        String stream = uri.getLastPathSegment();
        AlbumType albumType;
        // Codes 6 and 106 both pass the check; albumTypeOf then tells them apart.
        if (match == LIBRARY_PHOTO_STREAM) {
            albumType = AlbumType.LIBRARY;
        } else if (match % CONTACT_SHARED == ALBUM_PHOTO_STREAM) {
            albumType = albumTypeOf(match);
        } else {
            throw new FileNotFoundException("No stream at " + uri);
        }
        MediaVersion version;
        if ("thumbnail".equals(stream)) {
            version = MediaVersion.THUMBNAIL;
        } else if ("content".equals(stream)) {
            version = MediaVersion.CONTENT;
        } else {
            throw new FileNotFoundException("No stream at " + uri);
        }
        try {
            // The item id is the second-to-last segment. albums/A/photos/P/content has 5 segments,
            // so index 3 is P; library_photos/P/thumbnail has 3, so index 1 is P. Library streams
            // pass a null album.
            MediaStreamResult result = getImplementation().onRequestMediaStream(getContext(),
                    albumType == AlbumType.LIBRARY ? null : segments.get(1), albumType,
                    MediaItemType.PHOTO, segments.get(segments.size() - 2), version, null);
            if (result.getResult() == MediaStreamResult.GOT_STREAM) {
                // openPipeHelper runs the implementation's writer on a background task, which
                // fills the pipe while the caller reads the other end.
                return openPipeHelper(uri, null, null, null, result.getPipeWriter());
            }
        } catch (PluginException e) {
            Log.d(LOG_TAG, "Stream failed: " + uri + " " + e.getMessage());
        }
        // Reached for any result other than GOT_STREAM and after a PluginException.
        throw new FileNotFoundException("Failed to open " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // No callback inserts: comments are not served through this provider.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
