/*
 * Constants are stored by their names, so renaming or removing one changes the text that is saved.
 */
package id.norlavan.gendingjawaoffline;

/**
 * Progress of a playlist manager, stored by name in its shared preferences and sent with its
 * broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, EXPANDING, SAVING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVED, ERROR_SAVING
}
