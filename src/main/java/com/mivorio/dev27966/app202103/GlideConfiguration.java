package com.mivorio.dev27966.app202103;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * This class holds no state, and every call sets the same value.
 */
public class GlideConfiguration
        implements a
{
    @Override
    public final void a(f_2 gb)
    {
        // Decode bitmaps in full ARGB_8888 quality
        gb.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
