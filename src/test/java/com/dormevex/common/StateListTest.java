package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johnsnes.MainActivity;
import com.dormevex.johnsnes.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The state list as the game screen's load and save menu items open it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels, so a saved picture tells from a blank one
public class StateListTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private String rom;
	private ActivityController<MainActivity> game;
	private Intent sent;

	@Before
	public void openGame() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		SaveFileName.init(app);
		// A name of its own per test: SaveFileName's folders outlive a test in the sandbox.
		File f = tmp.newFile("Quest" + System.nanoTime() + ".sfc");
		byte[] data = new byte[64 * 1024];
		for (int i = 0; i < data.length; i++) data[i] = (byte)(i * 7 + (i >> 8));
		try (FileOutputStream os = new FileOutputStream(f)) { os.write(data); }
		rom = f.getPath();
		// As RomListActivity.startEmuActivity starts the game.
		game = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
				.putExtra("Path", rom).putExtra("AutoLoad", false)).setup();
		// A few frames give a picture to save; the menu and the screens it opens then take the
		// focus, which pauses the game's frames.
		game.windowFocusChanged(true);
		GameScreenTest.frames(game.get(), 2);
		game.windowFocusChanged(false);
		assertTrue(EmuEngine.isOpened());
	}

	@After
	public void closeGame() {
		game.pause().stop().destroy();
	}

	/** Picks a menu item on the game screen and starts the state list with the intent it sent. */
	private StateListActivity openList(int menuId) {
		assertTrue(shadowOf(game.get()).clickMenuItem(menuId));
		sent = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(StateListActivity.class.getName(), sent.getComponent().getClassName());
		StateListActivity a = Robolectric.buildActivity(StateListActivity.class, sent).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	private static ListView list(Activity a) { return a.findViewById(R.id.listView_state); }

	private static View row(Activity a, int pos) {
		ListView lv = list(a);
		return lv.getAdapter().getView(pos, null, lv);
	}

	private static Bitmap image(View row) {
		return ((BitmapDrawable)((ImageView)row.findViewById(R.id.imageView_state_image)).getDrawable()).getBitmap();
	}

	private static String text(View row, int id) { return ((TextView)row.findViewById(id)).getText().toString(); }

	/** Clicks a row; returns the result the list hands back, or null if it stayed open. */
	private static Intent click(StateListActivity a, int pos) {
		list(a).performItemClick(row(a, pos), pos, pos);
		if (!a.isFinishing()) return null;
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent();
	}

	private static int id(Intent result) { return result.getIntExtra(StateListActivity.INTENT_STATEID, -100); }

	private static void deleteByContextMenu(StateListActivity a, int pos) {
		ListView lv = list(a);
		View child = lv.getChildAt(pos - lv.getFirstVisiblePosition());
		assertTrue(child.performLongClick());
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		menu.clickOnItem(0);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void saveToAnySlotThenLoadListsFilledSlotsAndRefusesEmpty() {
		StateListActivity save = openList(R.id.menu_main_save_state);
		assertEquals(app.getString(R.string.title_statelist_save), save.getTitle().toString());
		assertEquals(10, list(save).getCount());
		for (int i = 0; i < 10; i++) {
			View r = row(save, i);
			assertEquals("Slot " + (i + 1), text(r, R.id.textView_state_name));
			assertEquals("Empty", text(r, R.id.textView_state_time));
		}
		// Saving is allowed on an empty slot: slot 3 hands back id 2 and the game writes the state.
		Intent r = click(save, 2);
		assertEquals(2, id(r));
		assertEquals("Slot 3", r.getStringExtra(StateListActivity.INTENT_STATENAME));
		shadowOf(game.get()).receiveResult(sent, Activity.RESULT_OK, r);
		assertTrue(new File(SaveFileName.getSaveStatePath(rom, 2)).exists());

		StateListActivity load = openList(R.id.menu_main_load_state);
		assertEquals(app.getString(R.string.title_statelist_load), load.getTitle().toString());
		assertEquals(12, list(load).getCount());
		assertEquals("Startup state", text(row(load, 0), R.id.textView_state_name));
		assertEquals("Undo last load", text(row(load, 1), R.id.textView_state_name));
		View empty = row(load, 2), filled = row(load, 4);
		assertEquals("Slot 1", text(empty, R.id.textView_state_name));
		assertEquals("Slot 3", text(filled, R.id.textView_state_name));
		assertEquals("Empty", text(empty, R.id.textView_state_time));
		assertNotEquals("Empty", text(filled, R.id.textView_state_time));
		assertTrue(filled.findViewById(R.id.textView_state_time).isEnabled());
		assertFalse(empty.findViewById(R.id.textView_state_time).isEnabled());
		// The slot's thumbnail is the picture saved with it, not the blank one empty slots share.
		Bitmap saved = BitmapFactory.decodeFile(SaveFileName.getSaveStateBitmapPath(rom, 2));
		assertTrue(BitmapUtil.getCroppedBitmap(saved).sameAs(image(filled)));
		// Loading is refused on the empty startup, undo and slot rows.
		assertNull(click(load, 0));
		assertNull(click(load, 1));
		assertNull(click(load, 2));
		assertEquals(2, id(click(load, 4)));
	}

	@Test
	public void deleteRemovesSlotAndUndoStatesButNeverTheStartupState() {
		File prev = new File(SaveFileName.getPrevAutoSaveStatePath(rom));
		File undo = new File(SaveFileName.getUndoSaveStatePath(app, rom));
		File slot = new File(SaveFileName.getSaveStatePath(rom, 0));
		for (File f : new File[] { prev, undo, slot }) assertTrue(EmuEngine.saveState(f.getPath()));
		StateListActivity load = openList(R.id.menu_main_load_state);
		for (int i = 0; i < 3; i++) assertNotEquals("Empty", text(row(load, i), R.id.textView_state_time));

		deleteByContextMenu(load, 0);
		assertTrue(prev.exists());
		assertNotEquals("Empty", text(row(load, 0), R.id.textView_state_time));
		deleteByContextMenu(load, 1);
		deleteByContextMenu(load, 2);
		assertFalse(undo.exists());
		assertFalse(slot.exists());
		assertEquals("Empty", text(row(load, 1), R.id.textView_state_time));
		assertEquals("Empty", text(row(load, 2), R.id.textView_state_time));
		assertNull(click(load, 2));
		assertEquals(StateListActivity.STATEID_PREV, id(click(load, 0)));
	}
}
