/*
 * Runs a three-step OAuth sign-in and turns its outcome into an Android account. On creation a
 * ReqTokenTask fetches a request token off the main thread, then startWebFlow shows the provider's
 * authorization page in a full-screen WebView dialog. When that page navigates to a URL the
 * subclass recognises as final, an AccessTokenTask exchanges it for access-token data, reads the
 * user name, and adds an account whose user data holds the token values. Subclasses supply the
 * network calls, URLs, dialogs, account type and error texts; every path ends in finish() with one
 * of the RESULT_ codes or RESULT_OK.
 */
package com.velnenor.socialengine.plugins.common;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Set;

/**
 * retrieveRequestToken, retrieveAccessToken and getUserName run on a background thread inside the
 * tasks; the other abstract hooks are called on the main thread.
 */
public abstract class GenericOAuthActivity extends AccountAuthenticatorActivity {

    /**
     * Result codes start at 1, above Activity's RESULT_OK (-1) and RESULT_CANCELED (0), so each
     * failure point gets its own code and its own getErrorMessage text.
     */
    public static final int RESULT_UNKNOWN_ERROR = 1;

    public static final int RESULT_REQ_TOKEN_FAILED = 2;

    public static final int RESULT_WEB_FLOW_FAILED = 3;

    public static final int RESULT_ACCESS_TOKEN_FAILED = 4;

    public static final int RESULT_NULL_REQ_TOKEN_DIALOG = 5;

    public static final int RESULT_NULL_ACCESS_TOKEN_DIALOG = 6;

    public static final int RESULT_NULL_AUTH_URL = 7;

    public static final int RESULT_WEB_FLOW_CANCELED = 8;

    public static final int RESULT_REQ_TOKEN_DIALOG_CANCELED = 9;

    public static final int RESULT_ACCESS_TOKEN_DIALOG_CANCELED = 10;

    public static final int RESULT_FAILED_TO_ADD_ACCOUNT = 11;

    /**
     * Becomes true once the web-flow dialog leaves its window; after that the loading spinner is
     * neither shown nor dismissed, and that dialog's dismiss() does nothing.
     */
    protected boolean mLoadingSpinnerDetached = false;

    /**
     * Step one: shows the subclass's waiting dialog, fetches the request token in the background,
     * then either starts the web flow or finishes with RESULT_REQ_TOKEN_FAILED.
     */
    class ReqTokenTask extends AsyncTask<Void, Void, Bundle> {

        private Dialog mDialog;

        void preGetReqToken() {
            mDialog = showReqTokenDialog(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    setResult(RESULT_REQ_TOKEN_DIALOG_CANCELED);
                    finish();
                }
            });

