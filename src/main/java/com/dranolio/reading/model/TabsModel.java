/*
 * Data holder for a list of tabs, where each TabModel carries a name, a URL, default and selected
 * icon strings and bitmaps, a position index and online and offline values. TabsModel only wraps
 * the list, storing and returning the same List reference it is given, and neither class checks
 * any value.
 */
package com.dranolio.reading.model;

import android.graphics.Bitmap;

import java.util.List;

public class TabsModel {

    private List<TabModel> tabs;

    public List<TabModel> getTabs() {
        return tabs;
    }

    public void setTabs(List<TabModel> tabs) {
        this.tabs = tabs;
    }

    public static class TabModel {

        private String name;
        private String url;
        private String defaultIcon;
        private String selectedIcon;
        private int index;
        /**
         * online and offline are stored as long, but their setters take int, so only int-range
         * values can be set; they are widened on store and the getters return long.
         */
        private long online;
        private long offline;
        /**
         * The bitmaps sit beside the icon strings, but nothing here fills them from those strings,
         * so they stay null until their setters are called.
         */
        private Bitmap defaultBitmap;
        private Bitmap selectedBitmap;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getDefaultIcon() {
            return defaultIcon;
        }

        public void setDefaultIcon(String defaultIcon) {
            this.defaultIcon = defaultIcon;
        }

        public String getSelectedIcon() {
            return selectedIcon;
        }

        public void setSelectedIcon(String selectedIcon) {
            this.selectedIcon = selectedIcon;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public long getOnline() {
            return online;
        }

        public void setOnline(int online) {
            this.online = online;
        }

        public long getOffline() {
            return offline;
        }

        public void setOffline(int offline) {
            this.offline = offline;
        }

        public Bitmap getDefaultBitmap() {
            return defaultBitmap;
        }

        public void setDefaultBitmap(Bitmap defaultBitmap) {
            this.defaultBitmap = defaultBitmap;
        }

        public Bitmap getSelectedBitmap() {
            return selectedBitmap;
        }

        public void setSelectedBitmap(Bitmap selectedBitmap) {
            this.selectedBitmap = selectedBitmap;
        }
    }
}
