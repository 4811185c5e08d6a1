/*
 * Fetches the user's adventurer's log RSS feed, stores each item in the adventures database, then
 * broadcasts that the log data was updated. Each incoming intent opens the database and starts a
 * background task. The task reads the saved user name, downloads and parses the feed, and adds the
 * items. Its completion step then sends the broadcast and closes the database.
 */
package com.quaronex.runescapetimers;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;

import com.quaronex.runescapetimers.adapters.AdventuresDatabase;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import nl.matshofman.saxrssreader.RssFeed;
import nl.matshofman.saxrssreader.RssItem;
import nl.matshofman.saxrssreader.RssReader;

public class ALogUpdaterService extends IntentService {
    public static final String RSS_BASE = "http://services.runescape.com/m=adventurers-log/a=60/rssfeed?searchName=";
    private BroadcastNotifier mBroadcaster;

    public ALogUpdaterService() {
        super("RSSPullService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        mBroadcaster = new BroadcastNotifier(this);

        final AdventuresDatabase adb = new AdventuresDatabase(this)
            .open();
        // The database stays open until onPostExecute, after all items have been added.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                mBroadcaster.broadcastIntentWithState(BroadcastNotifier.STATE_ACTION_UPDATED_ALOG_DATA);
                adb.close();
            }

            @Override
            protected Void doInBackground(Void[] params) {
                String userName =  new SettingsProvider(ALogUpdaterService.this).getUserName();
                try {
                    try {
                        // The name is URL-encoded, so a name such as "Some Name" is sent as
                        // "Some+Name".
                        URL url = new URL(RSS_BASE + URLEncoder.encode(userName, "UTF-8"));
                        RssFeed feed = RssReader.read(url);
                        ArrayList<RssItem> rssItems = feed.getRssItems();
                        handleItems(rssItems);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } finally {
                    // Returning from finally means any failure ends here with null, so the
                    // broadcast and the database close still run.
                    return null;
                }
            }

            private void handleItems(ArrayList<RssItem> rssItems) throws IOException {
                if (!rssItems.isEmpty()) {
                    for (int i = 0; i < rssItems.size(); i++) {
                        RssItem rssItem = rssItems.get(i);
                        adb.addEvent(rssItem);
                    }

                }
            }
        }.execute();
    }
}
