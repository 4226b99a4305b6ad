/*
 * Tests compare these names as strings, such as STALE or ERROR_SAVING in a broadcast's status
 * extra.
 */
package com.rennelin.remixlampung;

/**
 * Where a PlaylistManager's last load, expand or save stands.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
