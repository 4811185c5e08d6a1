package com.quaronex.runescapetimers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Sends broadcasts within the app with BROADCAST_ACTION. Receivers read the state from the
 * EXTENDED_DATA_STATUS int extra.
 */
public class BroadcastNotifier {

    // Notifications constants
    public static final String BROADCAST_ACTION = "com.quaronex.runescapetimers.BROADCAST";
    private static final String EXTENDED_DATA_STATUS = "extended_data";
    /**
     * Values placed in the status extra. Receivers tell the updates apart by this number.
     */
    public static final int STATE_ACTION_UPDATED_ALOG_DATA = 0;
    public static final int STATE_ACTION_REMINDERS_UPDATED = 1;

    private LocalBroadcastManager mBroadcaster;
    public BroadcastNotifier(Context context) {
        mBroadcaster = LocalBroadcastManager.getInstance(context);
    }

    public void broadcastIntentWithState(int extendedStatus) {
        Intent localIntent = new Intent();

        // The Intent contains the custom broadcast action for this app
        localIntent.setAction(BROADCAST_ACTION);

        // Puts the status into the Intent
        localIntent.putExtra(EXTENDED_DATA_STATUS, extendedStatus);

        // Sets the Intent's category to DEFAULT
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Broadcasts the Intent
        mBroadcaster.sendBroadcast(localIntent);

    }
}
