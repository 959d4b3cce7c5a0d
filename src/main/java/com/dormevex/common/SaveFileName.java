/*
 * Computes where a ROM's battery save, RTC data, cheats, save-state slots, auto-save state and
 * their screenshots are stored. Each path starts from the ROM save base path given by EmuEngine.
 * In redirect mode only the final name of that base is kept and placed under a per-category folder
 * on external storage; otherwise the base is used as is. The redirect flag is static state that
 * init loads from shared preferences and setRedirectDir changes, and every public getter reads it;
 * before init the default true applies. Each private Internal method appends a fixed extension and
 * takes the flag as an argument, which lets createSaveFileList build lists for either mode.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.dormevex.engine.EmuEngine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SaveFileName {
    /**
     * Category keys for getDir; any other value makes getDir null, and in redirect mode so is
     * every path built from it.
     */
    public static final int DIR_SAVE 		= 0;
    public static final int DIR_STATE 		= 1;
    public static final int DIR_CHEAT 		= 2;
    public static final int DIR_AUTO_STATE 	= 3;

    private static final String PREF_REDIRECTDIR	= "SaveFileName_RedirectDir";

    /**
     * Fixed at class load from the external storage directory; none of these four is reassigned.
     */
    private static String mSaveDir = Environment.getExternalStorageDirectory() + "/Dormevex/SNES/save/";
    private static String mStateDir = Environment.getExternalStorageDirectory() + "/Dormevex/SNES/state/";
    private static String mCheatDir = Environment.getExternalStorageDirectory() + "/Dormevex/SNES/cheat/";
    private static String mAutoStateDir = Environment.getExternalStorageDirectory() + "/Dormevex/SNES/autostate/";
    /**
     * Stays true until init reads the stored preference.
     */
    private static boolean mRedirectDir = true;

    public static String getDir(int dir) {
        switch(dir) {
            case DIR_SAVE:				return mSaveDir;
            case DIR_STATE:				return mStateDir;
            case DIR_CHEAT:				return mCheatDir;
            case DIR_AUTO_STATE:		return mAutoStateDir;
            default:					return null;
        }
    }

    public static void makeDirs() {
        String dir = Environment.getExternalStorageDirectory() + "/Dormevex/";
        if (dir != null) {
            File file = new File(dir);
            if (!file.exists()) file.mkdirs();
            // An empty .nomedia file in the root folder keeps media scanners from indexing it;
            // createNewFile just returns false if it already exists.
            file = new File(dir + ".nomedia");
            try {
                file.createNewFile();
            } catch (IOException e) {}
        }

        if (mSaveDir != null) {
            File file = new File(mSaveDir);
            if (!file.exists()) file.mkdirs();
        }

        if (mStateDir != null) {
            File file = new File(mStateDir);
            if (!file.exists()) file.mkdirs();
        }

        if (mCheatDir != null) {
            File file = new File(mCheatDir);
            if (!file.exists()) file.mkdirs();
        }

        if (mAutoStateDir != null) {
            File file = new File(mAutoStateDir);
            if (!file.exists()) file.mkdirs();
        }
    }

    public static boolean isRedirectDir() {
        return mRedirectDir;
    }
    
    public static void init(Context context) {
    	SharedPreferences pref = 
    			PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference means redirect, matching the field's default; folders are created
        // only in that mode.
        mRedirectDir = pref.getBoolean(PREF_REDIRECTDIR, true);
    	if (mRedirectDir) makeDirs();
    }

    public static void setRedirectDir(Context context, boolean redirect) {
    	SharedPreferences pref = 
    			PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the stored flag and the static field agree when this
        // returns.
        pref.edit().putBoolean(PREF_REDIRECTDIR, redirect).commit();
        mRedirectDir = redirect;
    }

    public static void setDefRedirectDir(Context context, boolean redirect) {
    	SharedPreferences pref = 
    			PreferenceManager.getDefaultSharedPreferences(context);
        // Writes only when no value was ever stored, so an existing user choice is kept; the
        // notice dialog is shown only in that first-time case.
        if (!pref.contains(PREF_REDIRECTDIR)) {
        	pref.edit().putBoolean(PREF_REDIRECTDIR, redirect).commit();
            mRedirectDir = redirect;
            SaveDataManageActivity.showKitkatUpdateNoticeDlg(context);
        }
    }

    public static String getAutoSaveStatePath(String romPath) {
        return getAutoSaveStatePathInternal(romPath, mRedirectDir);
    }

    public static String getAutoSaveBitmapPath(String romPath) {
        return getAutoSaveBitmapPathInternal(romPath, mRedirectDir);
    }

    public static String getSaveStatePath(String romPath, int slot) {
        return getSaveStatePathInternal(romPath, slot, mRedirectDir);
    }

    public static String getSaveStateBitmapPath(String romPath, int slot) {
        return getSaveStateBitmapPathInternal(romPath, slot, mRedirectDir);
    }

    public static String getSaveFilePath(String romPath) {
    	return getSaveFilePathInternal(romPath, mRedirectDir);
    }

    public static String getRtcFilePath(String romPath) {
        return getRtcFilePathInternal(romPath, mRedirectDir);
    }

    public static String getCheatFilePath(String romPath) {
    	return getCheatFilePathInternal(romPath, mRedirectDir);
    }

    public static String getCurrentSaveDir() {
    	// Without redirection saves sit beside each ROM, so there is no single folder to report.
    	if (!mRedirectDir) return null;
    	return mSaveDir;
    }
    
    private static String getROMSaveBasePath(String romPath, int dir, boolean redirectDir) {
        String romSaveBasePath = EmuEngine.getROMSaveBasePath(romPath);
        if (!redirectDir) return romSaveBasePath;
        // Example: a base ending in "/Mario" with DIR_STATE becomes the state folder plus "Mario".
        return redirectDir(romSaveBasePath, dir);
    }

    private static String redirectDir(String path, int dir) {
        if (path == null) return null;
        String newDir = SaveFileName.getDir(dir);
        if (newDir == null) return null;

        // Only the part after the last '/' is kept, so ROMs with the same name in different
        // folders share redirected files.
        return newDir + SaveFileName.getName(path);
    }

    public static void importSaveFile(String romPath) {
    	// Legacy import applies only when saves are redirected.
    	if (!mRedirectDir) return;
    	
    	String oldExt = ".srm";
        if (oldExt.length() == 0) return;
        
        // The .srm is looked for at the unredirected base, beside the ROM.
        String srmPath = EmuEngine.getROMSaveBasePath(romPath) + oldExt;
        String savPath = getROMSaveBasePath(romPath, DIR_SAVE, mRedirectDir) + ".sav";
        File srmFile = new File(srmPath);
        File savFile = new File(savPath);

        if (!srmFile.exists()) return;
        // Never overwrites an existing .sav; copies only when the old file exists and the new one
        // does not.
        if (savFile.exists()) return;

        DataImporter.copyFile(srmFile, savFile);
    }    

    public static ArrayList<String> createSaveFileList(String romPath) {
    	return createSaveFileList(romPath, mRedirectDir);
    }
    
    /**
     * Gives 25 entries for one ROM: auto state and its image, cheats, save, RTC, then state and
     * image for slots 0 to 9; entries are null where a path cannot be built.
     */
    public static ArrayList<String> createSaveFileList(String romPath, boolean redirectDir) {
    	if (romPath == null) return null;

        ArrayList<String> files = new ArrayList<String>();
        files.add(getAutoSaveStatePathInternal(romPath, redirectDir));
        files.add(getAutoSaveBitmapPathInternal(romPath, redirectDir));
        files.add(getCheatFilePathInternal(romPath, redirectDir));
        files.add(getSaveFilePathInternal(romPath, redirectDir));
        files.add(getRtcFilePathInternal(romPath, redirectDir));
        for (int i = 0; i < 10; i++) {
            files.add(getSaveStatePathInternal(romPath, i, redirectDir));
            files.add(getSaveStateBitmapPathInternal(romPath, i, redirectDir));
        }

        return (files.size() == 0) ? null : files;
    }

    private static String getAutoSaveStatePathInternal(String romPath, boolean redirectDir) {
    	if (romPath == null) return null;
        String saveBase = getROMSaveBasePath(romPath, DIR_AUTO_STATE, redirectDir);
        if (saveBase == null) return null;
        // Auto state and its image share the auto-state folder and differ only in extension.
        return saveBase + ".jfa";
    }

    private static String getAutoSaveBitmapPathInternal(String romPath, boolean redirectDir) {
        if (romPath == null) return null;
        String saveBase = getROMSaveBasePath(romPath, DIR_AUTO_STATE, redirectDir);
        if (saveBase == null) return null;
        return saveBase + ".jsa";
    }

    private static String getSaveStatePathInternal(String romPath, int slot, boolean redirectDir) {
        if (romPath == null) return null;
        String saveBase = getROMSaveBasePath(romPath, DIR_STATE, redirectDir);
        if (saveBase == null) return null;
        // The slot number is appended as text, e.g. slot 3 gives ".jf3".
        return saveBase + ".jf" + slot;
    }

    private static String getSaveStateBitmapPathInternal(String romPath, int slot, boolean redirectDir) {
        if (romPath == null) return null;
        String saveBase = getROMSaveBasePath(romPath, DIR_STATE, redirectDir);
        if (saveBase == null) return null;
        return saveBase + ".js" + slot;
    }

    private static String getSaveFilePathInternal(String romPath, boolean redirectDir) {
    	if (romPath == null) return null;
        String saveBase = getROMSaveBasePath(romPath, DIR_SAVE, redirectDir);
        if (saveBase == null) return null;
        return saveBase + ".sav";
    }

    private static String getRtcFilePathInternal(String romPath, boolean redirectDir) {
    	if (romPath == null) return null;
        // The RTC file shares the save folder and base name with the .sav, differing only in
        // extension.
        String saveBase = getROMSaveBasePath(romPath, DIR_SAVE, redirectDir);
        if (saveBase == null) return null;
        return saveBase + ".rtc";
    }
    
    private static String getCheatFilePathInternal(String romPath, boolean redirectDir) {
    	if (romPath == null) return null;
        String saveBase = getROMSaveBasePath(romPath, DIR_CHEAT, redirectDir);
        if (saveBase == null) return null;
        return saveBase + ".cht";
    }

    /**
     * Uses the current redirect flag; order is state, image, save, RTC.
     */
    public static ArrayList<String> getAutoSaveStateFileList(String romPath) {
    	ArrayList<String> files = new ArrayList<String>();
    	files.add(getAutoSaveStatePath(romPath));
    	files.add(getAutoSaveBitmapPath(romPath));
    	files.add(getSaveFilePath(romPath));
    	files.add(getRtcFilePath(romPath));
       	return files;
    }

    public static ArrayList<String> getPrevAutoSaveStateFileList(String romPath) {
    	ArrayList<String> files = new ArrayList<String>();
    	// The previous copies are the current paths with a trailing "0", e.g. ".jfa0"; the getters
    	// below rely on state at index 0 and image at index 1.
    	files.add(getAutoSaveStatePath(romPath) + "0");
    	files.add(getAutoSaveBitmapPath(romPath) + "0");
    	files.add(getSaveFilePath(romPath) + "0");
    	files.add(getRtcFilePath(romPath) + "0");
       	return files;
    }

    public static String getPrevAutoSaveStatePath(String romPath) {
    	return getPrevAutoSaveStateFileList(romPath).get(0);
    }

    public static String getPrevAutoSaveBitmapPath(String romPath) {
    	return getPrevAutoSaveStateFileList(romPath).get(1);
    }

    public static String getUndoSaveStatePath(Context context, String romPath) {
    	String saveBase = EmuEngine.getROMSaveBasePath(romPath);
		String name = getName(saveBase);
    	// Undo files live in the app cache directory whatever the redirect flag, named from the
    	// last component of the save base.
    	return context.getCacheDir() + "/" + name + ".undo.jfa";
    }

    public static String getUndoSaveStateBitmapPath(Context context, String romPath) {
    	String saveBase = EmuEngine.getROMSaveBasePath(romPath);
		String name = getName(saveBase);
    	return context.getCacheDir() + "/" + name + ".undo.jsa";
    }
    
    private static String getName(String path) {
		// Only '/' is treated as a separator.
		int index = path.lastIndexOf('/');
		if (index == -1)	       // no separator: the path is already a bare name
			return path;
		return path.substring(index + 1, path.length());
    }
}
