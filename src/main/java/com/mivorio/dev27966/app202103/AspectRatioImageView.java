/*
 * Resizes an ImageView while it is measured, so that its box follows the drawable's aspect ratio.
 * Bits of the aspectType attribute choose whether height comes from width, width comes from
 * height, or the image takes the largest size that fits both. The available space is the
 * measure-spec size minus padding, optionally capped by a fraction of an ancestor view found by
 * id. The computed content size then gets the padding added back and goes to ImageView as an
 * EXACTLY spec. With no drawable, no usable intrinsic size or no bit set, ImageView measures as
 * usual.
 */
package com.mivorio.dev27966.app202103;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    private final int parentViewId;
    private final double widthFraction;
    private final double heightFraction;

    public AspectRatioImageView(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }
    
    public AspectRatioImageView(Context ctx, AttributeSet attrs, int style) {
        super(ctx, attrs, style);
        
        TypedArray attr = ctx.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, style, 0);
        
        int type = attr.getInt(R.styleable.AspectRatioImageView_aspectType, 0);

        // aspectType is a bit set: 1 derives height from width, 2 derives width from height, and 3
        // sets both and fits the image inside both limits. The default 0 sets neither, so
        // measuring falls through to ImageView.
        heightFromWidth = (type & 1) == 1;
        widthFromHeight = (type & 2) == 2;
        // -1 means no ancestor cap. Both fractions default to 1.0, and the ancestor is only
        // searched for when at least one fraction differs from 1.0.
        parentViewId = attr.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        widthFraction = attr.getFloat(R.styleable.AspectRatioImageView_widthFraction, 1.0f);
        heightFraction = attr.getFloat(R.styleable.AspectRatioImageView_heightFraction, 1.0f);
        
        // Recycling returns the TypedArray to its pool, so it must come after every attribute read
        // above.
        attr.recycle();
    }
    
    @Override
    protected void onMeasure(int wms, int hms) {
        int wmode = MeasureSpec.getMode(wms);
        int hmode = MeasureSpec.getMode(hms);
        int w = MeasureSpec.getSize(wms);
        int h = MeasureSpec.getSize(hms);
        
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        
        // These are content-area limits, and they go negative when the padding is larger than the
        // spec size.
        double maxWidth = MeasureSpec.getSize(wms) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(hms) - verticalPadding;
        
        if (parentViewId != -1) {
            if (widthFraction != 1.0 || heightFraction != 1.0) {
                // Limit the available size to a fraction of the given ancestor view
                ViewParent p = getParent();
                // Walks up the parent chain to the first ancestor whose id matches. The walk stops
                // once a parent is not a View, so when nothing matches there is no cap.
                while (p instanceof View) {
                    if (((View)p).getId() == parentViewId) {
                        ViewGroup.LayoutParams lp = ((View)p).getLayoutParams();
                        if (lp != null) {
                            // A positive layout-param dimension is used as it is; 0 or the
                            // negative MATCH_PARENT/WRAP_CONTENT values fall back to the
                            // ancestor's measured size from its latest pass. For example, an
                            // ancestor width of 1000, widthFraction 0.5 and padding 20 give a cap
                            // of 480.
                            double pMaxWidth = (lp.width > 0 ? lp.width : ((View)p).getMeasuredWidth()) * widthFraction - horizontalPadding;
                            double pMaxHeight = (lp.height > 0 ? lp.height : ((View)p).getMeasuredHeight()) * heightFraction - verticalPadding;
                            // The cap only ever lowers a limit, and a cap of zero or less is
                            // ignored.
                            if (pMaxWidth > 0 && maxWidth > pMaxWidth) {
                                maxWidth = pMaxWidth;
                            }
                            if (pMaxHeight > 0 && maxHeight > pMaxHeight) {
                                maxHeight = pMaxHeight;
                            }
                        }
                        break;
                    }
                    p = ((View)p).getParent();
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (heightFromWidth && widthFromHeight) {
                // Need to set the imageView to the maximum size that fits within the given constraints,
                // maintaining aspect ratio.
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    double widthRescale = maxWidth / intrinsicWidth;
                    double heightRescale = maxHeight / intrinsicHeight;
                    
                    // The smaller factor makes the image fit both limits. For example, limits of
                    // 280x200 and a 100x50 drawable give factors 2.8 and 4.0, so 2.8 is used and
                    // the result is 280x140. abs keeps the factor from going negative when a limit
                    // went below zero.
                    double rescale = Math.min(Math.abs(widthRescale), Math.abs(heightRescale));

                    // Rescale intrinsic width/height
                    intrinsicWidth *= rescale;
                    intrinsicHeight *= rescale;

                    // Set new imageView width/height
                    wms = MeasureSpec.makeMeasureSpec(
                            horizontalPadding + (int)(intrinsicWidth + 0.5), MeasureSpec.EXACTLY);
                    // Adding 0.5 before the int cast rounds a non-negative size to the nearest
                    // pixel. Padding is added back because the spec covers the whole view.
                    hms = MeasureSpec.makeMeasureSpec(
                            verticalPadding + (int)(intrinsicHeight + 0.5), MeasureSpec.EXACTLY);
                    
                    super.onMeasure(wms, hms);
                } else {
                    super.onMeasure(wms, hms);
                }
            } else if (heightFromWidth) {
                // Need to set the imageView height to match the aspect ratio of the given width
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    // Scales the intrinsic height by maxWidth/intrinsicWidth. For example, a 300
                    // px width spec, 20 px of horizontal padding and a 100x50 drawable give
                    // 280*50/100 = 140 content pixels. The width spec is passed on unchanged.
                    intrinsicHeight = maxWidth * intrinsicHeight / intrinsicWidth;

                    // Set new imageView height                           
                    hms = MeasureSpec.makeMeasureSpec(
                            verticalPadding + (int)(intrinsicHeight + 0.5), MeasureSpec.EXACTLY);
                    
                    super.onMeasure(wms, hms);
                } else {
                    super.onMeasure(wms, hms);
                }
            } else if (widthFromHeight) {
                // Need to set the imageView width to match the aspect ratio of the given height
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    // Mirrors the branch above: only the width spec is rebuilt, and the height
                    // spec is passed on unchanged. For example, maxHeight 200 and a 100x50
                    // drawable give 200*100/50 = 400.
                    intrinsicWidth = maxHeight * intrinsicWidth / intrinsicHeight;

                    // Set new imageView width
                    wms = MeasureSpec.makeMeasureSpec(
                            horizontalPadding + (int)(intrinsicWidth + 0.5), MeasureSpec.EXACTLY);
                    
                    super.onMeasure(wms, hms);
                } else {
                    super.onMeasure(wms, hms);
                }
            } else {
                // Can't find a way of scaling
                super.onMeasure(wms, hms);
            }
        } else {
            super.onMeasure(wms, hms);
        }
    }

}
