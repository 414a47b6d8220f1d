/*
 * Robolectric tests of three self-contained pieces: how AspectRatioImageView measures itself,
 * DetachingRecyclerView releasing its adapter, and the decode format Glide ends up configured
 * with. Each image view gets a 200×100 px bitmap, so every expected size follows from a 2:1
 * width-to-height ratio. One activity per test instance hosts all the views.
 */
package com.mivorio.dev27966.app202103;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class StandAlonePartsTest
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Flag names are passed as attribute strings. parentViewId and widthFraction are added only
     * together, and only when parentId is not null.
     */
    private AspectRatioImageView imageView(String type, String parentId, String widthFraction)
    {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectType, type);
        if (parentId != null)
        {
            attrs.addAttribute(R.attr.parentViewId, parentId).addAttribute(R.attr.widthFraction, widthFraction);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // Matching the bitmap density to the display keeps BitmapDrawable from scaling it, so its
        // intrinsic size stays 200×100 px.
        bitmap.setDensity(activity.getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), bitmap));
        return view;
    }

    @Test
    public void aspectRatioImageViewTakesItsSizeFromTheDrawable()
    {
        FrameLayout parent = new FrameLayout(activity);
        // The id lets the later view find this FrameLayout as its ancestor through parentViewId.
        parent.setId(R.id.recycler);
        AspectRatioImageView heightFromWidth = imageView("heightFromWidth", null, null);
        parent.addView(heightFromWidth, new FrameLayout.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(parent, new ViewGroup.LayoutParams(400, 400));
        parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // The width is fixed at 300 by the layout params, and the height follows the ratio: 300 ×
        // 100 / 200 = 150.
        assertEquals(150, heightFromWidth.getMeasuredHeight());

        // Even under an AT_MOST 50 height spec the result is still 150, so a height derived from
        // the width is not clipped to the spec's bound.
        heightFromWidth.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.AT_MOST));
        assertEquals(150, heightFromWidth.getMeasuredHeight());

        // A resource reference in "@package:id/name" form, resolved to the id set on parent above.
        AspectRatioImageView both = imageView("heightFromWidth|widthFromHeight", "@" + activity.getPackageName() + ":id/recycler", "0.5");
        parent.addView(both);
        parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // Half of the 400 px ancestor caps the width; the height follows the 2:1 ratio.
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());

        // No ancestor has the id: the search ends at the window's root and the view keeps its size.
        AspectRatioImageView noAncestor = imageView("heightFromWidth|widthFromHeight", "@android:id/button1", "0.5");
        parent.addView(noAncestor);
        parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // addView(View) gives FrameLayout's default MATCH_PARENT params, so the width stays the
        // parent's full 400 px when no cap applies.
        assertEquals(400, noAncestor.getMeasuredWidth());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached()
    {
        // Declared as the base type, so only the standard RecyclerView API is exercised.
        RecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
            {
            }

            @Override
            public int getItemCount()
            {
                return 3;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        root.addView(recycler);
        // setContentView attaches root to the window, so the recycler is attached when the first
        // assertion runs.
        activity.setContentView(root);
        assertNotNull(recycler.getAdapter());

        root.removeView(recycler);
        // Removing the view detaches it from the window, and that detach alone must clear the
        // adapter.
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glidePicksUpTheFullQualityDecodeFormat() throws Exception
    {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is reached by reflection. The check passes only if
        // the configuration applied by Glide.get chose ARGB_8888.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
