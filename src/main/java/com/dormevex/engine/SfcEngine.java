/*
 * Declares the native emulator interface as static methods, along with the integer constants
 * passed to and from it. The static initializer loads the library by name when the class is
 * initialized. If that fails, loadLib(Context) can load it from a fixed path under the app's data
 * directory, and the loadLib flag makes that call a no-op once loading has succeeded. Every other
 * method is native, so the library must be loaded before any of them is called.
 */
package com.dormevex.engine;

import android.content.Context;
import android.graphics.Bitmap;

import java.nio.ByteBuffer;

//----------------------------------------------------------------------
// エミュレータエンジン呼び出し
//----------------------------------------------------------------------
public class SfcEngine {
	/**
	 * System.loadLibrary maps this name to the platform file name, libsfcengine.so on Android,
	 * which is the same name loadLib builds by hand.
	 */
	private static final String LIBNAME = "sfcengine";
	/**
	 * This is true once the library has loaded by either route, and false after a failed static
	 * load.
	 */
	private static boolean loadLib = false;

	/**
	 * These are frame result codes: the error codes are negative and the update codes positive.
	 */
	public static final int SFC_FRAME_UPDATE_ERROR    = -1;
	public static final int SFC_FRAME_UPDATE_GRAPHIC  = 1;
	public static final int SFC_FRAME_UPDATE_SOUND    = 2;
	public static final int SFC_FRAME_LICENSE_ERROR   = -100;

	/**
	 * Pad 1 uses the low 12 bits, one bit per button, so flags can be OR-ed into one mask. For
	 * example, A with START gives 0x00000009.
	 */
	public static final int SFC_PAD1_BUTTON_PRESS_A      = 0x00000001;
	public static final int SFC_PAD1_BUTTON_PRESS_B      = 0x00000002;
	public static final int SFC_PAD1_BUTTON_PRESS_X      = 0x00000400;
	public static final int SFC_PAD1_BUTTON_PRESS_Y      = 0x00000800;
	public static final int SFC_PAD1_BUTTON_PRESS_L      = 0x00000100;
	public static final int SFC_PAD1_BUTTON_PRESS_R      = 0x00000200;
	public static final int SFC_PAD1_BUTTON_PRESS_UP     = 0x00000010;
	public static final int SFC_PAD1_BUTTON_PRESS_DOWN   = 0x00000020;
	public static final int SFC_PAD1_BUTTON_PRESS_LEFT   = 0x00000040;
	public static final int SFC_PAD1_BUTTON_PRESS_RIGHT  = 0x00000080;
	public static final int SFC_PAD1_BUTTON_PRESS_START  = 0x00000008;
	public static final int SFC_PAD1_BUTTON_PRESS_SELECT = 0x00000004;

	/**
	 * Pad 2 is pad 1 shifted left by 12 bits, button for button. Pad 1 A is 0x1 and pad 2 A is
	 * 0x1000; pad 1 X is 0x400 and pad 2 X is 0x400000. Both pads therefore fit in one int mask
	 * without overlapping.
	 */
	public static final int SFC_PAD2_BUTTON_PRESS_A      = 0x00001000;
	public static final int SFC_PAD2_BUTTON_PRESS_B      = 0x00002000;
	public static final int SFC_PAD2_BUTTON_PRESS_X      = 0x00400000;
	public static final int SFC_PAD2_BUTTON_PRESS_Y      = 0x00800000;
	public static final int SFC_PAD2_BUTTON_PRESS_L      = 0x00100000;
	public static final int SFC_PAD2_BUTTON_PRESS_R      = 0x00200000;
	public static final int SFC_PAD2_BUTTON_PRESS_UP     = 0x00010000;
	public static final int SFC_PAD2_BUTTON_PRESS_DOWN   = 0x00020000;
	public static final int SFC_PAD2_BUTTON_PRESS_LEFT   = 0x00040000;
	public static final int SFC_PAD2_BUTTON_PRESS_RIGHT  = 0x00080000;
	public static final int SFC_PAD2_BUTTON_PRESS_START  = 0x00008000;
	public static final int SFC_PAD2_BUTTON_PRESS_SELECT = 0x00004000;

	/**
	 * The four bitmap type codes run from 0 to 3 in the order CUR, DEF, MIN, MAX, and EmuEngine
	 * exposes the same values.
	 */
	public static final int SFC_BITMAP_TYPE_CUR    = 0;
	public static final int SFC_BITMAP_TYPE_DEF    = 1;
	public static final int SFC_BITMAP_TYPE_MIN    = 2;
	public static final int SFC_BITMAP_TYPE_MAX    = 3;

	/**
	 * These are two pixel format codes: RGB565 uses 2 bytes per pixel and RGBA8888 uses 4.
	 */
	public static final int SFC_BITMAP_FORMAT_RGB565   = 0;
	public static final int SFC_BITMAP_FORMAT_RGBA8888 = 1;

	/**
	 * This does nothing once the library is loaded, which is always the case after a successful
	 * static load, because class initialization runs before this method can be called.
	 */
	public static void loadLib(Context context) {
		if (loadLib) return;
		// Loads the library by absolute path from the app's lib directory under /data/data. If
		// System.load throws, the flag stays false and the error reaches the caller.
		System.load("/data/data/" + context.getPackageName() + "/lib/lib" + LIBNAME + ".so");
		loadLib = true;
	}

