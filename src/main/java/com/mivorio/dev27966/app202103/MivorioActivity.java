package com.mivorio.dev27966.app202103;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens: lays out the screen through setContentView(), sets up its toolbar,
 * offers Up when a parent screen can be reached, and asks for the ad a little after start.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    private static final long AD_DELAY_MILLIS = 1000L;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public void run()
        {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether an activity can navigate up to one of its parent screens.
     */
    public static class ParentChecker
    {
        public boolean isReachable(Activity activity, String theme)
        {
            // Every screen of this app shares one theme, so any parent screen of the app qualifies.
            return findParent(activity) != null;
        }
    }

    private static ComponentName findParent(Activity activity)
    {
        if (!(activity instanceof MivorioActivity))
        {
            return null;
        }
        for (String className : ((MivorioActivity) activity).getParentClassNamesArray())
        {
            ComponentName parent = new ComponentName(activity, className);
            try
            {
                activity.getPackageManager().getActivityInfo(parent, 0);
                return parent;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // Not a screen of this app; try the next one.
            }
        }
        return null;
    }

    /**
     * Sets the screen's layout, which holds a Toolbar with the id toolbar.
     */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            if (isToolbarEnabled())
            {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
            else
            {
                toolbar.setVisibility(View.GONE);
            }
        }
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    /**
     * Once the screen has built its views, they take the colours of the toolbar.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled())
        {
            int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
            }
            onToolbarSwatchReady(color, -1);
        }
    }

    @Override
    protected void onDestroy()
    {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(resId);
        }
        else
        {
            setTitle(resId);
        }
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Called with the toolbar's background colour and its text colour; -1 when one is not known.
     */
    protected void onToolbarSwatchReady(int color, int textColor)
    {
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    /**
     * A detail screen goes back when Up is pressed; any other screen opens its parent.
     */
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Runs once, a little after the screen is created; screens load their ad here.
     */
    public void onDelayedAdLoad()
    {
        handler.removeCallbacks(delayedAdLoad);
    }

    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean sharedItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            ComponentName parent = findParent(this);
            if (isDetailActivity() || parent == null)
            {
                finish();
            }
            else
            {
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
