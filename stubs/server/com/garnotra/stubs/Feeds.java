// Replaces the feed reading of the app's server: fetches a URL and reads it as RSS 2.0 or Atom.
package com.garnotra.stubs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.xml.parsers.DocumentBuilderFactory;

final class Feeds {

    /** The feed at url, read on first use and then kept in state "feeds"; null if there is none. */
    static JSONObject load(StubServer s, String url) throws Exception {
        JSONObject feeds = StubServer.obj(s.state, "feeds"), f = feeds.optJSONObject(url);
        if (f == null) {
            try (InputStream in = new URL(url).openStream()) {
                f = parse(s, xml(in).getDocumentElement());
            } catch (Exception e) {
                return null;
            }
            if (f != null) {
                feeds.put(url, f);
            }
        }
        return f;
    }

    static Document xml(InputStream in) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }

    private static JSONObject parse(StubServer s, Element r) throws Exception {
        boolean atom = r.getTagName().equals("feed");
        if (!atom && !r.getTagName().equals("rss")) {
            return null;
        }
        String title = text(r, "title"), icon = text(r, atom ? "icon" : "url");
        JSONArray items = new JSONArray();
        NodeList entries = r.getElementsByTagName(atom ? "entry" : "item");
        for (int i = 0; i < entries.getLength(); i++) {
            Element e = (Element) entries.item(i);
            String date = text(e, atom ? "updated" : "pubDate");
            long t = date == null ? StubServer.now() : atom ? OffsetDateTime.parse(date).toEpochSecond()
                    : ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
            String link = atom ? ((Element) e.getElementsByTagName("link").item(0)).getAttribute("href") : text(e, "link");
            items.put(StubServer.item(s.id(), title, icon == null ? "" : icon, t, new JSONObject().put("type", "article")
                    .put("title", text(e, "title")).put("author", text(e, atom ? "name" : "author"))
                    .put("mobileString", text(e, atom ? "content" : "description")).put("url", link)));
        }
        return new JSONObject().put("title", title).put("description", text(r, atom ? "subtitle" : "description"))
                .put("icon", icon).put("items", items);
    }

    /** The text of e's first descendant named tag, or null. */
    private static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
    }
}
