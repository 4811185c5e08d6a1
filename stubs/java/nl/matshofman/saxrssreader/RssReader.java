/*
 * Small working replacement for the RSS library nl.matshofman.saxrssreader, which no registry
 * serves: reads an RSS 2.0 document from a URL with the platform's SAX parser.
 */
package nl.matshofman.saxrssreader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

public class RssReader {

    public static RssFeed read(URL url) throws SAXException, IOException {
        final RssFeed feed = new RssFeed();
        try (InputStream in = url.openStream()) {
            SAXParserFactory.newInstance().newSAXParser().parse(in, new DefaultHandler() {
                private final StringBuilder text = new StringBuilder();
                private RssItem item;

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    text.setLength(0);
                    if (qName.equals("item")) {
                        item = new RssItem();
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    text.append(ch, start, length);
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    if (item == null) {
                        return;
                    }
                    String value = text.toString().trim();
                    switch (qName) {
                        case "title": item.title = value; break;
                        case "description": item.description = value; break;
                        case "guid": item.guid = value; break;
                        case "pubDate": item.pubDate = parseDate(value); break;
                        case "item":
                            feed.getRssItems().add(item);
                            item = null;
                            break;
                    }
                }
            });
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        return feed;
    }

    /** RSS 2.0 dates are RFC 822, such as "Tue, 15 Dec 2026 10:00:00 GMT". */
    private static Date parseDate(String value) throws SAXException {
        try {
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(value);
        } catch (ParseException e) {
            throw new SAXException(e);
        }
    }
}
