/*
 * Static helpers that answer questions about the running Android device: API level checks, tablet
 * and touchscreen detection, navigation bar presence and size, total memory and screen aspect. It
 * also provides a file listing that falls back to fixed storage roots. Every method is stateless
 * and reads straight from Build.VERSION, the Context's resources and system services, or the
 * Activity's default display, so calls may come in any order. Several methods check the API level
 * before using a newer API and give a fixed answer on older releases.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.File;
import java.io.FileFilter;

public class EmuEnvironment {

    /**
     * API 11 to 13 counts as a tablet outright; from API 14 on, the smallest screen width decides,
     * so a 360dp phone gives false and a 600dp panel gives true.
     */
    public static boolean isTablet(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (context.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
                return true;
            }
        }
        return false;
    }

    public static boolean isHoneycombOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
    }

    public static boolean isIceCreamSandwichOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }

    public static boolean isJellyBeanOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
    }

    public static boolean isKitkatOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
    }

    public static boolean isLollipopOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean isMarshmallowOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    public static boolean isNougatOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
    }

    public static boolean isNougat1OrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1);
    }

    public static boolean isOreoOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    }

    /**
     * A television UI mode reports no touchscreen whatever the package manager says; otherwise the
     * system's touchscreen feature flag is the answer.
     */
    public static boolean isExistTouchScreen(Context context) {
        UiModeManager uiMode = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return false;
        }
        PackageManager manager = context.getPackageManager();
        return manager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    /**
     * Ignores the context and returns false on every device.
     */
    public static boolean isAdSupportedPlatform(Context context) {
        return false;
    }

    /**
     * API 11 to 16 can't read the real display size, so they assume a bar is present; from API 17
     * a bar is inferred when the physical size differs from the usable size, e.g. real 1080x1920
     * against usable 1080x1794 gives true.
     */
    public static boolean hasNavigationBar(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return true;
        }

        Point displayRealSize = new Point();
        Point displaySize = new Point();
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);
        displayRealSize.x = outMetrics.widthPixels;
        displayRealSize.y = outMetrics.heightPixels;
        activity.getWindowManager().getDefaultDisplay().getSize(displaySize);

        return displayRealSize.x != displaySize.x || displayRealSize.y != displaySize.y ? true:false;
    }
    /**
     * Only a width difference counts as a side bar: real 1920x1080 against usable 1794x1080 gives
     * true, while a height-only difference from a bottom bar gives false; below API 17 the answer
     * is false.
     */
    public static boolean hasRightNavigationBar(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return false;
        }

        Point displayRealSize = new Point();
        Point displaySize = new Point();
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);
        displayRealSize.x = outMetrics.widthPixels;
        displayRealSize.y = outMetrics.heightPixels;
        activity.getWindowManager().getDefaultDisplay().getSize(displaySize);

        if (displayRealSize.x == displaySize.x && displayRealSize.y == displaySize.y) {
            return false;
        }
        if (displayRealSize.x != displaySize.x) {
            return true;
        }
        return false;
    }

    /**
     * Looks up the framework dimension by name; getIdentifier yields 0 when it is absent, and then
     * 0 pixels is returned. This is the configured size, not proof that a bar is shown.
     */
    public static int getNavigationBarHeight(Context context) {

        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }
    /**
     * Same lookup as the height, using the framework's width dimension.
     */
    public static int getNavigationBarWidth(Context context) {

        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Returns -1 below API 16, where totalMem isn't available, so callers must read a negative
     * value as unknown; otherwise it is total RAM in bytes.
     */
    public static long getTotalMemorySize(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return -1;
        }
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memInfo);
        return memInfo.totalMem;
    } 

    /**
     * The long and short sides are taken regardless of orientation, so 1080x2160 and 2160x1080
     * both give ratio 2.0 and true, while 1080x1920 gives about 1.78 and false; below API 23 the
     * answer is false.
     */
    public static boolean hasRoundedCornersDisplay(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        DisplayManager displayManager = (DisplayManager) context.getSystemService(
                Context.DISPLAY_SERVICE);
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        Point realSize = new Point();
        display.getRealSize(realSize);

        int longer   = realSize.y > realSize.x ? realSize.y : realSize.x;
        int shorter  = realSize.y > realSize.x ? realSize.x : realSize.y;
        float ratio = (float)longer / (float)shorter;
        // treat an aspect ratio of 2:1 or taller as a rounded-corner display
        if (ratio >= 2.0) {
            return true;
        }
        return false;
    }

	/**
	 * For a parentless path such as the root, listing exceptions are swallowed and a null result
	 * becomes the two fixed storage directories, unfiltered; any other path returns the raw
	 * listing, possibly null, and lets exceptions propagate.
	 */
	public static File[] listFiles(File path, FileFilter filter) {
        if (path.getParent() == null) {
            File cards[] = null;
            try {
                cards = listFilesInternal(path,filter);
            } catch (Exception e) {
            }
            if (cards != null) {
                return cards;
            }
            // fall back to well-known storage roots when the root can't be listed
            cards = new File[2];
            cards[0] = new File("/sdcard");
            cards[1] = new File("/storage");
            return cards;
        }
        return listFilesInternal(path,filter);
    }

    /**
     * A null filter lists every entry.
     */
    private static File[] listFilesInternal(File path,FileFilter filter) {
        return filter != null ? path.listFiles(filter) : path.listFiles();
    }

    /**
     * The root has no parent, so listing it goes through the fallback in listFiles.
     */
    public static String getDefaultRomDir() {
        return "/";
    }
}
