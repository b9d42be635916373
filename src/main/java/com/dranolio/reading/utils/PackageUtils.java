/*
 * Answers questions about this app's and other packages through a lazily cached PackageManager
 * taken from the app context. The app's own PackageInfo is fetched once and cached, so version
 * name and code come from the same snapshot. Failures are printed and turned into fallback values
 * rather than thrown.
 */
package com.dranolio.reading.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtils {

    private static PackageManager packageManager;
    private static PackageInfo packageInfo;

    private static PackageManager getPackageManager() {
        if (packageManager == null) {
            packageManager = ActivityTracker.getAppContext().getPackageManager();
        }
        return packageManager;
    }

    public static String getVersionName() {
        try {
            if (packageInfo == null) {
                packageInfo = getPackageManager().getPackageInfo(ActivityTracker.getAppContext().getPackageName(), 0);
            }
            return packageInfo.versionName;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // An empty string is the fallback when the package info can't be read.
        return "";
    }

    public static int getVersionCode() {
        try {
            if (packageInfo == null) {
                packageInfo = getPackageManager().getPackageInfo(ActivityTracker.getAppContext().getPackageName(), 0);
            }
            return packageInfo.versionCode;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // -1 signals that the version code could not be read.
        return -1;
    }

    /**
     * Compares the archive's package name with this app's; the result stays false when the file
     * can't be parsed or any step throws.
     */
    public static boolean isArchiveOfThisApp(final String filePath) {
        boolean isThisApp = false;
        try {
            final String currentPackageName = ActivityTracker.getAppContext().getPackageName();
            String apkPackageName = getArchivePackageName(filePath);
            if (apkPackageName != null) {
                isThisApp = apkPackageName.equals(currentPackageName);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return isThisApp;
    }

    public static String getArchivePackageName(String filePath) {
        try {
            // getPackageArchiveInfo returns null for a file it can't parse; the exception from
            // reading packageName is caught and the method returns null.
            return getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES).packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A name that isn't installed makes getPackageInfo throw NameNotFoundException, which leaves
     * packageInfo null and yields false.
     */
    public static boolean isPackageInstalled(String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }
}
