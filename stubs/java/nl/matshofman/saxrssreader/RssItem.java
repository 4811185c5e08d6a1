/*
 * Small working replacement for the RSS library nl.matshofman.saxrssreader, which no registry
 * serves: one item of a feed.
 */
package nl.matshofman.saxrssreader;

import java.util.Date;

public class RssItem {
    String title;
    String description;
    Date pubDate;
    String guid;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public String getGuid() {
        return guid;
    }
}
