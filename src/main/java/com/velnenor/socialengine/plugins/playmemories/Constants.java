/*
 * Holds the shared names and values for the photo-service plug-in: keys for OAuth credentials and
 * Bundle extras, service endpoints, JSON field and query-parameter names, a broadcast action and a
 * page size. The auth activity builds its OAuth provider and consumer from the token endpoints and
 * API_KEY/API_SECRET, and passes tokens and the user's e-mail between its steps under the EXTRAS_*
 * keys. The plug-in provider registers itself and its share URI under AUTHORITY. The JSON names
 * must match the server's field names exactly, case included.
 */
package com.velnenor.socialengine.plugins.playmemories;

public class Constants {

    public static final String LOG_TAG = "pmo-plugin";

    /**
     * These are key names for the four parts of an OAuth credential set, not the credential values
     * themselves.
     */
    public static final String CONSUMER_KEY = "consumerKey";
    public static final String CONSUMER_SECRET = "consumerSecret";
    public static final String TOKEN = "token";
    public static final String TOKEN_SECRET = "tokenSecret";

    /**
     * PlayMemoriesAuthActivity.onCreate passes these as the consumer key and secret, so every
     * OAuth request it signs depends on them.
     */
    public static final String API_KEY = "YOUR_API_KEY";
    public static final String API_SECRET = "YOUR_API_SECRET";

    /**
     * AUTHORITY is the content provider authority; PlayMemoriesPluginProvider hands it to its
     * superclass and matches the share/image path under it.
     */
    public static final String AUTHTOKEN_TYPE = "com.velnenor.socialengine.plugins.playmemories";
    public static final String AUTHORITY = "com.velnenor.socialengine.plugins.playmemories";

    /**
     * Root paths for REST calls; the two versioned roots append an API version segment to
     * BASE_API_URL.
     */
    public static final String BASE_API_URL = "http://ws.playmemoriesonline.com/api";
    public static final String BASE_API_2_0_URL = "http://ws.playmemoriesonline.com/api/2.0";
    public static final String BASE_API_2_5_URL = "http://ws.playmemoriesonline.com/api/2.5";

    /**
     * The request-token, access-token and authorize endpoints are the three URLs given to the
     * CommonsHttpOAuthProvider. AUTHORIZE_URL is also the base to which getWebAuthUrl appends its
     * query parameters.
     */
    public static final String REQ_TOKEN_URL = "https://ws.playmemoriesonline.com/api/2.0/oauth/request_token";
    public static final String ACCESS_TOKEN_URL = "https://ws.playmemoriesonline.com/api/2.0/oauth/access_token";
    public static final String AUTHORIZE_URL = "http://playmemoriesonline.com/external-landing";
    /**
     * Sent as the callback in the request-token step and as redirect_url in the login page URL.
     * isFinalUrl treats any URL that starts with it as the end of the web flow, so all three uses
     * must keep this same value.
     */
    public static final String CALLBACK_URI = "playmemories://callback";

    /**
     * Widths are held as strings rather than ints.
     */
    public static final String BITMAP_WIDTH_IMAGE = "1024";
    public static final String BITMAP_WIDTH_THUMBNAIL = "200";

    /** Preferences and such. */
    public static final String PREFS_ACCOUNT_ENABLED = "account_enabled";
    /**
     * retrieveAccessToken stores the user's e-mail under this key, and getUserName reads it back
     * as the account name.
     */
    public static final String EXTRAS_USER_EMAIL = "EXTRAS_USER_EMAIL";
    public static final String PRIMARY_EMAIL = "primary_email";

    /**
     * Carries the request token from retrieveRequestToken to getWebAuthUrl.
     */
    public static final String EXTRAS_REQ_TOKEN = "EXTRAS_REQ_TOKEN";

    /**
     * Keys under which retrieveAccessToken returns the access token and its secret.
     */
    public static final String EXTRAS_ACCESS_TOKEN = "EXTRAS_ACCESS_TOKEN";
    public static final String EXTRAS_ACCESS_TOKEN_SECRET = "EXTRAS_ACCESS_TOKEN_SECRET";

    public static final String ID_LIST = "id_list";

    /** JSON tags */
    public static final String ID = "Id";
    /**
     * JSON field names are matched case-sensitively, which is why some are capitalised and others
     * are not.
     */
    public static final String ID_OWNER = "IdOwner";
    public static final String TOTAL_IMAGES = "TotalImages";
    public static final String NAME = "Name";
    public static final String FILE_NAME = "file_name";
    public static final String MIME_TYPE = "MimeType";
    public static final String LIST = "list";
    public static final String ITEMS = "items";
    public static final String INDEX = "index";
    public static final String LIMIT = "limit";
    public static final String USER = "user";

    public static final String ACCOUNT_TYPE = "AccountType";
    public static final String ACCOUNT_STATUS = "AccountStatus";
    public static final String FIRST_NAME = "FirstName";
    public static final String LAST_NAME = "LastName";
    public static final String AVATAR = "Avatar";
    public static final String AVATAR_UPDATED_DATE = "AvatarUpdateDate";
    public static final String MAX_STORAGE = "MaxStorage";
    public static final String USED_SPACE = "UsedSpace";

    public static final String DATE_CREATED = "DateCreated";
    public static final String DATE_ADDED = "DateAdded";
    public static final String DATE_MODIFIED = "DateModified";

    /** Value */
    public static final String TITLE_OF_ALBUM = "Library";
    public static final String UNIQUE_ID_OF_ALBUM = "_library_";

    /** json Query Parameter */
    public static final String ALBUMS = "albums";
    public static final String LIBRARY = "library";
    public static final String USERS = "users";
    public static final String FILE = "file";
    public static final String DETAILS = "details";
    public static final String DOWNLOAD = "download";
    public static final String MODIFY_DATE = "modify_date";
    public static final String VERBOSE = "verbose";
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String JOINED = "joined";
    public static final String CREATED = "created";
    public static final String TOTAL_USER_ALBUMS = "total_user_albums";
    public static final String TOTAL_USER_ITEMS = "total_user_items";

    /** Broadcast actions */
    public static final String PLUGIN_CHANGED = "com.sonyericsson.socialengine.PLUGIN_CHANGED";

    public static final String USER_AGENT = "SOMC Xperia PlayMemories/1";

    public static final String OAUTH_SIGNING_PARAM
            = "com.velnenor.socialengine.oauth-signing-param";

    public static final String URL_FOR_SIGNING = "urlForSigning";


    /**
     * Limit for the number of elements retrieved from the server.
     */
    public static final int PAGE_SIZE = 100;

}
