package com.dormevex.common;

import static com.dormevex.common.GameScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.dormevex.johnsnes.MainActivity;
import com.dormevex.johnsnes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The signature notice: its own JVM, since it plays the whole minute the refused check allows. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
	@Test
	public void refusedSignatureShowsTheNoticeAndFramesStopAfterTheMinute() throws Exception {
		ActivityController<MainActivity> c = play(intent(rom("Licence.sfc", 40000), true));
		MainActivity a = c.get();
		assertTrue(ShadowToast.showedToast("invalid apk (cracked apk?)\nThis app will stop after a minute."));

		// The minute (3600 frames) is played at the menu's fastest speed.
		shadowOf(a).clickMenuItem(R.id.menu_main_fastforward);
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dlg.getListView()).performItemClick(6);
		assertEquals(16.0f, a.mFrameSkipHelper.getSpeed(), 0);
		long end = System.currentTimeMillis() + 40000;
		while (a.mThread.isAlive()) {
			assertTrue("still running at frame " + a.mTotalFrames, System.currentTimeMillis() < end);
			Thread.sleep(50);
			idle();
		}
		idle();
		assertEquals(3600, a.mTotalFrames);
		assertFalse(a.isFinishing());

		// Focus changes keep working with the stopped thread, and no frame runs any more.
		c.windowFocusChanged(false);
		c.windowFocusChanged(true);
		Thread.sleep(100);
		assertEquals(3600, a.mTotalFrames);
		c.pause().stop().destroy();
	}
}
