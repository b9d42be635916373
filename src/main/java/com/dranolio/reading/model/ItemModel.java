/*
 * Holds one list entry's title, subtitle, link and the saved showRed flag, all read-only.
 * shouldShowRed is the only field with a setter; the client sets it to decide whether the dot is
 * shown.
 */
package com.dranolio.reading.model;

/**
 * One entry of the "Mine" page list. shouldShowRed is client state: transient, so it is neither
 * read from nor written to the saved config.
 */
public class ItemModel {

    private String title;
    private String subTitle;
    private String url;
    /**
     * 1 asks for a red dot.
     */
    private int showRed;
    private transient boolean shouldShowRed;

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getUrl() {
        return url;
    }

    public int getShowRed() {
        return showRed;
    }

    public boolean shouldShowRed() {
        return shouldShowRed;
    }

    public void setShouldShowRed(boolean shouldShowRed) {
        this.shouldShowRed = shouldShowRed;
    }
}
