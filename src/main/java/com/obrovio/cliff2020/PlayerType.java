/*
 * A single-value enum: STREAM is the only kind of player.
 */
package com.obrovio.cliff2020;

/**
 * The kind of player; sent to the player service as the PLAYER_TYPE extra 0.
 */
public enum PlayerType {
    STREAM
}
