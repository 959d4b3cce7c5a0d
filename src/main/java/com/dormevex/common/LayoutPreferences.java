/*
 * Saves and restores a default screen layout in one of two SharedPreferences files, chosen by
 * orientation. save writes the scalar settings. For each non-empty rect, it also writes the type
 * name and four edges under keys suffixed with the rect's index. load reads them back into a
 * LayoutSettings supplied by the caller. load only overwrites rects the caller has already
 * allocated and made non-empty.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;

public class LayoutPreferences {
	private static final String PREFS_LANDSCAPE = "layout_default_landscape";
	private static final String PREFS_PORTRAIT = "layout_default_portrait";

	private static final String PREF_KEY_WIDTH = "width";
	private static final String PREF_KEY_HEIGHT = "height";
	private static final String PREF_KEY_BASEVPADSIZE = "base_vpad_size";
	private static final String PREF_KEY_SCREENSCALE = "screen_scale";
	private static final String PREF_KEY_VPADENABLED = "vpad_enabled";
	private static final String PREF_KEY_QUICKSAVE_ENABLED = "quicksave_enabled";
	private static final String PREF_KEY_QUICKLOAD_ENABLED = "quickload_enabled";
	private static final String PREF_KEY_FASTFORWARD_ENABLED = "fastforward_enabled";
	private static final String PREF_KEY_ASPECTRATIO = "screen_aspect_ratio";
	private static final String PREF_KEY_TYPE = "type";
	private static final String PREF_KEY_LEFT = "left";
	private static final String PREF_KEY_TOP = "top";
	private static final String PREF_KEY_RIGHT = "right";
	private static final String PREF_KEY_BOTTOM = "bottom";

	/**
	 * デフォルトレイアウトの保存を行う
	 */
	public static void save(Context context, boolean isLandscape, LayoutSettings settings) {
		// Separate files keep independent defaults for landscape and portrait.
		SharedPreferences preferences = context.getSharedPreferences(isLandscape ? PREFS_LANDSCAPE : PREFS_PORTRAIT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putInt(PREF_KEY_WIDTH, settings.width);
		editor.putInt(PREF_KEY_HEIGHT, settings.height);
		editor.putInt(PREF_KEY_BASEVPADSIZE, settings.baseVPadSize);
		editor.putFloat(PREF_KEY_SCREENSCALE, settings.screenScale);
		editor.putBoolean(PREF_KEY_VPADENABLED, settings.vpadEnabled);
		editor.putBoolean(PREF_KEY_QUICKSAVE_ENABLED, settings.quickSaveEnabled);
		editor.putBoolean(PREF_KEY_QUICKLOAD_ENABLED, settings.quickLoadEnabled);
		editor.putBoolean(PREF_KEY_FASTFORWARD_ENABLED, settings.fastForwardEnabled);
		editor.putInt(PREF_KEY_ASPECTRATIO, settings.screenAspectRatio);

		// rects must be non-null here. Index i ties each rect to EmuLayout.ITEM_NAME[i], so rect 3
		// is stored as "type3", "left3", "top3", "right3" and "bottom3".
		for (int i = 0; i < settings.rects.length; i++) {
			if (!settings.rects[i].isEmpty()) {
				// The type name is written but never read back by load.
				editor.putString(PREF_KEY_TYPE + i, EmuLayout.ITEM_NAME[i]);
				editor.putInt(PREF_KEY_LEFT + i, settings.rects[i].left);
				editor.putInt(PREF_KEY_TOP + i, settings.rects[i].top);
				editor.putInt(PREF_KEY_RIGHT + i, settings.rects[i].right);
				editor.putInt(PREF_KEY_BOTTOM + i, settings.rects[i].bottom);
			}
		}

		// commit() writes synchronously before returning.
		editor.commit();
	}

	/**
	 * デフォルトレイアウトの読み込みを行う
	 */
	public static void load(Context context, boolean isLandscape, LayoutSettings settings) {
		SharedPreferences preferences = context.getSharedPreferences(isLandscape ? PREFS_LANDSCAPE : PREFS_PORTRAIT, Context.MODE_PRIVATE);

		// Missing keys fall back to 0 or -1.0f, the same as the LayoutSettings defaults; the four
		// toggles instead default to whether a touch screen exists.
		settings.width = preferences.getInt(PREF_KEY_WIDTH, 0);
		settings.height = preferences.getInt(PREF_KEY_HEIGHT, 0);
		settings.baseVPadSize = preferences.getInt(PREF_KEY_BASEVPADSIZE, 0);
		settings.screenScale = preferences.getFloat(PREF_KEY_SCREENSCALE, -1.0f);
		settings.vpadEnabled = preferences.getBoolean(PREF_KEY_VPADENABLED, EmuEnvironment.isExistTouchScreen(context));
		settings.quickSaveEnabled = preferences.getBoolean(PREF_KEY_QUICKSAVE_ENABLED, EmuEnvironment.isExistTouchScreen(context));
		settings.quickLoadEnabled = preferences.getBoolean(PREF_KEY_QUICKLOAD_ENABLED, EmuEnvironment.isExistTouchScreen(context));
		settings.fastForwardEnabled = preferences.getBoolean(PREF_KEY_FASTFORWARD_ENABLED, EmuEnvironment.isExistTouchScreen(context));
		settings.screenAspectRatio = preferences.getInt(PREF_KEY_ASPECTRATIO, 0);

		for (int i = 0; i < settings.rects.length; i++) {
			// Null or empty entries are skipped, so the caller's preset rects decide which items
			// get loaded; rects saved empty were never written.
			if ((settings.rects[i] == null) || (settings.rects[i].isEmpty())) continue;

			int left = preferences.getInt(PREF_KEY_LEFT + i, -1);
			int top = preferences.getInt(PREF_KEY_TOP + i, -1);
			int right = preferences.getInt(PREF_KEY_RIGHT + i, -1);
			int bottom = preferences.getInt(PREF_KEY_BOTTOM + i, -1);

			// If any edge is missing, the caller's rect is kept whole; a stored edge of exactly -1
			// has the same effect.
			if ((left == -1) || (top == -1) || (right == -1) || (bottom == -1)) continue;

			settings.rects[i].left = left;
			settings.rects[i].top = top;
			settings.rects[i].right = right;
			settings.rects[i].bottom = bottom;
		}
	}

	/**
	 * Plain package-private holder filled by load and read by save; rects must be allocated by the
	 * caller.
	 */
	public static class LayoutSettings {
		int width = 0;
		int height = 0;
		int baseVPadSize = 0;
		float screenScale = -1.0f;
		boolean vpadEnabled = true;
		boolean quickSaveEnabled = true;
		boolean quickLoadEnabled = true;
		boolean fastForwardEnabled = true;
		int screenAspectRatio = 0;
		Rect[] rects = null;
	}
}
