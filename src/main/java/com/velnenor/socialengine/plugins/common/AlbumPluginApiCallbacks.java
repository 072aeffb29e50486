/*
 * Defines the calls a social-network plugin implements so shared code can read account metadata,
 * albums, media items, comments and likes, post comments and likes, and open media streams. Query
 * methods receive an OnlineCursor that the plugin fills with rows for the requested projection,
 * while the write and stream methods return their result directly. Every call takes a Context and
 * reports failure by throwing the nested PluginException. The nested enums narrow each request:
 * AlbumType picks the kind of album source, MediaItemType picks photo or video, and MediaVersion
 * picks preview or full content when a stream is opened.
 */
package com.velnenor.socialengine.plugins.common;

import android.content.Context;

import org.apache.http.Header;

/**
 * This is interface for implementation of plugins, used to call plugin
 * specific API functions to get data from the plugins social network.
 */
public interface AlbumPluginApiCallbacks {
    /**
     * Passed to the album, media item, comment, like and stream calls so one plugin can serve
     * several kinds of album source through the same methods.
     */
    public static enum AlbumType {
        NORMAL, PHOTOS_OF_ME, CONTACTS_RECENT,
        LIBRARY, CONTACT_SHARED
    }

    /**
     * Lets callers ask for photos or videos separately; it is passed to the media item, comment,
     * like and stream calls.
     */
    public static enum MediaItemType {
        PHOTO, VIDEO
    }

    /**
     * Chosen in onRequestMediaStream to fetch either a small preview or the full content of one
     * media item.
     */
    public static enum MediaVersion {
        THUMBNAIL, CONTENT
    }

    /**
     * Checked exception thrown by every plugin call that can fail; it carries only a message, and
     * no cause is attached by its constructor.
     */
    public static class PluginException extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * Held apart from Exception's own message because the constructor does not pass it to
         * super; getMessage returns this field instead.
         */
        private final String mMessage;

        public PluginException(String message) {
            mMessage = message;
        }

        /**
         * Returns the stored text, so the message is null whenever null was passed to the
         * constructor.
         */
        @Override
        public String getMessage() {
            return mMessage;
        }
    }

    /**
     * Determines if the local user is authenticated or not.
     */
    public boolean isAuthenticated(Context context);

    /**
     * Updates plugin meta data.
     * @param forceUpdate true if the plugin should perform requests to update
     *            every time this is called, false if they only need to be
     *            performed when plugin meta data has been cleared
     */
    public void onUpdateMetaData(Context context, boolean forceUpdate) throws PluginException;

    /**
     * Queries account meta data.
     * @param cursor This cursor should be filled with meta data
     */
    public void onQueryMetadata(Context context, OnlineCursor cursor, String projection[])
            throws PluginException;

    /**
     * Queries albums.
     * @param cursor This cursor should be filled with albums and information for
     *            each album
     */
    public void onQueryAlbums(Context context, OnlineCursor cursor, String projection[],
            String etagIn, String moreToken, AlbumType albumType,
            String albumId) throws PluginException;

    /**
     * Queries the media items of an album.
     * @param cursor This cursor should be filled with media items (photos and
     *            videos images) and information related to the media items.
     */
    public void onQueryMediaItemsOfAnAlbum(Context context, OnlineCursor cursor,
            String projection[], String etagIn, String moreToken,
            AlbumType albumType, String albumId, MediaItemType mediaItemType,
            String itemId) throws PluginException;

    /**
     * Queries the comments of a media item.
     * @param cursor This cursor should be filled with comments and information
     *            for the comments.
     */
    public void onQueryCommentsForAMediaItem(Context context, OnlineCursor cursor,
            String projection[], String selection, AlbumType albumType, MediaItemType mediaType,
            String mediaItemId, String userId, String sortOrder, String selectedCommentId)
            throws PluginException;

    /**
     * Queries the likes of a media item.
     */
    public void onQueryLikesForAMediaItem(Context context, OnlineCursor cursor, String[] projection,
            String selection, String sortOrder, String selectedLikeId, AlbumType albumType,
            MediaItemType mediaType, String mediaItemId, String userId) throws PluginException;

    /**
     * Tells if a specific media item is liked by the local user.
     */
    public boolean onQueryMyLikeForAMediaItem(Context context, String userId,
            AlbumType albumType, MediaItemType mediaType, String mediaItemId) throws PluginException;

    /**
     * Inserts a new comment on a media item.
     */
    public String onInsertCommentOnAMediaItem(Context context, String userId,
            AlbumType albumType, MediaItemType mediaType, String mediaItemId, String commentMessage)
            throws PluginException;

    /**
     * Updates the like/unlike status for a media item (also new likes are
     * updated through here)
     */
    public void onUpdateMyLikeOnAMediaItem(Context context, String userId, AlbumType albumType,
            MediaItemType mediaType, String mediaItemId, boolean liked) throws PluginException;

    /**
     * Requests the stream of a media item.
     * @param userId the id of the user to open the media at (for fetching media
     *            from multiple accounts at the same time, the same userId always
     *            maps to the same account)
     * @param mediaItemId the id of the photo or video
     */
    public MediaStreamResult onRequestMediaStream(Context context, String userId,
            AlbumType albumType, MediaItemType mediaType, String mediaItemId,
            MediaVersion mediaVersion, Header[] requestHeaders) throws PluginException;
}
