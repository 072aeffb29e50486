/*
 * Tracks whether any account of the plugin's type exists, keeping the last seen state in default
 * shared preferences and broadcasting a plugin-changed intent only when that state flips.
 */
package com.velnenor.socialengine.plugins.playmemories.sync;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.velnenor.socialengine.plugins.playmemories.Constants;
import com.velnenor.socialengine.plugins.playmemories.Utils;

public class AccountReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AccountManager accountManager = AccountManager.get(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean hasAccount = accountManager.getAccountsByType(Utils.getAccountType(context)).length > 0;
        // The stored flag defaults to false, so a first run with zero accounts writes nothing and
        // sends nothing.
        boolean oldState = prefs.getBoolean(Constants.PREFS_ACCOUNT_ENABLED, false);
        // Only a change is acted on; repeated broadcasts with an unchanged account state are
        // ignored.
        if (hasAccount != oldState) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(Constants.PREFS_ACCOUNT_ENABLED, hasAccount);
            editor.apply();

            // Tell the social engine that this plugin's account state changed
            Uri uriToProvider = new Uri.Builder().scheme("content")
                    .authority(Constants.AUTHORITY).build();
            // The provider content URI is carried as the intent's data.
            Intent notification = new Intent(Constants.PLUGIN_CHANGED, uriToProvider);
            context.sendBroadcast(notification);
        }
    }
}
