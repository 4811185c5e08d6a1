/*
 * Reads and writes app settings in the default SharedPreferences, supplying a default for each
 * setting never stored, and keeps a per-version flag to detect the first launch of each app
 * version.
 */
package com.quaronex.runescapetimers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;

public class SettingsProvider {
    SharedPreferences preferences;
    Resources res;
    Context ctx;

    public SettingsProvider(Context ctx){
        this.ctx = ctx;
        res = ctx.getResources();
        preferences = PreferenceManager.getDefaultSharedPreferences(
                ctx);
    }

    public Uri getRingtoneUri(){
        // If no value is stored, this falls back to the system notification sound URI.
        return Uri.parse(preferences.getString("notifications_new_message_ringtone", "content://settings/system/notification_sound"));
    }

    public int getTimeBeforeEvent(){
        // Defaults to 1 when no value has been stored.
        return preferences.getInt("notifications_new_message_alert_before_time", 1);
    }

    public Boolean getShouldVibrate(){
        return preferences.getBoolean("notifications_new_message_vibrate", true);
    }

    /**
     * The default display name comes from string resources.
     */
    public String getUserName() { return preferences.getString("user_name", res.getString(R.string.pref_default_display_name)); }

    public void setHasFullUpgrade(boolean hasUpgrade){
        preferences.edit().putBoolean("has_full", hasUpgrade).apply();
    }

    public boolean getHasFullUpgrade(){
        return preferences.getBoolean("has_full", false);
    }

    public boolean getHasReminders(){
        return preferences.getBoolean("notifications_new_message_alert_before_time_enabled", false);
    }

    /**
     * Returns true only on the first call for the current versionCode, because it marks that
     * version as seen before returning; versionCode 12 uses the key "seen_12", so a second call
     * returns false. Throws if the package lookup fails.
     */
    public boolean isFirstLaunchForVersion() throws PackageManager.NameNotFoundException {
        PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        String version = String.valueOf(pInfo.versionCode);
        boolean isInPrefs = preferences.getBoolean("seen_"+version, false);
        if(!isInPrefs){
            preferences.edit().putBoolean("seen_"+version, true).apply();
        }
        return !isInPrefs;
    }
}
