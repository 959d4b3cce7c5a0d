/*
 * Overlays a clock in the bottom-left corner and a battery percentage in the bottom-right corner
 * of a given FrameLayout. The constructor creates and places both text views. onCreate starts a
 * Handler loop that refreshes the time every 5 seconds and registers a receiver for battery
 * broadcasts. onDestroy must receive the same context to unregister that receiver and stop the
 * loop. mHandler exists only after onCreate, so updateTime must not run before it.
 */
package com.dormevex.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

public class InfoViews {
	/**
	 * With alpha 224, gray 192 gives slightly translucent light-gray text.
	 */
	private static final int COLOR_GRAY = 192;
	private static final int COLOR_ALPHA = 224;

	private TextView mTextViewClock;
	private TextView mTextViewBattery;
	private Handler mHandler;
	private DateFormat mTimeFormat = null;
	/**
	 * -1 means no valid reading yet, and the battery text stays blank until one arrives.
	 */
	private int mBatteryLevel = -1;

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reports with no battery present or with unknown status are skipped, and the last
			// shown percentage is kept.
			if (!intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) return;
			if (!intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)) return;
			if (intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_UNKNOWN) return;

			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// Computed in float, then truncated: level 2 on scale 3 gives 66. If level is missing,
			// -1 on scale 100 gives -1, which updateBatteryPercent ignores.
			mBatteryLevel = (int) (level * 100.0f / scale);
			updateBatteryPercent();
		}
	};

	public InfoViews(Context context, float density, FrameLayout layout) {
		mTimeFormat = android.text.format.DateFormat.getTimeFormat(context);

		mTextViewClock = new TextView(context);
		mTextViewClock.setGravity(Gravity.LEFT);
		mTextViewClock.setTextColor(Color.argb(COLOR_ALPHA, COLOR_GRAY, COLOR_GRAY, COLOR_GRAY));

		mTextViewBattery = new TextView(context);
		mTextViewBattery.setGravity(Gravity.RIGHT);
		mTextViewBattery.setTextColor(Color.argb(COLOR_ALPHA, COLOR_GRAY, COLOR_GRAY, COLOR_GRAY));

		// On displays with rounded corners, each view is pushed 16dp, scaled by density, away from
		// its side edge.
		boolean useCornerMargin = EmuEnvironment.hasRoundedCornersDisplay(context);

		FrameLayout.LayoutParams clockParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		clockParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
		if (useCornerMargin) clockParams.leftMargin = (int) (16.0f * density);
		layout.addView(mTextViewClock, clockParams);

		FrameLayout.LayoutParams batteryParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		batteryParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		if (useCornerMargin) batteryParams.rightMargin = (int) (16.0f * density);
		layout.addView(mTextViewBattery, batteryParams);
	}

	/**
	 * オブジェクトの生成を行う
	 */
	public void onCreate(Context context) {
		// This Handler is bound to the looper of the thread that calls onCreate, so updateTime
		// runs on that thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				updateTime();
			}
		};

		mTextViewClock.setText("");
		mTextViewBattery.setText("");

		updateTime();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
		// battery state right away.
		context.registerReceiver(mBroadcastReceiver, filter);
	}

	/**
	 * オブジェクトの破棄を行う
	 */
	public void onDestroy(Context context) {
		context.unregisterReceiver(mBroadcastReceiver);
		// Stops the clock's self-rescheduling update.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * 表示・非表示を設定する
	 */
	public void setVisibility(int visibility) {
		mTextViewClock.setVisibility(visibility);
		mTextViewBattery.setVisibility(visibility);
	}

	/**
	 * 時刻の更新を行う
	 */
	private void updateTime() {
		// 現在時刻を取得する
		Date date = new Date();
		mTextViewClock.setText(mTimeFormat.format(date));

		// タイマーを設定する
		mHandler.sendMessageDelayed(new Message(), 5000);
	}

	/**
	 * バッテリーの残量の更新を行う
	 */
	private void updateBatteryPercent() {
		if (mBatteryLevel == -1) return;

		// バッテリーの残量を設定する
		mTextViewBattery.setText(mBatteryLevel + "%");
	}
}
