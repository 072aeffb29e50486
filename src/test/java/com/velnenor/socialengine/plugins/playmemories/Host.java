package com.velnenor.socialengine.plugins.playmemories;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the parts that Android and the engine play around the plug-in, for the tests and the
 * example: the account settings that bind the authenticator, a browser, the main looper, and a
 * gallery that offers a picture.
 */
public final class Host {

    private Host() {
    }

    /** Asks the authenticator service for an account as Android's account settings do. */
    public static Bundle addAccount(Application app) throws Exception {
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // Android keeps one authenticator a process; each test has an application of its own.
        ReflectionHelpers.setStaticField(PlayMemoriesAuthenticatorService.class,
                "sAccountAuthenticator", null);
        PlayMemoriesAuthenticatorService service =
                Robolectric.setupService(PlayMemoriesAuthenticatorService.class);
        final Bundle answer = new Bundle();
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                if (answer.isEmpty()) {
                    answer.putAll(result);
                }
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
                if (answer.isEmpty()) {
                    answer.putInt(AccountManager.KEY_ERROR_CODE, code);
                    answer.putString(AccountManager.KEY_ERROR_MESSAGE, message);
                }
            }
        };
        IAccountAuthenticator.Stub.asInterface(
                service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)))
                .addAccount(response, Utils.getAccountType(app), null, null, new Bundle());
        return answer;
    }

    /**
     * Starts the sign-in activity with the authenticator's intent and plays the browser: loads
     * the page that the activity's WebView was given and hands the redirect to its client.
     */
    public static PlayMemoriesAuthActivity signIn(Intent intent) throws IOException {
        return signIn(intent, true);
    }

    /** As above; a browser that skips the sign-in page hands the callback on unauthorized. */
    public static PlayMemoriesAuthActivity signIn(Intent intent, boolean signInPage)
            throws IOException {
        final PlayMemoriesAuthActivity activity =
                Robolectric.buildActivity(PlayMemoriesAuthActivity.class, intent).setup().get();
        final WebView[] webView = new WebView[1];
        idleUntil(() -> activity.isFinishing() || (webView[0] = findWebView()) != null);
        if (webView[0] != null) {
            HttpURLConnection page = (HttpURLConnection) new URL(
                    shadowOf(webView[0]).getLastLoadedUrl()).openConnection();
            page.setInstanceFollowRedirects(false);
            String redirect = signInPage ? page.getHeaderField("Location") : Constants.CALLBACK_URI;
            shadowOf(webView[0]).getWebViewClient().shouldOverrideUrlLoading(webView[0], redirect);
            idleUntil(activity::isFinishing);
        }
        return activity;
    }

    private static WebView findWebView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                ? findWebView(dialog.getWindow().getDecorView()) : null;
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the background work that the plug-in started is done. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Reads a stream that the plug-in serves. Robolectric's pipes are files, so the pipe writer
     * runs to its end before the reader starts, where a real pipe would block the reader.
     */
    public static byte[] read(ContentResolver resolver, Uri uri) throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try (InputStream in = resolver.openInputStream(uri)) {
            return in.readAllBytes();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    public static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Offers one picture as a gallery does: a content: URI with the media store's columns. */
    public static Uri offerPicture(String name, byte[] picture) {
        Gallery gallery = Robolectric.buildContentProvider(Gallery.class).create("gallery").get();
        gallery.mName = name;
        gallery.mPicture = picture;
        return Uri.parse("content://gallery/images/1");
    }

    public static final class Gallery extends ContentProvider {
        String mName;
        byte[] mPicture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            MatrixCursor cursor = new MatrixCursor(
                    new String[] {Images.Media.DATE_TAKEN, Images.Media.DISPLAY_NAME});
            cursor.addRow(new Object[] {"1415096080000", mName});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                File file = File.createTempFile("picture", ".png");
                Files.write(file.toPath(), mPicture);
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
