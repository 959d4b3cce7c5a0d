package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johnsnes.R;

/**
 * Paces the emulation thread to EmuEngine.getFrameRate() times the speed, and decides per frame
 * whether the picture is drawn and the sound written. The frame-skip preference is the count of
 * frames skipped after each drawn one; -1 skips automatically when late, and -2, the power-saving
 * mode, draws at most every other frame and skips more when late. The clock is the master: the
 * audio backlog only adds a wait of at most one frame, and a device that reports no progress is
 * left out, so pacing never stalls on it.
 */
public class FrameSkipHelper {
	public static final int PREF_FRAME_SKIP = R.string.pref_key_graphics_frame_skip;
	public static final int DEF_FRAME_SKIP = -1;

	private static final int FRAME_SKIP_AUTO = -1;
	private static final int FRAME_SKIP_AUTO_POWERSAVE = -2;
	// Most frames skipped in a row by the automatic modes
	private static final int AUTO_SKIP_MAX = 4;
	// Frames late before the time base is moved instead of catching up
	private static final int MAX_LATE_FRAMES = 8;
	// Audio backlog, in frames, above which the thread waits for the device
	private static final int AUDIO_HIGH_FRAMES = 6;
	// Frames in a row with no device progress before the backlog is written off
	private static final int AUDIO_NO_PROGRESS_LIMIT = 2;

	private Activity mActivity = null;
	private FrameLayout mFrame = null;
	private TextView mFpsView = null;
	private EmuAudio mAudio = null;

	private volatile float mSpeed = 1.0f;
	private volatile boolean mResetRequest = true;
	private int mFrameSkip = DEF_FRAME_SKIP;
	private float mFrameRate = 60.0f;

	// Timing (emulation thread only)
	private long mBaseTime = 0;
	private long mFrameCount = 0;
	private long mStartTime = 0;
	private boolean mLate = false;
	private int mSkipped = 0;
	private boolean mDrawFrame = true;
	private boolean mWriteAudio = true;
	private int mLastBuffered = 0;
	private int mNoProgressCount = 0;

	// Frame-rate readout
	private long mFpsTime = 0;
	private int mFpsDrawn = 0;
	private int mFpsFrames = 0;

	public FrameSkipHelper(Activity activity, FrameLayout frame) {
		mActivity = activity;
		mFrame = frame;
	}

	public static void setDefaultPreferences(Context context) {
		EmuPreferences.setDefInt(context, PREF_FRAME_SKIP, DEF_FRAME_SKIP);
	}

	//------------------------------------------------------------
	// 初期化
	//------------------------------------------------------------
	public void init(Context context, EmuAudio audio) {
		mFrameSkip = EmuPreferences.getInt(context, PREF_FRAME_SKIP, DEF_FRAME_SKIP);
		mFrameRate = EmuEngine.getFrameRate();
		if (mFrameRate <= 0.0f)
			mFrameRate = 60.0f;
		mAudio = audio;
		mAudio.setSpeed(mSpeed);

		removeFpsView();
		if (EmuPreferences.isDebugEnabled(context)) {
			mFpsView = new TextView(context);
			mFpsView.setTextColor(Color.WHITE);
			mFpsView.setBackgroundColor(0x80000000);
			mFpsView.setTextSize(12.0f);
			updateLayout();
		}
		reset();
	}

	public void uninit() {
		removeFpsView();
		mAudio = null;
	}

	private void removeFpsView() {
		if (mFpsView != null) {
			mFrame.removeView(mFpsView);
			mFpsView = null;
		}
	}

	// Timing starts again at the next frame, so paused time is not counted as lag
	public void reset() {
		mResetRequest = true;
	}

	//------------------------------------------------------------
	// フレームレート表示の配置 (左上、最前面)
	//------------------------------------------------------------
	public void updateLayout() {
		if (mFpsView == null)
			return;
		mFrame.removeView(mFpsView);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		mFrame.addView(mFpsView, params);
	}

