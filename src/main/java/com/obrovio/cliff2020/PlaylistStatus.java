/*
 * Lists the states of a playlist manager's load, expand and save. Because they are stored by name,
 * renaming a constant makes valueOf fail on saved values.
 */
package com.obrovio.cliff2020;

/**
 * Progress of a playlist manager's load, expand or save. The managers persist it by name() under
 * "STATUS" and read it back with valueOf.
 */
public enum PlaylistStatus {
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
