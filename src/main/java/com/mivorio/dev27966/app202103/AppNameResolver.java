package com.mivorio.dev27966.app202103;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.ContextThemeWrapper;

/**
 * Finds the theme a screen runs with and the app's name as seen through it.
 */
final class AppNameResolver
{
    private AppNameResolver()
    {
    }

    /**
     * The theme of the screen, or of the app when the context is not a screen; 0 when none is set.
     */
    static int resolveThemeId(Context context)
    {
        if (context instanceof Activity)
        {
            try
            {
                return context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                return context.getApplicationInfo().theme;
            }
        }
        return context.getApplicationInfo().theme;
    }

    static String resolveName(Context context, int themeId)
    {
        Context themed = themeId > 0 ? new ContextThemeWrapper(context, themeId) : context;
        return themed.getApplicationInfo().loadLabel(themed.getPackageManager()).toString();
    }
}
