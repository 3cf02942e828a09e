package com.obberia.gudanglaguqosidah;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live stream's status as its SHOUTcast server reports it on its 7.html page.
 */
public class StreamInfo {

    /**
     * Shared by every caller of empty(), so its fields must not be changed.
     */
    private static final StreamInfo EMPTY = new StreamInfo();
    /**
     * Lazy, so it stops at the first </body>; DOTALL lets the values span lines.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    int currentListeners;
    /** Non-zero while the stream is online */
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    /**
     * Never null: it starts empty and parse sets a trimmed value.
     */
    private String songTitle = "";

    /**
     * The result that stands for "no status".
     */
    static StreamInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the page's one line of seven comma-separated values: current listeners, stream status,
     * peak listeners, max listeners, unique listeners, bitrate and song title (which may itself
     * hold commas).
     *
     * @return null if the page is not a status page
     */
    static StreamInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps commas in the title, e.g. "3,1,10,32,5,128,A, B" gives the title
        // "A, B".
        String[] values = body.group(1).trim().split(",", 7);
        // With fewer than seven values the page is not a status page.
        if (values.length != 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is not parsed, so any text, even empty, is accepted.
        info.songTitle = values[6].trim();
        return info;
    }
}
