/*
 * Tests the account-driven parts of the plug-in on Robolectric without the photo service running.
 * Each test adds or removes the account straight through AccountManager, or goes through the
 * authenticator via Host. Each then checks what the provider's metadata, update and share calls
 * return, or which broadcasts the plug-in sends. Each test runs in an application of its own, so
 * no account carries over between tests.
 */
package com.velnenor.socialengine.plugins.playmemories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs that need no web service: the plug-in state (2), the authenticator's first step (1),
 * enable and disable (3) and the account-changed broadcast (10).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountStateTest {

    /**
     * The URI that PluginProvider matches to its METADATA code, for both the query and the update.
     */
    private static final Uri METADATA = Uri.parse("content://" + Constants.AUTHORITY + "/metadata");

    private final Application mApp = RuntimeEnvironment.getApplication();

    private final AccountManager mAccounts = AccountManager.get(mApp);

    /**
     * Uses the same account type that the plug-in looks up, so adding this account counts as being
     * signed in.
     */
    private final Account mAccount = new Account("ann@example.com", Utils.getAccountType(mApp));

    /**
     * Returns the enabled column of the first row and fails the test if the provider gave no row.
     */
    private int queryEnabled() {
        Cursor cursor = mApp.getContentResolver().query(METADATA, new String[] {"enabled"},
                null, null, null);
        assertTrue(cursor.moveToFirst());
        return cursor.getInt(0);
    }

    /**
     * Returns the provider's update count: 1 when onUpdateMetaData succeeded, 0 otherwise.
     */
    private int setEnabled(boolean enabled) {
        ContentValues values = new ContentValues();
        values.put("enabled", enabled);
        return mApp.getContentResolver().update(METADATA, values, null, null);
    }

    @Test
    public void metadataTellsWhetherAnAccountExists() {
        // With no account the plug-in reports 0; adding one directly, with no sign-in, makes it 1.
        assertEquals(0, queryEnabled());
        mAccounts.addAccountExplicitly(mAccount, null, null);
        assertEquals(1, queryEnabled());
    }

    @Test
    public void authenticatorStartsSignInAndRefusesASecondAccount() throws Exception {
        // The first request returns the sign-in intent, which carries the authenticator response
        // so the activity can report back.
        Intent intent = Host.addAccount(mApp).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(PlayMemoriesAuthActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));

        mAccounts.addAccountExplicitly(mAccount, null, null);
        // With an account present, the request ends in onError, which Host records as an error
        // code and message.
        Bundle refused = Host.addAccount(mApp);
        assertEquals(AccountManager.ERROR_CODE_BAD_REQUEST,
                refused.getInt(AccountManager.KEY_ERROR_CODE));
        assertTrue(refused.getString(AccountManager.KEY_ERROR_MESSAGE).startsWith("Only one"));
    }

    @Test
    public void enableStartsTheLoginAndDisableRemovesTheAccount() {
        // Registers the account type with Robolectric's AccountManager before enable and disable
        // go through it.
        shadowOf(mAccounts).addAuthenticator(mAccount.type);
        assertEquals(1, setEnabled(true));
        Intent login = shadowOf(mApp).getNextStartedActivity();
        // The login is started from the provider, not from an activity, so it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        mAccounts.addAccountExplicitly(mAccount, null, null);
        // Disabling removes the account, so both the account list and the metadata drop to 0.
        assertEquals(1, setEnabled(false));
        assertEquals(0, mAccounts.getAccountsByType(mAccount.type).length);
        assertEquals(0, queryEnabled());
    }

    @Test
    public void shareWhileSignedOutGivesNull() {
        ContentValues values = new ContentValues();
        values.put("image_url", "content://gallery/images/1");
        // With no account, the share insert returns null instead of a URI.
        assertNull(mApp.getContentResolver().insert(
                Uri.parse("content://" + Constants.AUTHORITY + "/share/image"), values));
    }

    @Test
    public void accountReceiverTellsTheEngineOnlyWhenTheStateFlips() {
        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter(Constants.PLUGIN_CHANGED);
        filter.addDataScheme("content");
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_EXPORTED);
        // One intent is reused; the plug-in is expected to notify the engine only when the account
        // state differs from what it last saw.
        Intent changed = new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);

        mApp.sendBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();
        // No account before and none now, so nothing is sent.
        assertEquals(0, received.size());

        mAccounts.addAccountExplicitly(mAccount, null, null);
        mApp.sendBroadcast(changed);
        mApp.sendBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();
        // Two broadcasts but one notice: the first sees the new account, the second sees no
        // change.
        assertEquals(1, received.size());
        assertEquals(Uri.parse("content://" + Constants.AUTHORITY), received.get(0).getData());

        mAccounts.removeAccountExplicitly(mAccount);
        mApp.sendBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();
        // Removing the account flips the state back, giving a second notice.
        assertEquals(2, received.size());
    }
}
