/*
 * Says which PlayerType to play with; the answer is fixed at STREAM and the context is unused.
 */
package com.obrovio.cliff2020;

import android.content.Context;

public class PodcastPreferences {
    /**
     * The player type the screens play with. This app has only the one type, so no setting is
     * read.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
