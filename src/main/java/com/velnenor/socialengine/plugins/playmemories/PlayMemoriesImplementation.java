package com.velnenor.socialengine.plugins.playmemories;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images;
import android.util.JsonReader;
import android.util.JsonToken;

import com.sonyericsson.socialengine.api.SocialEngineApi;
import com.velnenor.socialengine.plugins.common.AlbumPluginApiCallbacks;
import com.velnenor.socialengine.plugins.common.MediaStreamResult;
import com.velnenor.socialengine.plugins.common.OnlineCursor;
import com.velnenor.socialengine.plugins.playmemories.Utils.UserDetails;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oauth.signpost.AbstractOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the callbacks needed by the album API.
 */
public class PlayMemoriesImplementation implements AlbumPluginApiCallbacks {

    private static final String[] PROJECTION_MEDIA_STORE = new String[] {
            Images.Media.DATE_TAKEN, Images.Media.DISPLAY_NAME };

    @Override
    public boolean isAuthenticated(Context context) {
        boolean isAuthenticated;
        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccountsByType(Utils.getAccountType(context));
        if ((accounts == null) || (accounts.length != 1)) {
            isAuthenticated = false;
        } else {
            isAuthenticated = true;
        }
        return isAuthenticated;
    }

    @Override
    public void onQueryMetadata(Context context, OnlineCursor cursor, String[] requestedColumns)
            throws PluginException {
        ArrayList<String> row = new ArrayList<String>();
        for (String col : requestedColumns) {
            if ("enabled".equals(col)) {
                boolean isAuthenticated = isAuthenticated(context);
                row.add(Integer.toString(isAuthenticated ? 1 : 0));
            } else {
                row.add(null);
            }
        }
        cursor.addRow(row);
    }

