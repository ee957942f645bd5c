package com.renvanor.avc;

import android.text.Html;

/**
 * The status of a Shoutcast station, as its /7.html page gives it: "current listeners, status,
 * peak, maximum, unique listeners, bitrate, title" in the page body.
 */
public class ShoutcastMetadata {
    /**
     * A sentinel compared by identity, so it must never be returned modified or copied.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    public int currentListeners;
    /** 1 while the station broadcasts, 0 when it is offline. */
    public int onlineStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String name = "";

    /**
     * The shared "no data" value, which callers compare by identity.
     */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    public String getName() {
        return name;
    }

    /**
     * Parses a status page; a page that does not hold the seven fields gives empty().
     */
    public static ShoutcastMetadata parseHTML(String html) {
        if (html == null) {
            return EMPTY;
        }
        // Drops everything up to the body start tag and from its end tag on; a page without these
        // tags is used whole. E.g. "<html><body>5,1,9,100,4,128,Song, Artist</body></html>" gives
        // "5,1,9,100,4,128,Song, Artist".
        String body = html.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
        // The limit of 7 keeps commas in the title, so "Song, Artist" stays one field.
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.onlineStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        // Decodes entities in the title, e.g. "&amp;" becomes "&".
        metadata.name = Html.fromHtml(fields[6].trim()).toString();
        return metadata;
    }
}
