// Stand-in for the MOGA controller SDK's com.bda.controller.Controller (the SDK is not served by
// Maven Central): no pad is ever paired, so no listener is ever called.
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

public final class Controller {
	public static final int STATE_CURRENT_PRODUCT_VERSION = 4;

	private Controller() {
	}

	public static Controller getInstance(Context context) {
		return new Controller();
	}

	public boolean init() {
		return true;
	}

	public void exit() {
	}

	public void setListener(ControllerListener listener, Handler handler) {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	//----
	// No pad paired: every state reads 0
	//----
	public int getState(int state) {
		return 0;
	}
}
