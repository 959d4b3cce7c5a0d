package com.dormevex.common;

/**
 * Runs the emulation loop on its own thread: onEmuThreadStart once, then emulateFrame until it
 * returns false or stop is asked, then onEmuThreadExit. isStarted stays true from start until
 * stop, even after the loop has ended by itself, so a stopped thread can be started again.
 */
public class EmuThread {
	public interface Callback {
		void onEmuThreadStart();
		boolean emulateFrame();
		void onEmuThreadExit();
	}

	private Callback mCallback = null;
	private volatile Thread mThread = null;
	private boolean mStarted = false;
	private volatile boolean mStopRequest = false;

	public EmuThread(Callback callback) {
		mCallback = callback;
	}

	//------------------------------------------------------------
	// スレッド開始
	//------------------------------------------------------------
	public synchronized void start() {
		if (mStarted)
			return;
		mStopRequest = false;
		mStarted = true;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				mCallback.onEmuThreadStart();
				while (!mStopRequest) {
					if (!mCallback.emulateFrame())
						break;
				}
				mCallback.onEmuThreadExit();
			}
		}, "EmuThread");
		mThread.start();
	}

	//------------------------------------------------------------
	// スレッド停止(終了まで待つ)
	//------------------------------------------------------------
	public void stop() {
		Thread thread;
		synchronized (this) {
			mStopRequest = true;
			thread = mThread;
		}
		if (thread != null && thread != Thread.currentThread()) {
			boolean interrupted = false;
			while (thread.isAlive()) {
				try {
					thread.join();
				}
				catch (InterruptedException e) {
					interrupted = true;
				}
			}
			if (interrupted)
				Thread.currentThread().interrupt();
		}
		synchronized (this) {
			mThread = null;
			mStarted = false;
		}
	}

	//------------------------------------------------------------
	// 開始済みか (start から stop まで)
	//------------------------------------------------------------
	public synchronized boolean isStarted() {
		return mStarted;
	}

	//------------------------------------------------------------
	// スレッドが動作中か
	//------------------------------------------------------------
	public boolean isAlive() {
		Thread thread = mThread;
		return thread != null && thread.isAlive();
	}
}
