/*
 * Drives the layout editor on a 324x470 dp screen: it is started with the Orientation extra, then
 * given synthetic touch events on its main view and clicks on its options menu. The editor's
 * EmuLayout is read from its private mLayout field, so rects are compared directly. loadedAs
 * builds a second EmuLayout with flags 14 at the editor's density and size, showing what the game
 * screen would load after save or cancel. Steps that open dialogs idle the main looper first so
 * list rows exist before they are clicked. Item indexes as the code uses them: 0 the pad, 2 the B
 * button, 7 and 15 the combined buttons, 9 the game frame.
 */
package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.dormevex.johnsnes.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Layout editor, opened as EmuPrefActivity opens it. 324dp wide: the largest B button then overflows the right edge. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w324dp-h470dp")
public class EditLayoutTest {
	/**
	 * The application context is used both for the intents and for the layouts built by loadedAs.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	private EditLayoutActivity open(int orientation) {
		// as EmuPrefActivity.showEditLayoutActivity: 1 portrait, 0 landscape
		Intent it = new Intent(ctx, EditLayoutActivity.class).putExtra("Orientation", orientation);
		// Setup runs the whole start-up, and the idle after it runs work the editor posted before
		// mLayout is read.
		EditLayoutActivity a = Robolectric.buildActivity(EditLayoutActivity.class, it).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static EmuLayout layoutOf(EditLayoutActivity a) {
		// The private field is read by reflection; renaming mLayout in the editor breaks every
		// test here.
		return ReflectionHelpers.getField(a, "mLayout");
	}

	private static View viewOf(EditLayoutActivity a) {
		// The editor's drawing view is the first child of FrameLayout_main, and touches are
		// dispatched to it directly.
		return ((FrameLayout) a.findViewById(R.id.FrameLayout_main)).getChildAt(0);
	}

	private static AlertDialog menuDialog(EditLayoutActivity a, int menuId) {
		// The options menu item opens a dialog, and the latest shown dialog is taken to be it.
		shadowOf(a).clickMenuItem(menuId);
		shadowOf(Looper.getMainLooper()).idle();    // lays out the list so its rows carry their check marks
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void touch(View v, int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same and metaState is 0.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/**
	 * One move between down and up; with dx and dy both 0 this is a tap at the point.
	 */
	private static void drag(View v, int x, int y, int dx, int dy) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	/** What the game screen loads (EmuActivity builds EmuLayout with flags 14) for the editor's size. */
	private EmuLayout loadedAs(EmuLayout edited) {
		// Density, width and height come from the edited layout, so pixel rects are comparable.
		// The layout reads whatever save stored, or the defaults when nothing was stored.
		EmuLayout l = new EmuLayout(ctx, 14);
		l.init(edited.getDensity());
		l.updateLayout(ctx, edited.getWidth(), edited.getHeight());
		return l;
	}

