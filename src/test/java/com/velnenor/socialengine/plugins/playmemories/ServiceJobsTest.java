/*
 * Tests the plug-in's jobs against a local PhotoService server. Before each test the server starts
 * with the user Ann and the account type is registered, and after each test the server stops. Most
 * tests sign in through Host first, which leaves one account holding the tokens. They then query
 * provider URIs built from BASE and check rows, cursor extras and stream contents. Column indexes
 * in the assertions refer to positions in the projection arrays below.
 */
package com.velnenor.socialengine.plugins.playmemories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.socialengine.api.SocialEngineApi;
import com.velnenor.socialengine.plugins.common.GenericOAuthActivity;
import com.velnenor.socialengine.stubs.PhotoService;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs that talk to the photo service, run against its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

    /**
     * Index 1 is title and index 2 is owner_name, as read by the album assertions.
     */
    static final String[] ALBUM_COLUMNS = {"_id", "title", "owner_name", "owner_thumb",
            "date_created", "date_updated", "nbr_photos"};
    /**
     * Index 5 is thumb_url, which the photo test checks.
     */
    static final String[] PHOTO_COLUMNS = {"_id", "title", "date_created", "date_updated",
            "image_url", "thumb_url", "width", "height", "mime_type", "rotation"};
    static final String[] LIBRARY_COLUMNS = {"_id", "owner_name", "owner_thumb", "mime_type"};
    static final String BASE = "content://" + Constants.AUTHORITY + "/";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();
    private final AccountManager mAccounts = AccountManager.get(mApp);
    private final String mType = Utils.getAccountType(mApp);
    private PhotoService mService;
    private String mAnn;

    @Before
    public void startService() throws Exception {
        shadowOf(mAccounts).addAuthenticator(mType);
        mService = new PhotoService().start();
        mAnn = mService.addUser("Ann", "Lee", "ann@example.com");
    }

    @After
    public void stopService() {
        mService.stop();
    }

    /**
     * Feeds the authenticator's KEY_INTENT to the sign-in activity; on success one account of
     * mType exists afterwards.
     */
    private PlayMemoriesAuthActivity signIn() throws Exception {
        return Host.signIn(Host.addAccount(mApp).getParcelable(AccountManager.KEY_INTENT));
    }

    private Cursor query(String path, String[] projection) {
        return mResolver.query(Uri.parse(BASE + path), projection, null, null, null);
    }

    @Test
    public void signInAddsAnAccountNamedByTheEmailHoldingTheToken() throws Exception {
        // Through the authenticator, and started with no extras.
        for (Intent login : new Intent[] {Host.addAccount(mApp).getParcelable(AccountManager.KEY_INTENT),
                new Intent(mApp, PlayMemoriesAuthActivity.class)}) {
            assertEquals(Activity.RESULT_OK, shadowOf(Host.signIn(login)).getResultCode());
            Account[] accounts = mAccounts.getAccountsByType(mType);
            assertEquals(1, accounts.length);
            assertEquals("ann@example.com", accounts[0].name);
            assertNotNull(mAccounts.getUserData(accounts[0], Constants.EXTRAS_ACCESS_TOKEN));
            assertNotNull(mAccounts.getUserData(accounts[0], Constants.EXTRAS_ACCESS_TOKEN_SECRET));
            mAccounts.removeAccountExplicitly(accounts[0]);
        }
    }

    /**
     * A failed sign-in must end with the given result code, show the failure toast and leave no
     * account.
     */
    private void assertSignInFails(int resultCode, PlayMemoriesAuthActivity activity) {
        assertEquals(resultCode, shadowOf(activity).getResultCode());
        assertEquals(mApp.getString(R.string.failed_to_authenticate),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, mAccounts.getAccountsByType(mType).length);
    }

    @Test
    public void signInFailuresEndInTheirResultCodes() throws Exception {
        Intent login = Host.addAccount(mApp).getParcelable(AccountManager.KEY_INTENT);
        // Passing false skips the sign-in page, so the callback arrives without authorization and
        // the access-token step fails.
        assertSignInFails(GenericOAuthActivity.RESULT_ACCESS_TOKEN_FAILED,
                Host.signIn(login, false));

        // With the server down, the very first request fails. It is restarted before the
        // assertions so that the @After stop finds it running.
        mService.stop();
        PlayMemoriesAuthActivity activity = Host.signIn(login);
        mService.start();
        assertSignInFails(GenericOAuthActivity.RESULT_REQ_TOKEN_FAILED, activity);
    }

    @Test
    public void ownAlbumsArePagedWithTheirOwners() throws Exception {
        // One album more than a page, so the listing needs a second page.
        for (int i = 0; i < Constants.PAGE_SIZE + 1; i++) {
            mService.addAlbum(mAnn, "Album " + i);
        }
        signIn();

        Cursor first = query("albums", ALBUM_COLUMNS);
        assertEquals(Constants.PAGE_SIZE, first.getCount());
        String more = first.getExtras().getString("more_token");
        // The first page is full, carries a more_token and has no etag_out while more rows remain.
        assertEquals("100", more);
        assertNull(first.getExtras().getString("etag_out"));
        first.moveToFirst();
        assertEquals("Ann Lee", first.getString(2));
        assertEquals("Album 0", first.getString(1));

        // The token goes back as the more_token query parameter, which PluginProvider passes to
        // the callback; the last page drops the token and sets etag_out.
        Cursor last = query("albums?more_token=" + more, ALBUM_COLUMNS);
        assertEquals(1, last.getCount());
        assertNull(last.getExtras().getString("more_token"));
        assertNotNull(last.getExtras().getString("etag_out"));
        last.moveToFirst();
        assertEquals("Album 100", last.getString(1));

        // albums/<id> matches the single-album code, and segments.get(1) is the id, so one row
        // comes back.
        Cursor one = query("albums/" + last.getString(0), ALBUM_COLUMNS);
        assertEquals(1, one.getCount());
    }

    @Test
    public void sharedAlbumsAreTheOnesTheUserJoined() throws Exception {
        String bo = mService.addUser("Bo", "Ek", "bo@example.com");
        String trip = mService.addAlbum(bo, "Trip");
        mService.addAlbum(bo, "Private");
        mService.addAlbum(mAnn, "Own");
        mService.joinAlbum(mAnn, trip);
        signIn();

        // Bo's private album and Ann's own album are left out; only the album Ann joined is
        // listed, with Bo as owner.
        Cursor shared = query("contact_shared_albums", ALBUM_COLUMNS);
        assertEquals(1, shared.getCount());
        shared.moveToFirst();
        assertEquals(trip, shared.getString(0));
        assertEquals("Bo Ek", shared.getString(2));
        assertEquals(1, query("contact_shared_albums/" + trip, ALBUM_COLUMNS).getCount());
    }

    @Test
    public void photosOfAnAlbumLeaveVideosOut() throws Exception {
        String album = mService.addAlbum(mAnn, "Home");
        String photo = mService.addItem(mAnn, album, "image/png", Host.png(400, 300));
        mService.addItem(mAnn, album, "image/png", Host.png(400, 300));
        mService.addItem(mAnn, album, "video/mp4", new byte[] {1, 2, 3});
        signIn();

        Cursor photos = query("albums/" + album + "/photos", PHOTO_COLUMNS);
        // Two PNGs and one video give 2 rows; the first row is the first photo added.
        assertEquals(2, photos.getCount());
        photos.moveToFirst();
        assertEquals(photo, photos.getString(0));
        assertTrue(photos.getString(5).endsWith("/file/" + photo + "/thumb/200"));
        assertEquals(1, query("albums/" + album + "/photos/" + photo, PHOTO_COLUMNS).getCount());

        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(2, query("albums/" + album + "/photos", PHOTO_COLUMNS).getCount());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void libraryPhotosHaveTheirOwner() throws Exception {
        // A null album puts the item in the library.
        mService.addItem(mAnn, null, "image/png", Host.png(40, 30));
        signIn();

        Cursor library = query("library_photos", LIBRARY_COLUMNS);
        assertEquals(1, library.getCount());
        library.moveToFirst();
        assertEquals("Ann Lee", library.getString(1));
        assertNotNull(library.getExtras().getString("etag_out"));
    }

    /**
     * Reads the whole stream through Host.read and decodes it as an image to get its width.
     */
    private int widthOf(String uri) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(Host.read(mResolver, Uri.parse(uri)))).getWidth();
    }

    @Test
    public void photosOpenAsThumbnailAndContent() throws Exception {
        String album = mService.addAlbum(mAnn, "Home");
        String photo = mService.addItem(mAnn, album, "image/png", Host.png(1600, 1200));
        signIn();

        String uri = BASE + "albums/" + album + "/photos/" + photo;
        // The source is 1600 pixels wide; the thumbnail is expected at 200 and the content at
        // 1024.
        assertEquals(200, widthOf(uri + "/thumbnail"));
        assertEquals(1024, widthOf(uri + "/content"));
        long sockets = 0;
        // An unknown photo id fails to open twice. The socket count is taken after the first
        // failure and must come back to that level after the second, so the second failure leaves
        // no socket open.
        for (int i = 0; i < 2; i++) {
            try {
                Host.read(mResolver, Uri.parse(BASE + "albums/" + album + "/photos/m99999/content"));
                fail("a photo that the service does not hold opens");
            } catch (FileNotFoundException expected) {
                // The service answers 404, and the plug-in closes its connection.
            }
            if (i == 0) {
                sockets = openSockets();
            }
        }
        // Waits up to 100 × 10 ms for sockets to close before comparing.
        for (int wait = 0; wait < 100 && openSockets() > sockets; wait++) {
            Thread.sleep(10);
        }
        assertEquals(sockets, openSockets());
    }

    /**
     * Counts the process's descriptors that link to "socket:" under /proc/self/fd, so it works
     * only on Linux. A link that cannot be read, for example one closed meanwhile, is not counted.
     */
    private static long openSockets() throws IOException {
        try (Stream<Path> files = Files.list(Paths.get("/proc/self/fd"))) {
            return files.filter(file -> {
                try {
                    return Files.readSymbolicLink(file).toString().startsWith("socket:");
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void sharedPictureLandsInTheLibrary() throws Exception {
        signIn();
        ContentValues values = new ContentValues();
        values.put("image_url", Host.offerPicture("beach.png", Host.png(64, 48)).toString());
        // The insert returns the new item's URI under SocialEngineApi.PLUGINS_URI, whose last
        // segment is the library id.
        Uri shared = mResolver.insert(Uri.parse(BASE + "share/image"), values);

        String id = shared.getLastPathSegment();
        assertEquals(SocialEngineApi.PLUGINS_URI.buildUpon().appendPath(Constants.AUTHORITY)
                .appendPath("library_photos").appendPath(id).build(), shared);
        Cursor library = query("library_photos", LIBRARY_COLUMNS);
        library.moveToFirst();
        assertEquals(id, library.getString(0));
        // The shared 64-pixel picture is expected to be served at a width of 1024.
        assertEquals(1024, widthOf(BASE + "library_photos/" + id + "/content"));

        // Without an image_url value the insert returns null.
        assertNull(mResolver.insert(Uri.parse(BASE + "share/image"), new ContentValues()));
    }

    @Test
    public void refusedTokenRemovesTheAccountAndStartsTheLogin() throws Exception {
        Account account = new Account("ann@example.com", mType);
        mAccounts.addAccountExplicitly(account, null, null);
        // Tokens the server does not know, so the first call made with them is refused.
        mAccounts.setUserData(account, Constants.EXTRAS_ACCESS_TOKEN, "unknown");
        mAccounts.setUserData(account, Constants.EXTRAS_ACCESS_TOKEN_SECRET, "unknown");

        // The refused call makes the query return null, removes the account and starts the login
        // again.
        assertNull(query("albums", ALBUM_COLUMNS));
        assertEquals(0, mAccounts.getAccountsByType(mType).length);
        assertNotNull(shadowOf(mApp).getNextStartedActivity());
    }
}
