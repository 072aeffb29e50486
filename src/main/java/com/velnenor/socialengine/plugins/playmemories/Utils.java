/*
 * Helpers for a plugin that reads account data from a remote photo web service. getConsumer builds
 * an OAuth consumer from the access token and secret stored on the single device account of this
 * plugin's type. That consumer and an HttpClient, such as the one handed out by
 * getHttpClientWrapper, are passed into getUserDetails and getCurrentUsersEmailAddress. Each of
 * those builds a GET URL from SERVER_URL and an API version, signs and executes it, buffers the
 * body through readResponse and walks the JSON with a streaming JsonReader. Any signing,
 * transport, URI or parse failure, and any status other than 200, reaches the caller as a
 * PluginException.
 */
package com.velnenor.socialengine.plugins.playmemories;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.velnenor.socialengine.plugins.common.AlbumPluginApiCallbacks.PluginException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.AbstractOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Utils {

    /**
     * Base address of the service; requests join it with one of the two version paths below, 2.5
     * for user details and 2.0 for the current user.
     */
    private static final String SERVER_URL = "http://ws.playmemoriesonline.com";
    private static final String API_VERSION_2_5 = "api/2.5";
    private static final String API_VERSION_2_0 = "api/2.0";
    /**
     * Read buffer size in bytes for readResponse, also used as the initial output capacity when
     * the entity reports no usable length.
     */
    private static final int CHUNK_SIZE = 1024;
    /**
     * Connection and socket read timeout in milliseconds (30 seconds), applied to the client built
     * in getHttpClientWrapper.
     */
    private static final int TIME_OUT = 30000;

    /**
     * Read by getHttpClientWrapper; when non-null it is returned instead of a newly built client.
     */
    private static HttpClientWrapper sHttpClientWrapper = null;

    /**
     * Returns the account type of the PlayMemories account.
     * 
     * @param context Android context.
     * @return Account type.
     */
    public static final String getAccountType(Context context) {
        return context.getResources().getString(R.string.account_type);
    }

    
    /**
     * Builds an OAuth consumer from the app's key and secret plus the user's stored access token
     * pair. Exactly one account of the plugin's type must exist, and both token values must be
     * present in its user data. Zero accounts, two or more accounts, or a missing token or secret
     * all end in the same PluginException.
     */
    public static CommonsHttpOAuthConsumer getConsumer(Context context) throws PluginException {
        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccountsByType(Utils.getAccountType(context));

        if (accounts.length == 1) {
            Account account = accounts[0];
            String accessToken = manager.getUserData(account, Constants.EXTRAS_ACCESS_TOKEN);
            String accessTokenSecret = manager.getUserData(account, Constants.EXTRAS_ACCESS_TOKEN_SECRET);

            if (accessToken != null && accessTokenSecret != null) {
                CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(Constants.API_KEY, Constants.API_SECRET);
                consumer.setTokenWithSecret(accessToken, accessTokenSecret);
                return consumer;
            }
        }

        throw new PluginException("Needs to be authenticated to call this function");
    }
    
    public static void log(String message) {
        Log.d(Constants.LOG_TAG, message);
    }

    /**
     * Buffers an entity body fully into memory and returns it, or returns null if reading throws
     * an IOException, so callers must check for null.
     */
    public static byte[] readResponse(HttpEntity response) {
        byte[] result = null;

        InputStream is = null;
        ByteArrayOutputStream dos = null;
        try {
            int nbrCharsTotal = (int)response.getContentLength();

            is = response.getContent();
            // An unknown length (negative) or a zero length falls back to one chunk as the initial
            // capacity; the output stream grows as needed, so the length only sizes the first
            // allocation.
            if (nbrCharsTotal <= 0) {
                nbrCharsTotal = CHUNK_SIZE;
            }
            dos = new ByteArrayOutputStream(nbrCharsTotal);

            byte[] buf = new byte[CHUNK_SIZE];
            int nbrCharsRead = 0;
            // Loops until read reports end of stream with -1. A read may return fewer bytes than
            // asked, so a 2500-byte body might be written as 1024, 1024 and 452 bytes before -1; a
            // return of 0 writes nothing and reads again.
            do {
                nbrCharsRead = is.read(buf, 0, CHUNK_SIZE);
                if (nbrCharsRead > 0) {
                    dos.write(buf, 0, nbrCharsRead);
                }
            } while (nbrCharsRead != -1);

            result = dos.toByteArray();
        } catch (IOException e) {
            // Return null
        } finally {
            // Either stream may still be null if getContent threw, so each close sits in its own
            // try that swallows every exception, including the resulting NullPointerException.
            try {
                is.close();
            } catch (Exception e) { } // ignore exceptions from close
            try {
                dos.close();
            } catch (Exception e) { } // ignore exceptions from close
        }

        return result;
    }

    /**
     * Fetches details for the given user ids in one request, with the ids joined by commas into a
     * single query parameter. Returns only the entries that carry id, first name, last name,
     * avatar and avatar date; entries missing any of those are dropped without error, so the list
     * can be shorter than userIds or empty.
     */
    public static List<UserDetails> getUserDetails(Context context, AbstractOAuthConsumer consumer, HttpClient client, String... userIds)
            throws PluginException {
        List<UserDetails> result = new ArrayList<UserDetails>();

        try {
            Uri uri = Uri.parse(SERVER_URL + "/" + API_VERSION_2_5).buildUpon()
                    .appendPath(Constants.USERS)
                    .appendPath(Constants.DETAILS)
                    .build();

            HttpGet get = new HttpGet(uri.toString());
            // The consumer signs the request while its URI has no query; the id list is added
            // afterwards by replacing the request URI, leaving the signature already added to the
            // request in place.
            consumer.sign(get);

            uri = uri.buildUpon()
                    .appendQueryParameter(Constants.ID_LIST, TextUtils.join(",", userIds))
                    .build();
            get.setURI(new URI(uri.toString()));

            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();

            int statusCode = response.getStatusLine().getStatusCode();
            switch (statusCode) {
                case HttpStatus.SC_OK:
                    // readResponse returns null on a read failure, which is turned into a
                    // PluginException here instead of being parsed.
                    byte[] content = readResponse(entity);

                    if (content == null) {
                        throw new PluginException("Failed to retrieve data");
                    }

                    JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(content), "UTF-8"));
                    // The expected shape is a root object whose first member is the list array of
                    // user objects; an empty root object fails at the check just below.
                    reader.beginObject();

                    boolean gotObject = reader.hasNext();
                    if (!gotObject) {
                        throw new PluginException("Failed to parse user details: expected root object");
                    }
                    // Only the first member name of the root is inspected; if it is not the list
                    // key or its value is not an array, parsing stops with an error.
                    if (Constants.LIST.equals(reader.nextName()) && reader.peek() == JsonToken.BEGIN_ARRAY) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            String id = null;
                            String firstName = null;
                            String lastName = null;
                            String avatar = null;
                            String avatarDateUpdated = null;
                            String usedSpace = null;
                            String maxStorage = null;
                            String accountType = null;
                            String accountStatus = null;

                            // Each array element is read as an object; unknown keys are skipped
                            // with skipValue, so extra fields from the server do not break
                            // parsing.
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String name = reader.nextName();
                                if (Constants.ID.equals(name)) {
                                    id = reader.nextString();
                                } else if (Constants.FIRST_NAME.equals(name)) {
                                    firstName = reader.nextString();
                                } else if (Constants.LAST_NAME.equals(name)) {
                                    lastName = reader.nextString();
                                } else if (Constants.AVATAR.equals(name)) {
                                    avatar = reader.nextString();
                                } else if (Constants.AVATAR_UPDATED_DATE.equals(name)) {
                                    avatarDateUpdated = reader.nextString();
                                } else if (Constants.USED_SPACE.equals(name)) {
                                    usedSpace = reader.nextString();
                                } else if (Constants.MAX_STORAGE.equals(name)) {
                                    maxStorage = reader.nextString();
                                } else if (Constants.ACCOUNT_TYPE.equals(name)) {
                                    accountType = reader.nextString();
                                } else if (Constants.ACCOUNT_STATUS.equals(name)) {
                                    accountStatus = reader.nextString();
                                } else {
                                    reader.skipValue();
                                }
                            }

                            // Later duplicate keys overwrite earlier ones. The first five fields
                            // are required; the storage, account type and status fields may stay
                            // null in the stored entry.
                            if (id != null && firstName != null && lastName != null 
                                    && avatar != null && avatarDateUpdated != null) {
                                result.add(new UserDetails(id, firstName, lastName, avatar,
                                        avatarDateUpdated, usedSpace, maxStorage, accountType, accountStatus));
                            }

                            reader.endObject();
                        }
                        reader.endArray();
                        // Closes the root object, so nothing may follow the list inside it; a
                        // further member makes endObject throw, and that exception is rethrown
                        // below as a PluginException.
                        reader.endObject();
                    } else {
                        throw new PluginException("Failed to parse user details: expected list");
                    }
                    break;
                default:
                    // Any status other than 200 is an error, and the body is not read in that
                    // case.
                    throw new PluginException("Un expected status code: " + statusCode);
            }
        } catch (OAuthMessageSignerException e) {
            throw new PluginException("Failure to request user details: " + e.toString());
        } catch (OAuthExpectationFailedException e) {
            throw new PluginException("Failure to request user details: " + e.toString());
        } catch (OAuthCommunicationException e) {
            throw new PluginException("Failure to request user details: " + e.toString());
        } catch (ClientProtocolException e) {
            throw new PluginException("Failure to request user details: " + e.toString());
        } catch (IllegalStateException e) {
            throw new PluginException("Failure to request user details: " + e.toString());
        } catch (URISyntaxException e) {
            throw new PluginException("Failure to request user details: " + e.toString());
        } catch (IOException e) {
            throw new PluginException("Failure to request user details: " + e.toString());
        }

        return result;
    }

    /**
     * Reads the signed-in user's primary email from the user resource of the 2.0 API. Returns the
     * value of the primary email key in the root object, and throws a PluginException when that
     * key is absent, the status is not 200, or the request fails.
     */
    public static String getCurrentUsersEmailAddress(Context context, AbstractOAuthConsumer consumer, HttpClient client) throws PluginException {
        String primaryEmail = null;

        try {
            Uri uri = Uri.parse(SERVER_URL + "/" + API_VERSION_2_0).buildUpon()
                    .appendPath(Constants.USER)
                    .build();

            HttpGet get = new HttpGet(uri.toString());
            consumer.sign(get);

            get.setURI(new URI(uri.toString()));

            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();

            int statusCode = response.getStatusLine().getStatusCode();
            switch (statusCode) {
                case HttpStatus.SC_OK:
                    byte[] content = readResponse(entity);

                    if (content == null) {
                        throw new PluginException("Failed to retrieve data");
                    }

                    JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(content), "UTF-8"));
                    reader.beginObject();
                    // Scans every member of the root object; if the key appears more than once the
                    // last value wins, and all other members are skipped.
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if (Constants.PRIMARY_EMAIL.equals(name)) {
                            primaryEmail = reader.nextString();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();

                    if (primaryEmail == null) {
                        throw new PluginException("Failed to parse primary email: no primary email found");
                    }
                    break;
                default:
                    throw new PluginException("Un expected status code: " + statusCode);
            }
        } catch (OAuthMessageSignerException e) {
            throw new PluginException("Failure to request primary email: " + e.toString());
        } catch (OAuthExpectationFailedException e) {
            throw new PluginException("Failure to request primary email: " + e.toString());
        } catch (OAuthCommunicationException e) {
            throw new PluginException("Failure to request primary email: " + e.toString());
        } catch (ClientProtocolException e) {
            throw new PluginException("Failure to request primary email: " + e.toString());
        } catch (IllegalStateException e) {
            throw new PluginException("Failure to request primary email: " + e.toString());
        } catch (URISyntaxException e) {
            throw new PluginException("Failure to request primary email: " + e.toString());
        } catch (IOException e) {
            throw new PluginException("Failure to request primary email: " + e.toString());
        }

        return primaryEmail;
    }

    /**
     * Value holder for one parsed user entry, with no setters. All fields are kept as the raw
     * strings from the JSON, including the storage figures, so callers parse any numbers
     * themselves. Entries built by getUserDetails have the first five fields non-null.
     */
    public static class UserDetails {
        private String mId;
        private String mFirstName;
        private String mLastName;
        private String mAvatar;
        private String mAvatarDateUpdated;
        private String mUsedSpace;
        private String mMaxStorage;
        private String mAccountType;
        private String mAccountStatus;

        public UserDetails(String id, String firstName, String lastName, String avatar,
                String avatarDateUpdated, String usedSpace, String maxStorage, String accountType,
                String accountStatus) {
            mId = id;
            mFirstName = firstName;
            mLastName = lastName;
            mAvatar = avatar;
            mAvatarDateUpdated = avatarDateUpdated;
            mUsedSpace = usedSpace;
            mMaxStorage = maxStorage;
            mAccountType = accountType;
            mAccountStatus = accountStatus;
        }

        public String getId() {
            return mId;
        }

        public String getFirstName() {
            return mFirstName;
        }

        public String getLastName() {
            return mLastName;
        }

        public String getAvatar() {
            return mAvatar;
        }

        public String getAvatarDateUpdated() {
            return mAvatarDateUpdated;
        }

        public String getUsedSpace() {
            return mUsedSpace;
        }

        public String getMaxStorage() {
            return mMaxStorage;
        }

        public String getAccountType() {
            return mAccountType;
        }

        public String getAccountStatus() {
            return mAccountStatus;
        }
    }

    /**
     * Returns the wrapper held in sHttpClientWrapper if it is set. Otherwise it creates an
     * AndroidHttpClient with the plugin's user agent and 30-second connect and read timeouts, and
     * returns a new wrapper around it. Closing that wrapper closes the underlying client.
     */
    public static HttpClientWrapper getHttpClientWrapper() {
        final HttpClientWrapper wrapper;

        if (sHttpClientWrapper == null) {
            final AndroidHttpClient client = AndroidHttpClient.newInstance(Constants.USER_AGENT);

            HttpParams params = client.getParams();
            HttpConnectionParams.setConnectionTimeout(params, TIME_OUT);
            HttpConnectionParams.setSoTimeout(params, TIME_OUT);

            wrapper = new HttpClientWrapper() {
                @Override
                public HttpClient getClient() {
                    return client;
                }

                @Override
                public void close() throws IOException {
                    client.close();
                }
            };
        } else {
            wrapper = sHttpClientWrapper;
        }

        return wrapper;
    }
}
