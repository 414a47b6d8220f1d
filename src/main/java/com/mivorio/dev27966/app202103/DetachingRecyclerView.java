package com.mivorio.dev27966.app202103;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A {@link RecyclerView} which releases its {@link Adapter} when detached from
 * the window.
 */
public class DetachingRecyclerView extends RecyclerView
{
    /**
     * Constructs a new {@link DetachingRecyclerView} with the given context
     * @param context   See {@link Context}
     */
	public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    /**
     * See {@link RecyclerView#RecyclerView(Context, AttributeSet)}
     * @param context   See {@link Context}
     * @param attrs     See {@link AttributeSet}
     */
    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * See {@link RecyclerView#RecyclerView(Context, AttributeSet, int)}
     * @param context   See {@link Context}
     * @param attrs     See {@link AttributeSet}
     * @param defStyle  See {@link RecyclerView#RecyclerView(Context, AttributeSet, int)}
     */
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Swaps the adapter for none, so that this view no longer holds on to it.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Runs after the superclass detach. Passing true also removes and recycles the current
        // item views, so the list stays empty until an adapter is set again.
        swapAdapter(null, true);
    }
}
