/*
 * Robolectric tests for the ROM list screen. setUp stores a fresh canonical "roms" temp folder as
 * RomList_RomRootDir; rom() makes zero-filled files of a given size there, and touch() dates a
 * file at noon a number of days back, which the list reads from auto-state files for last-played
 * text and order. start() launches the activity from the package's launch intent, optionally
 * granting write storage, and waits out the scan; a second start() builds a new activity, which
 * shows what the list keeps between runs. rows(), names(), choose(), ctx() and pickAndOk() act on
 * whichever of the list or grid is visible, and on the latest dialog, idling the main looper
 * first.
 */
package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dormevex.johnsnes.MainActivity;
import com.dormevex.johnsnes.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RomListTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private File dir;
	private RomListActivity a;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The canonical path drops any symlinks in the temp path, so it matches the paths the
		// activity builds and shows.
		dir = tmp.newFolder("roms").getCanonicalFile();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("RomList_RomRootDir", dir.getPath()).commit();
	}

	private File rom(String name, long size) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		// setLength makes a file of exactly this size; only the size and the name matter to the
		// list.
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(size); }
		return f;
	}

	private static File touch(String path, int daysAgo) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		f.createNewFile();
		Calendar c = Calendar.getInstance();
		// Noon keeps the time away from a day boundary, so the days-ago count is not thrown off by
		// a few hours.
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.add(Calendar.DATE, -daysAgo);
		f.setLastModified(c.getTimeInMillis());
		return f;
	}

	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** Starts the launcher activity as the host does, with storage granted, and waits for its scan. */
	private RomListActivity start(boolean grant) throws Exception {
		if (grant) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The launch intent is the one the host uses, so the activity is started as the launcher
		// entry.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		a = Robolectric.buildActivity(RomListActivity.class, launch).setup().get();
		waitScan();
		return a;
	}

	private static ProgressDialog progress() {
		ProgressDialog last = null;
		// The last shown progress dialog is the scan's current one; null if none was shown.
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) last = (ProgressDialog) d;
		return last;
	}

	private void waitScan() throws Exception {
		RomListScan.await(a);
	}

	private AbsListView shown() {
		AbsListView list = a.findViewById(R.id.listView_rom), grid = a.findViewById(R.id.gridView_rom);
		// Neither view is visible when there is nothing to list, as after a denied permission, and
		// callers then get null.
		return list.getVisibility() == View.VISIBLE ? list : grid.getVisibility() == View.VISIBLE ? grid : null;
	}

	/** Visible texts of each row on screen, joined by "|". */
	private List<String> rows() {
		idle();
		List<String> out = new ArrayList<>();
		AbsListView v = shown();
		// Only rows laid out as child views are read, so a test sees what is on screen, not the
		// whole adapter.
		for (int i = 0; v != null && i < v.getChildCount(); i++) {
			View row = v.getChildAt(i);
			String s = ((TextView) row.findViewById(R.id.textView_romitem_name)).getText().toString();
			TextView sub = row.findViewById(R.id.textView_romitem_subinfo);
			// Grid cells have no sub-info view, so their rows are the name alone.
			if (sub != null) s += "|" + sub.getText();
			out.add(s);
		}
		return out;
	}

	private static String texts(View v) {
		// Collects every TextView's text depth-first, one line each, so a dialog's message can be
		// searched without knowing its layout.
		String s = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) s += texts(((android.view.ViewGroup) v).getChildAt(i));
		return s;
	}

	private List<String> names() {
		List<String> out = new ArrayList<>();
		// The split takes a regex, so "|" is escaped; the part before the first bar is the name.
		for (String r : rows()) out.add(r.split("\\|")[0]);
		return out;
	}

	/**
	 * Idling first lets a dialog opened through a posted message become the latest one.
	 */
	private static AlertDialog dialog() { idle(); return ShadowAlertDialog.getLatestAlertDialog(); }

	/** Picks item `which` of the single-choice dialog the options menu item opens. */
	private void choose(int menuId, int which) {
		shadowOf(a).clickMenuItem(menuId);
		shadowOf(dialog()).clickOnItem(which);
		idle();
	}

	/** Long-presses the row, as the user does, and picks an entry of the context menu. */
	private void ctx(int position, int itemId) {
		AbsListView v = shown();
		// Child views are indexed from the first visible row, so the adapter position is turned
		// into a child index.
		v.getChildAt(position - v.getFirstVisiblePosition()).performLongClick();
		AlertDialog menu = dialog();
		Adapter ad = menu.getListView().getAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			if (((MenuItem) ad.getItem(i)).getItemId() == itemId) { shadowOf(menu).clickOnItem(i); idle(); return; }
		fail("no context item " + itemId);
	}

	/** Picks choice `which` in the dialog just shown and presses OK, which starts disabled. */
	private void pickAndOk(int which) {
		AlertDialog d = dialog();
		// OK stays disabled until a choice is picked, so pressing it without a pick would do
		// nothing.
		assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		shadowOf(d).clickOnItem(which);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void scanCountsGamesAndCancelKeepsOldList() throws Exception {
		// Of these four files only Alpha.sfc and sub/Beta.SMC count: the extension match ignores
		// case, notes.txt is not a game, and the hidden folder is skipped.
		rom("Alpha.sfc", 65536);
		rom("sub/Beta.SMC", 65536);
		rom("notes.txt", 65536);
		rom(".hidden/Zeta.sfc", 65536);
		start(true);
		String msg = texts(progress().getWindow().getDecorView());
		// The progress text ends in the count, so two games give the count label followed by "2".
		assertTrue(msg, msg.contains(app.getString(R.string.msg_romlist_search_count) + "2"));
		assertEquals(Arrays.asList("Alpha", "Beta"), names());

		rom("Gamma.sfc", 65536);
		// Holding the main queue holds the scan thread at its first message, so the user's cancel
		// lands while it still runs, as in a long scan.
		synchronized (Looper.getMainLooper().getQueue()) {
			// The menu item starts a new scan; cancelling its progress dialog while the queue is
			// held lands before the scan can finish.
			shadowOf(a).clickMenuItem(R.id.menu_romlist_search);
			progress().getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
			idle();
		}
		// Even a cancelled scan must end its thread before the list is checked.
		waitScan();
		// The cancel keeps the old list, so the new Gamma file is not shown until a full scan
		// runs.
		assertEquals(Arrays.asList("Alpha", "Beta"), names());
		shadowOf(a).clickMenuItem(R.id.menu_romlist_search);
		waitScan();
		assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), names());

		// a link back to the ROM folder isn't walked again: the scan enters each folder once
		java.nio.file.Files.createSymbolicLink(new File(dir, "sub/up").toPath(), dir.toPath());
		// Each message with what 2 is taken as the scan entering a folder, and its mSearchPath is
		// recorded at that moment.
		final List<String> entered = new ArrayList<>();
		final SearchRomRunnable[] scan = new SearchRomRunnable[1];
		// This handler swallows every message and enqueues nothing, so run() on the test thread
		// walks the folders without any activity involved.
		scan[0] = new SearchRomRunnable(dir.getPath(), new android.os.Handler(Looper.getMainLooper()) {
			@Override public boolean sendMessageAtTime(android.os.Message m, long at) {
				if (m.what == 2) entered.add(scan[0].mSearchPath);
				return true;
			}
		}, new ArrayList<String>());
		scan[0].run();
		// Exactly "roms" then "sub" are recorded; the link sub/up points back to roms, and
		// following it would add a third entry.
		assertEquals(Arrays.asList("roms", "sub"), entered);
	}

	@Test
	public void viewTypeSwitchesListAndTwoGridsAndIsKept() throws Exception {
		rom("Alpha.sfc", 65536);
		start(true);
		// The two grid types show names at 9sp and 12sp, converted here with the test's display
		// metrics.
		float small = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9, app.getResources().getDisplayMetrics());
		float large = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, app.getResources().getDisplayMetrics());
		// Types 1 and 2 are grids and 0 is the list; ending on 0 checks that switching back to the
		// list works.
		for (int type : new int[] { 1, 2, 0 }) {
			choose(R.id.menu_romlist_view_type, type);
			AbsListView v = shown();
			assertEquals(type == 0 ? R.id.listView_rom : R.id.gridView_rom, v.getId());
			TextView name = v.getChildAt(0).findViewById(R.id.textView_romitem_name);
			assertEquals("Alpha", name.getText().toString());
			if (type > 0) assertEquals(type == 1 ? small : large, name.getTextSize(), 0.01f);
			// Only the list rows carry the sub-info line.
			assertEquals(type == 0, v.getChildAt(0).findViewById(R.id.textView_romitem_subinfo) != null);
		}
		// Choosing grid 1 and then restarting checks that the view type is kept.
		choose(R.id.menu_romlist_view_type, 1);
		start(true);
		assertEquals(R.id.gridView_rom, shown().getId());
	}

	@Test
	public void sortsAndSecondPickReverses() throws Exception {
		// Sizes are 3, 2 and 4 times 32768 bytes in folders b, c and a; apple's auto state is 2
		// days old, Cobra's is from today, and Bison has none.
		rom("b/Cobra.sfc", 3 * 32768);
		rom("c/apple.sfc", 2 * 32768);
		rom("a/Bison.sfc", 4 * 32768);
		SaveFileName.init(app);
		touch(SaveFileName.getAutoSaveStatePath(new File(dir, "c/apple.sfc").getPath()), 2);
		touch(SaveFileName.getAutoSaveStatePath(new File(dir, "b/Cobra.sfc").getPath()), 0);
		start(true);
		// The starting order is by name, ignoring case.
		assertEquals(Arrays.asList("apple", "Bison", "Cobra"), names());
		// Each pick of the sort menu, then the order it gives; a second pick reverses.
		String[][] picks = { { "0", "Cobra", "Bison", "apple" }, { "1", "Bison", "Cobra", "apple" },
				{ "1", "apple", "Cobra", "Bison" }, { "2", "apple", "Cobra", "Bison" }, { "2", "Bison", "Cobra", "apple" },
				{ "3", "Cobra", "apple", "Bison" }, { "3", "Bison", "apple", "Cobra" } };
		// Each row of picks is the menu index, then the names expected after it; e.g. index 3
		// gives Cobra, apple, Bison, following the auto states from today and 2 days ago with
		// Bison never played, and picking it again reverses that. Picking 0 first reverses at once
		// because the name sort is already current.
		for (String[] p : picks) {
			choose(R.id.menu_romlist_sort_type, Integer.parseInt(p[0]));
			assertEquals(Arrays.asList(p).subList(1, 4), names());
		}
		// The last pick was index 3 reversed, so a new activity shows Bison, apple, Cobra.
		start(true); // the sort and its direction are kept
		assertEquals(Arrays.asList("Bison", "apple", "Cobra"), names());
	}

	@Test
	public void duplicateFilesHiddenUntilToggled() throws Exception {
		rom("a/Same.sfc", 65536);
		rom("b/Same.sfc", 65536);
		rom("c/Solo.sfc", 65536);
		// 98304 is 3 times 32768, so this Solo differs in size from the other and both stay
		// listed.
		rom("d/Solo.sfc", 98304); // same name, other size: not a duplicate
		start(true);
		// Two files with the same name and size show once until duplicates are shown.
		assertEquals(Arrays.asList("Same", "Solo", "Solo"), names());
		// The menu item toggles hiding duplicates, so both Same files appear.
		shadowOf(a).clickMenuItem(R.id.menu_romlist_hide_duplicate_files);
		assertEquals(Arrays.asList("Same", "Same", "Solo", "Solo"), names());
		start(true);
		// The toggle is kept across a restart, so all four files stay listed.
		assertEquals(4, names().size());
	}

	@Test
	public void rowsShowSizeLastPlayedAndStars() throws Exception {
		String[] files = { "A0.sfc", "B10.sfc", "C20.sfc", "D45.sfc", "E.sfc" };
		// In KB these are 32, 1536, 64, 64 and 48, so 1572864 shows as 1.5 MB.
		long[] sizes = { 32768, 1572864, 65536, 65536, 49152 };
		// A negative day means no auto state is written, so that ROM reads as not played yet.
		int[] days = { 0, 10, 20, 45, -1 };
		SaveFileName.init(app);
		for (int i = 0; i < files.length; i++) {
			File f = rom(files[i], sizes[i]);
			if (days[i] >= 0) touch(SaveFileName.getAutoSaveStatePath(f.getPath()), days[i]);
		}
		start(true);
		String[] expect = { "(today) - 32.0 KB", "(10 days ago) - 1.5 MB", "(20 days ago) - 64.0 KB",
				"(1 month ago) - 64.0 KB", "Not played yet - 48.0 KB" };
		// From these expectations: played today gives 3 stars, 10 days ago 2, 20 days ago 1, while
		// 45 days ago or never gives none and hides the bar.
		int[] stars = { 3, 2, 1, 0, 0 };
		List<String> rows = rows();
		AbsListView v = shown();
		for (int i = 0; i < files.length; i++) {
			assertTrue(rows.get(i), rows.get(i).endsWith(expect[i]));
			RatingBar bar = v.getChildAt(i).findViewById(R.id.ratingBar_romitem);
			assertEquals(stars[i] > 0, bar.getVisibility() == View.VISIBLE);
			if (stars[i] > 0) assertEquals(stars[i], bar.getNumStars());
		}
	}

	@Test
	public void noPermissionThenEmptyListTexts() throws Exception {
		start(false);
		// Without the grant the activity asks for write storage, and its request code is kept for
		// the answers below.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		int code = shadowOf(a).getLastRequestedPermission().requestCode;
		// The answer is fed straight to the callback, as the system would after the user denies.
		a.onRequestPermissionsResult(code, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		TextView info = a.findViewById(R.id.textView_list_info);
		assertNull(shown());
		assertEquals(app.getString(R.string.msg_romlist_no_permission), info.getText().toString());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A granted answer starts a scan, which finds nothing in the empty folder.
		a.onRequestPermissionsResult(code, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		waitScan();
		assertNull(shown());
		assertEquals(app.getString(R.string.msg_romlist_no_game_file), info.getText().toString());
		AlertDialog empty = dialog();
		assertEquals(app.getString(R.string.msg_rom_not_found), shadowOf(empty).getMessage().toString());
		// The Help button opens the help dialog with the same text the menu's help shows.
		empty.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // its Help button
		AlertDialog help = dialog();
		assertEquals(app.getString(R.string.msg_rom_help), ((TextView) help.findViewById(R.id.textView_help)).getText().toString());
	}

	@Test
	public void helpDialogOffersWebSearch() throws Exception {
		rom("Alpha.sfc", 65536);
		start(true);
		shadowOf(a).clickMenuItem(R.id.menu_romlist_help);
		AlertDialog help = dialog();
		assertEquals(app.getString(R.string.msg_rom_help), ((TextView) help.findViewById(R.id.textView_help)).getText().toString());
		// The neutral button starts a web search through the application, which the shadow
		// records.
		help.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
		// The query begins with the app name, so the search is about this app.
		assertTrue(web.getStringExtra(android.app.SearchManager.QUERY).startsWith(app.getString(R.string.app_name)));
	}

	@Test
	public void tapStartsWithAutoStateAndContextStartWithout() throws Exception {
		File alpha = rom("Alpha.sfc", 65536);
		File beta = rom("Beta.sfc", 65536);
		start(true);
		AbsListView v = shown();
		// Row 0 is Alpha in name order; a tap starts the game with auto-load on.
		v.performItemClick(v.getChildAt(0), 0, 0);
		Intent game = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(alpha.getPath(), game.getStringExtra("Path"));
		assertTrue(game.getBooleanExtra("AutoLoad", false));
		v.performItemClick(v.getChildAt(1), 1, 1); // refused while the game runs
		assertNull(shadowOf(a).getNextStartedActivity());
		// Handing back a result ends the pending launch, so the next start request is accepted.
		shadowOf(a).receiveResult(game, android.app.Activity.RESULT_OK, new Intent().putExtra("Path", alpha.getPath()));

		ctx(1, R.id.menu_romlistctx_start_new);
		game = shadowOf(a).getNextStartedActivity();
		assertEquals(beta.getPath(), game.getStringExtra("Path"));
		// Starting from the context menu runs the game without loading the auto state.
		assertFalse(game.getBooleanExtra("AutoLoad", true));
		shadowOf(a).receiveResult(game, android.app.Activity.RESULT_CANCELED, new Intent().putExtra("Path", beta.getPath()));

		assertTrue(beta.delete()); // a file gone since the scan gives the open error
		ctx(1, R.id.menu_romlistctx_start_new);
		// No game starts; the error shows as a toast instead.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(app.getString(R.string.msg_main_error_open_file), ShadowToast.getTextOfLatestToast());

		// a save folder that can't be written (a file stands in its place) warns first; OK starts the
		// game as the tap asked, and the launch pending meanwhile refuses another
		File save = new File(SaveFileName.getCurrentSaveDir()), kept = new File(save.getPath() + ".kept");
		// The save folder is moved aside and a plain file put in its place, so saves can't be
		// written there.
		save.renameTo(kept);
		assertTrue(save.createNewFile());
		v.performItemClick(v.getChildAt(0), 0, 0);
		// Nothing starts until the warning is confirmed.
		assertNull(shadowOf(a).getNextStartedActivity());
		AlertDialog warn = dialog();
		assertEquals(app.getString(R.string.msg_error_savedir), shadowOf(warn).getMessage().toString());
		warn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		game = shadowOf(a).getNextStartedActivity();
		assertEquals(alpha.getPath(), game.getStringExtra("Path"));
		// Confirming starts the game as the tap asked, with auto-load still on.
		assertTrue(game.getBooleanExtra("AutoLoad", false));
		v.performItemClick(v.getChildAt(0), 0, 0);
		// A tap while the launch is pending opens no new dialog, so the warning stays the latest
		// one.
		assertSame(warn, dialog());
		// The save folder is put back so later tests and the activity's teardown find it as
		// before.
		save.delete();
		kept.renameTo(save);
	}

	/** The game's data files: auto state and thumbnail, slot 0 and slot 9 thumbnail, save, RTC, cheats. */
	private static List<File> dataPaths(String romPath) {
		// Seven files in a fixed order: 0 auto state, 1 its thumbnail, 2 slot 0 state, 3 slot 9
		// thumbnail, 4 save, 5 RTC, 6 cheats; the removed table below uses these indexes.
		List<File> out = new ArrayList<>();
		for (String p : new String[] { SaveFileName.getAutoSaveStatePath(romPath), SaveFileName.getAutoSaveBitmapPath(romPath),
				SaveFileName.getSaveStatePath(romPath, 0), SaveFileName.getSaveStateBitmapPath(romPath, 9),
				SaveFileName.getSaveFilePath(romPath), SaveFileName.getRtcFilePath(romPath), SaveFileName.getCheatFilePath(romPath) })
			out.add(new File(p));
		return out;
	}

	private static List<File> dataFiles(String romPath) throws Exception {
		// Each file is recreated dated yesterday, so every delete choice starts with all seven
		// present.
		for (File f : dataPaths(romPath)) touch(f.getPath(), 1);
		return dataPaths(romPath);
	}

	@Test
	public void deleteDataChoicesRemoveTheirFiles() throws Exception {
		File alpha = rom("Alpha.sfc", 65536);
		SaveFileName.init(app);
		// Files each choice removes, by index in dataFiles: auto state, slots, save+RTC, cheats, all.
		int[][] removed = { { 0, 1 }, { 2, 3 }, { 4, 5 }, { 6 }, { 0, 1, 2, 3, 4, 5, 6 } };
		dataFiles(alpha.getPath());
		start(true);
		// With the auto state dated yesterday, the row shows the yesterday text.
		assertTrue(rows().get(0).contains(app.getString(R.string.format_romlist_yesterday)));
		for (int choice = 0; choice < 5; choice++) {
			List<File> files = dataFiles(alpha.getPath());
			ctx(0, R.id.menu_romlistctx_del_data);
			// The choice is the row picked in the delete-data dialog, in the same order as the
			// removed table.
			pickAndOk(choice);
			for (int i = 0; i < files.size(); i++) {
				boolean gone = false;
				// A file counts as gone when its index is listed for this choice; every other file
				// must still exist.
				for (int r : removed[choice]) gone |= r == i;
				assertEquals("choice " + choice + " file " + files.get(i), gone, !files.get(i).exists());
			}
			// the row's last-played text follows the deleted auto state
			if (choice == 0) assertTrue(rows().get(0).contains(app.getString(R.string.msg_romlist_not_played)));
		}
		// No data choice deletes the ROM file itself.
		assertTrue(alpha.exists());
	}

	@Test
	public void hideDeleteAndDeleteWithData() throws Exception {
		File alpha = rom("Alpha.sfc", 65536), beta = rom("Beta.sfc", 65536), gamma = rom("Gamma.sfc", 65536);
		SaveFileName.init(app);
		List<File> betaData = dataFiles(beta.getPath()), gammaData = dataFiles(gamma.getPath());
		start(true);
		// In the delete dialog, choice 0 only hides the game, 1 deletes the ROM file, and 2
		// deletes it together with its data.
		ctx(0, R.id.menu_romlistctx_del_rom);
		pickAndOk(0);
		assertEquals(Arrays.asList("Beta", "Gamma"), names());
		assertTrue(alpha.exists());
		start(true); // hidden stays hidden
		assertEquals(Arrays.asList("Beta", "Gamma"), names());
		ctx(0, R.id.menu_romlistctx_del_rom);
		// Choice 1 removes Beta's file but leaves its data files in place.
		pickAndOk(1);
		assertFalse(beta.exists());
		for (File f : betaData) assertTrue(f.exists());
		ctx(0, R.id.menu_romlistctx_del_rom);
		// Choice 2 removes Gamma and every one of its data files.
		pickAndOk(2);
		assertFalse(gamma.exists());
		for (File f : gammaData) assertFalse(f.getPath(), f.exists());
		// With all rows gone the list is empty on screen.
		assertTrue(names().isEmpty());
		start(true); // an emptied list scans again and finds the hidden game
		assertEquals(Arrays.asList("Alpha"), names());
	}

	@Test
	public void informationShowsFileSizeBesideRomSize() throws Exception {
		// The 512 extra bytes make the file 64.5 KB while the ROM itself is 64.0 KB.
		File alpha = rom("Alpha.smc", 65536 + 512); // with a copier header
		start(true);
		ctx(0, R.id.menu_romlistctx_show_info);
		String msg = shadowOf(dialog()).getMessage().toString();
		// The format's arguments are file name, folder with a trailing slash, file size, ROM size
		// and the not-played text.
		assertEquals(String.format(app.getString(R.string.format_romlist_rom_info), "Alpha.smc", dir.getPath() + "/",
				"64.5 KB", "64.0 KB", app.getString(R.string.msg_romlist_not_played)), msg);
	}

	@Test
	public void renameRefusesBadNamesAndMovesSaveFiles() throws Exception {
		File alpha = rom("Alpha.sfc", 65536);
		rom("Beta.sfc", 65536);
		SaveFileName.init(app);
		List<File> data = dataFiles(alpha.getPath());
		start(true);
		ctx(0, R.id.menu_romlistctx_rename);
		AlertDialog d = dialog();
		EditText edit = (EditText) shadowOf(d).getView();
		// The edit box starts with the name without its extension.
		assertEquals("Alpha", edit.getText().toString());
		// Names with a dot, a colon or a slash are refused with a toast and the file stays as it
		// was.
		for (String bad : new String[] { "A.b", "A:b", "A/b" }) {
			edit.setText(bad);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals(app.getString(R.string.msg_romlist_error_invalidchar), ShadowToast.getTextOfLatestToast());
		}
		// Beta.sfc already exists, so this rename fails, the dialog stays open and Alpha is left
		// in place.
		edit.setText("Beta");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(app.getString(R.string.msg_romlist_error_rename), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		assertTrue(alpha.exists());

		edit.setText("Zed");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(d.isShowing());
		// The rename keeps the .sfc extension.
		File zed = new File(dir, "Zed.sfc");
		assertTrue(zed.exists());
		assertFalse(alpha.exists());
		// The data files move with the ROM: none remain at Alpha's paths and all seven exist at
		// Zed's.
		for (File f : data) assertFalse(f.exists());
		for (File f : dataPaths(zed.getPath())) assertTrue(f.getPath(), f.exists());
		assertEquals(Arrays.asList("Beta", "Zed"), names());
		start(true); // the stored list has the new path
		assertEquals(Arrays.asList("Beta", "Zed"), names());
	}

	@Test
	public void dropboxEntryAsksToInstallCompanion() throws Exception {
		rom("Alpha.sfc", 65536);
		start(true);
		// Without the companion app installed, this entry asks to install it.
		ctx(0, R.id.menu_romlistctx_manage_dropbox);
		AlertDialog d = dialog();
		assertEquals(app.getString(R.string.msg_romlist_dbxsync_install), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// OK opens the store's details page for the companion package.
		assertEquals("market://details?id=com.dormevex.dbxsync", market.getDataString());
	}
}
