package com.obrovio.cliff2020;

/**
 * Stand-in for the app builder's start-up hook, which cannot be had here; nothing shows what it
 * did, so it does nothing.
 */
public class AppInitializer {
    static void init() {
    }
}
