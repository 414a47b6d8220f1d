package com.mivorio.dev27966.app202103;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes: the toolbar theme and the colours the controls are drawn in.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource an attribute of the context's theme refers to, or 0 when it is not set.
     */
    static int resolveThemeRes(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
        {
            return value.resourceId;
        }
        return 0;
    }

    static Context loadTheme(Context context, int themeRes)
    {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour.
     */
    static int getDefaultColor(Context themed)
    {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * Half way between the given colour and the theme's secondary text colour.
     */
    static int blendColor(Context themed, int color)
    {
        int other = resolveColor(themed, android.R.attr.textColorSecondary);
        return Color.argb((Color.alpha(color) + Color.alpha(other)) / 2,
                (Color.red(color) + Color.red(other)) / 2,
                (Color.green(color) + Color.green(other)) / 2,
                (Color.blue(color) + Color.blue(other)) / 2);
    }

    /**
     * The colour a theme attribute holds, directly or through a colour state list; black when unset.
     */
    static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
        {
            return Color.BLACK;
        }
        if (value.resourceId != 0)
        {
            return context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
        }
        return value.data;
    }
}
