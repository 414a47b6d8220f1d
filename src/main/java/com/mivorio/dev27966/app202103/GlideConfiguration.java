/*
 * Configures Glide through its GlideModule hooks: applyOptions sets the bitmap decode format, and
 * registerComponents adds nothing.
 */
package com.mivorio.dev27966.app202103;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration
        implements GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder gb)
    {
        // Decode bitmaps in full ARGB_8888 quality
        gb.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * No custom loaders or components are registered.
     */
    @Override
    public final void registerComponents(Context context, Glide glide)
    {
    }
}
