package com.dormevex.common;

import android.app.Instrumentation;
import android.os.AsyncTask;
import android.view.KeyEvent;

/**
 * Opens the options menu where no PopupMenu can be used, by sending a MENU key press from a
 * worker thread (sendKeyDownUpSync must not run on the main thread).
 */
@SuppressWarnings("deprecation")
public class MenuKeyEventSender extends AsyncTask<Void, Void, Void> {

	//------------------------------------------------------------
	// メニューキー送信
	//------------------------------------------------------------
	@Override
	protected Void doInBackground(Void... params) {
		try {
			new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_MENU);
		}
		catch (RuntimeException e) {
			// The window may be gone or may refuse injected events: the menu just doesn't open.
		}
		return null;
	}
}
