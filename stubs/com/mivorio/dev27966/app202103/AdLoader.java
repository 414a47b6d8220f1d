package com.mivorio.dev27966.app202103;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: it shows no ad and only hides the space kept for one.
 */
public final class AdLoader
{
    private AdLoader()
    {
    }

    public static void load(Activity activity, LinearLayout layout)
    {
        if (layout != null)
        {
            layout.setVisibility(View.GONE);
        }
    }

    public static void resume()
    {
    }
}
