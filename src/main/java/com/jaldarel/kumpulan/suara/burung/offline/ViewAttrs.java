/*
 * Keeps the attribute array the custom views read under the same nested styleable name that R
 * uses.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

/** The custom views' attribute sets, in the index order their constructors read them. */
final class ViewAttrs {
    private ViewAttrs() {
    }

    static final class styleable {
        /** 0 adjust flags, 1 parent id, 2 width ratio, 3 height ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
