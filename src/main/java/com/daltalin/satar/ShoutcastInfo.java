package com.daltalin.satar;

/**
 * The status line a Shoutcast server gives at /7.html. {@link #empty()} is one shared instance
 * that callers compare by reference to mean "no metadata".
 */
public class ShoutcastInfo {
    /**
     * Callers compare by reference, so no other instance means "no metadata", even one with the
     * same values.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** 0 when the source is offline, any other value when it is online. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String serverTitle;

    /**
     * Parameter order differs from the field order: currentListeners comes before status.
     */
    public ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                         int uniqueListeners, int bitrate, String serverTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.serverTitle = serverTitle;
    }

    /** The title the server is playing now, "" when none. */
    public String getServerTitle() {
        return serverTitle != null ? serverTitle : "";
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }
}
