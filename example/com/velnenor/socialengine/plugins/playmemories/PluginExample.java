/*
 * Runs the whole plug-in flow once on Robolectric and prints what each step returns, without
 * asserting anything. It starts the PhotoService server and seeds two users, two albums, photos, a
 * video and a library photo. It then adds an account through the authenticator and the sign-in
 * activity, queries each provider URI through print, reads a photo's two streams, shares a gallery
 * picture, sends the accounts-changed broadcast and finally disables the plug-in. The order
 * matters: every provider call after sign-in needs the account it creates, and disabling comes
 * last because it removes that account.
 */
package com.velnenor.socialengine.plugins.playmemories;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.velnenor.socialengine.stubs.PhotoService;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the engine's part (and that of Android's account settings and of a browser)
 * against the plug-in, on Robolectric, with the photo service's stand-in. Run it with
 * {@code mvn test -Dtest=PluginExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    /**
     * Every provider URI below is this prefix plus a path that PluginProvider's matcher knows,
     * e.g. BASE + "metadata".
     */
    private static final String BASE = "content://" + Constants.AUTHORITY + "/";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();

    @Test
    public void run() throws Exception {
        // start() returns the running server; the finally block stops it even if a later step
        // throws.
        PhotoService service = new PhotoService().start();
        try {
            String ann = service.addUser("Ann", "Lee", "ann@example.com");
            String bo = service.addUser("Bo", "Ek", "bo@example.com");
            String home = service.addAlbum(ann, "Home");
            // A 1600x1200 photo, kept by id so that its thumbnail and content streams can be read
            // further down.
            String photo = service.addItem(ann, home, "image/png", Host.png(1600, 1200));
            service.addItem(ann, home, "image/png", Host.png(800, 600));
            // A video item; the photo queries are expected to leave it out, as ServiceJobsTest
            // checks.
            service.addItem(ann, home, "video/mp4", new byte[] {0, 0, 0, 24});
            String trip = service.addAlbum(bo, "Trip");
            service.addItem(bo, trip, "image/png", Host.png(640, 480));
            // Ann joins Bo's album, so it shows up under contact_shared_albums rather than albums.
            service.joinAlbum(ann, trip);
            // A null album puts the item in Ann's library, which library_photos lists.
            service.addItem(ann, null, "image/png", Host.png(320, 240));
            System.out.println("service: Ann " + ann + ", Bo " + bo + ", albums " + home + " " + trip);

            // Android's account settings: the authenticator's intent, then the sign-in activity.
            String type = Utils.getAccountType(mApp);
            // Registers the plug-in's account type with Robolectric's AccountManager before any
            // account of that type is added.
            shadowOf(AccountManager.get(mApp)).addAuthenticator(type);
            // The authenticator answers with a bundle whose KEY_INTENT starts the sign-in
            // activity.
            Intent login = Host.addAccount(mApp).getParcelable(AccountManager.KEY_INTENT);
            System.out.println("addAccount -> " + login.getComponent().getShortClassName());
            // Host.signIn plays the browser until the activity finishes, which adds the account on
            // success.
            PlayMemoriesAuthActivity activity = Host.signIn(login);
            System.out.println("sign-in result " + shadowOf(activity).getResultCode() + ", accounts "
                    + Arrays.toString(AccountManager.get(mApp).getAccountsByType(type)));

            // The engine, through the plug-in's provider.
            print("metadata", new String[] {"enabled"});
            String[] albumColumns = {"_id", "title", "owner_name", "date_updated", "nbr_photos"};
            print("albums", albumColumns);
            // Same columns as albums; the provider maps this branch to the CONTACT_SHARED album
            // type.
            print("contact_shared_albums", albumColumns);
            String[] photoColumns = {"_id", "mime_type", "thumb_url"};
            print("albums/" + home + "/photos", photoColumns);
            print("library_photos", new String[] {"_id", "owner_name", "mime_type"});
            // The last path segment picks the stream: "thumbnail" or "content", anything else
            // fails to open in PluginProvider.openFile.
            for (String version : new String[] {"thumbnail", "content"}) {
                byte[] image = Host.read(mResolver,
                        Uri.parse(BASE + "albums/" + home + "/photos/" + photo + "/" + version));
                System.out.println(version + " of " + photo + ": " + image.length + " bytes, width "
                        + ImageIO.read(new ByteArrayInputStream(image)).getWidth());
            }
            ContentValues share = new ContentValues();
            // offerPicture registers a gallery provider and returns its content: URI; the plug-in
            // reads the picture through it.
            share.put("image_url", Host.offerPicture("beach.png", Host.png(1200, 900)).toString());
            System.out.println("share/image -> "
                    + mResolver.insert(Uri.parse(BASE + "share/image"), share));
            // Queried again so that the shared picture shows up among the library photos.
            print("library_photos", new String[] {"_id", "owner_name", "mime_type"});

            // The data scheme is needed because the plug-in's notice carries a content: URI, and a
            // filter without a scheme would not match it.
            IntentFilter filter = new IntentFilter(Constants.PLUGIN_CHANGED);
            filter.addDataScheme("content");
            mApp.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    System.out.println("engine heard " + intent.getAction() + " " + intent.getData());
                }
            }, filter, Context.RECEIVER_EXPORTED);
            // The line is printed only if the plug-in sees its enabled state flip, as
            // AccountStateTest checks.
            mApp.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
            // Broadcasts are delivered on the main looper, so it must be idled before anything is
            // received.
            shadowOf(Looper.getMainLooper()).idle();

            // The engine disables the plug-in: the account goes.
            ContentValues disable = new ContentValues();
            disable.put("enabled", false);
            // The provider passes enabled=false to onUpdateMetaData, which removes the account;
            // the next two prints show no account and enabled 0.
            mResolver.update(Uri.parse(BASE + "metadata"), disable, null, null);
            System.out.println("after disable, accounts "
                    + Arrays.toString(AccountManager.get(mApp).getAccountsByType(type)));
            print("metadata", new String[] {"enabled"});
        } finally {
            service.stop();
        }
    }

    /**
     * Prints a query's row count, its extras (the paging token and etag), then each row.
     */
    private void print(String path, String[] projection) {
        // The provider returns null for an unmatched URI or a failed callback, so every use below
        // checks for null.
        Cursor cursor = mResolver.query(Uri.parse(BASE + path), projection, null, null, null);
        System.out.println(path + " " + Arrays.toString(projection) + ": "
                + (cursor == null ? "null" : cursor.getCount() + " rows, extras "
                + cursor.getExtras()));
        while (cursor != null && cursor.moveToNext()) {
            StringBuilder row = new StringBuilder("  ");
            for (int i = 0; i < projection.length; i++) {
                // Columns are read by their position in the projection, joined with " | ".
                row.append(i == 0 ? "" : " | ").append(cursor.getString(i));
            }
            System.out.println(row);
        }
        if (cursor != null) {
            cursor.close();
        }
    }
}
