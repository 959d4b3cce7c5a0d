package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dormevex.johnsnes.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveDataTest {
	private Application app;
	private File romDir;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		romDir = new File(Environment.getExternalStorageDirectory(), "roms");
		// the ROM list scans this folder, not the whole filesystem from "/"
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("RomList_RomRootDir", romDir.getPath()).commit();
	}

	private static void write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes());
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	/** Opens the screen from the ROM list's menu, as the app does. */
	private SaveDataManageActivity openFromRomList() throws Exception {
		RomListActivity list = startRomList();
		shadowOf(list).clickMenuItem(R.id.menu_romlist_manage_save_data);
		Intent it = shadowOf(list).getNextStartedActivity();
		assertEquals(SaveDataManageActivity.class.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(SaveDataManageActivity.class, it).setup().get();
	}

	/** Starts the ROM list and waits for the scan it starts, so the scan ends with the test. */
	private static RomListActivity startRomList() throws Exception {
		RomListActivity list = Robolectric.buildActivity(RomListActivity.class).setup().get();
		RomListScan.await(list);
		return list;
	}

	private String dirText(SaveDataManageActivity a) {
		return ((TextView) a.findViewById(R.id.textView_save_data_dir)).getText().toString();
	}

	private List<AlertDialog> notices() {
		List<AlertDialog> l = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && app.getString(R.string.title_notice).equals(String.valueOf(shadowOf(d).getTitle())))
				l.add((AlertDialog) d);
		return l;
	}

	@Test
	public void noticeOnlyWhenTheDefaultIsFirstStored() throws Exception {
		// the ROM list's first start stores the default and tells where saves are kept
		startRomList();
		assertEquals(1, notices().size());
		assertEquals(app.getString(R.string.msg_save_data_notice_redirect, SaveFileName.getDir(SaveFileName.DIR_SAVE)),
				shadowOf(notices().get(0)).getMessage().toString());

		// a later start (ROM list already searched) asks for "beside the games" as default:
		// no second notice, and the stored choice stays
		RomListActivity.setSearchFlag(app, true);
		startRomList();
		assertEquals(1, notices().size());
		assertTrue(SaveFileName.isRedirectDir());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SaveFileName_RedirectDir", false));
	}

	@Test
	public void switchPersistsAndMovesEveryPath() throws Exception {
		String rom = new File(romDir, "game.smc").getPath();
		String base = new File(romDir, "game").getPath();
		SaveDataManageActivity a = openFromRomList();
		assertTrue(((RadioButton) a.findViewById(R.id.radioButton_save_data_redirect)).isChecked());
		assertEquals(a.getString(R.string.format_save_data_dir, SaveFileName.getDir(SaveFileName.DIR_SAVE)), dirText(a));

		((RadioButton) a.findViewById(R.id.radioButton_save_data_beside_rom)).performClick();
		assertNull(SaveFileName.getCurrentSaveDir());
		assertEquals(a.getString(R.string.msg_save_data_dir_beside_rom), dirText(a));
		for (String p : SaveFileName.createSaveFileList(rom))
			assertTrue(p, p.startsWith(base + "."));
		assertEquals(base + ".sav", SaveFileName.getSaveFilePath(rom));

		// the choice survives a new start of the screen (read back from the stored setting)
		SaveDataManageActivity b = openFromRomList();
		assertTrue(((RadioButton) b.findViewById(R.id.radioButton_save_data_beside_rom)).isChecked());
		assertFalse(SaveFileName.isRedirectDir());

		((RadioButton) b.findViewById(R.id.radioButton_save_data_redirect)).performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SaveFileName_RedirectDir", false));
		String save = SaveFileName.getDir(SaveFileName.DIR_SAVE), state = SaveFileName.getDir(SaveFileName.DIR_STATE);
		String auto = SaveFileName.getDir(SaveFileName.DIR_AUTO_STATE), cheat = SaveFileName.getDir(SaveFileName.DIR_CHEAT);
		for (String d : new String[] { save, state, auto, cheat })
			assertTrue(d, new File(d).isDirectory());
		assertEquals(save + "game.sav", SaveFileName.getSaveFilePath(rom));
		assertEquals(save + "game.rtc", SaveFileName.getRtcFilePath(rom));
		assertEquals(cheat + "game.cht", SaveFileName.getCheatFilePath(rom));
		assertEquals(auto + "game.jfa", SaveFileName.getAutoSaveStatePath(rom));
		assertEquals(auto + "game.jsa", SaveFileName.getAutoSaveBitmapPath(rom));
		assertEquals(state + "game.jf7", SaveFileName.getSaveStatePath(rom, 7));
		assertEquals(state + "game.js7", SaveFileName.getSaveStateBitmapPath(rom, 7));
		assertEquals(25, SaveFileName.createSaveFileList(rom).size());
		for (String p : SaveFileName.createSaveFileList(rom))
			assertFalse(p, p.startsWith(base));
	}

	/** Presses a copy button, sets the two choices, confirms, and waits for the result toast. */
	private String copy(SaveDataManageActivity a, int button, boolean overwrite, boolean delete) throws Exception {
		ShadowToast.reset();
		a.findViewById(button).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) d.findViewById(R.id.checkBox_overwrite_dst)).setChecked(overwrite);
		((CheckBox) d.findViewById(R.id.checkBox_delete_src)).setChecked(delete);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 250 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void copyIntoAppFoldersAndBack() throws Exception {
		File rom1 = new File(romDir, "one.smc"), rom2 = new File(romDir, "two.sfc");
		write(rom1, "rom");
		write(rom2, "rom");
		// a list stored by an earlier scan (so this start does not scan and rewrite it), saves redirected
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("RomList_Path0", rom1.getPath()).putString("RomList_Path1", "/")
				.putString("RomList_Path2", rom2.getPath()).putBoolean("RomList_Search", true)
				.putBoolean("RomList_Search6", true).putBoolean("SaveFileName_RedirectDir", true).commit();
		File sav1 = new File(romDir, "one.sav"), st1 = new File(romDir, "one.jf3"), cht1 = new File(romDir, "one.cht");
		File sav2 = new File(romDir, "two.sav");
		write(sav1, "battery1");
		write(st1, "state3");
		write(cht1, "old cheats");
		write(sav2, "battery2");
		SaveDataManageActivity a = openFromRomList();
		String ok = a.getString(R.string.msg_copy_data_success);
		File rSav1 = new File(SaveFileName.getSaveFilePath(rom1.getPath()));
		File rSt1 = new File(SaveFileName.getSaveStatePath(rom1.getPath(), 3));
		File rCht1 = new File(SaveFileName.getCheatFilePath(rom1.getPath()));
		File rSav2 = new File(SaveFileName.getSaveFilePath(rom2.getPath()));
		write(rCht1, "app cheats");

		// copy in, keep sources, no overwrite: the app's own cheat file is kept
		assertEquals(ok, copy(a, R.id.button_copy_data_to_john_dir, false, false));
		assertEquals("battery1", read(rSav1));
		assertEquals("state3", read(rSt1));
		assertEquals("battery2", read(rSav2));	// the game after the "/" entry too
		assertEquals("app cheats", read(rCht1));
		assertTrue(sav1.exists() && st1.exists() && cht1.exists());
		assertFalse(new File(SaveFileName.getRtcFilePath(rom1.getPath())).exists());

		// copy in, delete sources, no overwrite: sources go, an existing destination stays
		write(sav1, "newer battery");
		write(cht1, "old cheats");
		assertEquals(ok, copy(a, R.id.button_copy_data_to_john_dir, false, true));
		assertEquals("battery1", read(rSav1));
		assertEquals("app cheats", read(rCht1));
		assertFalse(sav1.exists() || st1.exists() || cht1.exists() || sav2.exists());

		// copy back, overwrite and delete: moved beside the games, gone from the app folders
		write(sav1, "stale");
		assertEquals(ok, copy(a, R.id.button_copy_data_from_john_dir, true, true));
		assertEquals("battery1", read(sav1));
		assertEquals("state3", read(st1));
		assertEquals("app cheats", read(cht1));
		assertEquals("battery2", read(sav2));
		assertFalse(rSav1.exists() || rSt1.exists() || rCht1.exists() || rSav2.exists());

		// a destination that cannot be written reports the failure
		rSav1.mkdirs();
		write(new File(rSav1, "x"), "x");
		assertEquals(a.getString(R.string.msg_copy_data_error), copy(a, R.id.button_copy_data_to_john_dir, true, false));
		assertEquals("battery1", read(sav1));
	}
}
