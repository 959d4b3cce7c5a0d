/*
 * Starts the app the way a launcher would, inside Robolectric with native graphics, and reports
 * what its first screen shows. The single test reads the folder from the romdir system property
 * and stores it as the ROM folder setting. It grants the two storage permissions, then builds and
 * sets up whichever activity the manifest's launcher intent names. It then pumps the main looper
 * until no progress dialog is showing or a minute has passed, pumps a few more rounds for
 * thumbnails, prints the visible rows of the list or grid, and draws the window into a PNG. The
 * two helpers only read dialog and view state.
 */
package com.dormevex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: plays the host's part and no more. Grants storage, points the ROM folder setting at
 * the folder given as -Dromdir, starts the manifest's launcher activity by its launcher intent,
 * waits for its scan, prints the rows it shows and writes target/start.png.
 *   mvn -B -q test -Dtest=StartApp -Dromdir=/abs/folder
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		String romDir = System.getProperty("romdir");
		// A missing property and an empty one are both refused before the app is touched.
		if (romDir == null || romDir.isEmpty())
			throw new IllegalArgumentException("give the ROM folder: -Dromdir=/abs/folder");
		// The canonical form makes the stored setting and the printed folder absolute, so a
		// relative value such as "roms" resolves against the working directory.
		romDir = new File(romDir).getCanonicalPath();

		Application app = RuntimeEnvironment.getApplication();
		// Both permissions are granted before the activity is built, so they are already held when
		// it is created.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		// commit writes synchronously, so the setting is in place when setup creates the activity
		// below.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("RomList_RomRootDir", romDir).commit();

		// The result is null when no activity in the manifest carries the launcher action and
		// category.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (launch == null)
			throw new IllegalStateException("the manifest names no launcher activity");
		// The class is loaded from the intent's component, so whichever activity the manifest
		// marks as launcher is started. The cast is unchecked because forName returns Class<?>.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// Passing the launch intent lets the activity see the same action and categories a real
		// launcher would send.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
		Activity activity = controller.get();

		// The scan runs on its own thread and reports through the main looper; it has ended when
		// its progress dialog is gone.
		long deadline = System.currentTimeMillis() + 60000;
		// Each round sleeps so the scan thread can post, then runs what it posted. The check comes
		// after the first idle, so a dialog posted late is still seen. On timeout the test carries
		// on and prints whatever the screen shows.
		do {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		} while (isScanning(activity) && System.currentTimeMillis() < deadline);
		// Thumbnails load on AsyncTask threads and post back to the main looper.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}

		View decor = activity.getWindow().getDecorView();
		System.out.println("Launcher activity: " + cls.getName() + ", ROM folder: " + romDir);
		AbsListView shown = null;
		// When both views are visible, the later one, the grid, is the one kept.
		for (int id : new int[] { com.dormevex.johnsnes.R.id.listView_rom, com.dormevex.johnsnes.R.id.gridView_rom }) {
			AbsListView v = (AbsListView) activity.findViewById(id);
			if (v.getVisibility() == View.VISIBLE)
				shown = v;
		}
		// With neither view visible, the info text is printed in place of rows.
		if (shown == null) {
			TextView info = (TextView) activity.findViewById(com.dormevex.johnsnes.R.id.textView_list_info);
			System.out.println("No list shown: " + info.getText());
		} else {
			System.out.println("Games in the list: " + shown.getAdapter().getCount() + ", rows shown:");
			// Only rows laid out on screen have child views, so this prints fewer rows than the
			// adapter count above. Numbers are one-based positions: with first visible position 5,
			// child 0 prints "6.".
			for (int i = 0; i < shown.getChildCount(); i++) {
				List<String> texts = new ArrayList<String>();
				collectTexts(shown.getChildAt(i), texts);
				System.out.println("  " + (shown.getFirstVisiblePosition() + i + 1) + ". " + String.join(" | ", texts));
			}
		}

		// The decor view already has its size from setup. PNG is lossless, so the quality argument
		// of 100 has no effect.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/start.png").getAbsoluteFile();
		// The target folder is created if it does not exist yet.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png);
		// The activity is taken down through pause, stop and destroy.
		controller.pause().stop().destroy();
	}

	/**
	 * Every dialog the shadow has recorded is checked, whichever activity opened it. Any
	 * ProgressDialog still showing counts as a running scan.
	 */
	private static boolean isScanning(Activity activity) {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof android.app.ProgressDialog && d.isShowing())
				return true;
		return false;
	}

	/**
	 * Walks the tree depth-first, parents before children. A view that is not VISIBLE is skipped
	 * together with its whole subtree, so hidden labels never appear. Empty texts are dropped, and
	 * button labels count because buttons are TextViews.
	 */
	private static void collectTexts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0)
				out.add(t.toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				collectTexts(g.getChildAt(i), out);
		}
	}
}
