package net.mivorio.dev24266.app186185;

/**
 * What a playlist manager is doing or last did with its playlist. The names are stored in the
 * managers' preferences and sent in their broadcasts.
 */
public enum PlaylistStatus {
    /**
     * The names are stored and broadcast, so renaming a constant breaks values already saved or
     * being received.
     */
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    STALE,
    FRESH,
    NOT_FOUND,
    SAVED,
    ERROR_SAVING
}
