/*
 * Wraps the native SfcEngine with the calls that need an Android Context. openROM first
 * initializes the engine with the bytes of the APK's first signature and the size of its
 * certificate entry. It shows a Toast when that init returns false and opens the ROM either way.
 * closeROM closes the ROM and then releases the engine. As a subclass it also exposes SfcEngine's
 * static natives, such as EmuEngine.isOpened, and it repeats SfcEngine's constants under EMU
 * names.
 */
package com.dormevex.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

//----------------------------------------------------------------------
// エミュレータエンジン呼び出し
//----------------------------------------------------------------------
public final class EmuEngine
	extends SfcEngine
{
	/**
	 * These hold the same values as the SFC constants they copy, so change them only in SfcEngine.
	 */
	public static final int EMU_FRAME_UPDATE_ERROR    = SFC_FRAME_UPDATE_ERROR;
	public static final int EMU_FRAME_UPDATE_GRAPHIC  = SFC_FRAME_UPDATE_GRAPHIC;
	public static final int EMU_FRAME_UPDATE_SOUND    = SFC_FRAME_UPDATE_SOUND;
	public static final int EMU_FRAME_LICENSE_ERROR   = SFC_FRAME_LICENSE_ERROR;

	/**
	 * Each button flag is a separate bit; SfcEngine shows how pad 2 maps onto pad 1.
	 */
	public static final int EMU_PAD1_BUTTON_PRESS_A      = SFC_PAD1_BUTTON_PRESS_A;
	public static final int EMU_PAD1_BUTTON_PRESS_B      = SFC_PAD1_BUTTON_PRESS_B;
	public static final int EMU_PAD1_BUTTON_PRESS_X      = SFC_PAD1_BUTTON_PRESS_X;
	public static final int EMU_PAD1_BUTTON_PRESS_Y      = SFC_PAD1_BUTTON_PRESS_Y;
	public static final int EMU_PAD1_BUTTON_PRESS_L      = SFC_PAD1_BUTTON_PRESS_L;
	public static final int EMU_PAD1_BUTTON_PRESS_R      = SFC_PAD1_BUTTON_PRESS_R;
	public static final int EMU_PAD1_BUTTON_PRESS_UP     = SFC_PAD1_BUTTON_PRESS_UP;
	public static final int EMU_PAD1_BUTTON_PRESS_DOWN   = SFC_PAD1_BUTTON_PRESS_DOWN;
	public static final int EMU_PAD1_BUTTON_PRESS_LEFT   = SFC_PAD1_BUTTON_PRESS_LEFT;
	public static final int EMU_PAD1_BUTTON_PRESS_RIGHT  = SFC_PAD1_BUTTON_PRESS_RIGHT;
	public static final int EMU_PAD1_BUTTON_PRESS_START  = SFC_PAD1_BUTTON_PRESS_START;
	public static final int EMU_PAD1_BUTTON_PRESS_SELECT = SFC_PAD1_BUTTON_PRESS_SELECT;

	public static final int EMU_PAD2_BUTTON_PRESS_A      = SFC_PAD2_BUTTON_PRESS_A;
	public static final int EMU_PAD2_BUTTON_PRESS_B      = SFC_PAD2_BUTTON_PRESS_B;
	public static final int EMU_PAD2_BUTTON_PRESS_X      = SFC_PAD2_BUTTON_PRESS_X;
	public static final int EMU_PAD2_BUTTON_PRESS_Y      = SFC_PAD2_BUTTON_PRESS_Y;
	public static final int EMU_PAD2_BUTTON_PRESS_L      = SFC_PAD2_BUTTON_PRESS_L;
	public static final int EMU_PAD2_BUTTON_PRESS_R      = SFC_PAD2_BUTTON_PRESS_R;
	public static final int EMU_PAD2_BUTTON_PRESS_UP     = SFC_PAD2_BUTTON_PRESS_UP;
	public static final int EMU_PAD2_BUTTON_PRESS_DOWN   = SFC_PAD2_BUTTON_PRESS_DOWN;
	public static final int EMU_PAD2_BUTTON_PRESS_LEFT   = SFC_PAD2_BUTTON_PRESS_LEFT;
	public static final int EMU_PAD2_BUTTON_PRESS_RIGHT  = SFC_PAD2_BUTTON_PRESS_RIGHT;
	public static final int EMU_PAD2_BUTTON_PRESS_START  = SFC_PAD2_BUTTON_PRESS_START;
	public static final int EMU_PAD2_BUTTON_PRESS_SELECT = SFC_PAD2_BUTTON_PRESS_SELECT;

	public static final int EMU_BITMAP_TYPE_CUR    = SFC_BITMAP_TYPE_CUR;
	public static final int EMU_BITMAP_TYPE_DEF    = SFC_BITMAP_TYPE_DEF;
	public static final int EMU_BITMAP_TYPE_MIN    = SFC_BITMAP_TYPE_MIN;
	public static final int EMU_BITMAP_TYPE_MAX    = SFC_BITMAP_TYPE_MAX;
	public static final int EMU_BITMAP_FORMAT_RGB565   = SFC_BITMAP_FORMAT_RGB565;
	public static final int EMU_BITMAP_FORMAT_RGBA8888 = SFC_BITMAP_FORMAT_RGBA8888;

	//------------------------------------------------------------
	// 署名と証明書サイズを調べる
	//------------------------------------------------------------
	private static byte[] getSignature(Context context) {
		byte[] signature = null;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// This returns null when there are no signatures, and also on any exception. Only the
			// first signature's bytes are used.
			if (info.signatures.length == 0) return null;
			signature = info.signatures[0].toByteArray();
		} catch (Exception e) {
		}
		return signature;
	}

	private static long getCertSize(Context context) {
		final String CERT_FILENAME = "META-INF/CERT.RSA";
		byte[] buf = new byte[2048];
		// This stays 0 when the entry is absent or anything fails, so 0 also means not found.
		long certSize = 0;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			// The installed APK is read as a zip archive from its source path.
			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(info.applicationInfo.sourceDir)));
			ZipEntry zent;
			while ((zent = zin.getNextEntry()) != null) {
				if (zent.isDirectory()) continue;
				String filename = zent.getName();
				// The entry name must match exactly, including case.
				if (filename.equals(CERT_FILENAME)) {
					int size;
					// read returns -1 at the end of the current entry, so this sums the entry's
					// uncompressed bytes in chunks of up to 2048. A 3000-byte entry gives 2048,
					// then 952, for a total of 3000.
					while ((size = zin.read(buf)) != -1) {
						certSize += size;
					}
					break;
				}
			}
			zin.close();
		} catch (Exception e) {
		}
		return certSize;
	}

	//------------------------------------------------------------
	// ROMファイルを開く
	//------------------------------------------------------------
	public static boolean openROM(Context context, String romPath, String romNameExt) {
		// A false result only shows the warning, and the ROM is opened below regardless. The
		// signature and certificate size are worked out again on every call.
		if (!SfcEngine.initEngine(getSignature(context), getCertSize(context))) {
			String msg = "invalid apk (cracked apk?)\nThis app will stop after a minute.";
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}
		return SfcEngine.openROM(romPath, romNameExt);
	}

	//------------------------------------------------------------
	// ROM ファイルを閉じる
	//------------------------------------------------------------
	public static void closeROM() {
		// The ROM is closed before the engine is released, the reverse of openROM's init-then-open
		// order.
		SfcEngine.closeROM();
		SfcEngine.uninitEngine();
	}

	//------------------------------------------------------------
	// ROM ファイル完全パス取得
	//------------------------------------------------------------
	public static String getROMFullPath() {
		if (!isOpened()) return null;
		// The two parts are joined with nothing between them, so the result is a full path only if
		// getROMPath ends with a separator.
		return getROMPath() + getROMNameExt();
	}
}
