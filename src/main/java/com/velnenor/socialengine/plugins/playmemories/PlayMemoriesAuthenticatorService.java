package com.velnenor.socialengine.plugins.playmemories;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service to handle Play Memories authentication using Android Authenticators.
 * Returns an {@link IBinder} based {@link PlayMemoriesAuthenticator}.
 */
public final class PlayMemoriesAuthenticatorService extends Service  {

    private static PlayMemoriesAuthenticator sAccountAuthenticator = null;

    @Override
    public IBinder onBind(Intent intent) {
        final IBinder ret;
        if ((intent.getAction() != null)
                && intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
            ret = getAuthenticator(this).getIBinder();
        } else {
            ret = null;
        }

        return ret;
    }

    /**
     * Returns a static instance of {@link PlayMemoriesAuthenticator}.
     *
     * @param context the context to create instance.
     * @return a static instance of {@link PlayMemoriesAuthenticator}.
     */
    private static PlayMemoriesAuthenticator getAuthenticator(Context context) {
        if (sAccountAuthenticator == null){
            sAccountAuthenticator = new PlayMemoriesAuthenticator(context);
        }
        return sAccountAuthenticator;
    }

}
