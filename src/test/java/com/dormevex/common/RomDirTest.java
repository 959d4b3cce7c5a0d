/*
 * Drives the ROM folder picker end to end. A temp folder with two subfolders and a ROM file is
 * stored as the ROM list's root folder, the list is started and its scan waited out, and the
 * list's folder menu item then starts RomDirActivity for a result. Rows are clicked and the back
 * button pressed to browse; "Select here" must hand back the shown path in the ResultPath extra,
 * and passing that result to the list must store it under RomList_RomRootDir. The picker is then
 * walked up to "/" and its "Default" button checked. Small helpers read the path label and the
 * list rows by view id.
 */
package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.johnsnes.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The ROM folder picker as the ROM list's folder entry opens it. */
@RunWith(RobolectricTestRunner.class)
public class RomDirTest {
	/**
	 * JUnit creates the temp folder before the test and deletes it afterwards.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static String path(Activity a) {
		return ((TextView)a.findViewById(R.id.textView_path)).getText().toString();
	}

	/**
	 * Rows are read through the ListView's items, each one a folder name string.
	 */
	private static List<String> rows(Activity a) {
		ListView lv = a.findViewById(R.id.listView_dir);
		List<String> r = new ArrayList<>();
		for (int i = 0; i < lv.getCount(); i++) r.add((String)lv.getItemAtPosition(i));
		return r;
	}

	/**
	 * The name must be a shown row; getView builds a row view for that position, because
	 * performItemClick passes it on to the click listener.
	 */
	private static void open(Activity a, String name) {
		ListView lv = a.findViewById(R.id.listView_dir);
		int pos = rows(a).indexOf(name);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
	}

	@Test
	public void browseThenSelectHereOrDefaultReturnsThePath() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Storage permissions are granted before any activity starts, so both the list and the
		// picker can read the temp folder.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File root = tmp.getRoot();
		// mkdirs also creates Action, so root holds two folders plus one file.
		new File(root, "Action/Old").mkdirs();
		new File(root, "rpg").mkdirs();
		new File(root, "Zelda.sfc").createNewFile();
		// commit() writes synchronously, so the list reads the temp folder as its root when it
		// starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("RomList_RomRootDir", root.getPath()).commit();
		ActivityController<RomListActivity> lc = Robolectric.buildActivity(RomListActivity.class).setup();
		RomListActivity list = lc.get();
		// The scan thread must have ended before the menu is used and before the test finishes.
		RomListScan.await(list);

		assertTrue(shadowOf(list).clickMenuItem(R.id.menu_romlist_romdir));
		ShadowActivity.IntentForResult sent = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(RomDirActivity.class.getName(), sent.intent.getComponent().getClassName());
		RomDirActivity dir = Robolectric.buildActivity(RomDirActivity.class, sent.intent).setup().get();

		// It opens at the current ROM folder, showing its folders only, in name order.
		assertEquals(root.getPath(), path(dir));
		// Zelda.sfc is a file and is not listed; "Action" comes before "rpg" in name order.
		assertEquals(Arrays.asList("Action", "rpg"), rows(dir));
		open(dir, "Action");
		assertEquals(new File(root, "Action").getPath(), path(dir));
		assertEquals(Arrays.asList("Old"), rows(dir));
		// Back moves up to the parent of the shown folder.
		dir.findViewById(R.id.buttonBack).performClick();
		assertEquals(root.getPath(), path(dir));
		open(dir, "rpg");
		assertEquals(new File(root, "rpg").getPath(), path(dir));
		// rpg has no subfolders, so its list is empty, yet it can still be selected.
		assertEquals(0, rows(dir).size());

		// "Select here" hands back the folder shown; the ROM list keeps it as its ROM folder.
		dir.findViewById(R.id.buttonSelectHere).performClick();
		assertTrue(dir.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dir).getResultCode());
		Intent result = shadowOf(dir).getResultIntent();
		assertEquals(new File(root, "rpg").getPath(), result.getStringExtra("ResultPath"));
		// The list's onActivityResult gets the picked path, just as it would when the picker
		// closes.
		shadowOf(list).receiveResult(sent.intent, Activity.RESULT_OK, result);
		assertEquals(new File(root, "rpg").getPath(), PreferenceManager.getDefaultSharedPreferences(app)
				.getString("RomList_RomRootDir", null));

		// Opened again it starts there; going up ends at the filesystem root, where back is disabled.
		assertTrue(shadowOf(list).clickMenuItem(R.id.menu_romlist_romdir));
		sent = shadowOf(list).getNextStartedActivityForResult();
		dir = Robolectric.buildActivity(RomDirActivity.class, sent.intent).setup().get();
		assertEquals(new File(root, "rpg").getPath(), path(dir));
		// The 64-click cap ends the loop even if back never turns disabled; each click moves one
		// level up toward the root.
		for (int i = 0; i < 64 && dir.findViewById(R.id.buttonBack).isEnabled(); i++)
			dir.findViewById(R.id.buttonBack).performClick();
		// At the filesystem root the path label reads "/", and back must be disabled there.
		assertEquals("/", path(dir));
		assertFalse(dir.findViewById(R.id.buttonBack).isEnabled());

		// "Default" hands back the default ROM folder.
		dir.findViewById(R.id.buttonDefault).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(dir).getResultCode());
		// The Default button returns EmuEnvironment's default ROM folder, not any folder that was
		// browsed.
		assertEquals(EmuEnvironment.getDefaultRomDir(), shadowOf(dir).getResultIntent().getStringExtra("ResultPath"));
		// Tearing down the list activity ends its lifecycle before the test's temp folder is
		// deleted.
		lc.pause().stop().destroy();
	}
}
