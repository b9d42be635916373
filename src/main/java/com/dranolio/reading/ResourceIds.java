/*
 * Re-exports the aapt-generated R.styleable attribute arrays of five custom views under
 * ResourceIds.Styleable, so each view can read its TypedArray entries by the index noted beside
 * its array. Neither class can be instantiated, since both constructors are private.
 */
package com.dranolio.reading;

/**
 * Attribute arrays of the custom views, taken from the aapt-generated R. aapt sorts each array by
 * attribute id; the attributes of each styleable (res/values/attrs.xml) are declared in the index
 * order the views read and named so that their alphabetical order is the same.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    /**
     * Each field holds the same array object that R holds, so the index notes must change whenever
     * a styleable's attributes in attrs.xml change.
     */
    public static final class Styleable {
        /** 0 abvReserved (not read), 1 abvTitle. */
        public static final int[] ActionBarView = R.styleable.ActionBarView;
        /** 0 cbColorMode, 1 cbType. */
        public static final int[] CommentBar = R.styleable.CommentBar;
        /** 0 cnvFillColor, 1 cnvRadius, 2 cnvStrokeColor, 3 cnvStrokeWidth. */
        public static final int[] CornerNumView = R.styleable.CornerNumView;
        /** 0 pciSummary, 1 pciTitle, 2 pciValue (checked). */
        public static final int[] PreferenceCheckItem = R.styleable.PreferenceCheckItem;
        /** 0 piRedDot, 1 piSummary, 2 piTitle. */
        public static final int[] PreferenceItem = R.styleable.PreferenceItem;

        private Styleable() {
        }
    }
}