	@Test
	public void dragSnapsToGridAndSaveStoresWhatEmuLayoutLoads() {
		EditLayoutActivity a = open(1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		EmuLayout l = layoutOf(a);
		// The grid is 8 px here, so drag offsets are rounded down to multiples of 8.
		assertEquals(8, l.getLayoutUnit());
		Rect pad = new Rect(l.getItemRect(0));
		// 13 and 21 pixels snap down to 8 and 16 (one and two grid units)
		drag(viewOf(a), pad.centerX(), pad.centerY(), 13, 21);
		// The expected rect is the old one shifted by exactly one and two units.
		Rect moved = new Rect(pad);
		moved.offset(8, 16);
		assertEquals(moved, l.getItemRect(0));

		// Save finishes the editor. The game's layout then shows the moved pad while B, which was
		// not touched, is unchanged.
		shadowOf(a).clickMenuItem(R.id.menu_editlayout_save);
		assertTrue(a.isFinishing());
		EmuLayout game = loadedAs(l);
		assertEquals(moved, game.getItemRect(0));
		assertEquals(l.getItemRect(2), game.getItemRect(2));
	}

	@Test
	public void sizeMenuResizesAndCombinedButtonsFollowB() {
		EditLayoutActivity a = open(1);
		EmuLayout l = layoutOf(a);
		View v = viewOf(a);
		// A copy is taken because the layout changes its live rects in place.
		Rect b = new Rect(l.getItemRect(2));
		// a tap, then B held again: the size menu opens a full long-press timeout after the hold began,
		// with B put back in place
		int timeout = ViewConfiguration.getLongPressTimeout();
		// Timeline with a long-press timeout of 500 ms: tap at 0, hold again from 250, no menu at
		// 550 (300 ms into the hold), menu shown at 800 (550 ms into it). The hold is timed from
		// the second press, not the tap.
		touch(v, MotionEvent.ACTION_DOWN, b.centerX(), b.centerY());
		touch(v, MotionEvent.ACTION_UP, b.centerX(), b.centerY());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(timeout / 2));
		touch(v, MotionEvent.ACTION_DOWN, b.centerX(), b.centerY());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(timeout / 2 + 50));
		assertNull("size menu before the timeout", ShadowDialog.getLatestDialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(timeout / 2));
		Dialog menu = ShadowDialog.getLatestDialog();
		assertNotNull("size menu", menu);
		assertTrue(menu.isShowing());
		// Entry 4 picks the largest size, and the release ends the hold.
		shadowOf((AlertDialog) menu).clickOnItem(4);    // largest
		touch(v, MotionEvent.ACTION_UP, b.centerX(), b.centerY());
		// The expected size comes from EmuLayout's own helpers, snapped to the grid. B keeps its
		// left edge and grows rightwards.
		Rect largest = EmuLayout.getItemDefaultSize(2, 2, l.getDensity(), 15);
		EmuLayout.trimSize(largest, l.getLayoutUnit());
		assertEquals(b.left, l.getItemRect(2).left);
		assertEquals(largest.width(), l.getItemRect(2).width());
		assertTrue(largest.width() > b.width());

