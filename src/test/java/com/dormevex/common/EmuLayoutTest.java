package com.dormevex.common;

import static com.dormevex.common.DefaultLayout.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The virtual pad layout as the layout editor (flags 15) and the game screen (flags 14) build it:
 * density 2.0, so one layout unit is 16 px; the stand-in core reports a 256x224 frame.
 */
@RunWith(RobolectricTestRunner.class)
public class EmuLayoutTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	private EmuLayout layout(int flags, int width, int height) {
		EmuLayout layout = new EmuLayout(ctx, flags);
		layout.init(2.0f);
		layout.updateLayout(ctx, width, height);
		return layout;
	}

	/** Every item inside the screen, and no two buttons on top of each other (AB, YB and the frame may). */
	private static void assertLaidOut(EmuLayout layout) {
		Rect screen = new Rect(0, 0, layout.getWidth(), layout.getHeight());
		for (int i = 0; i < MAX_RECT; i++) {
			Rect a = layout.getItemRect(i);
			assertTrue("item " + i + " " + a, screen.contains(a));
			assertTrue("item " + i + " enabled", layout.isItemEnabled(i));
			if (i == INDEX_BUTTON_AB || i == INDEX_GAME_FRAME || i == INDEX_BUTTON_YB) continue;
			for (int j = i + 1; j < MAX_RECT; j++) {
				if (j == INDEX_BUTTON_AB || j == INDEX_GAME_FRAME || j == INDEX_BUTTON_YB) continue;
				assertFalse("items " + i + " and " + j, Rect.intersects(a, layout.getItemRect(j)));
			}
		}
	}

	@Test
	public void defaultRectsForPortraitAndLandscape() {
		EmuLayout portrait = layout(15, 1080, 1920);
		assertFalse(portrait.isLandscape());
		assertEquals(16, portrait.getLayoutUnit());
		assertEquals(new Rect(32, 1504, 320, 1792), portrait.getItemRect(INDEX_BUTTON_DPAD));
		assertEquals(new Rect(928, 1504, 1056, 1632), portrait.getItemRect(INDEX_BUTTON_A));
		assertEquals(new Rect(928, 1664, 1056, 1792), portrait.getItemRect(INDEX_BUTTON_B));
		assertEquals(new Rect(928, 1584, 1056, 1712), portrait.getItemRect(INDEX_BUTTON_AB));
		assertEquals(new Rect(1000, 0, 1080, 80), portrait.getItemRect(INDEX_BUTTON_MENU));
		// the 256x224 frame fills the width, above the L/R row
		Rect frame = portrait.getItemRect(INDEX_GAME_FRAME);
		assertEquals(0, frame.left);
		assertEquals(1080, frame.right);
		assertEquals(1080 * 224 / 256, frame.height(), 1);
		assertTrue(frame.top > 0 && frame.bottom <= portrait.getItemRect(INDEX_BUTTON_L).top);
		assertLaidOut(portrait);

		EmuLayout landscape = layout(15, 1920, 1080);
		assertTrue(landscape.isLandscape());
		assertEquals(new Rect(32, 704, 320, 992), landscape.getItemRect(INDEX_BUTTON_DPAD));
		assertEquals(new Rect(1760, 704, 1888, 832), landscape.getItemRect(INDEX_BUTTON_A));
		assertEquals(new Rect(1840, 0, 1920, 80), landscape.getItemRect(INDEX_BUTTON_MENU));
		// full height, centred: 1080 * 256 / 224 = 1234 wide
		assertEquals(new Rect(343, 0, 1577, 1080), landscape.getItemRect(INDEX_GAME_FRAME));
		assertLaidOut(landscape);
	}

	@Test
	public void resizedItemKeepsItsCornerAndRebuildsTheCombinedButtons() {
		EmuLayout layout = layout(15, 1080, 1920);

		layout.setSize(INDEX_BUTTON_DPAD, VPAD_SIZE_SMALLEST);
		assertEquals(new Rect(32, 1504, 256, 1728), layout.getItemRect(INDEX_BUTTON_DPAD));

		// B grows: Y+B is rebuilt; A+B keeps its place as the centres do not move vertically
		layout.setSize(INDEX_BUTTON_B, VPAD_SIZE_LARGE);
		assertEquals(new Rect(928, 1664, 1072, 1808), layout.getItemRect(INDEX_BUTTON_B));
		assertEquals(new Rect(864, 1664, 992, 1792), layout.getItemRect(INDEX_BUTTON_YB));
		assertEquals(new Rect(928, 1584, 1056, 1712), layout.getItemRect(INDEX_BUTTON_AB));

		layout.setSize(INDEX_BUTTON_A, VPAD_SIZE_LARGE);
		assertEquals(new Rect(928, 1504, 1072, 1648), layout.getItemRect(INDEX_BUTTON_A));
		assertEquals(new Rect(928, 1584, 1072, 1728), layout.getItemRect(INDEX_BUTTON_AB));

		// the menu button stays pinned to the top right corner
		layout.setSize(INDEX_BUTTON_MENU, VPAD_SIZE_LARGEST);
		assertEquals(new Rect(952, 0, 1080, 128), layout.getItemRect(INDEX_BUTTON_MENU));
	}

	@Test
	public void savedLayoutIsLoadedBackOverTheDefaults() {
		EmuLayout edit = layout(15, 1080, 1920);
		edit.setSize(INDEX_BUTTON_DPAD, VPAD_SIZE_SMALLEST);
		// a drag of A, as the editor does it: move the live rect, then rebuild A+B
		edit.getItemRect(INDEX_BUTTON_A).offset(-160, -160);
		edit.updateAB();
		edit.setQuickSaveEnabled(false);
		edit.saveLayout(ctx);

		EmuLayout game = layout(14, 1080, 1920);
		assertEquals(new Rect(32, 1504, 256, 1728), game.getItemRect(INDEX_BUTTON_DPAD));
		assertEquals(new Rect(768, 1344, 896, 1472), game.getItemRect(INDEX_BUTTON_A));
		assertEquals(new Rect(848, 1504, 976, 1632), game.getItemRect(INDEX_BUTTON_AB));
		assertEquals(new Rect(928, 1664, 1056, 1792), game.getItemRect(INDEX_BUTTON_B));
		assertFalse(game.isItemEnabled(INDEX_QUICK_SAVE));
		assertTrue(game.isItemEnabled(INDEX_QUICK_LOAD));

		// landscape keeps its own defaults
		EmuLayout landscape = layout(14, 1920, 1080);
		assertEquals(new Rect(32, 704, 320, 992), landscape.getItemRect(INDEX_BUTTON_DPAD));
		assertTrue(landscape.isItemEnabled(INDEX_QUICK_SAVE));

		// on a screen 144 px shorter the pad keeps its distance to the bottom, the top row stays
		EmuLayout shorter = layout(14, 1080, 1776);
		assertEquals(new Rect(32, 1360, 256, 1584), shorter.getItemRect(INDEX_BUTTON_DPAD));
		assertEquals(new Rect(0, 0, 80, 80), shorter.getItemRect(INDEX_QUICK_SAVE));
		assertEquals(new Rect(1000, 0, 1080, 80), shorter.getItemRect(INDEX_BUTTON_MENU));
	}

	@Test
	public void restoredDefaultsSaveThePadSizeOfTheirOrientationOnly() {
		EmuLayout edit = layout(15, 1080, 1920);
		edit.setQuickLoadEnabled(false);
		edit.getItemRect(INDEX_BUTTON_DPAD).offset(0, -320);
		edit.restoreDefault(ctx, VPAD_SIZE_LARGE);
		assertTrue(edit.isItemEnabled(INDEX_QUICK_LOAD));
		edit.saveLayout(ctx);

		assertEquals(VPAD_SIZE_LARGE, EmuPreferences.getInt(ctx, EmuLayout.PREF_VPAD_SIZE_PORTRAIT, -9));
		assertEquals(-9, EmuPreferences.getInt(ctx, EmuLayout.PREF_VPAD_SIZE_LANDSCAPE, -9));

		EmuLayout game = layout(14, 1080, 1920);
		assertEquals(VPAD_SIZE_LARGE, game.getVPadSize());
		Rect dpad = game.getItemRect(INDEX_BUTTON_DPAD);
		assertEquals(320, dpad.width());
		assertEquals(32, dpad.left);
		assertTrue(game.isItemEnabled(INDEX_QUICK_LOAD));
		assertLaidOut(game);

		EmuLayout landscape = layout(14, 1920, 1080);
		assertEquals(VPAD_SIZE_NORMAL, landscape.getVPadSize());
		assertEquals(288, landscape.getItemRect(INDEX_BUTTON_DPAD).width());
	}
}
