package com.velnenor.socialengine.plugins.playmemories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.BroadcastReceiver;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs that need no web service: the plug-in state (2), the authenticator's first step (1) and the
 * account-changed broadcast (10).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountStateTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    private final String mType = Utils.getAccountType(mApp);

    private int queryEnabled() {
        Cursor cursor = mApp.getContentResolver().query(
                Uri.parse("content://" + Constants.AUTHORITY + "/metadata"),
                new String[] {"enabled"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        int enabled = cursor.getInt(0);
        cursor.close();
        return enabled;
    }

    @Test
    public void metadataTellsWhetherAnAccountExists() {
        assertEquals(0, queryEnabled());
        AccountManager.get(mApp).addAccountExplicitly(new Account("a@b.c", mType), null, null);
        assertEquals(1, queryEnabled());
    }

    private Bundle addAccountThroughService() throws Exception {
        shadowOf(mApp).grantPermissions("android.permission.ACCOUNT_MANAGER");
        PlayMemoriesAuthenticatorService service =
                Robolectric.setupService(PlayMemoriesAuthenticatorService.class);
        final Bundle[] answer = new Bundle[1];
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                answer[0] = result;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
                Bundle error = new Bundle();
                error.putInt(AccountManager.KEY_ERROR_CODE, code);
                error.putString(AccountManager.KEY_ERROR_MESSAGE, message);
                answer[0] = error;
            }
        };
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        authenticator.addAccount(response, mType, null, null, new Bundle());
        return answer[0];
    }

    @Test
    public void authenticatorStartsSignInAndRefusesASecondAccount() throws Exception {
        Intent intent = addAccountThroughService().getParcelable(AccountManager.KEY_INTENT);
        assertEquals(PlayMemoriesAuthActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));

        AccountManager.get(mApp).addAccountExplicitly(new Account("a@b.c", mType), null, null);
        Bundle refused = addAccountThroughService();
        assertEquals(AccountManager.ERROR_CODE_BAD_REQUEST,
                refused.getInt(AccountManager.KEY_ERROR_CODE));
        assertTrue(refused.getString(AccountManager.KEY_ERROR_MESSAGE).startsWith("Only one"));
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
        Intent changed = new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);
        Account account = new Account("a@b.c", mType);

        mApp.sendBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, received.size());

        AccountManager.get(mApp).addAccountExplicitly(account, null, null);
        mApp.sendBroadcast(changed);
        mApp.sendBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals(Uri.parse("content://" + Constants.AUTHORITY), received.get(0).getData());

        AccountManager.get(mApp).removeAccountExplicitly(account);
        mApp.sendBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received.size());
    }
}
