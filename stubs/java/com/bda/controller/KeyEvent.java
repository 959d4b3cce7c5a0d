// Stand-in for the MOGA controller SDK's com.bda.controller.KeyEvent: a key press or release of a pad.
package com.bda.controller;

public final class KeyEvent {
	public static final int ACTION_DOWN = 0;
	public static final int ACTION_UP = 1;

	private final int mControllerId;
	private final int mAction;
	private final int mKeyCode;

	public KeyEvent(int controllerId, int action, int keyCode) {
		mControllerId = controllerId;
		mAction = action;
		mKeyCode = keyCode;
	}

	public int getControllerId() {
		return mControllerId;
	}

	public int getAction() {
		return mAction;
	}

	public int getKeyCode() {
		return mKeyCode;
	}
}
