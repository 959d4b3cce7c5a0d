/*
 * Drives MainActivity through GameScreenTest's shared helpers to check in-game actions against a
 * running emulation. It covers state slots with undo, the startup state and reset, quick save and
 * load and fast-forward from the on-screen pad and from gamepad keys, screenshots, cheats, and the
 * exit dialog. Progress is measured as the core's marker x in a captured screen, moved by holding
 * the D-pad's right cell. menuScreen replays the return from a launched screen with a chosen
 * result, and slot builds that result's extras. Each test ends by destroying its activity.
 */
package com.dormevex.common;

import static com.dormevex.common.GameScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dormevex.johnsnes.MainActivity;
import com.dormevex.johnsnes.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The in-game menu, the pad's and a gamepad's function keys, and the way out. */
@RunWith(RobolectricTestRunner.class)
public class InGameMenuTest {
	/** Holds the D-pad's right cell for n frames. */
	static void moveRight(EmuActivity a, int n) {
		// The right cell lies at the D-pad rect's right edge, so the touch goes 4 pixels inside
		// it.
		Rect d = a.mLayout.getItemRect(EmuVirtualPad.LAYOUT_ID_DPAD);
		a.mView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, d.right - 4, d.centerY(), 0));
		frames(a, n);
		a.mView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, d.right - 4, d.centerY(), 0));
		// The two frames after release let the release take effect before the caller captures the
		// screen.
		frames(a, 2);
	}

	/** Picks a menu item that opens a screen, and returns from it as Android does (pause, result, resume). */
	static Intent menuScreen(ActivityController<MainActivity> c, int item, int resultCode, Intent data) {
		// The menu item only starts an activity for a result; the returned result is then fed back
		// as if that screen had finished.
		shadowOf(c.get()).clickMenuItem(item);
		ShadowActivity.IntentForResult started = shadowOf(c.get()).getNextStartedActivityForResult();
		c.pause();
		shadowOf(c.get()).receiveResult(started.intent, resultCode, data);
		c.resume();
		idle();
		// Focus and two frames restart the emulation thread, so the effect of the result, such as
		// a loaded state, is on screen before the caller checks it.
		c.windowFocusChanged(true);
		frames(c.get(), 2);
		return started.intent;
	}

	static Intent slot(int id) {
		// The name is what the load-error toast shows, for example "Slot 7".
		return new Intent().putExtra("state_id", id).putExtra("state_name", "Slot " + id);
	}

	@Test
	public void stateSlotsStartupUndoAndReset() throws Exception {
		File rom = rom("Saga.sfc", 40000);
		String path = rom.getPath();
		ActivityController<MainActivity> c = play(intent(rom, true));
		moveRight(c.get(), 4);
		int startX = markerX(screen(c));
		// Leaving with auto-load on stores the auto state, which the next start loads (checked
		// below).
		c.pause().stop().destroy();

		c = play(intent(rom, true));
		MainActivity a = c.get();
		assertEquals(startX, markerX(screen(c))); // the auto state was loaded
		Intent list = menuScreen(c, R.id.menu_main_save_state, Activity.RESULT_OK, slot(3));
		assertEquals(StateListActivity.class.getName(), list.getComponent().getClassName());
		// The save extra defaults to false here and to true on the load check, so each assertion
		// proves the extra was set explicitly.
		assertTrue(list.getBooleanExtra("save", false));
		assertEquals(path, list.getStringExtra("path"));
		assertTrue(new File(SaveFileName.getSaveStatePath(path, 3)).exists());
		assertTrue(new File(SaveFileName.getSaveStateBitmapPath(path, 3)).exists());

		moveRight(a, 5);
		int x1 = markerX(screen(c));
		assertTrue(x1 > startX);
		list = menuScreen(c, R.id.menu_main_load_state, Activity.RESULT_OK, slot(3));
		assertFalse(list.getBooleanExtra("save", true));
		assertEquals(startX, markerX(screen(c)));
		// Slot -2 returns to the state before the last load, x1; slot -1 returns to the state
		// loaded at startup, startX.
		menuScreen(c, R.id.menu_main_load_state, Activity.RESULT_OK, slot(-2)); // undo the load
		assertEquals(x1, markerX(screen(c)));
		menuScreen(c, R.id.menu_main_load_state, Activity.RESULT_OK, slot(-1)); // the startup state
		assertEquals(startX, markerX(screen(c)));
		menuScreen(c, R.id.menu_main_load_state, Activity.RESULT_OK, slot(7)); // empty slot
		// Slot 7 was never saved, so loading it shows the error formatted with the slot's name.
		assertEquals(String.format(a.getString(R.string.msg_format_state_load_error), "Slot 7"), ShadowToast.getTextOfLatestToast());

		shadowOf(a).clickMenuItem(R.id.menu_main_reset);
		c.windowFocusChanged(false); // the dialog takes the focus
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		c.windowFocusChanged(true);
		frames(a, 2);
		// A reset puts the marker back at x 64, its position in a new game.
		assertEquals(64, markerX(screen(c)));
		// Undo also reverts a reset, back to the startup state that was loaded before it.
		menuScreen(c, R.id.menu_main_load_state, Activity.RESULT_OK, slot(-2)); // undo the reset
		assertEquals(startX, markerX(screen(c)));
		c.pause().stop().destroy();
	}

	@Test
	public void quickSaveLoadAndFastForwardFromPadAndGamepad() throws Exception {
		// The function keys QuickSave, QuickLoad and FastForward go on L1, R1 and the left thumb
		// button of device 0.
		gamepad("QuickSave", KeyEvent.KEYCODE_BUTTON_L1, "QuickLoad", KeyEvent.KEYCODE_BUTTON_R1,
			"FastForward", KeyEvent.KEYCODE_BUTTON_THUMBL);
		File rom = rom("Quick.sfc", 40000);
		ActivityController<MainActivity> c = play(intent(rom, true));
		MainActivity a = c.get();

		// The speed dialog: 4x is applied and kept as the fast-forward speed.
		shadowOf(a).clickMenuItem(R.id.menu_main_fastforward);
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dlg.getListView()).performItemClick(4);
		// List item 4 is 4x, and the toast ends with that entry's title.
		String x4 = a.getResources().getStringArray(R.array.title_array_speed)[4];
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(x4));
		assertEquals(4.0f, a.mFrameSkipHelper.getSpeed(), 0);
		// The chosen speed is stored under PREF_FF_SPEED as well as applied.
		assertEquals(4.0f, EmuPreferences.getFloat(a, MainActivity.PREF_FF_SPEED, 0), 0);
		long t0 = System.nanoTime();
		frames(a, 60);
		assertTrue((System.nanoTime() - t0) / 1e9 < 0.8); // 1 s at normal speed

		// The pad's fast-forward button toggles to normal speed, a gamepad's key back to 4x.
		touch(a, MotionEvent.ACTION_DOWN, EmuVirtualPad.LAYOUT_ID_FF);
		idle();
		// The pad's fast-forward button toggles, so from 4x it returns to 1x.
		assertEquals(1.0f, a.mFrameSkipHelper.getSpeed(), 0);
		// a second finger going down on A, with the first still on fast-forward, doesn't press it again
		Rect ff = a.mLayout.getItemRect(EmuVirtualPad.LAYOUT_ID_FF), btnA = a.mLayout.getItemRect(EmuVirtualPad.LAYOUT_ID_A);
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = ff.centerX(); at[0].y = ff.centerY(); at[1].x = btnA.centerX(); at[1].y = btnA.centerY();
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[1].id = 1;
		// The action carries pointer index 1 in its index bits, with both pointers present. If the
		// still-held pointer 0 counted as a new press, the speed would toggle back to 4x, which
		// the next assertion rules out.
		a.mView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
			2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		idle();
		assertEquals(1.0f, a.mFrameSkipHelper.getSpeed(), 0);
		touch(a, MotionEvent.ACTION_UP, EmuVirtualPad.LAYOUT_ID_FF);
		key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_THUMBL);
		frames(a, 2);
		// The gamepad key goes through the same toggle, from 1x back to 4x.
		assertEquals(4.0f, a.mFrameSkipHelper.getSpeed(), 0);

		// Quick save and load from the pad's buttons (slot 0).
		int x0 = markerX(screen(c));
		touch(a, MotionEvent.ACTION_DOWN, EmuVirtualPad.LAYOUT_ID_SAVE);
		touch(a, MotionEvent.ACTION_UP, EmuVirtualPad.LAYOUT_ID_SAVE);
		frames(a, 1);
		// The pad's save button writes slot 0, after one frame.
		assertTrue(new File(SaveFileName.getSaveStatePath(rom.getPath(), 0)).exists());
		moveRight(a, 4);
		assertTrue(markerX(screen(c)) > x0);
		touch(a, MotionEvent.ACTION_DOWN, EmuVirtualPad.LAYOUT_ID_LOAD);
		touch(a, MotionEvent.ACTION_UP, EmuVirtualPad.LAYOUT_ID_LOAD);
		frames(a, 2);
		// Loading restores the marker to the x it had when saved.
		assertEquals(x0, markerX(screen(c)));

		// And from the gamepad's function keys.
		moveRight(a, 3);
		int x2 = markerX(screen(c));
		key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1);
		key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_L1);
		frames(a, 1);
		moveRight(a, 3);
		key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1);
		key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_R1);
		frames(a, 2);
		// L1 saved at x2 and R1 restored it after the marker had moved.
		assertEquals(x2, markerX(screen(c)));
		c.pause().stop().destroy();
	}

	@Test
	public void screenshotIsAPngNamedAfterTheGame() throws Exception {
		ActivityController<MainActivity> c = play(intent(rom("Shot Game.sfc", 40000), true));
		for (int i = 1; i <= 2; i++) {
			shadowOf(c.get()).clickMenuItem(R.id.menu_main_screenshot);
			// Shots are numbered from 1 after the game's file name without its extension.
			File png = new File(Environment.getExternalStorageDirectory(), "screenshot/Shot Game-" + i + ".png");
			assertTrue(png.getPath(), png.exists());
			byte[] head = Arrays.copyOf(Files.readAllBytes(png.toPath()), 4);
			// The first four bytes are the PNG signature.
			assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, head);
			Bitmap b = BitmapFactory.decodeFile(png.getPath());
			assertEquals(256, b.getWidth());
			// The shot has the core's 256 by 224 frame size.
			assertEquals(224, b.getHeight());
		}
		c.pause().stop().destroy();
	}

	@Test
	public void cheatsAppliedAndWithheldWhenThePreferenceIsOff() throws Exception {
		File rom = rom("Cheat.sfc", 40000);
		EmuCheat list = new EmuCheat(); // as CheatListActivity stores them
		list.init(rom.getPath(), false);
		// The code is taken as "000000F0", and add reports true for it.
		assertTrue(list.add("x", "000000F0", true)); // marker 1's x := 240
		list.saveFile();
		ActivityController<MainActivity> c = play(intent(rom, true));
		MainActivity a = c.get();
		// The marker starts at 240, so the stored cheat was applied when the game opened.
		assertEquals(240, markerX(screen(c)));
		shadowOf(a).clickMenuItem(R.id.menu_main_cheat);
		assertEquals(CheatListActivity.class.getName(),
			shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// Preferences: the cheat switch turned off there is read on the way back.
		EmuPreferences.setBoolean(a, MainActivity.PREF_ENABLE_CHEAT, false);
		Intent prefs = menuScreen(c, R.id.menu_main_preferences, Activity.RESULT_OK, new Intent());
		assertEquals(EmuPrefActivity.class.getName(), prefs.getComponent().getClassName());
		Rect d = a.mLayout.getItemRect(EmuVirtualPad.LAYOUT_ID_DPAD);
		// The left cell moves the marker; with the cheat withheld, x is no longer held at 240.
		a.mView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, d.left + 4, d.centerY(), 0));
		frames(a, 4);
		assertTrue(markerX(screen(c)) < 240);
		shadowOf(a).clickMenuItem(R.id.menu_main_cheat);
		// With cheats off, the cheat item starts no screen.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		c.pause().stop().destroy();
	}

	@Test
	public void exitKeepingOrDiscardingTheSession() throws Exception {
		File rom = rom("Exit.sfc", 40000);
		String path = rom.getPath();
		File auto = new File(SaveFileName.getAutoSaveStatePath(path));
		File thumb = new File(SaveFileName.getAutoSaveBitmapPath(path));
		// Round 0 has no earlier auto state and round 1 has one, so keeping is checked both ways.
		for (int round = 0; round < 2; round++) { // keep: with and without an earlier auto state
			ActivityController<MainActivity> c = play(intent(rom, true));
			moveRight(c.get(), 3);
			shadowOf(c.get()).clickMenuItem(R.id.menu_main_exit);
			// The positive button keeps the session and finishes with RESULT_OK.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(c.get().isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
			c.pause().stop().destroy();
			assertTrue(auto.exists());
			assertTrue(thumb.exists());
			// Keeping the session leaves none of the previous auto-state copies behind.
			for (String bak : SaveFileName.getPrevAutoSaveStateFileList(path))
				assertFalse(bak, new File(bak).exists());
		}
		byte[] kept = Files.readAllBytes(auto.toPath());
		ActivityController<MainActivity> c = play(intent(rom, true));
		// Opening a game that has an auto state first sets a previous copy aside.
		assertTrue(new File(SaveFileName.getPrevAutoSaveStatePath(path)).exists());
		moveRight(c.get(), 3);
		shadowOf(c.get()).clickMenuItem(R.id.menu_main_exit);
		// The neutral button discards the session and finishes with RESULT_CANCELED and the game's
		// path.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
		assertEquals(path, shadowOf(c.get()).getResultIntent().getStringExtra("Path"));
		c.pause().stop().destroy();
		// Discarding puts the kept auto state back byte for byte and removes the previous copy.
		assertArrayEquals(kept, Files.readAllBytes(auto.toPath()));
		assertFalse(new File(SaveFileName.getPrevAutoSaveStatePath(path)).exists());
	}
}
