package com.mivorio.dev27966.app202103;

/**
 * Attribute sets that the custom views read, as linked from res/values/attrs.xml.
 */
final class ViewAttributes
{
    static final class Styleable
    {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