	public void sleep(int ms) {
		try {
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {
		}
	}

	public float getSpeed() {
		return mSpeed;
	}

	public void setSpeed(float speed) {
		mSpeed = speed;
		if (mAudio != null)
			mAudio.setSpeed(speed);
		mResetRequest = true;
	}

	public boolean shouldDrawFrame() {
		return mDrawFrame;
	}

	public boolean shouldWriteAudio() {
		return mWriteAudio;
	}

	private long getFramePeriod() {
		return (long) (1000000000.0 / (mFrameRate * mSpeed));
	}

	//------------------------------------------------------------
	// フレーム開始 (描画・音声出力の判定)
	//------------------------------------------------------------
	public void notifyStartFrame() {
		long now = System.nanoTime();
		if (mResetRequest) {
			mResetRequest = false;
			mBaseTime = now;
			mFrameCount = 0;
			mLate = false;
			mSkipped = 0;
			mLastBuffered = 0;
			mNoProgressCount = 0;
			mFpsTime = now;
			mFpsDrawn = 0;
			mFpsFrames = 0;
			if (mAudio != null)
				mAudio.resetBufferingSamples();
		}
		mStartTime = now;

		int minSkip;
		int maxSkip;
		switch (mFrameSkip) {
		case FRAME_SKIP_AUTO:
			minSkip = 0;
			maxSkip = AUTO_SKIP_MAX;
			break;
		case FRAME_SKIP_AUTO_POWERSAVE:
			minSkip = 1;
			maxSkip = AUTO_SKIP_MAX;
			break;
		default:
			minSkip = Math.max(mFrameSkip, 0);
			maxSkip = minSkip;
			break;
		}
		mDrawFrame = (mSkipped >= maxSkip) || (mSkipped >= minSkip && !mLate);
		mSkipped = mDrawFrame ? 0 : mSkipped + 1;

		// Above normal speed only one frame's sound in every ceil(speed) frames is written, so
		// the device is not what holds the thread back.
		int audioStep = (mSpeed > 1.0f) ? (int) Math.ceil(mSpeed) : 1;
		mWriteAudio = (mFrameCount % audioStep) == 0;
	}

	//------------------------------------------------------------
	// フレーム終了 (待ち合わせ)
	//------------------------------------------------------------
	public void notifyEndFrame(int state) {
		if (state < 0)
			return;

		long period = getFramePeriod();
		long audioWait = 0;
		long extraWait = 0;
		if (mAudio != null) {
			audioWait = mAudio.getWaitNanoTime();
			if (mWriteAudio)
				extraWait = getAudioWait(period);
		}

		mFrameCount++;
		if (mDrawFrame)
			mFpsDrawn++;
		mFpsFrames++;

		long now = System.nanoTime();
		long target = mBaseTime + mFrameCount * period;
		// Time blocked in the audio write is the device's pace, not work that skipping would save.
		mLate = (now - audioWait) > target;

		if (now - target > period * MAX_LATE_FRAMES) {
			// Too far behind to catch up: start the time base again from here.
			mBaseTime = now;
			mFrameCount = 0;
			target = now;
		}

		long wait = (target - now) + extraWait;
		if (wait > 0) {
			if (extraWait > 0)
				mBaseTime += extraWait;
			try {
				Thread.sleep(wait / 1000000, (int) (wait % 1000000));
			}
			catch (InterruptedException e) {
			}
		}

		updateFps(System.nanoTime());
	}

	/**
	 * Extra wait, at most one frame period, while the device holds more than AUDIO_HIGH_FRAMES of
	 * sound. When the backlog grows by a whole frame several frames in a row the device is making
	 * no progress: its count is written off and no wait is added.
	 */
	private long getAudioWait(long period) {
		long samplesPerFrame = mAudio.getSamplesPerFrame();
		if (samplesPerFrame <= 0)
			return 0;
		int buffered = mAudio.getBufferingSamples();
		if (buffered >= mLastBuffered + samplesPerFrame)
			mNoProgressCount++;
		else
			mNoProgressCount = 0;
		mLastBuffered = buffered;

		if (mNoProgressCount > AUDIO_NO_PROGRESS_LIMIT) {
			mAudio.resetBufferingSamples();
			mLastBuffered = 0;
			mNoProgressCount = 0;
			return 0;
		}

		long high = samplesPerFrame * AUDIO_HIGH_FRAMES;
		if (buffered <= high)
			return 0;
		long samplesPerSec = (long) (samplesPerFrame * mFrameRate);
		long wait = (buffered - high) * 1000000000L / samplesPerSec;
		return Math.min(wait, period);
	}

	//------------------------------------------------------------
	// フレームレート表示の更新 (1 秒ごと)
	//------------------------------------------------------------
	private void updateFps(long now) {
		if (mFpsView == null)
			return;
		long elapsed = now - mFpsTime;
		if (elapsed < 1000000000L)
			return;
		final String text = String.format("%.1f / %.1f fps", mFpsDrawn * 1.0e9 / elapsed, mFpsFrames * 1.0e9 / elapsed);
		mFpsTime = now;
		mFpsDrawn = 0;
		mFpsFrames = 0;
		final TextView view = mFpsView;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.setText(text);
			}
		});
	}
}
