/*
 * Points CachePrefs at its directory as the process starts.
 */
package com.mivorio.dev27966.app202103;

import android.app.Application;

public class MivorioApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        CachePrefs.init(this);
    }
}
