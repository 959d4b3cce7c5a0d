/*
 * Walks a directory tree depth-first and adds each file that EmuEngine.isROM accepts to a shared
 * list, posting progress to a Handler as it goes. run canonicalizes the root and then calls
 * searchRomFiles, which recurses and skips system, excluded, linked and hidden directories. Each
 * directory visited posts an update-path message, and each new ROM posts an update-count message.
 * Exactly one finished message is posted on every path out of run, and setting mCancel ends the
 * walk early.
 */
package com.dormevex.common;

import android.os.Handler;

import com.dormevex.engine.EmuEngine;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

class SearchRomRunnable implements Runnable {
	/**
	 * The root counts as level 1, so at most 16 nested levels are searched.
	 */
	private static final int PATH_LEVEL_LIMIT = 16;

	public boolean mCancel = false;
	public String mSearchPath = "";

	private String mRomRootDir = null;
	private Handler mHandler = null;
	private ArrayList<String> mRomPathList = null;

	public SearchRomRunnable(String romRootDir, Handler handler, ArrayList<String> romPathList) {
		mRomRootDir = romRootDir;
		mHandler = handler;
		mRomPathList = romPathList;
	}

	public void run() {
		File rootDir;
		try {
			// The root is canonicalized so that it passes isSymbolicLink, which rejects any
			// directory whose absolute and canonical paths differ.
			rootDir = new File(mRomRootDir).getCanonicalFile();
			if (!rootDir.exists() || !rootDir.isDirectory()) {
				mHandler.sendEmptyMessage(RomListActivity.HANDLER_ID_SEARCH_ROM_FINISHED);
				return;
			}
			searchRomFiles(rootDir, 1);
		} catch (Exception e) {
		}
		// 検索終了の通知
		mHandler.sendEmptyMessage(RomListActivity.HANDLER_ID_SEARCH_ROM_FINISHED);
	}

	/**
	 * This is also true for paths holding . or .. parts, and whenever resolving fails, so such
	 * directories are skipped too.
	 */
	boolean isSymbolicLink(File file) {
		try {
			String orig = file.getAbsolutePath();
			String real = file.getCanonicalPath();
			return !orig.equals(real);
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Only an exact path matches, so a directory below one of these is still searched when the
	 * search root itself lies under it.
	 */
	boolean isSystemDir(File file) {
		String[] systemDir = {
			"/system",
			"/data",
			"/root",
			"/proc",
			"/dev",
			"/sys",
			"/cache",
			"/config",
			"/sbin",
			"/acct",
			"/d",
			"/etc",
			"/proc",
			"/mnt",
			"/preload",
			"/vendor",
		};
		try {
			String path = file.getAbsolutePath();
			for (int i = 0; i < systemDir.length; i++) {
				if (path.equals(systemDir[i])) {
					return true;
				}
			}
		} catch (Exception e) {
			return true;
		}
		return false;
	}

	boolean isExclusiveDir(File file) {
		String[] exclusiveDir = {
			"/storage/emulated",
		};
		try {
			String path = file.getAbsolutePath();
			for (int i = 0; i < exclusiveDir.length; i++) {
				if (path.equals(exclusiveDir[i])) {
					return true;
				}
			}
		} catch (Exception e) {
			return true;
		}
		return false;
	}

	boolean isHidden(File file) {
		return file.getName().startsWith(".");
	}

	void searchRomFiles(File targetDir, int level) {
		if (level > PATH_LEVEL_LIMIT) return;
		if (isSystemDir(targetDir)) return;
		if (isExclusiveDir(targetDir)) return;
		if (isSymbolicLink(targetDir)) return;
		if (isHidden(targetDir)) return;
		try {
			mSearchPath = targetDir.getName();
			// 検索中のパスの更新を通知
			mHandler.sendEmptyMessage(RomListActivity.HANDLER_ID_UPDATE_SEARCH_PATH);
			// A directory is kept whatever its name, and a file only if it is a ROM not yet in the
			// list. Once mCancel is set, nothing is kept.
			File[] files = EmuEnvironment.listFiles(targetDir, new FileFilter() {
				public boolean accept(File file) {
					if (mCancel) return false;
					if (file.isDirectory()) return true;
					String filename = file.getPath();
					if (EmuEngine.isROM(filename)) {
						// 既に同じ ROM があれば無視
						if (mRomPathList.indexOf(filename) == -1) return true;
					}
					return false;
				}
			});
			if (files == null) return;
			for (int i = 0; i < files.length; i++) {
				if (mCancel) return;
				File file = files[i].getCanonicalFile();
				// For example, while in /sdcard/roms, a child resolving to /sdcard makes
				// "/sdcard/roms/".startsWith("/sdcard/") true, so it is skipped. A null parent
				// means the file system root.
				if (file.isDirectory()) {
					// A link back to this folder or to one above it would only walk it again.
					if (file.getParent() == null || (targetDir.getPath() + "/").startsWith(file.getPath() + "/"))
						continue;
					searchRomFiles(file, level + 1);
				} else {
					mRomPathList.add(file.getPath());
					// ROM の追加を通知
					mHandler.sendEmptyMessage(RomListActivity.HANDLER_ID_UPDATE_COUNT);
				}
			}
		} catch (Exception e) {
			// A failure abandons only this directory, and the caller's loop goes on with its
			// siblings.
			return;
		}
	}
}
