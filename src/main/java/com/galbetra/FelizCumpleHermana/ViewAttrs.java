package com.galbetra.FelizCumpleHermana;

/**
 * Attribute arrays of the app's custom views, from res/values/attrs_aspect_ratio.xml.
 */
public final class ViewAttrs {
    public static final class styleable {
        /**
         * 0 aspect_fit, 1 aspect_height_ratio, 2 aspect_parent, 3 aspect_width_ratio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
