package com.dordevo.urdutafsir;

/**
 * The app's attribute sets, as the views read them.
 */
final class AttrResources {

    private AttrResources() {}

    static final class Styleable {

        private Styleable() {}

        /** aspectMode, heightRatio, referenceView, widthRatio (indices 0..3) */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