            // A subclass that returns no dialog ends the flow at once; cancel(false) marks the
            // task cancelled, so onPostExecute, which would dismiss the null dialog, is not
            // called.
            if (mDialog == null) {
                setResult(RESULT_NULL_REQ_TOKEN_DIALOG);
                finish();
                cancel(false);
            }
        }

        Bundle getReqToken() {

            // The subclass fills this bundle; it is dropped when retrieval reports failure, and
            // null is the signal postGetReqToken tests.
            Bundle requestTokenData = new Bundle();
            boolean gotReqToken = retrieveRequestToken(requestTokenData);

            if (!gotReqToken) {
                requestTokenData = null;
            }

            return requestTokenData;
        }

        void postGetReqToken(Bundle reqTokenData) {

            // Dismissed before either branch so the waiting dialog never stays over the web flow
            // or the error toast.
            mDialog.dismiss();

            if (reqTokenData != null) {
                startWebFlow(reqTokenData);
            } else {
                setResult(RESULT_REQ_TOKEN_FAILED);
                Toast.makeText(GenericOAuthActivity.this, getErrorMessage(RESULT_REQ_TOKEN_FAILED),
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            preGetReqToken();
        }

        @Override
        protected Bundle doInBackground(Void... params) {
            return getReqToken();
        }

        @Override
        protected void onPostExecute(Bundle reqTokenData) {

            // Skipped when the user cancelled the dialog or the activity is otherwise closing, so
            // no web flow starts on a finishing activity.
            if (!isFinishing()) {
                postGetReqToken(reqTokenData);
            }
        }
    }

    /**
     * Step two: takes the final URL and the request-token bundle as one Pair, exchanges them for
     * access-token data in the background, and back on the main thread creates the account.
     */
    class AccessTokenTask extends AsyncTask<Pair<String, Bundle>, Void, Bundle> {

        private Dialog mDialog;

        /**
         * Written in the background by getAccessToken and read on the main thread by
         * postGetAccessToken, where it becomes the account name.
         */
        private String mUserName;

        void preGetAccessToken() {
            mDialog = showAccessTokenDialog(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    setResult(RESULT_ACCESS_TOKEN_DIALOG_CANCELED);
                    finish();
                }
            });

            // Same early exit as in ReqTokenTask, with its own result code.
            if (mDialog == null) {
                setResult(RESULT_NULL_ACCESS_TOKEN_DIALOG);
                finish();
                cancel(false);
            }
        }

        Bundle getAccessToken(final String url, final Bundle reqTokenData) {

            Bundle accessTokenData = new Bundle();

            // Either a failed exchange or a missing user name yields null, so postGetAccessToken
            // only receives token data that can name an account.
            boolean success = retrieveAccessToken(url, reqTokenData, accessTokenData);
            if (success) {
                mUserName = getUserName(accessTokenData);

                if (mUserName == null) {
                    setResult(RESULT_ACCESS_TOKEN_FAILED);
                    accessTokenData = null;
                }
            } else {
                setResult(RESULT_ACCESS_TOKEN_FAILED);
                accessTokenData = null;
            }

            return accessTokenData;
        }

        void postGetAccessToken(Bundle accessTokenData) {

            mDialog.dismiss();

            if (accessTokenData != null) {

                // Becomes true only when addAccountExplicitly succeeds; an empty user name, a null
                // account type or a refused add leave it false and lead to
                // RESULT_FAILED_TO_ADD_ACCOUNT.
                boolean accountCreated = false;

                // Must set user name, this work as account ID internally
                if (!TextUtils.isEmpty(mUserName)) {

                    // Check that there is an account type set
                    String accountType = getAccountType();
                    if (accountType != null) {

                        Account account = new Account(mUserName, accountType);
                        AccountManager am = AccountManager.get(GenericOAuthActivity.this);

                        // set access token data as account user data
                        accountCreated = am.addAccountExplicitly(account, null, null);
                        // addAccountExplicitly returns false when the account cannot be added, for
                        // example when one with the same name and type already exists, so signing
                        // in twice as the same user ends with RESULT_FAILED_TO_ADD_ACCOUNT.
                        if (accountCreated) {

                            // Each key of the access-token bundle becomes one user-data entry
                            // on the new account, read with getString, so values are stored as
                            // strings.
                            Set<String> keys = accessTokenData.keySet();
                            for (String key : keys) {
                                am.setUserData(account, key, accessTokenData.getString(key));
                            }

                            Bundle extras = getIntent().getExtras();
                            if (extras != null) {
                                // The authenticator response comes from the launching intent's
                                // extras; onResult hands the new account's name and type back to
                                // whoever requested the account.
                                AccountAuthenticatorResponse response = extras
                                        .getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
                                Bundle result = new Bundle();
                                result.putString(AccountManager.KEY_ACCOUNT_NAME, mUserName);
                                result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                                response.onResult(result);
                            }
                            setResult(RESULT_OK);
                        }
                    }
                }

                if (!accountCreated) {
                    Toast.makeText(GenericOAuthActivity.this,
                            getErrorMessage(RESULT_FAILED_TO_ADD_ACCOUNT), Toast.LENGTH_LONG)
                            .show();
                    setResult(RESULT_FAILED_TO_ADD_ACCOUNT);
                }

            } else {
                Toast.makeText(GenericOAuthActivity.this, getErrorMessage(RESULT_ACCESS_TOKEN_FAILED),
                        Toast.LENGTH_LONG).show();
                setResult(RESULT_ACCESS_TOKEN_FAILED);
            }

            // Every outcome of this task closes the activity, carrying the result set above.
            finish();
        }

        @Override
        protected void onPreExecute() {
            preGetAccessToken();
        }

        @Override
        protected Bundle doInBackground(Pair<String, Bundle>... params) {

            // Only the first Pair is read; onWebFlowComplete always passes exactly one.
            String url = params[0].first;
            Bundle reqTokenData = params[0].second;

            return getAccessToken(url, reqTokenData);
        }

        @Override
        protected void onPostExecute(Bundle accessTokenData) {

            if (!isFinishing()) {
                postGetAccessToken(accessTokenData);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default result, so backing out before any step sets a code reports cancellation.
        setResult(Activity.RESULT_CANCELED);

        // setup loading spinner
        mLoadingSpinner = new ProgressDialog(GenericOAuthActivity.this);
        // The spinner is only configured here; the WebViewClient shows it when a page starts
        // loading and dismisses it when loading finishes or fails.
        mLoadingSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mLoadingSpinner.setMessage(getWebFlowProgressTitle());

        // Starts the chain: each later step is launched from the completion of the step before it.
        getReqTokenTask().execute();
    }

    @Override
    protected void onDestroy() {

        // Closes the web-flow dialog, if startWebFlow showed one, together with the activity.
        if (mDialog != null) {
            mDialog.cancel();
        }

        if (mLoadingSpinner != null && !mLoadingSpinnerDetached) {
            mLoadingSpinner.dismiss();
        }

        super.onDestroy();
    }

    private Dialog mDialog;

    private ProgressDialog mLoadingSpinner;

    /**
     * The final-URL check captures reqTokenData, so the access-token exchange receives the same
     * request token that started this web flow.
     */
    protected WebView getOAuthWebView(final Bundle reqTokenData, String webFlowUrl) {

        WebView wv = new WebView(this);
        wv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Returning null lets the WebView load every resource itself.
                return null;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (mLoadingSpinner != null && !mLoadingSpinnerDetached) {
                    mLoadingSpinner.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (mLoadingSpinner != null && !mLoadingSpinnerDetached) {
                    mLoadingSpinner.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                if (mLoadingSpinner != null && !mLoadingSpinnerDetached) {
                    mLoadingSpinner.dismiss();
                }

                // Any load error ends the whole sign-in; the empty Intent is only the result data.
                setResult(RESULT_WEB_FLOW_FAILED, new Intent());
                Toast.makeText(GenericOAuthActivity.this, getErrorMessage(RESULT_WEB_FLOW_FAILED),
                        Toast.LENGTH_LONG).show();

                finish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean overrideUrlLoading;

                // Returning true keeps the WebView from loading the final URL; that URL is handed
                // to the access-token task instead.
                if (isFinalUrl(url)) {

                    onWebFlowComplete(url, reqTokenData);

                    overrideUrlLoading = true;
                } else {
                    overrideUrlLoading = super.shouldOverrideUrlLoading(
                            view, url);
                }

                return overrideUrlLoading;
            }
        });

        WebSettings settings = wv.getSettings();
        // Settings are applied before loadUrl so the first page already uses them.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);

        wv.loadUrl(webFlowUrl);

        return wv;
    }

    /**
     * Asks the subclass for the authorization URL built from the request token; a null URL
     * finishes with RESULT_NULL_AUTH_URL, and a WebView is shown only for a non-null URL.
     */
    protected void startWebFlow(Bundle reqTokenData) {

        String webAuthUrl = getWebAuthUrl(reqTokenData);

        if (webAuthUrl != null) {

            WebView wv = getOAuthWebView(reqTokenData, webAuthUrl);

            if (wv != null) {

                // Full-screen translucent dialog hosting the WebView; once it detaches from its
                // window it sets mLoadingSpinnerDetached, and from then on its dismiss() does
                // nothing, while cancelling it finishes with RESULT_WEB_FLOW_CANCELED.
                Dialog d = new Dialog(
                        GenericOAuthActivity.this,
                        android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {

                    @Override
                    public void onDetachedFromWindow() {
                        mLoadingSpinnerDetached = true;
                        super.onDetachedFromWindow();
                    }

                    @Override
                    public void dismiss() {
                        if (!mLoadingSpinnerDetached) {
                            super.dismiss();
                        }
                    }
                };
                d.setContentView(wv);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        GenericOAuthActivity.this.setResult(RESULT_WEB_FLOW_CANCELED);
                        GenericOAuthActivity.this.finish();
                    }
                });
                d.show();

                // Stored so onDestroy can close it.
                mDialog = d;
            }

        } else {
            setResult(RESULT_NULL_AUTH_URL);

            Toast.makeText(GenericOAuthActivity.this,
                    getErrorMessage(RESULT_NULL_AUTH_URL),
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Package-private factories; both tasks of the flow are created only through these two
     * methods.
     */
    AsyncTask<Void, Void, Bundle> getReqTokenTask() {
        return new ReqTokenTask();
    }

    AsyncTask<Pair<String, Bundle>, Void, Bundle> getAccessTokenTask() {
        return new AccessTokenTask();
    }

    /**
     * Text for the loading spinner, read once in onCreate.
     */
    public abstract String getWebFlowProgressTitle();

    /**
     * Maps a RESULT_ code to the text shown in a failure toast.
     */
    public abstract String getErrorMessage(int error);

    protected abstract String getWebAuthUrl(Bundle reqTokenData);

    protected abstract Dialog showAccessTokenDialog(DialogInterface.OnCancelListener listener);

    protected abstract Dialog showReqTokenDialog(DialogInterface.OnCancelListener listener);

    /**
     * Runs on a background thread; fills the bundle and returns false on failure.
     */
    protected abstract boolean retrieveRequestToken(Bundle reqTokenData);

    /**
     * Called for each navigation in the web flow; true ends the page flow and starts the
     * access-token step with that URL.
     */
    protected abstract boolean isFinalUrl(String url);

    /**
     * Runs on a background thread; returning null fails the sign-in with
     * RESULT_ACCESS_TOKEN_FAILED.
     */
    protected abstract String getUserName(Bundle accessTokenData);

    protected abstract boolean retrieveAccessToken(String url, Bundle reqTokenData,
            Bundle accessTokenData);

    /**
     * Returning null makes account creation fail with RESULT_FAILED_TO_ADD_ACCOUNT.
     */
    public abstract String getAccountType();

    /**
     * Called from shouldOverrideUrlLoading with the final URL, which it packs with the
     * request-token data into the single Pair that AccessTokenTask expects.
     */
    private void onWebFlowComplete(String url, Bundle reqTokenData) {

        getAccessTokenTask().execute(Pair.create(url, reqTokenData));
    }

}
