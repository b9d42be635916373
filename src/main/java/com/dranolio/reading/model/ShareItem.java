/*
 * Holds one share option: a drawable resource id, a text resource id and a tag string, all passed
 * to the constructor.
 */
package com.dranolio.reading.model;

public class ShareItem {

    private int mDrawableResId;
    private int mTextResId;
    private String mTag;

    public ShareItem(int drawableResId, int textResId, String tag) {
        mDrawableResId = drawableResId;
        mTextResId = textResId;
        mTag = tag;
    }

    public int getDrawableResId() {
        return mDrawableResId;
    }

    public void setDrawableResId(int drawableResId) {
        mDrawableResId = drawableResId;
    }

    public int getTextResId() {
        return mTextResId;
    }

    public void setTextResId(int textResId) {
        mTextResId = textResId;
    }

    /**
     * The tag has no setter, so it keeps the value given to the constructor.
     */
    public String getTag() {
        return mTag;
    }
}
