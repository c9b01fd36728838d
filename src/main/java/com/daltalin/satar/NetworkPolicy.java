package com.daltalin.satar;

/**
 * Decides whether downloads and deletions of offline copies may go ahead.
 */
public final class NetworkPolicy {

    private NetworkPolicy() {
    }

    /** Allowed only while the device is connected. */
    public static boolean isAllowed() {
        // Deletions are held back offline just as downloads are.
        return NetworkUtils.isConnected();
    }
}
