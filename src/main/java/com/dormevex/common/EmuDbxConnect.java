/*
 * Hands save-file sync off to a separate companion app by launching its components with explicit
 * intents. Each public entry point first asks the package manager whether the companion is
 * installed. The preferences call opens the companion's settings activity, or its market page when
 * it is absent. Download and upload requests build a save-file path list from SaveFileName and
 * send it, along with the ROM path, direction flag and redirect setting, to either an activity
 * that returns a result or a background service. Launch exceptions are caught, so callers see only
 * the boolean return.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;

public class EmuDbxConnect {
	/**
	 * Package name of the companion app, used for the install check and the market link; the
	 * launch intents repeat it as a literal.
	 */
	private static final String DBXSYNC_PACKAGE_NAME = "com.dormevex.dbxsync";
	
	public static final int EMU_UNKNOWN = -1;
	public static final int EMU_NES = 0;
	public static final int EMU_GBC = 1;
	public static final int EMU_GBA = 2;
	public static final int EMU_SNES = 3;
	
	public static final int REQ_CODE_DBXSYNC_PREF = 1000;
	public static final int REQ_CODE_DBXSYNC_DL   = 1001;
	public static final int REQ_CODE_DBXSYNC_UL   = 1001;
	
	public static final String INTENT_EMUINDEX = "EmuIndex";
	public static final String INTENT_ROMPATH = "RomPath";
	public static final String INTENT_PATHLIST = "PathList";
	public static final String INTENT_UPLOAD = "Upload";
	public static final String INTENT_REDIRECTDIR = "RedirectDir";
	
	/**
	 * Returns true only if getApplicationInfo finds the package; a missing package throws, and
	 * that or any other exception yields false.
	 */
	public static boolean isDbxSyncInstalled(Context context)
	{
		boolean ret = false;
		try {
			context.getPackageManager().getApplicationInfo(DBXSYNC_PACKAGE_NAME, PackageManager.GET_META_DATA);
			ret = true;
		} catch (Exception e) {}
		return ret;
	}

	/**
	 * Returns true whenever the companion is installed, whatever showPreferencesInternal reports;
	 * when the companion is absent it opens the market page and returns false.
	 */
	public static boolean showPreferences(Activity activity, int reqCode)
	{
		boolean ret = false;
		if (isDbxSyncInstalled(activity)) {
			showPreferencesInternal(activity, reqCode);
			ret = true;
		} else {
			showMarketInternal(activity);
		}
		return ret;
	}
	
	private static boolean showPreferencesInternal(Activity activity, int reqCode)
	{
		boolean ret = false;
		try {
			Intent intent = new Intent();
			intent.setClassName("com.dormevex.dbxsync", "com.dormevex.dbxsync.DbxSyncPrefActivity");
			intent.putExtra(INTENT_REDIRECTDIR, SaveFileName.isRedirectDir());
			activity.startActivityForResult(intent, reqCode);
			ret = true;
		} catch (Exception e) {}
		return ret;
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK allows starting the view from a Context that is not an activity.
	 */
	private static void showMarketInternal(Context context)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + DBXSYNC_PACKAGE_NAME));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static boolean requestDownload(Activity activity, String filename, int reqCode)
	{
		return requestDlUl(activity, filename, reqCode, false);
	}

	public static boolean requestUpload(Activity activity, String filename, int reqCode)
	{
		return requestDlUl(activity, filename, reqCode, true);
	}
	
	/**
	 * Returns false when the companion is missing, when SaveFileName yields no path list, or when
	 * the launch throws; the transfer outcome arrives later in the caller's onActivityResult under
	 * reqCode.
	 */
	private static boolean requestDlUl(Activity activity, String filename, int reqCode, boolean upload)
	{
		boolean ret = false;
		// The emulator index sent is always EMU_SNES, value 3.
		int emuIndex = EMU_SNES;
		if (isDbxSyncInstalled(activity)) {
			ArrayList<String> pathList = SaveFileName.createSaveFileList(filename);
			if (pathList != null) {
				try {
					Intent intent = new Intent();
					intent.setClassName("com.dormevex.dbxsync", "com.dormevex.dbxsync.DbxDlUlActivity");
					intent.putExtra(INTENT_EMUINDEX, emuIndex);
					intent.putExtra(INTENT_ROMPATH, filename);
					intent.putStringArrayListExtra(INTENT_PATHLIST, pathList);
					intent.putExtra(INTENT_UPLOAD, upload);
					intent.putExtra(INTENT_REDIRECTDIR, SaveFileName.isRedirectDir());
					activity.startActivityForResult(intent, reqCode);
					ret = true;
				} catch (Exception e) {}
			}
		}
		return ret;
	}

	public static boolean requestDownloadAsync(Activity activity, String filename)
	{
		return requestDlUlAsync(activity, filename, false);
	}

	public static boolean requestUploadAsync(Activity activity, String filename)
	{
		return requestDlUlAsync(activity, filename, true);
	}

	/**
	 * Sends the same extras as requestDlUl but starts a service, so no result comes back to the
	 * activity and true means only that startService did not throw.
	 */
	private static boolean requestDlUlAsync(Activity activity, String filename, boolean upload)
	{
		boolean ret = false;
		int emuIndex = EMU_SNES;
		if (isDbxSyncInstalled(activity)) {
			ArrayList<String> pathList = SaveFileName.createSaveFileList(filename);
			if (pathList != null) {
				try {
					Intent intent = new Intent();
					intent.setClassName("com.dormevex.dbxsync", "com.dormevex.dbxsync.DbxDlUlService");
					intent.putExtra(INTENT_EMUINDEX, emuIndex);
					intent.putExtra(INTENT_ROMPATH, filename);
					intent.putStringArrayListExtra(INTENT_PATHLIST, pathList);
					intent.putExtra(INTENT_UPLOAD, upload);
					intent.putExtra(INTENT_REDIRECTDIR, SaveFileName.isRedirectDir());
					activity.startService(intent);
					ret = true;
				} catch (Exception e) {}
			}
		}
		return ret;
	}
}
