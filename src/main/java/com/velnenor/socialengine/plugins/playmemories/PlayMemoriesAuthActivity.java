/*
 * Runs the OAuth 1.0a login as the concrete steps of GenericOAuthActivity. onCreate builds one
 * provider and one consumer. retrieveRequestToken fetches a request token, getWebAuthUrl turns it
 * into the login page URL, and isFinalUrl recognises the redirect to the callback.
 * retrieveAccessToken then exchanges the request token for an access token and secret, and looks
 * up the user's e-mail as the account name. The request-token and access-token steps share token
 * state held in mProvider and mConsumer, so both must run on the same instance, request token
 * first. The remaining overrides supply dialogs, titles and error texts.
 */
package com.velnenor.socialengine.plugins.playmemories;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.velnenor.socialengine.plugins.common.AlbumPluginApiCallbacks;
import com.velnenor.socialengine.plugins.common.GenericOAuthActivity;

import java.util.Locale;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

/**
 * The PlayMemoriesAuthActivity handle's the authorization flow. It loads view's,
 * show's dialogs and uses {@link CommonsHttpOAuthConsumer} to do the
 * communication with PlayMemories Service.
 */
public class PlayMemoriesAuthActivity extends GenericOAuthActivity {

    /** The provider object used to kick off the auth flow. */
    private CommonsHttpOAuthProvider mProvider;
    /** The consumer object used to get the Token & Token Secret */
    private CommonsHttpOAuthConsumer mConsumer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both objects are created before super.onCreate, so they are already set by the time
        // anything started from the base onCreate reaches the token methods.
        mProvider = new CommonsHttpOAuthProvider(
                Constants.REQ_TOKEN_URL,
                Constants.ACCESS_TOKEN_URL,
                Constants.AUTHORIZE_URL);

        mConsumer = new CommonsHttpOAuthConsumer(
                Constants.API_KEY,
                Constants.API_SECRET);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean retrieveRequestToken(final Bundle reqTokenData) {
        try {
            // Signpost stores the request token and its secret in mConsumer. Its returned
            // authorization URL is discarded, because getWebAuthUrl builds its own URL. Only the
            // token goes into the Bundle; the secret stays in mConsumer for the access-token step.
            mProvider.retrieveRequestToken(mConsumer, Constants.CALLBACK_URI);
            String reqToken = mConsumer.getToken();
            reqTokenData.putString(Constants.EXTRAS_REQ_TOKEN, reqToken);
            return true;
        } catch (OAuthMessageSignerException | OAuthNotAuthorizedException
                | OAuthExpectationFailedException | OAuthCommunicationException e) {
            // The request token could not be retrieved.
        }
        // Each of the four OAuth failures ends here, and the step reports only false.
        return false;
    }

    @Override
    public String getWebAuthUrl(final Bundle reqTokenData) {
        // Values come from the default locale, lower-cased: en_US gives lang "en" and cntry "us".
        // Only an empty language triggers the en/gb fallback, and then the country is replaced as
        // well. A language with an empty country is sent with an empty cntry.
        String lang = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry().toLowerCase(Locale.ROOT);
        if (TextUtils.isEmpty(lang)) {
            lang = "en";
            country = "gb";
        }

        String reqToken = reqTokenData.getString(Constants.EXTRAS_REQ_TOKEN);
        Uri uri = Uri.parse(Constants.AUTHORIZE_URL).buildUpon()
                .appendQueryParameter("app", "XPERIAPHONE")
                .appendQueryParameter("lang", lang)
                .appendQueryParameter("cntry", country)
                .appendQueryParameter(Constants.TOKEN, reqToken)
                .appendQueryParameter("redirect_url", Constants.CALLBACK_URI)
                .build();

        return uri.toString();
    }

    @Override
    public boolean isFinalUrl(String url) {
        return url.startsWith(Constants.CALLBACK_URI);
    }

    @Override
    public boolean retrieveAccessToken(String finalUrl, final Bundle reqTokenData, final Bundle accessTokenData) {
        try {
            // The request is signed with the request token held in mConsumer. On success, signpost
            // replaces the token and secret in mConsumer with the access pair read below.
            mProvider.retrieveAccessToken(mConsumer, null);

            String accessTokenStr = mConsumer.getToken();
            String accessTokenSecretStr = mConsumer.getTokenSecret();

            // Both values must be non-null. Otherwise nothing is written and the method returns
            // false, even though no exception was thrown.
            boolean tokensAreValid = (accessTokenStr != null && accessTokenSecretStr != null);
            if(tokensAreValid) {
                accessTokenData.putString(Constants.EXTRAS_ACCESS_TOKEN, accessTokenStr);
                accessTokenData.putString(Constants.EXTRAS_ACCESS_TOKEN_SECRET, accessTokenSecretStr);

                // The e-mail is fetched with the new access token held in mConsumer. If this
                // throws a PluginException, the method returns false even though the tokens are
                // already in accessTokenData.
                String userEmail = Utils.getCurrentUsersEmailAddress(
                        this, mConsumer, Utils.getHttpClientWrapper().getClient());
                accessTokenData.putString(Constants.EXTRAS_USER_EMAIL, userEmail);
            }

            return tokensAreValid;

        } catch (OAuthMessageSignerException | OAuthNotAuthorizedException
                | OAuthExpectationFailedException | OAuthCommunicationException
                | AlbumPluginApiCallbacks.PluginException e) {
            // The access token or the user's e-mail could not be retrieved.
        }

        return false;
    }

    @Override
    public Dialog showReqTokenDialog(DialogInterface.OnCancelListener cancelListener) {
        // The dialog is indeterminate and cancelable, and cancelling it calls the listener
        // supplied by the base class.
        String title = getString(R.string.pre_login_progress_title);
        String message = getString(R.string.pre_login_progress_text);
        return ProgressDialog.show(this, title, message, true, true, cancelListener);
    }


    @Override
    public Dialog showAccessTokenDialog(DialogInterface.OnCancelListener cancelListener) {
        String title = getString(R.string.post_login_progress_title);
        String message = getString(R.string.post_login_progress_text);
        return ProgressDialog.show(this, title, message, true, true, cancelListener);
    }

    @Override
    protected String getUserName(Bundle accessTokenData) {
        // Returns the e-mail stored by retrieveAccessToken, or null if that step never stored one.
        return accessTokenData.getString(Constants.EXTRAS_USER_EMAIL);
    }

    @Override
    public String getAccountType() {
        return Utils.getAccountType(this);
    }

    @Override
    public String getErrorMessage(int resultCode) {
        // The request-token, web-flow and access-token failure codes share one message; any other
        // code gets the generic error text.
        switch (resultCode) {
            case RESULT_REQ_TOKEN_FAILED:
            case RESULT_WEB_FLOW_FAILED:
            case RESULT_ACCESS_TOKEN_FAILED:
                return getResources().getString(R.string.failed_to_authenticate);

            default:
                return getResources().getString(R.string.generic_error_toast);
        }
    }

    @Override
    public String getWebFlowProgressTitle() {
        return getString(R.string.web_flow_progress_header);
    }

}