    @Override
    public void onUpdateMetaData(Context context, boolean enabled) throws PluginException {
        boolean isAuthenticated = isAuthenticated(context);
        if (enabled && !isAuthenticated) {
            // login
            try {
                AccountManager manager = AccountManager.get(context);
                AccountManagerFuture<Bundle> future =
                        manager.addAccount(Utils.getAccountType(context),
                                Constants.AUTHTOKEN_TYPE,
                                null, null, null, null, null);

                Bundle bundle = future.getResult();

                Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
                if (intent != null) {
                    // Start the login activity in a new task
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } catch (OperationCanceledException e) {
                throw new PluginException("onUpdateMetaData(): " + e.toString());
            } catch (AuthenticatorException e) {
                throw new PluginException("onUpdateMetaData(): " + e.toString());
            } catch (IOException e) {
                throw new PluginException("onUpdateMetaData(): " + e.toString());
            }
        } else if (!enabled && isAuthenticated) {
            // logout
            AccountManager manager = AccountManager.get(context);
            Account[] accounts = manager.getAccountsByType(Utils.getAccountType(context));
            for (Account account : accounts) {
                manager.removeAccount(account, null, null);
            }
        }
    }

    @Override
    public void onQueryAlbums(Context context, OnlineCursor cursor,
            String[] projection, String etagIn, String moreToken,
            AlbumType albumType, String albumId) throws PluginException {
        boolean allItems = (albumId == null);
        switch (albumType) {
            case NORMAL:
                requestAndParse(context, cursor, projection, albumId,
                        null, null, ParseContext.ALBUMS, allItems, moreToken
                );
                break;
            case CONTACT_SHARED:
                requestAndParse(context, cursor, projection, albumId,
                        null, null, ParseContext.FRIENDS_ALBUMS, allItems, moreToken
                );
                break;
            default:
                throw new PluginException("Unexpected album type: " + albumType.toString());
        }
    }

    @Override
    public void onQueryMediaItemsOfAnAlbum(Context context,
            OnlineCursor cursor, String[] projection, String etagIn,
            String moreToken, AlbumType albumType, String albumId,
            MediaItemType itemType, String itemId) throws PluginException {
        switch (albumType) {
            case NORMAL:
                boolean allItems = (itemId == null);
                requestAndParse(context, cursor, projection, albumId,
                        itemType, itemId, ParseContext.ALBUM_ITEMS, allItems, moreToken
                );
                break;
            case CONTACT_SHARED:
                requestAndParse(context, cursor, projection, albumId,
                        itemType, itemId, ParseContext.FRIENDS_ALBUM_ITEMS, true, moreToken
                );
                break;
            case LIBRARY:
                requestAndParse(context, cursor, projection, albumId,
                        itemType, itemId, ParseContext.LIBRARY_ITEMS, true, moreToken
                );
                break;
            default:
                throw new PluginException("Unexpected album type: " + albumType.toString());
        }
    }

    @Override
    public void onQueryCommentsForAMediaItem(Context context,
            OnlineCursor cursor, String[] projection, String albumId,
            AlbumType albumType, MediaItemType itemType, String mediaItemId,
            String commentId, String moreToken, String etagIn)
            throws PluginException {
        throw new PluginException("Unexpected callback : "
                + "onQueryCommentsForAMediaItem() is not implemented");
    }

    @Override
    public String onInsertCommentOnAMediaItem(Context context, String albumId,
            AlbumType albumType, MediaItemType itemType, String itemId,
            String message) throws PluginException {
        throw new PluginException("Unexpected callback : "
                + "onInsertCommentOnAMediaItem() is not implemented");
    }

    @Override
    public void onQueryLikesForAMediaItem(Context context, OnlineCursor cursor,
            String[] projection, String etagIn, String moreToken, String albumId,
            AlbumType albumType, MediaItemType itemType, String itemId, String likeId)
            throws PluginException {
        throw new PluginException("Unexpected callback : "
                + "onQueryLikesForAMediaItem() is not implemented");
    }

    @Override
    public boolean onQueryMyLikeForAMediaItem(Context context, String albumId,
            AlbumType albumType, MediaItemType itemType, String itemId)
            throws PluginException {
        throw new PluginException("Unexpected callback : "
                + "onQueryMyLikeForAMediaItem() is not implemented");
    }

    @Override
    public void onUpdateMyLikeOnAMediaItem(Context context, String albumId,
            AlbumType albumType, MediaItemType itemType, String itemId,
            boolean setLike) throws PluginException {
        throw new PluginException("Unexpected callback : "
                + "onUpdateMyLikeOnAMediaItem() is not implemented");
    }

    @Override
    public MediaStreamResult onRequestMediaStream(Context context, String albumId,
            AlbumType albumType, MediaItemType itemType, String itemId,
            MediaVersion mediaVersion, Header[] requestHeaders) throws PluginException {
        if (itemType != MediaItemType.PHOTO) {
            throw new PluginException("Unsupported itemType: " + itemType);
        }

        final String imageSize;
        switch (mediaVersion) {
            case THUMBNAIL:
                imageSize = Constants.BITMAP_WIDTH_THUMBNAIL;
                break;
            case CONTENT:
                imageSize = Constants.BITMAP_WIDTH_IMAGE;
                break;
            default:
                throw new PluginException("Bad enum: " + mediaVersion);
        }

        Uri baseUri = Uri.parse(Constants.BASE_API_2_0_URL);
        Uri uri = baseUri.buildUpon()
                .appendPath(Constants.FILE)
                .appendPath(itemId)
                .appendPath("thumb")
                .appendPath(imageSize)
                .build();
        String url = uri.toString();
        final HttpClientWrapper httpClientWrapper = Utils.getHttpClientWrapper();
        boolean streamHandedOn = false;
        try {
            HttpGet get = new HttpGet(url);

            CommonsHttpOAuthConsumer consumer = Utils.getConsumer(context);
            consumer.sign(get);

            HttpClient client = httpClientWrapper.getClient();
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();

            final MediaStreamResult result;
            final int statusCode = response.getStatusLine().getStatusCode();
            switch (statusCode) {
                case HttpStatus.SC_OK:
                    if (entity == null) {
                        throw new PluginException("Empty response");
                    }
                    final InputStream inputStream = entity.getContent();
                    ContentProvider.PipeDataWriter<InputStream> dataWriter =
                            new ContentProvider.PipeDataWriter<InputStream>() {
                                @Override
                                public void writeDataToPipe(
                                        ParcelFileDescriptor output, Uri uri, String mimeType,
                                        Bundle opts, InputStream arg) {
                                    FileOutputStream out = new FileOutputStream(
                                            output.getFileDescriptor());
                                    byte[] buf = new byte[4096];
                                    try {
                                        int read;
                                        while ((read = inputStream.read(buf)) >= 0) {
                                            out.write(buf, 0, read);
                                        }
                                    } catch (IOException e) {
                                        Utils.log(
                                                "Failed to read/write:" + uri.toString());
                                    } finally {
                                        try {
                                            inputStream.close();
                                        } catch (IOException e1) {
                                            Utils.log(
                                                    "Failed to close input stream:" +
                                                    uri.toString());
                                        }
                                        try {
                                            out.close();
                                        } catch (IOException e1) {
                                            Utils.log(
                                                    "Failed to close output stream:" +
                                                    uri.toString());
                                        }
                                        try {
                                            httpClientWrapper.close();
                                        } catch (IOException e1) {
                                            Utils.log(
                                                    "Failed to close client wrapper:" +
                                                    uri.toString());
                                        }
                                    }
                                }
                            };
                    result = new MediaStreamResult(
                            MediaStreamResult.GOT_STREAM, response.getAllHeaders(), dataWriter);
                    streamHandedOn = true;
                    break;
                case HttpStatus.SC_NOT_MODIFIED:
                    result = new MediaStreamResult(
                            MediaStreamResult.NOT_MODIFIED, response.getAllHeaders(), null);
                    break;
                case HttpStatus.SC_UNAUTHORIZED:
                    reauthorizeToken(context);
                    result = new MediaStreamResult(
                            MediaStreamResult.FAIL, null, null);
                    break;
                default:
                    result = new MediaStreamResult(
                            MediaStreamResult.FAIL, null, null);
            }
            return result;
        } catch (OAuthMessageSignerException e) {
            throw new PluginException("Request failed: " + e.toString());
        } catch (OAuthExpectationFailedException e) {
            throw new PluginException("Request failed: " + e.toString());
        } catch (OAuthCommunicationException e) {
            throw new PluginException("Request failed: " + e.toString());
        } catch (ClientProtocolException e) {
            throw new PluginException("Request failed: " + e.toString());
        } catch (IllegalStateException e) {
            throw new PluginException("Request failed: " + e.toString());
        } catch (IOException e) {
            throw new PluginException("Request failed: " + e.toString());
        } finally {
            // The pipe writer closes the client once the stream is copied; any other outcome
            // closes it here.
            if (!streamHandedOn) {
                try {
                    httpClientWrapper.close();
                } catch (IOException e) {
                    Utils.log("Failed to close client wrapper:" + url);
                }
            }
        }
    }

    /**
     * Build request and parse the returned JSON.
     *
     * @param context the application context.
     * @param cursor the cursor that should be populated with data from the response.
     * @param projection the columns of data that should be returned.
     * @param albumId the id of the album (null for requests not targeting a specific album).
     * @param itemType the type of media item (null for requests not targeting a specific item).
     * @param itemId the id of the item (null for requests not targeting a specific item).
     * @param parseContext the context for the parsing.
     * @param allItems true if all items should be requested.
     * @param moreToken the token nextToken (or null).
     * @throws PluginException if the returned data could not be parsed.
     */
    private void requestAndParse(Context context, OnlineCursor cursor, String[] projection,
            String albumId, MediaItemType itemType, String itemId,
            ParseContext parseContext, boolean allItems, String moreToken)
            throws PluginException {
        HttpClientWrapper httpClientWrapper = null;
        try {
            final CommonsHttpOAuthConsumer consumer = Utils.getConsumer(context);

            int startIndex = 0;
            if (moreToken != null) {
                try {
                    startIndex = Integer.parseInt(moreToken);
                } catch (NumberFormatException e) {
                    startIndex = -1;
                }
            }

            HttpGet get = getRequest(consumer, parseContext, allItems, albumId, itemId, startIndex);

            httpClientWrapper = Utils.getHttpClientWrapper();
            HttpClient client = httpClientWrapper.getClient();

            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();

            final int statusCode = response.getStatusLine().getStatusCode();
            switch (statusCode) {
                case HttpStatus.SC_OK:
                    Map<String, UserDetails> userDetailsMap = null;

                    byte[] data = Utils.readResponse(entity);
                    if (data == null) {
                        throw new PluginException("Failed to retrieve data");
                    }
                    JsonReader reader = new JsonReader(
                            new InputStreamReader(new ByteArrayInputStream(data), "UTF-8"));

                    // Collect additional needed user info before parsing and adding rows to
                    // cursor.
                    if (parseContext == ParseContext.ALBUMS ||
                            parseContext == ParseContext.LIBRARY_ITEMS ||
                            parseContext == ParseContext.FRIENDS_ALBUMS) {
                        userDetailsMap = getUserDetailsForAlbums(
                                data, context, consumer, client);
                    }
                    int total = 0;
                    int nbrOfItems = 0;
                    ETagCreator etager = new ETagCreator();
                    if (allItems) {
                        // Expect an object with "list":[]
                        reader.beginObject();
                        while (reader.hasNext()) {
                            final String elementName = reader.nextName();
                            if (Constants.LIST.equals(elementName) &&
                                    reader.peek() == JsonToken.BEGIN_ARRAY) {
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    parseItem(context, cursor, projection, itemType,
                                            parseContext, consumer, userDetailsMap,
                                            reader, etager);
                                    nbrOfItems++;
                                }
                                reader.endArray();
                            } else if (Constants.TOTAL_USER_ITEMS.equals(elementName)) {
                                // if items (non-albums)
                                total = reader.nextInt();
                            } else if (Constants.TOTAL_USER_ALBUMS.equals(elementName)) {
                                // if albums
                                total = reader.nextInt();
                            } else {
                                // some other unexpected info
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    } else {
                        parseItem(context, cursor, projection, itemType,
                                parseContext, consumer, userDetailsMap,
                                reader, etager);
                    }
                    reader.close();
                    if (cursor != null) {
                        // add paging to extras
                        int newIndex = startIndex + nbrOfItems;
                        if (startIndex != -1 && newIndex < total) {
                            // more pages to add, tell content provider
                            cursor.getExtras().putString("more_token",
                                    Integer.toString(newIndex));
                        } else {
                            // set the etag for the last page
                            String etag = etager.getETag();
                            if (etag != null) {
                                cursor.getExtras().putString("etag_out", etag);
                            }
                        }
                    }
                    break;
                case HttpStatus.SC_UNAUTHORIZED:
                    reauthorizeToken(context);
                    throw new PluginException("Unauthorized access, reauthorizing token");
                case HttpStatus.SC_NOT_FOUND:
                    break;
                default:
                    throw new PluginException("Unexpected status code in response: " + statusCode);
            }

        } catch (OAuthMessageSignerException e) {
            throw new PluginException("Request failed: " + e.toString());
        } catch (OAuthExpectationFailedException e) {
            throw new PluginException("Request failed: " + e.toString());
        } catch (OAuthCommunicationException e) {
            throw new PluginException("Request failed: " + e.toString());
        } catch (ClientProtocolException e) {
            throw new PluginException("Request failed: " + e.toString());
        } catch (IllegalStateException e) {
            throw new PluginException("Request failed: " + e.toString());
        } catch (IOException e) {
            throw new PluginException("Request failed: " + e.toString());
        } finally {
            if (httpClientWrapper != null) {
                try {
                    httpClientWrapper.close();
                } catch (IOException e) {
                    Utils.log("Failed to close httpClientWrapper");
                }
            }
        }
    }

    /**
     * Parse one item (album or media item) and populate the cursor.
     *
     * @param context the application context.
     * @param cursor the object to be populated with values.
     * @param projection the order of columns.
     * @param itemType the type of item (relevant only when parsing a media item).
     * @param parseContext the context for the parsing, what type of item should be parsed.
     * @param consumer the oauth consumer.
     * @param userDetailsMap the map with user details, used when parsing albums.
     * @param reader the reader to parse from.
     * @param etag the info to be used for etag.
     * @throws IOException if parsing fails due to data from the server.
     * @throws PluginException if there was a serious problem with the request or response.
     */
    private void parseItem(Context context, OnlineCursor cursor, String[] projection,
            MediaItemType itemType, ParseContext parseContext,
            CommonsHttpOAuthConsumer consumer, Map<String, UserDetails> userDetailsMap,
            JsonReader reader, ETagCreator etag) throws IOException, PluginException {
        switch (parseContext) {
            case ALBUMS:
            case FRIENDS_ALBUMS:
                parseAlbum(reader, projection, cursor, parseContext, consumer, context,
                        userDetailsMap, itemType, etag);
                break;
            case ALBUM_ITEMS:
            case LIBRARY_ITEMS:
            case FRIENDS_ALBUM_ITEMS:
                parseMediaItem(reader, projection, cursor, parseContext, consumer, context,
                        userDetailsMap, itemType, etag);
            default:
                break;
        }
    }

    /**
     * Parse an album and populate the cursor.
     *
     * @param reader the reader to parse from.
     * @param projection the order of columns.
     * @param cursor the object to be populated with values.
     * @param parseContext the context for the parsing.
     * @param consumer the oauth consumer.
     * @param context the application context.
     * @param userDetailsMap the map with user details.
     * @param itemType the type of item (relevant only when parsing a media item).
     * @param etag the info to be used for etag.
     * @throws IOException if parsing fails due to data from the server.
     * @throws PluginException if there was a serious problem with the request or response.
     */
    private void parseAlbum(JsonReader reader, String[] projection, OnlineCursor cursor,
            ParseContext parseContext, CommonsHttpOAuthConsumer consumer, Context context,
            Map<String, UserDetails> userDetailsMap, MediaItemType itemType,
            ETagCreator etag) throws IOException, PluginException {

        // parse album (json object)
        reader.beginObject();

        String albumId = null;
        long lastDate = 0;

        List<String> cols = Arrays.asList(projection);
        int idIndex = cols.indexOf("_id");
        int titleIndex = cols.indexOf("title");
        int ownerIndex = cols.indexOf("owner_name");
        int ownerAvatarIndex = cols.indexOf("owner_thumb");
        int dateCreatedIndex = cols.indexOf("date_created");
        int dateUpdatedIndex = cols.indexOf("date_updated");
        int countIndex = cols.indexOf("nbr_photos");
        String[] rowData = new String[projection.length];

        while (reader.hasNext()) {
            final String key = reader.nextName();

            if (Constants.ID.equals(key) &&
                    idIndex != -1) {
                albumId = reader.nextString();
                rowData[idIndex] = albumId;
            } else if (Constants.ID_OWNER.equals(key)) {
                String owner = reader.nextString();
                // extract owner from id
                if (userDetailsMap == null) {
                    throw new PluginException("Failed to lookup user info for " + owner);
                }
                UserDetails userDetails = userDetailsMap.get(owner);
                if (ownerIndex != -1) {
                    rowData[ownerIndex] = userDetails.getFirstName() + " " +
                            userDetails.getLastName();
                }
                if (ownerAvatarIndex != -1) {
                    String avatarUrl = userDetails.getAvatar();
                    String urlWithParam = getUrlWithSigningParam(avatarUrl, consumer);
                    rowData[ownerAvatarIndex] = urlWithParam;
                }
            } else if (Constants.NAME.equals(key) &&
                    titleIndex != -1) {
                // "Name": "Losangeles, United States"
                String title = reader.nextString();
                rowData[titleIndex] = title;
            } else if (Constants.TOTAL_IMAGES.equals(key) &&
                    countIndex != -1) {
                // "TotalImages" : 7
                String count = reader.nextString();
                rowData[countIndex] = count;
            } else if (Constants.DATE_CREATED.equals(key) &&
                    dateCreatedIndex != -1) {
                // "DateCreated": 1415096080,
                long date = Long.parseLong(reader.nextString()) * 1000L; // seconds to ms
                String dateStr = Long.toString(date);
                rowData[dateCreatedIndex] = dateStr;
            } else if (Constants.DATE_MODIFIED.equals(key) &&
                    dateUpdatedIndex != -1) {
                // "DateModified": 1415096080,
                long date = Long.parseLong(reader.nextString()) * 1000L; // seconds to ms
                lastDate = date;
                String dateStr = Long.toString(date);
                rowData[dateUpdatedIndex] = dateStr;
            } else {
                // skip all other keys
                reader.skipValue();
            }
            if (etag != null && lastDate > 0) {
                etag.addDate(lastDate);
                lastDate = -1; // only include one album as item for etag
            }
        }
        for (int i = 0; i < rowData.length; i++) {
            if (rowData[i] == null) {
                throw new PluginException("Can't add row for Id=" + albumId + " - " +
                        "has no value for " + cols.get(i));
            }
        }
        cursor.addRow(rowData);

        reader.endObject();
    }

    /**
     * Parse a media item and populate the cursor.
     *
     * @param reader the reader to parse from.
     * @param projection the order of columns.
     * @param cursor the object to be populated with values.
     * @param parseContext the context for the parsing.
     * @param consumer the oauth consumer.
     * @param context the application context.
     * @param userDetailsMap the map with user details.
     * @param itemType the type of item.
     * @param etag the info to be used for etag.
     * @throws IOException if parsing fails due to data from the server.
     * @throws PluginException if there was a serious problem with the request or response.
     */
    private void parseMediaItem(JsonReader reader, String[] projection, OnlineCursor cursor,
            ParseContext parseContext, CommonsHttpOAuthConsumer consumer, Context context,
            Map<String, UserDetails> userDetailsMap, MediaItemType itemType,
            ETagCreator etag) throws IOException, PluginException {
        // parse media (json object)
        reader.beginObject();
        List<String> cols = Arrays.asList(projection);

        int idIndex = -1;
        int titleIndex = -1;
        int ownerIndex = -1;
        int ownerAvatarIndex = -1;
        int dateCreatedIndex = -1;
        int dateUpdatedIndex = -1;
        int mediaUrlIndex = -1;
        int thumbnailUrlIndex = -1;
        int widthIndex = -1;
        int heightIndex = -1;
        int mimeTypeIndex = -1;
        int rotationIndex = -1;
        // most things are only applicable to photos
        if (itemType == MediaItemType.PHOTO) {
            idIndex = cols.indexOf("_id");
            titleIndex = cols.indexOf("title");
            dateCreatedIndex = cols.indexOf("date_created");
            dateUpdatedIndex = cols.indexOf("date_updated");

            mediaUrlIndex = cols.indexOf("image_url");
            thumbnailUrlIndex = cols.indexOf("thumb_url");
            widthIndex = cols.indexOf("width");
            heightIndex = cols.indexOf("height");
            mimeTypeIndex = cols.indexOf("mime_type");
            rotationIndex = cols.indexOf("rotation");

            if (parseContext == ParseContext.LIBRARY_ITEMS) {
                ownerIndex = cols.indexOf("owner_name");
                ownerAvatarIndex = cols.indexOf("owner_thumb");
            }
        }
        String[] rowData = new String[projection.length];

        String id = null;
        String mimeType = null;
        while (reader.hasNext()) {
            final String key = reader.nextName();
            // "Id": "s00001",
            if (Constants.ID.equals(key)) {
                id = reader.nextString();
                if (idIndex != -1) {
                    rowData[idIndex] = id;
                }
            } else if (Constants.DATE_ADDED.equals(key)) {
                // "DateAdded": 1415096080,
                long date = Long.parseLong(reader.nextString()) * 1000L; // seconds to ms
                String dateStr = Long.toString(date);
                if (dateCreatedIndex != -1) {
                    // no sensible dateCreated is provided by the server,
                    // we only have date when content was added. use that.
                    rowData[dateCreatedIndex] = dateStr;
                }
                if (dateUpdatedIndex != -1) {
                    // no sensible dateModified is provided by the server,
                    // we only have date when content was added. use that.
                    rowData[dateUpdatedIndex] = dateStr;
                }
                if (parseContext == ParseContext.LIBRARY_ITEMS && etag != null) {
                    // The etag is created for library items.
                    // This will achieve that the etag changes if:
                    // 1. parts of the library is deleted (items - < items + nbr deleted - !)
                    // 2. adding new items (implicitly fulfilled by condition 1.)
                    // 3. changes in any of the items (dateModifying changes + !)
                    etag.addDate(date);
                }
            // "MimeType": "image/jpeg",
            } else if (Constants.MIME_TYPE.equals(key) && mimeTypeIndex != -1) {
                mimeType = reader.nextString();
                rowData[mimeTypeIndex] = mimeType;
            // "IdOwner": "u00040"
            } else if (parseContext == ParseContext.LIBRARY_ITEMS &&
                    Constants.ID_OWNER.equals(key)) {
                String owner = reader.nextString();
                // extract owner from id
                if (userDetailsMap == null) {
                    throw new PluginException("Failed to lookup user info for " + owner);
                }
                UserDetails userDetails = userDetailsMap.get(owner);
                if (ownerIndex != -1) {
                    rowData[ownerIndex] = userDetails.getFirstName() + " " +
                            userDetails.getLastName();
                }
                if (ownerAvatarIndex != -1) {
                    String avatarUrl = userDetails.getAvatar();
                    String urlWithParam = getUrlWithSigningParam(avatarUrl, consumer);
                    rowData[ownerAvatarIndex] = urlWithParam;
                }
            } else {
                // skip all other keys
                reader.skipValue();
            }
        }

        // this is only photos if itemType==MediaItemType.PHOTO
        String mediaUrl = null;
        String thumbUrl = null;
        if (id != null) {
            if (idIndex != -1) {
                if (mediaUrlIndex != -1) {
                    mediaUrl = Uri.parse(Constants.BASE_API_2_0_URL).buildUpon()
                            .appendPath(Constants.FILE)
                            .appendPath(rowData[idIndex])
                            .appendPath("thumb")
                            .appendPath(Constants.BITMAP_WIDTH_IMAGE)
                            .build().toString();
                }

                if (thumbnailUrlIndex != -1) {
                    thumbUrl = Uri.parse(Constants.BASE_API_2_0_URL).buildUpon()
                            .appendPath(Constants.FILE)
                            .appendPath(rowData[idIndex])
                            .appendPath("thumb")
                            .appendPath(Constants.BITMAP_WIDTH_THUMBNAIL)
                            .build().toString();
                }
            }
        }
        // image_url
        if (mediaUrlIndex != -1) {
            if (mediaUrl != null) {
                rowData[mediaUrlIndex] = mediaUrl;
            }
        }
        // title
        if (titleIndex != -1) {
            // no actual "title" in response, fake one
            rowData[titleIndex] = "";
        }
        // thumbnail_url
        if (thumbnailUrlIndex != -1) {
            if (thumbUrl != null) {
                rowData[thumbnailUrlIndex] = thumbUrl;
            }
        }
        // width
        if (widthIndex != -1) {
            rowData[widthIndex] = "0"; // unknown, put something
        }
        // height
        if (heightIndex != -1) {
            rowData[heightIndex] = "0"; // unknown, put something
        }
        // rotation
        if (rotationIndex != -1) {
            rowData[rotationIndex] = "0"; // unknown, put something
        }

        // check that all columns are defined and add the row
        for (int i = 0; i < rowData.length; i++) {
            if (rowData[i] == null) {
                throw new PluginException("Can't add row for Id=" + id + " - " +
                        "has no value for " + cols.get(i));
            }
        }

        boolean add = false;
        if (mimeType != null) {
            if (mimeType.toUpperCase(Locale.ROOT).startsWith("IMAGE")) {
                if (itemType == MediaItemType.PHOTO) {
                    add = true;
                }
            }
        } else {
            add = true;
        }

        if (add) {
            cursor.addRow(rowData);
        }

        reader.endObject();
    }

    /**
     * Construct the GET request.
     *
     * @param consumer the oauth consumer.
     * @param parseContext describes what is requested.
     * @param allItems true when no specific item is requested.
     * @param albumId the id of the album, may be null if not requesting specific album.
     * @param itemId the id of the item, may be null if not requesting specific item.
     * @param startIndex the first item that should be included in response (for paging).
     * @return the signed HttpGet instance.
     * @throws OAuthMessageSignerException if signing failed due to internal http client error.
     * @throws OAuthExpectationFailedException if signing
     * failed due to internal http client error.
     * @throws OAuthCommunicationException if signing
     * failed due to internal http client error.
     */
    private HttpGet getRequest(CommonsHttpOAuthConsumer consumer, ParseContext parseContext,
            boolean allItems, String albumId, String itemId, int startIndex)
                    throws OAuthMessageSignerException, OAuthExpectationFailedException,
                    OAuthCommunicationException {
        StringBuilder urlBuilder = new StringBuilder(Constants.BASE_API_2_5_URL);
        switch (parseContext) {
            case ALBUMS:
            case FRIENDS_ALBUMS:
                urlBuilder.append("/albums");
                if (!allItems) {
                    urlBuilder.append("/" + albumId);
                }
                break;
            case ALBUM_ITEMS:
            case FRIENDS_ALBUM_ITEMS:
                urlBuilder.append("/albums");
                urlBuilder.append("/" + albumId);
                urlBuilder.append("/items");
                if (!allItems) {
                    urlBuilder.append("/" + itemId);
                }
                break;
            case LIBRARY_ITEMS:
                urlBuilder.append("/library");
                if (!allItems) {
                    urlBuilder.append("/" + itemId);
                }
                break;
        }
        String url = urlBuilder.toString();
        HttpGet get = new HttpGet(url);
        consumer.sign(get);

        // modify request and create final url
        switch (parseContext) {
            case ALBUMS:
                // explicity set which albums we are requesting
                urlBuilder.append("?created=true");
                urlBuilder.append("&joined=false");
                break;
            case FRIENDS_ALBUMS:
                // explicity set which albums we are requesting
                urlBuilder.append("?created=false");
                urlBuilder.append("&joined=true");
                break;
            case ALBUM_ITEMS:
            case LIBRARY_ITEMS:
            case FRIENDS_ALBUM_ITEMS:
                urlBuilder.append("?verbose=true");
                break;
        }
        if (allItems) {
            if (startIndex != -1) {
                urlBuilder.append("&index=" + Integer.toString(startIndex));
                urlBuilder.append("&limit=" + Constants.PAGE_SIZE);
            }
        }
        get.setURI(URI.create(urlBuilder.toString()));
        return get;
    }

    /**
     * Add parameter to the URI that makes the request get signed when downloaded.
     *
     * @param url the url to be modified.
     * @param consumer the oauth consumer.
     * @return the new url containing query parameter that makes the request get signed.
     * @throws PluginException if a problem occurred.
     */
    private String getUrlWithSigningParam(String url, CommonsHttpOAuthConsumer consumer)
            throws PluginException {
        try {
            JSONObject json = new JSONObject();
            json.put(Constants.TOKEN, consumer.getToken());
            json.put(Constants.TOKEN_SECRET, consumer.getTokenSecret());
            json.put(Constants.CONSUMER_KEY, consumer.getConsumerKey());
            json.put(Constants.CONSUMER_SECRET, consumer.getConsumerSecret());
            json.put(Constants.URL_FOR_SIGNING, url);

            String signingParam = json.toString();
            Uri uri = Uri.parse(url).buildUpon()
                    .appendQueryParameter(Constants.OAUTH_SIGNING_PARAM,
                            signingParam)
                    .build();
            return uri.toString();
        } catch (JSONException e) {
            throw new PluginException("Unexpected JSON exception when building url");
        }
    }

    /**
     * Parse a list of albums to find all owners (user ids) and get user details from API.
     *
     * @param data the response data.
     * @param context the application context.
     * @param consumer the oauth consumer.
     * @param client the http client.
     * @return a map mapping user id to user details.
     * @throws PluginException if there was a problem when trying to get user details from server
     * or problem to parse.
     */
    private Map<String, UserDetails> getUserDetailsForAlbums(byte[] data, Context context,
            AbstractOAuthConsumer consumer, HttpClient client) throws PluginException {
        Set<String> idOwners = new HashSet<String>();
        JsonReader idReader = new JsonReader(
                new InputStreamReader(new ByteArrayInputStream(data)));
        try {
            // The ID of the owner my be at the list level (one level deeper) or on the direct
            // album level.
            idReader.beginObject();
            while (idReader.hasNext()) {
                final String elementName = idReader.nextName();
                if (Constants.LIST.equals(elementName)
                        && idReader.peek() == JsonToken.BEGIN_ARRAY) {
                    idReader.beginArray();
                    while (idReader.hasNext()) {
                        idReader.beginObject();
                        while (idReader.hasNext()) {
                            // we only want the owner
                            final String name = idReader.nextName();
                            if (Constants.ID_OWNER.equals(name)) {
                                String id = idReader.nextString();
                                idOwners.add(id);
                            } else {
                                idReader.skipValue();
                            }
                        }
                        idReader.endObject();
                    }
                    idReader.endArray();
                } else if (Constants.ID_OWNER.equals(elementName)) {
                    String id = idReader.nextString();
                    idOwners.add(id);
                } else {
                    idReader.skipValue();
                }
            }
            idReader.endObject();
        } catch (IOException e) {
            throw new PluginException("Failed to parse user details: " + e.getMessage());
        } finally {
            try {
                idReader.close();
            } catch (IOException e) {
                // ignore
            }
        }

        String[] idOwnerArray = new String[idOwners.size()];
        idOwnerArray = idOwners.toArray(idOwnerArray);

        List<UserDetails> userDetails = Utils.getUserDetails(context, consumer, client,
                idOwnerArray);
        Map<String, UserDetails> userDetailsMap = new HashMap<String, UserDetails>();
        for (UserDetails details : userDetails) {
            String id = details.getId();
            userDetailsMap.put(id, details);
        }
        return userDetailsMap;
    }

    /**
     * Add a photo to the account.
     *
     * @param context the application context.
     * @param contentUri the uri of the photo.
     * @param uri the uri of the target album.
     * @param consumer the service to be used for requests.
     * @return the uri of the photo after successful upload, null if and only if uploading is
     * not supported, i.e. the account is not set up at the moment.
     * @throws PluginException if uploading failed.
     */
    public Uri uploadPhoto(Context context, Uri contentUri, Uri uri, AbstractOAuthConsumer consumer)
            throws PluginException {
        boolean isAuthenticated = isAuthenticated(context);
        if (!isAuthenticated) {
            return null;
        }

        InputStream is = null;
        Cursor cursor = null;
        HttpClientWrapper httpClient = null;
        try {
            // Gather metadata for the file
            ContentResolver contentResolver = context.getContentResolver();
            is = contentResolver.openInputStream(contentUri);

            cursor = contentResolver.query(contentUri, PROJECTION_MEDIA_STORE, null, null, null);
            if (cursor == null) {
                throw new PluginException("Error in query to media store");
            }
            int dateTakenIndex = cursor.getColumnIndexOrThrow(Images.Media.DATE_TAKEN);
            int displayNameIndex = cursor.getColumnIndexOrThrow(Images.Media.DISPLAY_NAME);

            String dateStr = null;
            String fileName = null;
            if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                dateStr = cursor.getString(dateTakenIndex);
                fileName = cursor.getString(displayNameIndex);
            } else {
                throw new PluginException("Expected one entry from query");
            }

            // The library API supports POST /library (with no id)
            String url = Constants.BASE_API_2_5_URL + "/" + Constants.LIBRARY;
            HttpPost request = new HttpPost(url);
            consumer.sign(request);

            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.STRICT);
            reqEntity.addPart(Constants.FILE, new InputStreamBody(is, "file"));
            if (fileName != null) {
                reqEntity.addPart(Constants.FILE_NAME, new StringBody(fileName));
            }
            if (dateStr != null) {
                reqEntity.addPart(Constants.MODIFY_DATE, new StringBody(dateStr));
            }
            request.setEntity(reqEntity);

            httpClient = Utils.getHttpClientWrapper();
            HttpClient client = httpClient.getClient();

            // execute the file upload request
            HttpResponse response = client.execute(request);

            // 200 = completely successful
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                // continue below
            } else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                reauthorizeToken(context);
                throw new PluginException("Unauthorized access, reauthorizing token");
            } else {
                throw new PluginException("Bad status code: " + statusCode);
            }

