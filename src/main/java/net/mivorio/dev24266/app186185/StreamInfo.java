package net.mivorio.dev24266.app186185;

/**
 * Status of a live stream as its server's status page (7.html) tells it. The one shared
 * {@link #empty()} instance means "no info" and is compared by reference.
 */
public class StreamInfo {
    /**
     * Its title is "" rather than null, so getStreamTitle never returns null, even for "no info".
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Not 0 while the stream is on air. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamTitle;

    private StreamInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The song on air; never null, empty when the server names none. */
    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads the status line "current listeners,stream status,peak listeners,max listeners,unique
     * listeners,bitrate,song title" from a page, inside its HTML body where it has one. Returns null
     * when the page holds no such line. The song title may itself hold commas.
     */
    static StreamInfo parse(String page) {
        if (page == null) {
            return null;
        }
        // Drops everything up to the end of the opening body tag and from the closing one on.
        // (?is) ignores case and lets "." cross line breaks. A page with no body tag is kept
        // whole.
        String line = page.replaceFirst("(?is)^.*<body[^>]*>", "").replaceFirst("(?is)</body>.*$", "").trim();
        // A limit of 7 keeps every later comma in the title, e.g. "5,1,9,100,7,128,A, B" gives the
        // title "A, B".
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            // A field that is blank, not a number or too large for an int gives null, as a missing
            // line does.
            return null;
        }
    }
}