		// the larger B runs past the right edge; a tap pulls it back in and both combined buttons follow it
		Rect big = new Rect(l.getItemRect(2));
		// A zero-length drag acts as a tap on B, which moves it back inside the screen width.
		drag(v, big.centerX() - 10, big.centerY(), 0, 0);
		assertTrue(l.getItemRect(2).right <= l.getWidth());
		Rect ab = new Rect();
		// AB is rebuilt from items 1 and 2, YB from items 14 and 2, each trimmed to the grid with
		// its own index; the layout must hold exactly these rects.
		EmuLayout.getCustomABYB(l.getItemRect(1), l.getItemRect(2), ab);
		EmuLayout.trim(ab, l.getLayoutUnit(), 7);
		assertEquals(ab, l.getItemRect(7));
		Rect yb = new Rect();
		EmuLayout.getCustomABYB(l.getItemRect(14), l.getItemRect(2), yb);
		EmuLayout.trim(yb, l.getLayoutUnit(), 15);
		assertEquals(yb, l.getItemRect(15));
	}

	@Test
	public void itemsDialogTurnsPadAndButtonsOffAndOn() {
		EditLayoutActivity a = open(1);
		EmuLayout l = layoutOf(a);
		AlertDialog d = menuDialog(a, R.id.menu_editlayout_items);
		// Each click flips one row, so fast forward clicked twice ends on. Row 0 turns off both
		// item 0 and item 7; rows 2 and 3 map to items 11 and 12.
		shadowOf(d).clickOnItem(0);     // pad off
		shadowOf(d).clickOnItem(2);     // quick load off
		shadowOf(d).clickOnItem(3);     // fast forward off
		shadowOf(d).clickOnItem(3);     // fast forward on again
		assertFalse(l.isItemEnabled(0));
		assertFalse(l.isItemEnabled(7));
		assertTrue(l.isItemEnabled(10));
		assertFalse(l.isItemEnabled(11));
		assertTrue(l.isItemEnabled(12));

		// After save, the game's layout reports the same on and off states through its named
		// getters.
		shadowOf(a).clickMenuItem(R.id.menu_editlayout_save);
		EmuLayout game = loadedAs(l);
		assertFalse(game.isVpadEnabled());
		assertTrue(game.isQuickSaveEnabled());
		assertFalse(game.isQuickLoadEnabled());
		assertTrue(game.isFastForwardEnabled());
	}

	@Test
	public void resetRestoresDefaultsOfChosenPadSize() {
		EditLayoutActivity a = open(1);
		EmuLayout l = layoutOf(a);
		Rect pad = new Rect(l.getItemRect(0));
		// 16 px is two whole grid units, so the drag moves the pad with no rounding.
		drag(viewOf(a), pad.centerX(), pad.centerY(), 16, 16);
		shadowOf(menuDialog(a, R.id.menu_editlayout_items)).clickOnItem(1);   // quick save off
		assertFalse(l.isQuickSaveEnabled());

		AlertDialog d = menuDialog(a, R.id.menu_editlayout_reset);
		// Choosing a size closes the dialog and resets to that size's defaults.
		shadowOf(d).clickOnItem(3);     // large = pad size 1
		assertFalse(d.isShowing());
		Rect[] def = new Rect[16];
		for (int i = 0; i < 16; i++) def[i] = new Rect();
		// The expected defaults come from the same static helper, so the test follows its values
		// rather than fixed pixels. Reset also turned quick save back on.
		EmuLayout.getDefaultLayout(def, l.getWidth(), l.getHeight(), l.getDensity(), -1.0f, 0, 1, 15);
		assertEquals(def[0], l.getItemRect(0));
		assertEquals(def[2], l.getItemRect(2));
		assertEquals(1, l.getVPadSize());
		assertTrue(l.isQuickSaveEnabled());

		shadowOf(a).clickMenuItem(R.id.menu_editlayout_save);
		EmuLayout game = loadedAs(l);
		assertEquals(1, game.getVPadSize());
		assertTrue(game.isQuickSaveEnabled());
	}

	@Test
	public void lockKeepsGameFrameInPlace() {
		EditLayoutActivity a = open(1);
		EmuLayout l = layoutOf(a);
		// The spot is checked to lie outside every other item, so a drag there can only reach the
		// frame. Items whose rect is null are skipped.
		Rect frame = new Rect(l.getItemRect(9));
		// a spot in the game frame that no button covers
		int x = frame.left + 60;
		int y = frame.top + 100;
		for (int i = 0; i < 16; i++) {
			if (i != 9 && l.getItemRect(i) != null) assertFalse(l.getItemRect(i).contains(x, y));
		}
		// The frame is locked by default, so a 40 px drag leaves it in place.
		drag(viewOf(a), x, y, 0, 40);
		assertEquals("locked by default", frame, l.getItemRect(9));

		// The menu item unlocks the frame, and the same drag then moves it by the full 40 px, five
		// grid units.
		shadowOf(a).clickMenuItem(R.id.menu_editlayout_fixed_screen);
		drag(viewOf(a), x, y, 0, 40);
		Rect moved = new Rect(frame);
		moved.offset(0, 40);
		assertEquals(moved, l.getItemRect(9));
	}

	@Test
	public void cancelStoresNothing() {
		// Extra 0 opens the editor in landscape.
		EditLayoutActivity a = open(0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		EmuLayout l = layoutOf(a);
		Rect pad = new Rect(l.getItemRect(0));
		drag(viewOf(a), pad.centerX(), pad.centerY(), 16, -16);
		shadowOf(menuDialog(a, R.id.menu_editlayout_items)).clickOnItem(0);
		assertNotEquals(pad, l.getItemRect(0));
		assertFalse(l.isVpadEnabled());

		// Cancel finishes without storing, so the game's layout shows the original pad, still
		// enabled.
		shadowOf(a).clickMenuItem(R.id.menu_editlayout_cancel);
		assertTrue(a.isFinishing());
		EmuLayout game = loadedAs(l);
		assertEquals(pad, game.getItemRect(0));
		assertTrue(game.isVpadEnabled());
	}
}
