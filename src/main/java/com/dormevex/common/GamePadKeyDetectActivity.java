/*
 * Waits for one button press on a gamepad and returns its key code, device name and descriptor to
 * the caller. It closes without a result after 15 seconds or when the screen is touched. The
 * caller passes the name, descriptor and MOGA flag of the device being mapped, plus a position
 * that is returned unchanged so the caller knows which entry to assign. Presses from any other
 * device are rejected with a toast. Presses arrive through onKeyDown or, for MOGA controllers,
 * through MogaHelper callbacks, whose lifecycle calls are forwarded from this activity's lifecycle
 * methods.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevex.johnsnes.R;

public class GamePadKeyDetectActivity extends Activity implements MogaHelper.Callback {

	private TextView mTextViewMsg = null;
	private Handler mHandler = new Handler();	// works on MainThread
	/**
	 * Starts at 15 and drops by one on each one-second tick.
	 */
	private int mRemainSecond = CANCEL_SECONDS;
	
	private String	mDeviceName = "";
	private int		mPosition = -1;
	private boolean	mMoga = false;
	private MogaHelper	mMogaHelper = new MogaHelper();
	private String	mDeviceDescriptor = "";
	
	public static final String INTENT_DEVICENAME	= "DeviceName";
	public static final String INTENT_POSITION		= "Position";
	public static final String INTENT_MOGA			= "Moga";
	public static final String INTENT_KEYCODE 		= "KeyCode";
	public static final String INTENT_DESCRIPTOR	= "Descriptor";
	
	private static final int CANCEL_SECONDS			= 15;

	public static final int MOGA_UNKNOWN			= 0;
	public static final int MOGA_TRUE				= 1;
	public static final int MOGA_FALSE				= -1;
		
	// Activity method
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamepad_keydetect);

		// Registers this activity as the callback before any MOGA event can arrive.
		mMogaHelper.init(this, this);

		// Missing extras become "", so isSameDevice can call isEmpty without a null check.
		mDeviceName = getIntent().getStringExtra(INTENT_DEVICENAME);
		if (mDeviceName == null)	mDeviceName = "";
		mPosition = getIntent().getIntExtra(INTENT_POSITION, -1);
		mMoga = getIntent().getBooleanExtra(INTENT_MOGA, false);
		mDeviceDescriptor = getIntent().getStringExtra(INTENT_DESCRIPTOR);
		if (mDeviceDescriptor == null)	mDeviceDescriptor = "";
		
		mTextViewMsg = (TextView)findViewById(R.id.textView_gamepad_keydetect_msg);
		updateMessage();
		updateTimer();
		
		if (EmuEnvironment.isHoneycombOrLater()) {
			// Clears the home-icon display option from the action bar.
			getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		mMogaHelper.uninit();
		// Stops the countdown of a screen closed early.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onPause() {
		super.onPause();

		mMogaHelper.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		mMogaHelper.onResume();
	}

	private void updateMessage() {
		mTextViewMsg.setText(String.format(getString(R.string.msg_gamepad_keydetect), mRemainSecond));
	}

	// counts down once a second and closes the screen at zero
	private void updateTimer() {
		// Each tick posts a new delayed Runnable. Starting from 15, the message shows 14 after one
		// second, and finish runs on the fifteenth tick when 0 is shown.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mRemainSecond--;
				updateMessage();
				if (mRemainSecond <= 0) {
					finish();
				}
				else {
					updateTimer();
				}
			}
		}, 1000);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Closes without calling setResult, so the caller receives a cancelled result.
		finish();
		return super.onTouchEvent(event);
	}
	
	/**
	 * Rules are applied in order. If the caller gave neither a name nor a descriptor, any device
	 * is accepted; otherwise the MOGA flag must match. Descriptors are compared when both sides
	 * have one, else names when both have one, else the press is rejected. For example, a stored
	 * name "Pad X" with an empty descriptor against an incoming "Pad X" with descriptor "abc"
	 * skips the descriptor step and matches by name.
	 */
	boolean isSameDevice(boolean moga, String deviceName, String deviceDescriptor) {
		if (mDeviceName.isEmpty() && mDeviceDescriptor.isEmpty())	return true;
		if (this.mMoga != moga)										return false;
		
		if (!mDeviceDescriptor.isEmpty() && !deviceDescriptor.isEmpty()) {
			return mDeviceDescriptor.equals(deviceDescriptor);
		}

		if (!mDeviceName.isEmpty() && !deviceName.isEmpty()) {
			return mDeviceName.equals(deviceName);
		}

		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// These system keys go to default handling and are never captured as a mapping.
		if (keyCode == KeyEvent.KEYCODE_HOME
				|| keyCode == KeyEvent.KEYCODE_POWER
				|| keyCode == KeyEvent.KEYCODE_MENU) {
			return super.onKeyDown(keyCode, event);
		}
		
		String deviceName = GamePadDevice.getInputDeviceName(event.getDeviceId());
		String deviceDescriptor = GamePadDevice.getInputDeviceDescriptor(event.getDeviceId());

		// The key is consumed without a result, so the wait continues.
		if (deviceName.isEmpty() && deviceDescriptor.isEmpty())
			return true;	// unknown device
		
		// check Device Name
		if (!isSameDevice(false, deviceName, deviceDescriptor)) {
			Toast.makeText(this, R.string.msg_gamepad_different, Toast.LENGTH_SHORT).show();
			return true;
		}

		Intent intent = new Intent();
		intent.putExtra(INTENT_DEVICENAME, deviceName);
		intent.putExtra(INTENT_POSITION, mPosition);
		intent.putExtra(INTENT_MOGA, false);
		// Returns the Android key code as delivered to onKeyDown.
		intent.putExtra(INTENT_KEYCODE, keyCode);
		intent.putExtra(INTENT_DESCRIPTOR, deviceDescriptor);
		setResult(RESULT_OK, intent);
		finish();

		return true;
	}

	@Override
	public void onMogaKeyUp(int deviceId, String deviceName, int keyCode) {
	}

	@Override
	public void onMogaKeyDown(int deviceId, String deviceName, int keyCode) {
		// check Device Name
		if (!isSameDevice(true, deviceName, "")) {
			Toast.makeText(this, R.string.msg_gamepad_different, Toast.LENGTH_SHORT).show();
			return;
		}

		Intent intent = new Intent();
		intent.putExtra(INTENT_DEVICENAME, deviceName);
		intent.putExtra(INTENT_POSITION, mPosition);
		intent.putExtra(INTENT_MOGA, true);
		// The MOGA key code is stored under INTENT_KEYCODE, and the descriptor is always "".
		intent.putExtra(INTENT_KEYCODE, keyCode);
		intent.putExtra(INTENT_DESCRIPTOR, "");
		
		setResult(RESULT_OK, intent);
		finish();
	}
}
