/*
 * Walks the cheat list screen through adding, editing, toggling and deleting, then checks the file
 * it wrote and what a fresh screen reads back. The game activity is built with the extras the ROM
 * list sends. Its cheat menu item is clicked, and the intent that item starts is used to build the
 * CheatListActivity, so both screens are driven by real intents. Each helper that opens a dialog
 * or changes the list idles the main looper before the next read. The game controller is kept in a
 * field so openCheats can reach it from any step.
 */
package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dormevex.johnsnes.MainActivity;
import com.dormevex.johnsnes.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The cheat list as the game screen's cheat menu item opens it. */
@RunWith(RobolectricTestRunner.class)
public class CheatListTest {
	/**
	 * Each run gets a fresh folder for the ROM file, and it is deleted afterwards.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * This must be set by the test before openCheats runs, because openCheats reads it.
	 */
	private ActivityController<MainActivity> game;

	private ActivityController<CheatListActivity> openCheats() {
		// clickMenuItem returns true only when the item was handled. getNextStartedActivity then
		// hands over the intent the game screen sent.
		assertTrue(shadowOf(game.get()).clickMenuItem(R.id.menu_main_cheat));
		Intent sent = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(CheatListActivity.class.getName(), sent.getComponent().getClassName());
		// The looper is idled after setup so the list is filled before any row is read.
		ActivityController<CheatListActivity> c = Robolectric.buildActivity(CheatListActivity.class, sent).setup();
		ShadowLooper.idleMainLooper();
		return c;
	}

	private static ListView list(CheatListActivity a) { return a.findViewById(R.id.listView_cheat); }

	/**
	 * A row's text is the item's toString, for example "Hearts\n7E0DBE:09": the name, then each
	 * code on its own line in upper case.
	 */
	private static String row(CheatListActivity a, int pos) { return list(a).getItemAtPosition(pos).toString(); }

	/** Fills the open cheat dialog and presses OK; true when the dialog closed. */
	private static boolean enter(String name, String code) {
		// This takes the most recent alert dialog, so the caller must open the add or edit dialog
		// first.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)d.findViewById(R.id.editTextCheatName)).setText(name);
		((EditText)d.findViewById(R.id.editTextCheatCode)).setText(code);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// A rejected code leaves the dialog open. Returning whether it closed lets callers assert
		// either acceptance or refusal.
		return !d.isShowing();
	}

	private static void add(CheatListActivity a, String name, String code) {
		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_cheatlist_add));
		assertTrue(enter(name, code));
	}

	/**
	 * pos is an adapter position. The ListView has children only for visible rows, so the first
	 * visible position is subtracted. Entry 0 of the context menu edits and entry 1 deletes.
	 */
	private static void contextMenu(CheatListActivity a, int pos, int index) {
		ListView lv = list(a);
		ShadowLooper.idleMainLooper();
		// The looper is idled first so the list is laid out and the row's child view exists.
		assertTrue(lv.getChildAt(pos - lv.getFirstVisiblePosition()).performLongClick());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		ShadowLooper.idleMainLooper();
	}

	private static void toggle(CheatListActivity a, int pos) {
		ListView lv = list(a);
		ShadowLooper.idleMainLooper();
		// The row position doubles as the item id.
		lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, pos);
	}

	@Test
	public void addEditToggleDeleteAreSavedAndReadBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// SaveFileName is initialised before the cheat file path is asked for.
		SaveFileName.init(app);
		File f = tmp.newFile("Quest.sfc");
		// 64 KiB of zero bytes are written so the ROM file exists and is not empty.
		try (FileOutputStream os = new FileOutputStream(f)) { os.write(new byte[64 * 1024]); }
		String rom = f.getPath();
		// As RomListActivity.startEmuActivity starts the game.
		game = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
				.putExtra("Path", rom).putExtra("AutoLoad", false)).setup();
		// The menu and the screens it opens take the focus, which pauses the game's frames.
		game.windowFocusChanged(false);

		ActivityController<CheatListActivity> c = openCheats();
		CheatListActivity a = c.get();
		// An invalid code is refused with a toast and the dialog stays open to be corrected.
		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_cheatlist_add));
		// Both malformed codes are refused with the same toast, and the list stays empty.
		assertFalse(enter("Hearts", "7E0DBE9"));
		assertEquals(app.getString(R.string.msg_error_invalid_cheat_code), ShadowToast.getTextOfLatestToast());
		assertFalse(enter("Hearts", "7E0DBE-09"));
		assertEquals(0, list(a).getCount());
		// A lower-case code is accepted; row 0 below shows it upper-cased.
		assertTrue(enter("Hearts", "7e0dbe:09"));
		add(a, "Jump", "c2a5-6f4d");
		// Two codes separated by a space become two lines in the row.
		add(a, "Time", "7e001904 7e001a05");
		assertEquals(3, list(a).getCount());
		assertEquals("Hearts\n7E0DBE:09", row(a, 0));
		assertEquals("Time\n7E001904\n7E001A05", row(a, 2));
		// Every newly added cheat starts checked, that is, enabled.
		for (int i = 0; i < 3; i++) assertTrue(list(a).isItemChecked(i));

		// The enable toggle; then edit row 1 through its context menu (the dialog shows its code).
		toggle(a, 0);
		assertFalse(list(a).isItemChecked(0));
		// Entry 0 opens the edit dialog, filled with the stored code in upper case.
		contextMenu(a, 1, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("C2A5-6F4D", ((EditText)d.findViewById(R.id.editTextCheatCode)).getText().toString());
		// A code one character short is refused and the dialog stays open, so the retry goes to
		// the same dialog.
		assertFalse(enter("High jump", "C2A5-6F4"));
		assertTrue(enter("High jump", "DD62-6DAD"));
		assertEquals("High jump\nDD62-6DAD", row(a, 1));

		// Deleting the disabled first row: the rows that move up keep their own check marks.
		contextMenu(a, 0, 1);
		assertEquals(2, list(a).getCount());
		assertEquals("High jump\nDD62-6DAD", row(a, 0));
		assertTrue(list(a).isItemChecked(0));
		assertTrue(list(a).isItemChecked(1));
		// Time is disabled so the file holds one enabled and one disabled cheat.
		toggle(a, 1);
		assertFalse(list(a).isItemChecked(1));
		// The file is checked only after this screen has been taken down.
		c.pause().stop().destroy();

		File cht = new File(SaveFileName.getCheatFilePath(rom));
		assertTrue(cht.exists());
		// The deleted cheat's name must not appear in the file.
		assertFalse(new String(Files.readAllBytes(cht.toPath()), "UTF-8").contains("Hearts"));
		// Reopening from the game menu reads the file back; order and enabled state survive.
		ActivityController<CheatListActivity> cb = openCheats();
		CheatListActivity b = cb.get();
		assertEquals(2, list(b).getCount());
		assertEquals("High jump\nDD62-6DAD", row(b, 0));
		assertEquals("Time\n7E001904\n7E001A05", row(b, 1));
		assertTrue(list(b).isItemChecked(0));
		assertFalse(list(b).isItemChecked(1));

		// Deleting every cheat removes the file.
		contextMenu(b, 1, 1);
		contextMenu(b, 0, 1);
		assertEquals(0, list(b).getCount());
		// Only pause is run here, and the file is already gone afterwards, once the list is empty.
		cb.pause();
		assertFalse(cht.exists());
		game.pause().stop().destroy();
	}
}
