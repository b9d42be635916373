/*
 * Read-only holder of a status code and a nested PackageInfo that describes the latest package.
 * Nothing here sets the fields, so getPackageInfo returns null when they were not filled in.
 */
package com.dranolio.reading.model;

/**
 * Answer of the update check. code 0 means the answer is valid.
 */
public class UpdateModel {

    private int code;
    private PackageInfo packageInfo;

    public int getCode() {
        return code;
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    /**
     * The latest package. forceUpdate other than 0 forces the update; pkgSize is in bytes.
     */
    public static class PackageInfo {

        private String versionCode;
        private int forceUpdate;
        private String pkgUrl;
        private String messages;
        /**
         * A byte count held in an int, so the largest size it can hold is just under 2 GiB.
         */
        private int pkgSize;

        public String getVersionCode() {
            return versionCode;
        }

        public int getForceUpdate() {
            return forceUpdate;
        }

        public String getPkgUrl() {
            return pkgUrl;
        }

        public String getMessages() {
            return messages;
        }

        public int getPkgSize() {
            return pkgSize;
        }
    }
}
