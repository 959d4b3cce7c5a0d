/*
 * Tracks the on-screen rectangles of the virtual pad buttons, the menu button, the game frame and
 * the quick save, quick load and fast-forward items in mCurrentRects, indexed by the INDEX_
 * constants. The constructor reads preferences and layout flags. init fixes the density-based
 * layout unit and the emulator frame size. updateLayout then builds the default layout for the
 * given size and overlays the saved one for the current orientation. isLayoutChanged tells the
 * caller when updateLayout is due again, setSize and restoreDefault edit the live rects, and
 * saveLayout persists them per orientation. init must come before updateLayout, because its unit
 * and density feed every later layout step.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.View;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johnsnes.R;

public class EmuLayout extends DefaultLayout {
	public static final int PREF_ASPECT_RATIO = R.string.pref_key_graphics_aspect_ratio;
	public static final int PREF_FRAME_SCALE = R.string.pref_key_graphics_frame_size;
	public static final int PREF_VPAD_ENABLE_AB = R.string.pref_key_input_vpad_enable_ab;
	public static final int PREF_VPAD_ENABLE_YB = R.string.pref_key_input_vpad_enable_yb;
	public static final int PREF_VPAD_SIZE_LANDSCAPE = R.string.pref_key_input_vpad_size_landscape;
	public static final int PREF_VPAD_SIZE_PORTRAIT = R.string.pref_key_input_vpad_size_portrait;

	protected static final int DEF_ASPECT_RATIO = ASPECT_RATIO_DEF;
	protected static final float DEF_FRAME_SCALE = FRAME_SCALE_AUTO;
	protected static final boolean DEF_VPAD_ENABLE_AB = true;
	protected static final boolean DEF_VPAD_ENABLE_YB = true;
	protected static final int DEF_VPAD_SIZE_LANDSCAPE = VPAD_SIZE_NORMAL;
	protected static final int DEF_VPAD_SIZE_PORTRAIT = VPAD_SIZE_NORMAL;

	/**
	 * Density and layout unit keep these neutral values until init replaces them.
	 */
	private float mDensity = 1.0f;
	private int mLayoutUnit = LAYOUT_UNIT;
	private int mLayoutFlags = 0;
	/**
	 * Set only from the constructor's flags; true makes the frame size come from
	 * EMU_BITMAP_TYPE_DEF instead of EMU_BITMAP_TYPE_CUR.
	 */
	private boolean mKeepDefaultResolution = false;
	private boolean mLREnabled = false;
	private boolean mXYEnabled = false;

	/**
	 * Slots start null; updateLayout relies on getDefault filling them before loadLayout reads the
	 * game frame, A, B, Y and menu entries.
	 */
	private Rect[] mCurrentRects = new Rect[MAX_RECT];

	private int mPadSizePortrait = DEF_VPAD_SIZE_PORTRAIT;
	private int mPadSizeLandscape = DEF_VPAD_SIZE_LANDSCAPE;
	private boolean mABEnabled = DEF_VPAD_ENABLE_AB;
	private float mFrameScale = DEF_FRAME_SCALE;
	private int mAspectRatio = DEF_ASPECT_RATIO;
	private boolean mYBEnabled = DEF_VPAD_ENABLE_YB;

	private int mVirtualPadTop = 0;
	private boolean mVPadEnabled = true;
	private boolean mQuickSaveEnabled = true;
	private boolean mQuickLoadEnabled = true;
	private boolean mFastForwardEnabled = true;
	private boolean mRestrictionEnabled = false;

	/**
	 * Screen size of the last updateLayout, reset to 0 by init, so isLandscape is false until a
	 * size arrives; the frame size fields cache the engine bitmap size so isLayoutChanged can spot
	 * a resolution change.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	private int mFrameWidth = 0;
	private int mFrameHeight = 0;

	/**
	 * Preferences are read before the flags are stored; LAYOUT_ENABLE_LR, LAYOUT_KEEP_DEFRES and
	 * LAYOUT_ENABLE_XY each map to one field, and the full flags go on to the layout helpers.
	 */
	public EmuLayout(Context context, int flags) {
		loadPreferences(context);

		mLayoutFlags = flags;
		mLREnabled = flagOn(flags, LAYOUT_ENABLE_LR);
		mKeepDefaultResolution = flagOn(flags, LAYOUT_KEEP_DEFRES);
		mXYEnabled = flagOn(flags, LAYOUT_ENABLE_XY);
	}

	public void setRestrictionEnabled(boolean flag) {
		mRestrictionEnabled = flag;
	}

	public float getDensity() {
		return mDensity;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public boolean isLREnabled() {
		return mLREnabled;
	}

	public boolean isXYEnabled() {
		return mXYEnabled;
	}

	public boolean isABEnabled() {
		return mABEnabled;
	}

	public int getVirtualPadTop() {
		return mVirtualPadTop;
	}

	public int getLayoutUnit() {
		return mLayoutUnit;
	}

	/**
	 * Picks the stored pad size for the current orientation; a square or not yet sized screen
	 * counts as portrait.
	 */
	public int getVPadSize() {
		return (isLandscape() ? mPadSizeLandscape : mPadSizePortrait);
	}

	public boolean isLandscape() {
		return (mWidth > mHeight);
	}

	public boolean isVpadEnabled() {
		return mVPadEnabled;
	}

	public boolean isQuickSaveEnabled() {
		return mQuickSaveEnabled;
	}

	public boolean isQuickLoadEnabled() {
		return mQuickLoadEnabled;
	}

	public boolean isFastForwardEnabled() {
		return mFastForwardEnabled;
	}

	public void setVPadEnabled(boolean flag) {
		mVPadEnabled = flag;
	}

	public void setQuickSaveEnabled(boolean flag) {
		mQuickSaveEnabled = flag;
	}

	public void setQuickLoadEnabled(boolean flag) {
		mQuickLoadEnabled = flag;
	}

	public void setFastForwardEnabled(boolean flag) {
		mFastForwardEnabled = flag;
	}

	/**
	 * YB is reported only when the XY buttons are enabled by the layout flags as well as by
	 * preference.
	 */
	public boolean isYBEnabled() {
		return (mYBEnabled && mXYEnabled);
	}

	/**
	 * IDs at or beyond MAX_RECT yield null, as does any slot that has not been filled.
	 */
	public Rect getItemRect(int id) {
		if (id >= mCurrentRects.length) {
			return null;
		}

		return mCurrentRects[id];
	}

	/**
	 * The nine plain pad buttons follow the vpad toggle, the combined AB and YB buttons also need
	 * their own settings, the menu and game frame are always on, and any ID not listed is off.
	 */
	public boolean isItemEnabled(int id) {
		switch (id) {
		case INDEX_BUTTON_DPAD:
		case INDEX_BUTTON_A:
		case INDEX_BUTTON_B:
		case INDEX_BUTTON_START:
		case INDEX_BUTTON_SELECT:
		case INDEX_BUTTON_L:
		case INDEX_BUTTON_R:
		case INDEX_BUTTON_X:
		case INDEX_BUTTON_Y:
			return mVPadEnabled;
		case INDEX_BUTTON_AB:
			return (mVPadEnabled && mABEnabled);
		case INDEX_BUTTON_MENU:
			return true;
		case INDEX_GAME_FRAME:
			return true;
		case INDEX_QUICK_SAVE:
			return mQuickSaveEnabled;
		case INDEX_QUICK_LOAD:
			return mQuickLoadEnabled;
		case INDEX_FAST_FORWARD:
			return mFastForwardEnabled;
		case INDEX_BUTTON_YB:
			return (mVPadEnabled && mXYEnabled && mYBEnabled);
		}

		return false;
	}

	/**
	 * The layout unit is LAYOUT_UNIT scaled by density and truncated to int. Zeroing the size
	 * means isLayoutChanged reports a change for any view with a non-zero size, so the next pass
	 * calls updateLayout.
	 */
	public void init(float density) {
		mDensity = density;
		mLayoutUnit = (int) (mDensity * LAYOUT_UNIT);
		mWidth = 0;
		mHeight = 0;

		int bitmapType = (mKeepDefaultResolution ? EmuEngine.EMU_BITMAP_TYPE_DEF : EmuEngine.EMU_BITMAP_TYPE_CUR);
		mFrameWidth = EmuEngine.getBitmapWidth(bitmapType);
		mFrameHeight = EmuEngine.getBitmapHeight(bitmapType);
	}

	public void uninit() {
	}

	/**
	 * Writes each default only if its key is absent, so existing user choices survive; sizes,
	 * scale and aspect ratio go in as strings through EmuPreferences.
	 */
	public static void setDefaultPreferences(Context context) {
		EmuPreferences.setDefBoolean(context, PREF_VPAD_ENABLE_AB, DEF_VPAD_ENABLE_AB);
		EmuPreferences.setDefInt(context, PREF_VPAD_SIZE_LANDSCAPE, DEF_VPAD_SIZE_LANDSCAPE);
		EmuPreferences.setDefInt(context, PREF_VPAD_SIZE_PORTRAIT, DEF_VPAD_SIZE_PORTRAIT);
		EmuPreferences.setDefFloat(context, PREF_FRAME_SCALE, DEF_FRAME_SCALE);
		EmuPreferences.setDefInt(context, PREF_ASPECT_RATIO, DEF_ASPECT_RATIO);
		EmuPreferences.setDefBoolean(context, PREF_VPAD_ENABLE_YB, DEF_VPAD_ENABLE_YB);
	}

	/**
	 * Runs from the constructor and again on each updateLayout, so edited settings take effect at
	 * the next layout pass. A stored size, scale or ratio that is not a numeric string makes the
	 * parse throw NumberFormatException.
	 */
	public void loadPreferences(Context context) {
		mABEnabled = EmuPreferences.getBoolean(context, PREF_VPAD_ENABLE_AB, DEF_VPAD_ENABLE_AB);
		mPadSizeLandscape = EmuPreferences.getInt(context, PREF_VPAD_SIZE_LANDSCAPE, DEF_VPAD_SIZE_LANDSCAPE);
		mPadSizePortrait = EmuPreferences.getInt(context, PREF_VPAD_SIZE_PORTRAIT, DEF_VPAD_SIZE_PORTRAIT);
		mFrameScale = EmuPreferences.getFloat(context, PREF_FRAME_SCALE, DEF_FRAME_SCALE);
		mAspectRatio = EmuPreferences.getInt(context, PREF_ASPECT_RATIO, DEF_ASPECT_RATIO);
		mYBEnabled = EmuPreferences.getBoolean(context, PREF_VPAD_ENABLE_YB, DEF_VPAD_ENABLE_YB);
	}

	/**
	 * A changed engine frame size counts as a change even when the view size is the same.
	 */
	public boolean isLayoutChanged(View outerView) {
		int bitmapType = (mKeepDefaultResolution ? EmuEngine.EMU_BITMAP_TYPE_DEF : EmuEngine.EMU_BITMAP_TYPE_CUR);

		if ((mFrameWidth != EmuEngine.getBitmapWidth(bitmapType))
				|| (mFrameHeight != EmuEngine.getBitmapHeight(bitmapType))) {
			return true;
		}

		int width = outerView.getWidth();
		int height = outerView.getHeight();

		return (!((width == mWidth) && (height == mHeight)));
	}

	/**
	 * Writes the default layout straight into the given array for the current size, density,
	 * scale, aspect ratio, the orientation's pad size and the flags.
	 */
	private void getDefault(Context context, Rect[] rects) {
		int vpadSize = (isLandscape() ? mPadSizeLandscape : mPadSizePortrait);

		getDefaultLayout(rects, mWidth, mHeight, mDensity, mFrameScale, mAspectRatio, vpadSize, mLayoutFlags);
	}

	/**
	 * Order matters: the size must be stored first because isLandscape picks both the pad size and
	 * the saved layout to load. The defaults are written before loadLayout so it starts from them.
	 */
	public void updateLayout(Context context, int width, int height) {
		mWidth = width;
		mHeight = height;

		int bitmapType = (mKeepDefaultResolution ? EmuEngine.EMU_BITMAP_TYPE_DEF : EmuEngine.EMU_BITMAP_TYPE_CUR);
		mFrameWidth = EmuEngine.getBitmapWidth(bitmapType);
		mFrameHeight = EmuEngine.getBitmapHeight(bitmapType);
		loadPreferences(context);
		getDefault(context, mCurrentRects);
		loadLayout(context);
	}

	/**
	 * Only the current orientation's pad size changes, and all four item toggles are switched back
	 * on; nothing is persisted until saveLayout.
	 */
	public void restoreDefault(Context context, int vpadSize) {
		if (isLandscape()) {
			mPadSizeLandscape = vpadSize;
		} else {
			mPadSizePortrait = vpadSize;
		}

		mVPadEnabled = true;
		mQuickSaveEnabled = true;
		mQuickLoadEnabled = true;
		mFastForwardEnabled = true;
		getDefault(context, mCurrentRects);
	}

	/**
	 * Passes the A and B rects with the AB rect to getCustomABYB and trims the AB result to the
	 * layout unit; updateYB does the same with Y and B.
	 */
	public void updateAB() {
		getCustomABYB(mCurrentRects[INDEX_BUTTON_A], mCurrentRects[INDEX_BUTTON_B], mCurrentRects[INDEX_BUTTON_AB]);
		trim(mCurrentRects[INDEX_BUTTON_AB], mLayoutUnit, INDEX_BUTTON_AB);
	}

	public void updateYB() {
		getCustomABYB(mCurrentRects[INDEX_BUTTON_Y], mCurrentRects[INDEX_BUTTON_B], mCurrentRects[INDEX_BUTTON_YB]);
		trim(mCurrentRects[INDEX_BUTTON_YB], mLayoutUnit, INDEX_BUTTON_YB);
	}

	/**
	 * The menu button keeps its default size and is pinned flush to the top right; any other item
	 * keeps its left and top corner and takes the default width and height. Resizing B refreshes
	 * both AB and YB, A only AB and Y only YB.
	 */
	public void setSize(int id, int size) {
		Rect rect = getItemDefaultSize(id, size, mDensity, mLayoutFlags);

		// item 8 is the menu button, anchored to the top right corner
		if (id == INDEX_BUTTON_MENU) {
			mCurrentRects[id].left = (mWidth - rect.width());
			mCurrentRects[id].top = 0;
			mCurrentRects[id].right = mWidth;
			mCurrentRects[id].bottom = rect.height();
		} else {
			mCurrentRects[id].right = (mCurrentRects[id].left + rect.width());
			mCurrentRects[id].bottom = (mCurrentRects[id].top + rect.height());
			trim(mCurrentRects[id], mLayoutUnit, id);
		}

		if ((id == INDEX_BUTTON_A) || (id == INDEX_BUTTON_B)) {
			updateAB();
		}

		if ((id == INDEX_BUTTON_Y) || (id == INDEX_BUTTON_B)) {
			updateYB();
		}
	}

	/**
	 * rects is handed over as the live array, not a copy. The pad size is also written to the
	 * orientation's size preference as a string, so EmuPreferences.getInt can parse it on the next
	 * loadPreferences.
	 */
	public void saveLayout(Context context) {
		LayoutPreferences.LayoutSettings layoutParam = new LayoutPreferences.LayoutSettings();

		layoutParam.width = mWidth;
		layoutParam.height = mHeight;
		layoutParam.baseVPadSize = getVPadSize();
		layoutParam.screenScale = mFrameScale;
		layoutParam.screenAspectRatio = mAspectRatio;
		layoutParam.vpadEnabled = mVPadEnabled;
		layoutParam.quickSaveEnabled = mQuickSaveEnabled;
		layoutParam.quickLoadEnabled = mQuickLoadEnabled;
		layoutParam.fastForwardEnabled = mFastForwardEnabled;
		layoutParam.rects = mCurrentRects;

		LayoutPreferences.save(context, isLandscape(), layoutParam);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		if (isLandscape()) {
			sp.edit().putString(context.getString(R.string.pref_key_input_vpad_size_landscape), "" + mPadSizeLandscape).commit();
		} else {
			sp.edit().putString(context.getString(R.string.pref_key_input_vpad_size_portrait), "" + mPadSizePortrait).commit();
		}
	}

	public void loadLayout(Context context) {
		LayoutPreferences.LayoutSettings layoutParam = new LayoutPreferences.LayoutSettings();

		// The live array is passed to LayoutPreferences.load, so what it loads lands straight in
		// mCurrentRects.
		layoutParam.rects = mCurrentRects;
		LayoutPreferences.load(context, isLandscape(), layoutParam);
		mVPadEnabled = layoutParam.vpadEnabled;
		mQuickSaveEnabled = layoutParam.quickSaveEnabled;
		mQuickLoadEnabled = layoutParam.quickLoadEnabled;
		mFastForwardEnabled = layoutParam.fastForwardEnabled;

		// Restriction overrides whatever toggles were saved.
		if (mRestrictionEnabled) {
			mQuickSaveEnabled = false;
			mQuickLoadEnabled = false;
			mFastForwardEnabled = false;
		}

		// resize the game frame (item 9) around its saved centre
		Rect screenRect = getGameFrameSize(mWidth, mHeight, mFrameScale, mAspectRatio, mLayoutFlags);
		// Example: saved left 100 and right 500 give centre 300. A new frame width of 601 halves
		// to 300 by integer division, giving left 0 and right 600, so an odd size loses one pixel.
		int centerX = ((mCurrentRects[INDEX_GAME_FRAME].left + mCurrentRects[INDEX_GAME_FRAME].right) / 2);
		mCurrentRects[INDEX_GAME_FRAME].left = (centerX - (screenRect.width() / 2));
		mCurrentRects[INDEX_GAME_FRAME].right = (centerX + (screenRect.width() / 2));

		int centerY = ((mCurrentRects[INDEX_GAME_FRAME].top + mCurrentRects[INDEX_GAME_FRAME].bottom) / 2);
		mCurrentRects[INDEX_GAME_FRAME].top = (centerY - (screenRect.height() / 2));
		mCurrentRects[INDEX_GAME_FRAME].bottom = (centerY + (screenRect.height() / 2));

		getCustomABYB(mCurrentRects[INDEX_BUTTON_A], mCurrentRects[INDEX_BUTTON_B], mCurrentRects[INDEX_BUTTON_AB]);
		getCustomABYB(mCurrentRects[INDEX_BUTTON_Y], mCurrentRects[INDEX_BUTTON_B], mCurrentRects[INDEX_BUTTON_YB]);
		normalizeMenuButton(mCurrentRects[INDEX_BUTTON_MENU]);
		// Saved positions are adjusted from the saved width and height in layoutParam to the
		// current ones before the final trim and fit of every non-null rect.
		reviseWidth(mWidth, layoutParam.width, mLayoutUnit, mCurrentRects);
		reviseHeight(mHeight, layoutParam.height, mLayoutUnit, mCurrentRects);

		for (int id = 0; id < mCurrentRects.length; ++id) {
			if (mCurrentRects[id] != null) {
				trim(mCurrentRects[id], mLayoutUnit, id);
				reviseRect(mWidth, mHeight, mCurrentRects[id]);
			}
		}
	}

	/**
	 * Keeps the rect's size and moves it to the top right of the current width: a 96 pixel wide
	 * button on a 1280 wide screen ends at left 1184, right 1280.
	 */
	private void normalizeMenuButton(Rect rect) {
		int width = rect.width();
		int height = rect.height();

		getWidth();
		getHeight();

		rect.left = (getWidth() - width);
		rect.right = (rect.left + width);
		rect.top = 0;
		rect.bottom = (rect.top + height);
	}
}