	static {
		// The UnsatisfiedLinkError is caught so class initialization still completes, leaving
		// loadLib(Context) as the fallback.
		try {
			System.loadLibrary(LIBNAME);
			loadLib = true;
		} catch (UnsatisfiedLinkError e) {
			// Marks the static load as failed, so a later loadLib(Context) call tries the explicit
			// path.
			loadLib = false;
		}
	}

	//------------------------------------------------------------
	// エンジンの初期化と開放(署名の確認に使用)
	//------------------------------------------------------------
	public static native boolean initEngine(byte[] signature, long certSize);
	/**
	 * EmuEngine.closeROM calls this after closeROM, pairing it with the initEngine call made in
	 * each EmuEngine.openROM.
	 */
	public static native void uninitEngine();

	//------------------------------------------------------------
	// エミュレートスレッドの設定
	//------------------------------------------------------------
	public static native void setEmulationThread();

	//------------------------------------------------------------
	// ROM ファイルを開く
	//------------------------------------------------------------
	public static native boolean openROM(String romPath, String romNameExt);

	//------------------------------------------------------------
	// ROM ファイルを閉じる
	//------------------------------------------------------------
	public static native void closeROM();

	//------------------------------------------------------------
	// 内部 RAM を保存する
	//------------------------------------------------------------
	public static native void flushSaveRAM();

	//------------------------------------------------------------
	// 開いている ROM のパスを調べる
	//------------------------------------------------------------
	public static native String getROMPath();

	//------------------------------------------------------------
	// 指定パスの ROM のベースパスを調べる
	//------------------------------------------------------------
	public static native String getROMSaveBasePath(String path);

	//------------------------------------------------------------
	// 開いている ROM のファイル名を調べる
	//------------------------------------------------------------
	public static native String getROMName();

	//------------------------------------------------------------
	// 開いている ROM のファイル名拡張子を調べる
	//------------------------------------------------------------
	public static native String getROMNameExt();

	//------------------------------------------------------------
	// 指定パスの ROM サイズを調べる
	//------------------------------------------------------------
	public static native int getROMSize(String path);

	//------------------------------------------------------------
	// 開いている ROM の CRC を調べる
	//------------------------------------------------------------
	public static native int getROMCRC();

	//------------------------------------------------------------
	// ROM のチェック
	//------------------------------------------------------------
	public static native boolean isROM(String filename);

	//------------------------------------------------------------
	// ROM の有無
	//------------------------------------------------------------
	public static native boolean isOpened();

	//------------------------------------------------------------
	// 開いている ROM のフレームレートを調べる
	//------------------------------------------------------------
	public static native float getFrameRate();

	//------------------------------------------------------------
	// リセットを掛ける
	//------------------------------------------------------------
	public static native void reset();

	//------------------------------------------------------------
	// 1フレーム処理する
	//------------------------------------------------------------
	public static native int doFrameDirect2(int buttons, ByteBuffer buffer, ByteBuffer soundBuffer, int soundSampleLength);

	//------------------------------------------------------------
	// 1フレーム処理する
	//------------------------------------------------------------
	public static native int doFrameDirect(int buttons, ByteBuffer buffer, byte[] soundBuffer, int soundSampleLength);

	//------------------------------------------------------------
	// ステートを保存する
	//------------------------------------------------------------
	public static native boolean saveState(String path);

	//------------------------------------------------------------
	// ステートをロードする
	//------------------------------------------------------------
	public static native boolean loadState(String path);

	//------------------------------------------------------------
	// ステートの画像を取得する
	//------------------------------------------------------------
	public static native boolean getStateBitmap(String path, Bitmap bitmap);

	//------------------------------------------------------------
	// 音声の有効・無効を設定する
	//------------------------------------------------------------
	public static native void setSoundEnabled(boolean enable);

	//------------------------------------------------------------
	// サウンドの周波数とチャンネル数を調べる
	//------------------------------------------------------------
	public static native int getSoundSampleRate();
	public static native int getSoundChannels();

	//------------------------------------------------------------
	// サウンドバッファのサイズを調べる
	//------------------------------------------------------------
	public static native int getSoundBufferLength();

	//------------------------------------------------------------
	// 前回のサウンド処理量を調べる
	//------------------------------------------------------------
	public static native int getSoundLastWrittenSize();

	//------------------------------------------------------------
	// チートコードの有効性を調べる
	//------------------------------------------------------------
	public static native boolean isValidCheatCode(String cheatcode);

	//------------------------------------------------------------
	// チートコードを(追加)セットする
	//------------------------------------------------------------
	public static native boolean addCheatCode(String cheatcode);

	//------------------------------------------------------------
	// チートコードをクリアする
	//------------------------------------------------------------
	public static native void clearCheatCode();

	//------------------------------------------------------------
	// テクスチャを Bitmap に転送する
	//------------------------------------------------------------
	public static native boolean convertTexBufToBitmap(ByteBuffer texbuf, Bitmap bitmap);

	//------------------------------------------------------------
	// ビットマップのサイズを調べる
	//------------------------------------------------------------
	public static native int getBitmapWidth(int type);
	public static native int getBitmapHeight(int type);
}