            // response contains id:
            // {
            //    "Id" = "m00001",
            // }
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                throw new PluginException("No entity ");
            }
            JsonReader reader = new JsonReader(
                    new InputStreamReader(entity.getContent()));
            String id = null;
            reader.beginObject();
            while (reader.hasNext()) {
                final String elementName = reader.nextName();
                if (Constants.ID.equals(elementName)) {
                    id = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            if (id != null) {
                // id is e.g. "m00001"
                return SocialEngineApi.PLUGINS_URI.buildUpon()
                        .appendPath(Constants.AUTHORITY)
                        .appendPath("library_photos")
                        .appendPath(id)
                        .build();
            } else {
                throw new PluginException("No id in response");
            }
        } catch (UnknownHostException e) {
            throw new PluginException("Exception during upload: " + e.toString());
        } catch (HttpHostConnectException e) {
            throw new PluginException("Exception during upload: " + e.toString());
        } catch (ConnectTimeoutException e) {
            throw new PluginException("Exception during upload: " + e.toString());
        } catch (SocketException e) {
            throw new PluginException("Exception during upload: " + e.toString());
        } catch (IOException e) {
            throw new PluginException("Exception during upload: " + e.toString());
        } catch (OAuthMessageSignerException e) {
            throw new PluginException("Exception during upload: " + e.toString());
        } catch (OAuthExpectationFailedException e) {
            throw new PluginException("Exception during upload: " + e.toString());
        } catch (OAuthCommunicationException e) {
            throw new PluginException("Exception during upload: " + e.toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Utils.log("Failed to close stream");
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            if (httpClient != null) {
                try {
                    httpClient.close();
                } catch (IOException e) {
                    Utils.log("Failed to close httpClientWrapper");
                }
            }
        }
    }

    private void reauthorizeToken(Context context) throws PluginException {
        String accountType = Utils.getAccountType(context);
        String errorMessage = null;
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(accountType);
        if ((accounts == null) || (accounts.length != 1)) {
            // Not present, just return.
            return;
        }
        try {
            // Remove to make sure an updated token is fetched
            AccountManagerFuture<Boolean> result = am.removeAccount(accounts[0], null, null);
            Boolean removed = result.getResult();
            if (removed != null && removed) {
                AccountManagerFuture<Bundle> addResult =
                        am.addAccount(accountType, null, null, null, null, null, null);
                Bundle bundle = addResult.getResult();
                Intent loginIntent = bundle.getParcelable(AccountManager.KEY_INTENT);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(loginIntent);
            }
        } catch (OperationCanceledException e) {
            errorMessage = e.getMessage();
        } catch (AuthenticatorException e) {
            errorMessage = e.getMessage();
        } catch (IOException e) {
            errorMessage = e.getMessage();
        }
        if (errorMessage != null) {
            throw new PluginException("Error when trying to reauthorize token: " + errorMessage);
        }
    }

    private enum ParseContext {
        ALBUMS,
        ALBUM_ITEMS,
        LIBRARY_ITEMS,
        FRIENDS_ALBUMS,
        FRIENDS_ALBUM_ITEMS
    }

    private static class ETagCreator {
        private static final String SEPARATOR = "%23";

        private long currentDate = 0;
        private int mCount = 0;

        public void addDate(long date) {
            mCount++;
            if (date > currentDate) {
                currentDate = date;
            }
        }

        public String getETag() {
            return currentDate > 0 ? mCount + SEPARATOR + currentDate : null;
        }
    }
}
