package com.daltalin.satar;

/**
 * The state of Audio531299_PlaylistManager's last job, stored by name in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Constants are stored by name, so renaming or removing one changes what stored values read
     * back as.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
