package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.audioengine.AudioEngine;
import com.dormevex.engine.EmuEngine;
import com.dormevex.johnsnes.MainActivity;
import com.dormevex.johnsnes.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The game screen: opening a game, frames, picture, sound and input. Helpers are shared with InGameMenuTest. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels, so a saved picture tells from a blank one
public class GameScreenTest {
	static final int WHITE = Color.WHITE;

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A ROM of the given size under the external storage; its bytes vary so the picture does. */
	static File rom(String name, int size) throws Exception {
		// Save data beside the games (the save-data screen's other choice): SaveFileName's own
		// folders are fixed per JVM, while each test gets a new external storage folder.
		SaveFileName.setRedirectDir(app(), false);
		File dir = new File(Environment.getExternalStorageDirectory(), "roms");
		dir.mkdirs();
		File f = new File(dir, name);
		byte[] d = new byte[size];
		for (int i = 0; i < size; i++)
			d[i] = (byte) (i * 7 + (i >> 8));
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(d);
		}
		return f;
	}

	static Intent intent(File rom, boolean autoLoad) {
		return new Intent(app(), MainActivity.class).putExtra("Path", rom.getPath()).putExtra("AutoLoad", autoLoad);
	}

	/** Starts the screen as RomListActivity.startGame does (SaveFileName.init, then the Intent) and lets it play. */
	static ActivityController<MainActivity> play(Intent intent) {
		SaveFileName.init(app());
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		c.windowFocusChanged(true);
		if (!c.get().isFinishing())
			frames(c.get(), 2);
		return c;
	}

	/** Waits for n more emulated frames of the real EmuThread. */
	static void frames(EmuActivity a, int n) {
		long until = a.mTotalFrames + n, end = System.currentTimeMillis() + 10000;
		while (a.mTotalFrames < until) {
			assertTrue("frames stalled at " + a.mTotalFrames, System.currentTimeMillis() < end);
			idle();
			try {
				Thread.sleep(5);
			}
			catch (InterruptedException e) {
			}
		}
		idle();
	}

	/** The current picture, taken while the window has lost focus (the thread paused). */
	static Bitmap screen(ActivityController<? extends EmuActivity> c) {
		c.windowFocusChanged(false);
		assertTrue(c.get().mPaused);
		Bitmap b = c.get().mView.createScreenBitmap();
		c.windowFocusChanged(true);
		idle();
		return b;
	}

	/** x of the stand-in core's white marker (8x8, on rows 108..115 until moved up or down), -1 if none. */
	static int markerX(Bitmap b) {
		for (int x = 0, run = 0; x < b.getWidth(); x++) {
			run = b.getPixel(x, 111) == WHITE ? run + 1 : 0;
			if (run == 8)
				return x - 7;
		}
		return -1;
	}

	/** The stand-in core's box for button i (A B X Y L R Start Select) of player p (0/1) is lit. */
	static boolean lit(Bitmap b, int i, int p) {
		return b.getPixel(4 + i * 14 + 6, 4 + p * 12 + 4) == WHITE;
	}

	static void touch(EmuActivity a, int action, int layoutItem) {
		Rect r = a.mLayout.getItemRect(layoutItem);
		a.mView.onTouchEvent(MotionEvent.obtain(0, 0, action, r.centerX(), r.centerY(), 0));
	}

	/** A key of the gamepad device 0 ("Default"). */
	static void key(Activity a, int action, int code) {
		a.dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, 0, 0, 0));
	}

	/** Configures the gamepad "Default": pairs of button name and key code. */
	static void gamepad(Object... map) {
		GamePadDevice d = new GamePadDevice(app());
		d.setName("Pad");
		d.setDeviceName("Default");
		d.setEnable(true);
		for (int i = 0; i < map.length; i += 2)
			for (GamePadDevice.Button b : d.getButtons())
				if (b.name.equals(map[i]))
					b.keyCode = (Integer) map[i + 1];
		assertTrue(d.savePreferences(app()));
	}

	@Test
	public void tappedGameRunsThroughServiceThreadViewAndAudio() throws Exception {
		AtomicInteger sound = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			for (byte v : data)
				if (v != 0) {
					sound.incrementAndGet();
					break;
				}
		});
		ActivityController<MainActivity> c = play(intent(rom("Star Quest.sfc", 65536), true));
		MainActivity a = c.get();

		// EmuService was started with the game; in the foreground it names the game.
		Intent si = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(EmuService.class.getName(), si.getComponent().getClassName());
		EmuService.createNotificationChannel(app());
		EmuService s = Robolectric.buildService(EmuService.class, si).create().startCommand(0, 1).get();
		Notification n = shadowOf(s).getLastForegroundNotification();
		assertEquals("Star Quest", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Frames run on EmuThread, paced to about 60 per second.
		assertTrue(a.mThread.isAlive());
		long f0 = a.mTotalFrames, t0 = System.nanoTime();
		frames(a, 30);
		double secs = (System.nanoTime() - t0) / 1e9;
		assertTrue("30 frames took " + secs + " s", secs > 0.35 && secs < 3);
		assertTrue(a.mTotalFrames - f0 < 30 + 60 * secs / 2 + 5);

		// The picture reached the view's buffer; the sound reached the audio track.
		Bitmap b = screen(c);
		assertEquals(256, b.getWidth());
		assertEquals(64, markerX(b));
		assertTrue(sound.get() > 10);

		// Leaving stops the thread and closes the game.
		c.pause().stop().destroy();
		assertFalse(a.mThread != null && a.mThread.isAlive());
		assertFalse(EmuEngine.isOpened());
		assertFalse("clock still ticking", ((android.os.Handler) ReflectionHelpers.getField(a.mInfoViews, "mHandler")).hasMessages(0));
	}

	@Test
	public void lowLatencySoundGoesThroughTheNativeOutput() throws Exception {
		EmuPreferences.setBoolean(app(), EmuAudio.PREF_AUDIO_LOWLATENCY, true);
		ActivityController<MainActivity> c = play(intent(rom("Low Latency.sfc", 65536), false));
		EmuActivity a = c.get();
		assertTrue(a.mAudio.isAudioLowLatency());

		// The core's tone is written to the native output, which queues it while it plays out.
		long t0 = System.nanoTime();
		frames(a, 30);
		assertTrue((System.nanoTime() - t0) / 1e9 < 3);
		int queued = 0;
		for (long end = System.nanoTime() + 500000000L; System.nanoTime() < end; )
			queued = Math.max(queued, AudioEngine.getBufferingCount());
		assertTrue(queued > 0);
		c.windowFocusChanged(false);
		ByteBuffer buf = a.mAudio.getNativeBuffer();
		boolean heard = false;
		for (int i = 0; i < EmuEngine.getSoundLastWrittenSize(); i++)
			heard |= buf.get(i) != 0;
		assertTrue(heard);
		c.pause().stop().destroy();
	}

	@Test
	public void padTouchesAndGamepadKeysReachTheCore() throws Exception {
		gamepad("B", KeyEvent.KEYCODE_BUTTON_B, "Start", KeyEvent.KEYCODE_BUTTON_START);
		ActivityController<MainActivity> c = play(intent(rom("Pad.sfc", 40000), true));
		MainActivity a = c.get();

		touch(a, MotionEvent.ACTION_DOWN, EmuVirtualPad.LAYOUT_ID_A);
		frames(a, 3);
		Bitmap b = screen(c);
		assertTrue(lit(b, 0, 0));
		assertFalse(lit(b, 1, 0));
		touch(a, MotionEvent.ACTION_UP, EmuVirtualPad.LAYOUT_ID_A);

		// The D-pad's right cell moves the marker to the right.
		Rect d = a.mLayout.getItemRect(EmuVirtualPad.LAYOUT_ID_DPAD);
		a.mView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, d.right - 4, d.centerY(), 0));
		frames(a, 5);
		a.mView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, d.right - 4, d.centerY(), 0));
		frames(a, 2);
		b = screen(c);
		assertTrue(markerX(b) > 64);
		assertFalse(lit(b, 0, 0));

		// Keys of the configured gamepad reach the core as B and Start.
		key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B);
		key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START);
		frames(a, 3);
		c.windowFocusChanged(false);
		b = a.mView.createScreenBitmap();
		assertTrue(lit(b, 1, 0));
		assertTrue(lit(b, 6, 0));
		assertFalse(lit(b, 0, 0));
		c.pause().stop().destroy();
	}

	@Test
	public void controllerDialogSetsTurboToggleLRAndPad2() throws Exception {
		ActivityController<MainActivity> c = play(intent(rom("Ctrl.sfc", 40000), true));
		MainActivity a = c.get();
		shadowOf(a).clickMenuItem(R.id.menu_main_controller);
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dlg.getListView()).performItemClick(0); // turbo A
		shadowOf(dlg.getListView()).performItemClick(4); // L/R toggle
		shadowOf(dlg.getListView()).performItemClick(5); // pad as player 2
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// Polled as the thread does, once per frame, while it is paused.
		c.windowFocusChanged(false);
		EmuView v = a.mView;
		touch(a, MotionEvent.ACTION_DOWN, EmuVirtualPad.LAYOUT_ID_A);
		int k1 = v.getKeyState() | a.mKeyPad.getKeyState(), k2 = v.getKeyState() | a.mKeyPad.getKeyState();
		assertEquals(EmuVirtualPad.KEY_A2, k1 | k2);
		assertEquals(0, k1 & k2); // turbo: every other frame
		touch(a, MotionEvent.ACTION_UP, EmuVirtualPad.LAYOUT_ID_A);
		v.getKeyState();

		touch(a, MotionEvent.ACTION_DOWN, EmuVirtualPad.LAYOUT_ID_L);
		assertEquals(EmuVirtualPad.KEY_L2, v.getKeyState());
		touch(a, MotionEvent.ACTION_UP, EmuVirtualPad.LAYOUT_ID_L);
		assertEquals(EmuVirtualPad.KEY_L2, v.getKeyState()); // stays down
		touch(a, MotionEvent.ACTION_DOWN, EmuVirtualPad.LAYOUT_ID_L);
		assertEquals(0, v.getKeyState());

		// The dialog shows the settings made and they reach the core: player 2's box lights.
		touch(a, MotionEvent.ACTION_UP, EmuVirtualPad.LAYOUT_ID_L);
		touch(a, MotionEvent.ACTION_DOWN, EmuVirtualPad.LAYOUT_ID_B);
		c.windowFocusChanged(true);
		frames(a, 3);
		Bitmap b = screen(c);
		assertTrue(lit(b, 1, 1));
		assertFalse(lit(b, 1, 0));
		c.pause().stop().destroy();
	}

	@Test
	public void emptyOrBrokenRomGivesOpenErrorAndReturnsToList() throws Exception {
		for (File f : new File[] { rom("Empty.sfc", 0), rom("Broken.sfc", 1000) }) {
			ActivityController<MainActivity> c = play(intent(f, true));
			assertEquals(app().getString(R.string.msg_main_error_open_file), ShadowToast.getTextOfLatestToast());
			assertTrue(c.get().isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
			assertEquals(f.getPath(), shadowOf(c.get()).getResultIntent().getStringExtra("Path"));
			assertFalse(EmuEngine.isOpened());
			c.pause().stop().destroy();
		}
	}

	@Test
	public void backInTheListTheEntryShowsThumbnailLastPlayedAndResorts() throws Exception {
		File alpha = rom("Alpha.sfc", 40000), beta = rom("Beta.sfc", 40000);
		File old = new File(SaveFileName.getAutoSaveStatePath(alpha.getPath())); // played two days ago
		new FileOutputStream(old).close();
		old.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("RomList_Path0", alpha.getPath())
			.putString("RomList_Path1", beta.getPath()).putBoolean("RomList_Search", true).putBoolean("RomList_Search6", true)
			.putInt("RomList_SortType", RomInfo.SORT_TYPE_LASTPLAYED).commit();
		ActivityController<RomListActivity> lc = Robolectric.buildActivity(RomListActivity.class).setup();
		idle();
		ListView lv = lc.get().findViewById(R.id.listView_rom);
		assertEquals("Alpha", ((RomInfo.Item) lv.getAdapter().getItem(0)).name);
		String before = row(lv, 1);

		// Tap Beta, play it and leave keeping the session.
		shadowOf(lv).performItemClick(1);
		Intent started = shadowOf(lc.get()).getNextStartedActivityForResult().intent;
		assertEquals(beta.getPath(), started.getStringExtra("Path"));
		ActivityController<MainActivity> c = play(started);
		shadowOf(c.get()).clickMenuItem(R.id.menu_main_exit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		c.pause().stop().destroy();
		lc.pause();
		shadowOf(lc.get()).receiveResult(started, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
		lc.resume();
		idle();

		// Beta now leads the last-played order, with its new text and thumbnail: the picture saved
		// with its auto state, loaded on a task that here runs at once.
		assertEquals("Beta", ((RomInfo.Item) lv.getAdapter().getItem(0)).name);
		assertNotEquals(before, row(lv, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		View v = lv.getAdapter().getView(0, null, lv);
		idle();
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap saved = BitmapFactory.decodeFile(SaveFileName.getAutoSaveBitmapPath(beta.getPath()), opt);
		Bitmap shown = ((BitmapDrawable) ((ImageView) v.findViewById(R.id.imageView_romitem_image)).getDrawable()).getBitmap();
		assertTrue(BitmapUtil.getCroppedBitmap(saved).sameAs(shown));
		lc.pause().stop().destroy();
	}

	static String row(ListView lv, int pos) {
		View v = lv.getAdapter().getView(pos, null, lv);
		return ((TextView) v.findViewById(R.id.textView_romitem_subinfo)).getText().toString();
	}
}
