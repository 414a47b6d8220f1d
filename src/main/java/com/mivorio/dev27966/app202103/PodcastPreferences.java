/*
 * Always reports PlayerType.STREAM as the player type, whatever context is passed.
 */
package com.mivorio.dev27966.app202103;

import android.content.Context;

public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
