/*
 * Wraps the MOGA controller library and forwards key presses to a Callback on mHandler's thread.
 * init does nothing below Gingerbread or when no Controller instance is returned. It drops the
 * controller if init or setListener throws, which turns pause, resume and uninit into no-ops.
 * onKeyEvent packs the id, product version and key code into a MogaEvent and posts it with the key
 * action as the message's what. onHandleMessage then picks a device name and calls onMogaKeyDown
 * or onMogaKeyUp.
 */
package com.dormevex.common;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

public class MogaHelper implements ControllerListener {
	public static final String NAME_MOGA = "MOGA";
	public static final String NAME_MOGAPRO = "MOGAPRO";

	/**
	 * Set only after the controller's init succeeds; onKeyEvent ignores events while this is null.
	 */
	public Callback mCallback = null;

	private Controller mController = null;
	private Handler mHandler = null;

	/**
	 * Moga機能の初期化を行う
	 */
	public void init(Context context, Callback callback) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) return;

		mController = Controller.getInstance(context);

		if (mController == null) return;

		// The handler is created once and kept across repeated init calls.
		if (mHandler == null) {
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					onHandleMessage(msg);
				}
			};
		}

		try {
			mController.init();
			mController.setListener(this, null);
			mCallback = callback;
		} catch (Exception e) {
			// On failure the controller is released and set to null, so every later call skips it.
			mController.exit();
			mController = null;
		}
	}

	public void uninit() {
		if (mController == null) return;
		mController.exit();
		mController = null;
	}

	public void onPause() {
		if (mController == null) return;
		mController.onPause();
	}

	public void onResume() {
		if (mController == null) return;
		mController.onResume();
	}

	@Override
	public void onKeyEvent(KeyEvent event) {
		if (mCallback == null) return;
		if (mController == null) return;

		MogaEvent mogaEvent = new MogaEvent();
		mogaEvent.id = event.getControllerId();
		mogaEvent.version = mController.getState(Controller.STATE_CURRENT_PRODUCT_VERSION);
		mogaEvent.keyCode = event.getKeyCode();

		// Posting the event moves the callback onto mHandler's thread, the thread that first
		// called init.
		mHandler.sendMessage(mHandler.obtainMessage(event.getAction(), mogaEvent));
	}

	private void onHandleMessage(Message msg) {
		MogaEvent event = (MogaEvent) msg.obj;
		// Version 1 maps to MOGAPRO; any other value maps to MOGA.
		String name = event.version != 1 ? NAME_MOGA : NAME_MOGAPRO;
		// Actions other than down and up are dropped.
		switch (msg.what) {
			case KeyEvent.ACTION_DOWN:
				mCallback.onMogaKeyDown(event.id, name, event.keyCode);
				break;
			case KeyEvent.ACTION_UP:
				mCallback.onMogaKeyUp(event.id, name, event.keyCode);
				break;
		}
	}

	@Override
	public void onMotionEvent(MotionEvent event) {
	}

	@Override
	public void onStateEvent(StateEvent event) {
	}

	private class MogaEvent {
		int id;
		int version;
		int keyCode;
	}

	public interface Callback {
		public void onMogaKeyDown(int id, String name, int keyCode);

		public void onMogaKeyUp(int id, String name, int keyCode);
	}
}
