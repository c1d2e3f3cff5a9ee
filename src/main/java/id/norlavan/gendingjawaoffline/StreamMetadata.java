/*
 * Turns a Shoutcast 7.html page into a value object. parse extracts the body, splits it into six
 * numbers and a free-text title, and returns a new instance, or null on any mismatch. empty()
 * hands out one shared instance with every count at 0, so callers recognise it by identity, not by
 * content. The counters are public and writable, while the title is fixed when the object is
 * built.
 */
package id.norlavan.gendingjawaoffline;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Statistics of a Shoutcast (v1) stream, as read from the server's 7.html page. The screens compare
 * against empty() by reference to tell "no statistics" apart from real ones.
 */
public class StreamMetadata {

    /**
     * Shared by every caller of empty(); a write to one of its public fields would be seen by all
     * of them. A parsed stream with equal values is still a different object, which is what the
     * identity check relies on.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    /** The text between the body tags; the last closing tag ends it, as the song title is free text. */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** 0 when the stream is offline. */
    public int status;
    /**
     * The counters are filled from body positions 0, 4, 2, 3 and 5 respectively, not in the order
     * they are declared.
     */
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String title;

    private StreamMetadata(String title) {
        this.title = title;
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The stream's current song, "" when it has none. */
    public String getTitle() {
        return title;
    }

    /**
     * Parses a 7.html body of the form
     * {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>}.
     * The song title may contain commas. Returns null when the body has another shape.
     */
    public static StreamMetadata parse(String html) {
        if (html == null) {
            return null;
        }
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        // trim removes surrounding whitespace and line breaks. The limit of 7 keeps any further
        // commas inside the title, so "12,1,40,100,9,128,Gending, live" gives the title "Gending,
        // live". A body with fewer than six commas yields fewer parts and returns null.
        String[] parts = body.group(1).trim().split(",", 7);
        if (parts.length != 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata(parts[6].trim());
        // One bad number discards the whole result. parseInt accepts a sign, so "-1" parses, while
        // "128k" or a value beyond Integer.MAX_VALUE throws.
        try {
            metadata.currentListeners = Integer.parseInt(parts[0].trim());
            metadata.status = Integer.parseInt(parts[1].trim());
            metadata.peakListeners = Integer.parseInt(parts[2].trim());
            metadata.maxListeners = Integer.parseInt(parts[3].trim());
            metadata.uniqueListeners = Integer.parseInt(parts[4].trim());
            metadata.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return metadata;
    }
}
