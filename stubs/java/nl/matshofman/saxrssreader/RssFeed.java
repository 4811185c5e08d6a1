/*
 * Small working replacement for the RSS library nl.matshofman.saxrssreader, which no registry
 * serves: the items of a feed that RssReader read.
 */
package nl.matshofman.saxrssreader;

import java.util.ArrayList;

public class RssFeed {
    private final ArrayList<RssItem> rssItems = new ArrayList<RssItem>();

    public ArrayList<RssItem> getRssItems() {
        return rssItems;
    }
}
