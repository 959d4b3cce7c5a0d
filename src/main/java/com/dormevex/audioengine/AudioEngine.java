/*
 * Static JNI bridge to a native library that plays PCM audio and time-stretches 16-bit PCM; the
 * Java class keeps no state of its own, so every setting and buffer queue lives on the native
 * side. The static block loads the library once, when the class is first used. Output is set up
 * with openOutput and driven by play, write and the other controls; stretching has its own open,
 * set and close calls, separate from output.
 */
package com.dormevex.audioengine;

import java.nio.ByteBuffer;

//----------------------------------------------------------------------
// ネイティブ音声出力とタイムストレッチ
//----------------------------------------------------------------------
public class AudioEngine {
	/**
	 * Name passed to System.loadLibrary, which Android maps to libaudioengine.so.
	 */
	private static final String LIBNAME = "audioengine";

	static {
		// A missing library shows up as UnsatisfiedLinkError at the first native call.
		try {
			// Swallowing the error keeps the class itself loadable, so code that never calls a
			// native method still runs.
			System.loadLibrary(LIBNAME);
		} catch (UnsatisfiedLinkError e) {
		}
	}

	//------------------------------------------------------------
	// 出力を開く・閉じる(bufferCount 個のバッファを順に再生)
	//------------------------------------------------------------
	public static native boolean openOutput(int rate, int channels, int bufferCount);
	public static native void closeOutput();

	//------------------------------------------------------------
	// 再生・一時停止・停止・キューの破棄
	//------------------------------------------------------------
	public static native void play();
	public static native void pause();
	public static native void stop();
	public static native void flush();

	//------------------------------------------------------------
	// 音量(0-100)
	//------------------------------------------------------------
	public static native void setVolume(int volume);

	//------------------------------------------------------------
	// バッファを書き込む(キューが一杯なら空くまで待つ)
	//------------------------------------------------------------
	public static native void write(ByteBuffer buffer, int length);

	//------------------------------------------------------------
	// 再生待ちのバッファ数を調べる
	//------------------------------------------------------------
	public static native int getBufferingCount();

	//------------------------------------------------------------
	// タイムストレッチ
	//------------------------------------------------------------
	public static native void audioStretchOpen(int channels, int rate);
	public static native void audioStretchSetStretch(float stretch);
	public static native void audioStretchClose();

	//------------------------------------------------------------
	// 16bit PCM を伸長する(戻り値は新しいバイト数)
	//------------------------------------------------------------
	public static native int audioStretchProcess(int channels, byte[] buffer, int length);
	/**
	 * Same contract as the array form but reads a ByteBuffer; as the stretched size can differ
	 * from length, callers must use the returned count.
	 */
	public static native int audioStretchProcessDirect(int channels, ByteBuffer buffer, int length);
}
