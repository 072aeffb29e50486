/*
 * Account authenticator that allows at most one account of the plug-in's type. addAccount either
 * returns an Intent that starts PlayMemoriesAuthActivity, or an error Bundle when an account of
 * the requested type already exists. Every other operation throws UnsupportedOperationException,
 * so tokens and credentials are never served through AccountManager by this class.
 */
package com.velnenor.socialengine.plugins.playmemories;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Android authentication mechanism. Makes sure that the Android OS gets what it needs in order to keep this plug-in
 * updated and add accounts.
 */
public class PlayMemoriesAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Used to reach AccountManager and to read the account type for the error text.
     */
    private final Context mContext;

    /**
     * Constructor
     *
     * @param context the context.
     */
    public PlayMemoriesAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        Bundle reply = new Bundle();
        AccountManager accountManager = AccountManager.get(mContext);
        // The lookup uses the accountType argument, while the error message names the type
        // returned by Utils.getAccountType.
        Account[] accounts = accountManager.getAccountsByType(accountType);

        // A null or empty result starts the login. Any existing account, even a single one, leads
        // to ERROR_CODE_BAD_REQUEST instead.
        if (accounts == null || accounts.length == 0){
            Intent i = new Intent(mContext, PlayMemoriesAuthActivity.class);
            // The response travels with the Intent so the activity can report its result to
            // whoever called AccountManager.addAccount.
            i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            reply.putParcelable(AccountManager.KEY_INTENT, i);
        } else {
            // Returning an error code and message, rather than throwing, lets AccountManager pass
            // the refusal to the caller as a normal result.
            reply.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_REQUEST);
            reply.putString(AccountManager.KEY_ERROR_MESSAGE, "Only one " + Utils.getAccountType(mContext) + " account is currently supported");
        }
        return reply;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Not supported by this authenticator.
        throw new UnsupportedOperationException("This method is not supported");
    }

    /**
     * Callers asking AccountManager for a token get this exception, not a Bundle.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) throws NetworkErrorException {
        // Not supported by this authenticator.
        throw new UnsupportedOperationException("This method is not supported");
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        // Not supported by this authenticator.
        throw new UnsupportedOperationException("This method is not supported");
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        // Not supported by this authenticator.
        throw new UnsupportedOperationException("This method is not supported");
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // Not supported by this authenticator.
        throw new UnsupportedOperationException("This method is not supported");
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
            throws NetworkErrorException {
        // Not supported by this authenticator.
        throw new UnsupportedOperationException("This method is not supported");
    }
}
