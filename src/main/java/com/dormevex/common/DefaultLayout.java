/*
 * Computes the default on-screen layout of a touch game pad for an Android emulator view and
 * provides helpers that snap, clamp and shift item rectangles. getDefaultLayout fills a
 * caller-supplied Rect array indexed by the INDEX_* constants: it lays out the pad first (plain or
 * X/Y tables, portrait or landscape), uses the height the pad leaves free to place the game frame,
 * then adds the menu and function buttons, merges A and B into the AB rectangle, and finally snaps
 * every item to a density-scaled grid. Sizes come from per-level dp tables multiplied by display
 * density and truncated to int. The static trim, revise and size helpers are public so editing
 * code can reuse the same rules on user-moved items.
 */
package com.dormevex.common;

import android.graphics.Rect;

import com.dormevex.engine.EmuEngine;

public class DefaultLayout {
	/**
	 * Aspect choices for getGameFrameSize: DEF keeps the bitmap width, while 4:3 and 16:9
	 * recompute the width from the bitmap height.
	 */
	public static final int ASPECT_RATIO_DEF = 0;
	public static final int ASPECT_RATIO_4_3 = 1;
	public static final int ASPECT_RATIO_16_9 = 2;
	
	/**
	 * Recognised only by the two getItemDefaultSize lookups, where it zeroes sizes; the layout
	 * methods have no case for -100, so it falls to their default branch and gets NORMAL sizes.
	 */
	private static final int VPAD_SIZE_HIDE = -100;
	/**
	 * Pad size levels select a row from the width tables; any value not listed falls to the
	 * default branch of each switch, which uses the NORMAL row.
	 */
	public static final int VPAD_SIZE_SMALLEST = -2;
	public static final int VPAD_SIZE_SMALL = -1;
	public static final int VPAD_SIZE_NORMAL = 0;
	public static final int VPAD_SIZE_LARGE = 1;
	public static final int VPAD_SIZE_LARGEST = 2;

	/**
	 * Bit flags OR-ed into the flag argument: EDITMODE and KEEP_DEFRES make the frame use the
	 * engine's default bitmap size, ENABLE_LR adds L/R buttons, ENABLE_XY switches to the X/Y
	 * tables.
	 */
	public static final int LAYOUT_EDITMODE = 0x1;
	public static final int LAYOUT_KEEP_DEFRES = 0x2;
	public static final int LAYOUT_ENABLE_LR = 0x4;
	public static final int LAYOUT_ENABLE_XY = 0x8;
	/**
	 * Snap grid in dp; getDefaultLayout multiplies it by density, so 8 at density 2.0 gives a
	 * 16-pixel step for trim.
	 */
	public static final int LAYOUT_UNIT = 8;
	
	/**
	 * Slot numbers in the dst array and in ITEM_NAME; methods write slots up to 15, so dst must
	 * hold at least MAX_RECT (16) entries.
	 */
	public static final int INDEX_BUTTON_DPAD = 0;
	public static final int INDEX_BUTTON_A = 1;
	public static final int INDEX_BUTTON_B = 2;
	public static final int INDEX_BUTTON_START = 3;
	public static final int INDEX_BUTTON_SELECT = 4;
	public static final int INDEX_BUTTON_L = 5;
	public static final int INDEX_BUTTON_R = 6;
	public static final int INDEX_BUTTON_AB = 7;
	public static final int INDEX_BUTTON_MENU = 8;
	public static final int INDEX_GAME_FRAME = 9;
	public static final int INDEX_QUICK_SAVE = 10;
	public static final int INDEX_QUICK_LOAD = 11;
	public static final int INDEX_FAST_FORWARD = 12;
	public static final int INDEX_BUTTON_X = 13;
	public static final int INDEX_BUTTON_Y = 14;
	public static final int INDEX_BUTTON_YB = 15;
	public static final int MAX_RECT = 16;
	
	public static final int MARGIN_SIZE_NORMAL = 0;
	public static final int MARGIN_SIZE_LARGE = 1;
	public static final int MARGIN_SIZE_LARGEST = 2;
	
	/**
	 * Negative sentinels for gameScale; any other value is used as a plain multiplier of the
	 * bitmap size.
	 */
	public static final float FRAME_SCALE_AUTO = -1.0f;
	public static final float FRAME_SCALE_FORCEFULLSCREEN = -2.0f;
	public static final float FRAME_SCALE_AUTO_INT = -3.0f;
	
	/**
	 * Spacing in dp used by the two pad layouts, converted to pixels with the same density
	 * truncation as the sizes.
	 */
	protected static final int VPAD_START_TOP_MARGIN = 24;
	protected static final int VPAD_START_BOTTOM_MARGIN = 16;
	protected static final int VPAD_SIDE_MARGIN_VERTICAL = 16;
	protected static final int VPAD_STASEL_SPACE_LANDSCAPE = 24;
	protected static final int VPAD_STASEL_SPACE_PORTRAIT = 24;
	/**
	 * Horizontal gap in dp between the quick save and quick load buttons, also kept between fast
	 * forward and the right-hand area.
	 */
	protected static final int FUNC_BUTTON_SPACE = 52;
	
	/**
	 * Width tables in dp per size level; Start/Select and L/R heights are derived as one third of
	 * their width, while dpad, A/B, menu and function items are square.
	 */
	protected static final int SMALLEST_MARGIN_WIDTH = 16;
	protected static final int SMALLEST_DPAD_WIDTH = 112;
	protected static final int SMALLEST_BUTTON_WIDTH = 48;
	protected static final int SMALLEST_SBUTTON_WIDTH = 48;
	protected static final int SMALLEST_LRBUTTON_WIDTH = 56;
	/**
	 * At every level the menu width equals the function width, so the funcHeight-wide strip left
	 * at the right of fast forward has the menu square's width.
	 */
	protected static final int SMALLEST_MENU_BUTTON_WIDTH = 24;
	protected static final int SMALLEST_FUNC_BUTTON_WIDTH = 24;
	

	protected static final int SMALL_MARGIN_WIDTH = 16;
	protected static final int SMALL_DPAD_WIDTH = 144;
	protected static final int SMALL_BUTTON_WIDTH = 64;
	protected static final int SMALL_SBUTTON_WIDTH = 56;
	protected static final int SMALL_LRBUTTON_WIDTH = 80;
	protected static final int SMALL_MENU_BUTTON_WIDTH = 32;
	protected static final int SMALL_FUNC_BUTTON_WIDTH = 32;
	
	protected static final int NORMAL_MARGIN_WIDTH = 16;
	protected static final int NORMAL_DPAD_WIDTH = 160;
	protected static final int NORMAL_BUTTON_WIDTH = 72;
	protected static final int NORMAL_SBUTTON_WIDTH = 64;
	protected static final int NORMAL_LRBUTTON_WIDTH = 88;
	protected static final int NORMAL_MENU_BUTTON_WIDTH = 40;
	protected static final int NORMAL_FUNC_BUTTON_WIDTH = 40;
	
	protected static final int LARGE_MARGIN_WIDTH = 16;
	protected static final int LARGE_DPAD_WIDTH = 176;
	protected static final int LARGE_BUTTON_WIDTH = 80;
	protected static final int LARGE_SBUTTON_WIDTH = 72;
	protected static final int LARGE_LRBUTTON_WIDTH = 96;
	protected static final int LARGE_MENU_BUTTON_WIDTH = 48;
	protected static final int LARGE_FUNC_BUTTON_WIDTH = 48;
	
	protected static final int LARGEST_MARGIN_WIDTH = 16;
	protected static final int LARGEST_DPAD_WIDTH = 208;
	protected static final int LARGEST_BUTTON_WIDTH = 96;
	protected static final int LARGEST_SBUTTON_WIDTH = 80;
	protected static final int LARGEST_LRBUTTON_WIDTH = 112;
	protected static final int LARGEST_MENU_BUTTON_WIDTH = 64;
	protected static final int LARGEST_FUNC_BUTTON_WIDTH = 64;

	//X Y Button enabled
	protected static final int XY_SMALLEST_MARGIN_WIDTH = 16;
	protected static final int XY_SMALLEST_DPAD_WIDTH = 112;
	protected static final int XY_SMALLEST_BUTTON_WIDTH = 48;
	protected static final int XY_SMALLEST_XYBUTTON_WIDTH = 40;
	protected static final int XY_SMALLEST_SBUTTON_WIDTH = 48;
	protected static final int XY_SMALLEST_LRBUTTON_WIDTH = 56;

	protected static final int XY_SMALL_MARGIN_WIDTH = 16;
	protected static final int XY_SMALL_DPAD_WIDTH = 128;
	protected static final int XY_SMALL_BUTTON_WIDTH = 56;
	protected static final int XY_SMALL_XYBUTTON_WIDTH = 48;
	protected static final int XY_SMALL_SBUTTON_WIDTH = 56;
	protected static final int XY_SMALL_LRBUTTON_WIDTH = 80;
	
	protected static final int XY_NORMAL_MARGIN_WIDTH = 16;
	protected static final int XY_NORMAL_DPAD_WIDTH = 144;
	protected static final int XY_NORMAL_BUTTON_WIDTH = 64;
	protected static final int XY_NORMAL_XYBUTTON_WIDTH = 56;
	protected static final int XY_NORMAL_SBUTTON_WIDTH = 64;
	protected static final int XY_NORMAL_LRBUTTON_WIDTH = 88;
	
	protected static final int XY_LARGE_MARGIN_WIDTH = 16;
	protected static final int XY_LARGE_DPAD_WIDTH = 160;
	protected static final int XY_LARGE_BUTTON_WIDTH = 72;
	protected static final int XY_LARGE_XYBUTTON_WIDTH = 64;
	protected static final int XY_LARGE_SBUTTON_WIDTH = 72;
	protected static final int XY_LARGE_LRBUTTON_WIDTH = 96;
	
	protected static final int XY_LARGEST_MARGIN_WIDTH = 16;
	protected static final int XY_LARGEST_DPAD_WIDTH = 192;
	protected static final int XY_LARGEST_BUTTON_WIDTH = 80;
	protected static final int XY_LARGEST_XYBUTTON_WIDTH = 72;
	protected static final int XY_LARGEST_SBUTTON_WIDTH = 80;
	protected static final int XY_LARGEST_LRBUTTON_WIDTH = 112;
	
	/**
	 * Serialisation names in INDEX_* order, so ITEM_NAME[INDEX_BUTTON_X] is "button_x"; all 16
	 * entries line up with MAX_RECT.
	 */
	public static final String[] ITEM_NAME={
		"dpad",
		"button_a",
		"button_b",
		"start",
		"select",
		"button_l",
		"button_r",
		"button_ab",
		"menu",
		"game_frame",
		"quick_save",
		"quick_load",
		"fast_forward",
		"button_x",
		"button_y",
		"button_yb"
	};
	
	/**
	 * Order matters: the pad is laid out first because its return value bounds the portrait frame,
	 * and trimming runs last so every rectangle built before it is snapped. The pad methods always
	 * fill slots A, B and AB, which the getCustomABYB call dereferences.
	 */
	protected static void getDefaultLayout(Rect[] dst,
				int canvasWidth, int canvasHeight,	float displayDensity,
				float gameScale, int aspect, int vpadSize, int flag) {
		
		// Example: density 2.0 gives (int)(8 * 2.0) = 16; a density below 0.125 truncates this to
		// 0, which makes the modulo in trimSize and trimPos throw ArithmeticException.
		int layoutUnit = (int)(LAYOUT_UNIT * displayDensity);
		// vpadHeight is the y above which the portrait pad leaves free space; the landscape
		// layouts return canvasHeight instead.
		int vpadHeight = ((flag & LAYOUT_ENABLE_XY) == 0) ?
				getVpadLayout(dst, canvasWidth, canvasHeight,	displayDensity, vpadSize, flag) :
				getVpadLayoutXY(dst, canvasWidth, canvasHeight,	displayDensity, vpadSize, flag);
		
		// Needs vpadHeight, so it cannot move before the pad call.
		getGameFrameLayout(dst, canvasWidth, canvasHeight, gameScale, aspect, vpadHeight, flag);
		
		getMenuButtonLayout(dst, canvasWidth, canvasHeight, displayDensity, vpadSize);
		getFuncButtonLayout(dst, canvasWidth, canvasHeight, displayDensity, vpadSize);
		// Replaces the AB strip the pad methods built with the averaged rectangle of A and B, so
		// the final AB always comes from this call.
		getCustomABYB(dst[INDEX_BUTTON_A], dst[INDEX_BUTTON_B], dst[INDEX_BUTTON_AB]);
		
		// Null slots are skipped; trim chooses per index whether to snap size, position, both or
		// neither.
		for(int i = 0; i < dst.length; i++)
			if(dst[i] != null) DefaultLayout.trim(dst[i], layoutUnit, i);
	}
	
	/**
	 * Places a square menu button in the top-right corner of the canvas; canvasHeight is not read.
	 */
	private static void getMenuButtonLayout(Rect[] dst, int canvasWidth, int canvasHeight, 
			float density, int vpadSize) {
		int normalSize;
		switch(vpadSize) {
			default:
			case VPAD_SIZE_NORMAL:
				normalSize = NORMAL_MENU_BUTTON_WIDTH;
				break;
			case VPAD_SIZE_LARGE:
				normalSize = LARGE_MENU_BUTTON_WIDTH;
				break;
			case VPAD_SIZE_SMALL:
				normalSize = SMALL_MENU_BUTTON_WIDTH;
				break;
			case VPAD_SIZE_SMALLEST:
				normalSize = SMALLEST_MENU_BUTTON_WIDTH;
				break;
			case VPAD_SIZE_LARGEST:
				normalSize = LARGEST_MENU_BUTTON_WIDTH;
				break;
		}
				
		// Example: NORMAL at density 2.0 gives 80, so the rectangle is (canvasWidth - 80, 0,
		// canvasWidth, 80).
		int menuSize = (int)(normalSize * density);
		dst[INDEX_BUTTON_MENU] = new Rect(canvasWidth - menuSize, 0, 
				canvasWidth, 0 + menuSize);
	}
	
	/**
	 * Places quick save and quick load at the top-left and fast forward near the top-right, all on
	 * row 0 and square, since width and height come from the same table entry.
	 */
	private static void getFuncButtonLayout(Rect[] dst, int canvasWidth, int canvasHeight, 
			float density, int vpadSize) {
		int normalWidth = 0;
		int normalHeight = 0;
		switch(vpadSize) {
			default:
			case VPAD_SIZE_NORMAL:
				normalWidth = NORMAL_FUNC_BUTTON_WIDTH;
				normalHeight = NORMAL_FUNC_BUTTON_WIDTH;
				break;
			case VPAD_SIZE_LARGE:
				normalWidth = LARGE_FUNC_BUTTON_WIDTH;
				normalHeight = LARGE_FUNC_BUTTON_WIDTH;
				break;
			case VPAD_SIZE_SMALL:
				normalWidth = SMALL_FUNC_BUTTON_WIDTH;
				normalHeight = SMALL_FUNC_BUTTON_WIDTH;
				break;
			case VPAD_SIZE_SMALLEST:
				normalWidth = SMALLEST_FUNC_BUTTON_WIDTH;
				normalHeight = SMALLEST_FUNC_BUTTON_WIDTH;
				break;
			case VPAD_SIZE_LARGEST:
				normalWidth = LARGEST_FUNC_BUTTON_WIDTH;
				normalHeight = LARGEST_FUNC_BUTTON_WIDTH;
				break;
		}
		int funcWidth = (int)(normalWidth * density);
		int funcHeight = (int)(normalHeight * density);
				
		// Example: 52 dp at density 2.0 gives 104 pixels.
		int space = (int)(FUNC_BUTTON_SPACE * density);

		int startY = 0;
		dst[INDEX_QUICK_SAVE] = 
			new Rect(0, startY, 
					funcWidth, startY + funcWidth);
		// Quick load starts one button width plus the gap from the left edge, e.g. 80 + 104 = 184.
		int startX = funcWidth + space;
		dst[INDEX_QUICK_LOAD] = 
			new Rect(startX, startY, 
					startX + funcWidth, startY + funcWidth);
		// Right edge is canvasWidth minus funcHeight minus the gap, leaving a menu-sized strip
		// plus gap free; on a 1920-wide canvas at NORMAL density 2.0 the button spans 1656 to
		// 1736.
		dst[INDEX_FAST_FORWARD] = 
			new Rect(canvasWidth - funcHeight - space - funcWidth, 			startY, 
					canvasWidth - funcHeight - space, 		startY + funcWidth);
	}


	/**
	 * Centres the frame horizontally; vertically it centres within the canvas in landscape, or
	 * within the space above the pad (vpadHeight) in portrait, while force-fullscreen pins it to
	 * the origin.
	 */
	private static void getGameFrameLayout(Rect[] dst, int canvasWidth, int canvasHeight, 
			float gameScale, int aspect, int vpadHeight, int flag) {
		Rect frmSize = DefaultLayout.getGameFrameSize(canvasWidth,
				canvasHeight, gameScale, aspect, flag);
		int startX = 0;
		int startY = 0;
		
		// Example: portrait, vpadHeight 1446, frame 1080x945 gives startX 0 and startY (1446 -
		// 945) / 2 = 250.
		if(gameScale == FRAME_SCALE_AUTO)
			if (canvasWidth < canvasHeight) {
				startX = (canvasWidth - frmSize.width()) / 2;
				startY = (vpadHeight - frmSize.height()) / 2;
			} else {
				startX = (canvasWidth - frmSize.width()) / 2;
				startY = (canvasHeight - frmSize.height()) / 2;
			}
		else if(gameScale == FRAME_SCALE_FORCEFULLSCREEN)
			startX = startY = 0;
		else {
			// Reached by FRAME_SCALE_AUTO_INT and fixed multipliers; centring matches the auto
			// case.
			startX = (canvasWidth - frmSize.width()) / 2;
			if (canvasWidth < canvasHeight) 
				startY = (vpadHeight - frmSize.height()) / 2;
			else
				startY = (canvasHeight - frmSize.height()) / 2;
		}
		
		// Only the top is clamped; a frame wider than the canvas keeps a negative left so it stays
		// centred.
		if(startY < 0) startY = 0;
		
		dst[INDEX_GAME_FRAME] = new Rect(
				startX, 
				startY, 
				startX + frmSize.width(), 
				startY+ frmSize.height());
	}
	
	/**
	 * Fills every pad and function slot with an empty Rect and leaves menu and game frame
	 * untouched; returning canvasHeight gives the frame the whole height as its free space.
	 */
	protected static int getVPadLayoutForHide(Rect[] dst, int canvasWidth, int canvasHeight){
		dst[INDEX_BUTTON_DPAD] = new Rect();
		dst[INDEX_BUTTON_SELECT] = new Rect();
		dst[INDEX_BUTTON_START] = new Rect();
		dst[INDEX_BUTTON_A] = new Rect();
		dst[INDEX_BUTTON_B] = new Rect();
		dst[INDEX_BUTTON_L] = new Rect();
		dst[INDEX_BUTTON_R] = new Rect();
		dst[INDEX_BUTTON_AB] = new Rect();
		dst[INDEX_QUICK_SAVE] = new Rect();
		dst[INDEX_QUICK_LOAD] = new Rect();
		dst[INDEX_FAST_FORWARD] = new Rect();

		dst[INDEX_BUTTON_X] =  new Rect();
		dst[INDEX_BUTTON_Y] =  new Rect();
		dst[INDEX_BUTTON_YB] = new Rect();
		return canvasHeight;
	}
	
	/**
	 * Picks plain-table dp sizes for the level, then hands off to the portrait or landscape
	 * builder according to whether the canvas is taller than wide; the builder's return becomes
	 * vpadHeight.
	 */
	private static int getVpadLayout(Rect[] dst,
			int canvasWidth, int canvasHeight, float displayDensity, int vpadSize, int flag) {
		int normalMargin=16;
		int normalDpad;
		int normalButton;
		int normalSButton;
		int normalLRButtonWidth;
	
		boolean portrait = (canvasWidth < canvasHeight);
		
		switch(vpadSize) {
			default:
			case VPAD_SIZE_NORMAL:
				normalMargin = NORMAL_MARGIN_WIDTH;
				normalDpad = NORMAL_DPAD_WIDTH;
				normalButton = NORMAL_BUTTON_WIDTH;
				normalSButton = NORMAL_SBUTTON_WIDTH;
				normalLRButtonWidth = NORMAL_LRBUTTON_WIDTH;
				break;
			case VPAD_SIZE_LARGE:
				normalMargin = LARGE_MARGIN_WIDTH;
				normalDpad = LARGE_DPAD_WIDTH;
				normalButton = LARGE_BUTTON_WIDTH;
				normalSButton = LARGE_SBUTTON_WIDTH;
				normalLRButtonWidth = LARGE_LRBUTTON_WIDTH;
				break;
			case VPAD_SIZE_LARGEST:
				normalMargin = LARGEST_MARGIN_WIDTH;
				normalDpad = LARGEST_DPAD_WIDTH;
				normalButton = LARGEST_BUTTON_WIDTH;
				normalSButton = LARGEST_SBUTTON_WIDTH;
				normalLRButtonWidth = LARGEST_LRBUTTON_WIDTH;
				break;
			case VPAD_SIZE_SMALL:
				normalMargin = SMALL_MARGIN_WIDTH;
				normalDpad = SMALL_DPAD_WIDTH;
				normalButton = SMALL_BUTTON_WIDTH;
				normalSButton = SMALL_SBUTTON_WIDTH;
				normalLRButtonWidth = SMALL_LRBUTTON_WIDTH;
				break;
			case VPAD_SIZE_SMALLEST:
				normalMargin = SMALLEST_MARGIN_WIDTH;
				normalDpad = SMALLEST_DPAD_WIDTH;
				normalButton = SMALLEST_BUTTON_WIDTH;
				normalSButton = SMALLEST_SBUTTON_WIDTH;
				normalLRButtonWidth = SMALLEST_LRBUTTON_WIDTH;
				break;
		}
		
		// Passed as the X/Y width, so the builders see xySize 0 and make X, Y and YB empty.
		int funcButtonWidth = 0;
		// Without LAYOUT_ENABLE_LR the L/R width is forced to 0, which the builders treat as
		// hidden L/R.
		normalLRButtonWidth = ((flag & LAYOUT_ENABLE_LR) != 0) ? normalLRButtonWidth : 0;
		if(portrait) //Portrait
			return getVPadLayoutForPortrait(dst, canvasWidth, canvasHeight, displayDensity, 
				normalDpad, normalMargin, normalButton, normalSButton, 
				normalLRButtonWidth, funcButtonWidth);
		else
			return getVPadLayoutForLandscape(dst, canvasWidth, canvasHeight, displayDensity, 
				normalDpad, normalMargin, normalButton, normalSButton, 
				normalLRButtonWidth, funcButtonWidth);
	}

	
	/**
	 * Returns a size-only Rect (left and top 0) for one item from the plain tables; items with no
	 * case, such as the game frame, AB and YB, come back empty.
	 */
	private static Rect getItemDefaultSize(int item, int vpadSize, float density) {
		Rect dstSize = new Rect();
		int normalDpad = 112;
		int normalButton = 96;
		int normalSButton = 80;
		int normalLRButtonWidth = 80;
		int normalFuncButtonWidth = 32;
		int normalMenuButtonWidth = 40;
		
		switch(vpadSize) {
			default:
			case VPAD_SIZE_NORMAL:
				normalDpad = NORMAL_DPAD_WIDTH;
				normalButton = NORMAL_BUTTON_WIDTH;
				normalSButton = NORMAL_SBUTTON_WIDTH;
				normalLRButtonWidth = NORMAL_LRBUTTON_WIDTH;
				normalFuncButtonWidth = NORMAL_FUNC_BUTTON_WIDTH;
				normalMenuButtonWidth = NORMAL_MENU_BUTTON_WIDTH;
				break;
			case VPAD_SIZE_LARGE:
				normalDpad = LARGE_DPAD_WIDTH;
				normalButton = LARGE_BUTTON_WIDTH;
				normalSButton = LARGE_SBUTTON_WIDTH;
				normalLRButtonWidth = LARGE_LRBUTTON_WIDTH;
				normalFuncButtonWidth = LARGE_FUNC_BUTTON_WIDTH;
				normalMenuButtonWidth = LARGE_MENU_BUTTON_WIDTH;
				break;
			case VPAD_SIZE_LARGEST:
				normalDpad = LARGEST_DPAD_WIDTH;
				normalButton = LARGEST_BUTTON_WIDTH;
				normalSButton = LARGEST_SBUTTON_WIDTH;
				normalLRButtonWidth = LARGEST_LRBUTTON_WIDTH;
				normalFuncButtonWidth = LARGEST_FUNC_BUTTON_WIDTH;
				normalMenuButtonWidth = LARGEST_MENU_BUTTON_WIDTH;
				break;
			case VPAD_SIZE_SMALL:
				normalDpad = SMALL_DPAD_WIDTH;
				normalButton = SMALL_BUTTON_WIDTH;
				normalSButton = SMALL_SBUTTON_WIDTH;
				normalLRButtonWidth = SMALL_LRBUTTON_WIDTH;
				normalFuncButtonWidth = SMALL_FUNC_BUTTON_WIDTH;
				normalMenuButtonWidth = SMALL_MENU_BUTTON_WIDTH;
				break;
			case VPAD_SIZE_SMALLEST:
				normalDpad = SMALLEST_DPAD_WIDTH;
				normalButton = SMALLEST_BUTTON_WIDTH;
				normalSButton = SMALLEST_SBUTTON_WIDTH;
				normalLRButtonWidth = SMALLEST_LRBUTTON_WIDTH;
				normalFuncButtonWidth = SMALLEST_FUNC_BUTTON_WIDTH;
				normalMenuButtonWidth = SMALLEST_MENU_BUTTON_WIDTH;
				break;
			// Hide zeroes every size except the menu, whose local keeps its initial 40 dp.
			case VPAD_SIZE_HIDE:
				normalDpad = 
				normalButton = 
				normalSButton = 
				normalLRButtonWidth = 
				normalFuncButtonWidth = 0;
				break;
		}

		// Example: INDEX_BUTTON_START at NORMAL density 2.0 gives right 128 and bottom 128 / 3 =
		// 42.
		switch(item) {
		default:
			break;
		case INDEX_BUTTON_DPAD:
			dstSize.right = dstSize.bottom = (int)(normalDpad * density);
			break;
		case INDEX_BUTTON_R:
		case INDEX_BUTTON_L:
			dstSize.right = (int)(normalLRButtonWidth * density);
			dstSize.bottom = dstSize.right/3;
			break;
		case INDEX_BUTTON_START:
		case INDEX_BUTTON_SELECT:
			dstSize.right = (int)(normalSButton * density);
			dstSize.bottom = dstSize.right/3;
			break;
			
		case INDEX_QUICK_SAVE:
		case INDEX_QUICK_LOAD:
		case INDEX_FAST_FORWARD:
			dstSize.right = dstSize.bottom = (int)(normalFuncButtonWidth * density);
			break;
			
		case INDEX_BUTTON_MENU:
			dstSize.right = dstSize.bottom = (int)(normalMenuButtonWidth * density);
			break;
		// The plain layout has no X/Y buttons, so their default size is 0x0.
		case INDEX_BUTTON_X:
		case INDEX_BUTTON_Y:
			dstSize.right = 0;
			dstSize.bottom = 0;
			break;
		case INDEX_BUTTON_A:
		case INDEX_BUTTON_B:
			dstSize.right = dstSize.bottom = (int)(normalButton * density);
			break;
		}
		return dstSize;
	}
	
	/**
	 * Same flow as getVpadLayout but with the XY tables, passing a non-zero X/Y width so the
	 * builders create X, Y and YB.
	 */
	private static int getVpadLayoutXY(Rect[] dst,
			int canvasWidth, 
			int canvasHeight, 
			float displayDensity, 
			int vpadSize,
			int flag) {
		int normalMargin;
		int normalDpad;
		int normalButton;
		int normalXYButtonWidth;
		int normalSButton;
		int normalLRButtonWidth;
	
		boolean portrait = (canvasWidth < canvasHeight);

		// The margin is fixed at 16 dp for all levels here, the value each XY_*_MARGIN_WIDTH row
		// also holds.
		normalMargin = 16;
		
		switch(vpadSize) {
			default:
			case VPAD_SIZE_NORMAL:
				normalDpad = XY_NORMAL_DPAD_WIDTH;
				normalButton = XY_NORMAL_BUTTON_WIDTH;
				normalXYButtonWidth = XY_NORMAL_XYBUTTON_WIDTH;
				normalSButton = XY_NORMAL_SBUTTON_WIDTH;
				normalLRButtonWidth = XY_NORMAL_LRBUTTON_WIDTH;
				break;
			case VPAD_SIZE_LARGE:
				normalDpad = XY_LARGE_DPAD_WIDTH;
				normalButton = XY_LARGE_BUTTON_WIDTH;
				normalXYButtonWidth = XY_LARGE_XYBUTTON_WIDTH;
				normalSButton = XY_LARGE_SBUTTON_WIDTH;
				normalLRButtonWidth = XY_LARGE_LRBUTTON_WIDTH;
				break;
			case VPAD_SIZE_LARGEST:
				normalDpad = XY_LARGEST_DPAD_WIDTH;
				normalButton = XY_LARGEST_BUTTON_WIDTH;
				normalXYButtonWidth = XY_LARGEST_XYBUTTON_WIDTH;
				normalSButton = XY_LARGEST_SBUTTON_WIDTH;
				normalLRButtonWidth = XY_LARGEST_LRBUTTON_WIDTH;
				break;
			case VPAD_SIZE_SMALL:
				normalDpad = XY_SMALL_DPAD_WIDTH;
				normalButton = XY_SMALL_BUTTON_WIDTH;
				normalXYButtonWidth = XY_SMALL_XYBUTTON_WIDTH;
				normalSButton = XY_SMALL_SBUTTON_WIDTH;
				normalLRButtonWidth = XY_SMALL_LRBUTTON_WIDTH;
				break;
			case VPAD_SIZE_SMALLEST:
				normalDpad = XY_SMALLEST_DPAD_WIDTH;
				normalButton = XY_SMALLEST_BUTTON_WIDTH;
				normalXYButtonWidth = XY_SMALLEST_XYBUTTON_WIDTH;
				normalSButton = XY_SMALLEST_SBUTTON_WIDTH;
				normalLRButtonWidth = XY_SMALLEST_LRBUTTON_WIDTH;
				break;
		}
		
		normalLRButtonWidth = ((flag & LAYOUT_ENABLE_LR) != 0) ? normalLRButtonWidth : 0;
		if(portrait) //Portrait
			return getVPadLayoutForPortrait(dst, canvasWidth, canvasHeight, displayDensity, 
				normalDpad, normalMargin, normalButton, normalSButton, 
				normalLRButtonWidth, normalXYButtonWidth);
		else
			return getVPadLayoutForLandscape(dst, canvasWidth, canvasHeight, displayDensity, 
				normalDpad, normalMargin, normalButton, normalSButton, 
				normalLRButtonWidth, normalXYButtonWidth);
	}
	
	/**
	 * X/Y counterpart of getItemDefaultSize: pad items use the XY rows, while function and menu
	 * sizes still come from the plain rows of the same level.
	 */
	private static Rect getItemDefaultSizeXY(int item, int vpadSize, float density) {
		Rect dstSize = new Rect();
		int normalDpad = 112;
		int normalButton = 72;
		int normalXYButtonWidth = 56;
		int normalSButton = 80;
		int normalLRButtonWidth = 80;
		int normalFuncButtonWidth = 32;
		int normalMenuButtonWidth = 40;
		
		switch(vpadSize) {
			default:
			case VPAD_SIZE_NORMAL:
				normalDpad = XY_NORMAL_DPAD_WIDTH;
				normalButton = XY_NORMAL_BUTTON_WIDTH;
				normalXYButtonWidth = XY_NORMAL_XYBUTTON_WIDTH;
				normalSButton = XY_NORMAL_SBUTTON_WIDTH;
				normalLRButtonWidth = XY_NORMAL_LRBUTTON_WIDTH;
				normalFuncButtonWidth = NORMAL_FUNC_BUTTON_WIDTH;
				normalMenuButtonWidth = NORMAL_MENU_BUTTON_WIDTH;
				break;
				
			case VPAD_SIZE_LARGE:
				normalDpad = XY_LARGE_DPAD_WIDTH;
				normalButton = XY_LARGE_BUTTON_WIDTH;
				normalXYButtonWidth = XY_LARGE_XYBUTTON_WIDTH;
				normalSButton = XY_LARGE_SBUTTON_WIDTH;
				normalLRButtonWidth = XY_LARGE_LRBUTTON_WIDTH;
				normalFuncButtonWidth = LARGE_FUNC_BUTTON_WIDTH;
				normalMenuButtonWidth = LARGE_MENU_BUTTON_WIDTH;
				break;
				
			case VPAD_SIZE_LARGEST:
				normalDpad = XY_LARGEST_DPAD_WIDTH;
				normalButton = XY_LARGEST_BUTTON_WIDTH;
				normalXYButtonWidth = XY_LARGEST_XYBUTTON_WIDTH;
				normalSButton = XY_LARGEST_SBUTTON_WIDTH;
				normalLRButtonWidth = XY_LARGEST_LRBUTTON_WIDTH;
				normalFuncButtonWidth = LARGEST_FUNC_BUTTON_WIDTH;
				normalMenuButtonWidth = LARGEST_MENU_BUTTON_WIDTH;
				break;
				
			case VPAD_SIZE_SMALL:
				normalDpad = XY_SMALL_DPAD_WIDTH;
				normalButton = XY_SMALL_BUTTON_WIDTH;
				normalXYButtonWidth = XY_SMALL_XYBUTTON_WIDTH;
				normalSButton = XY_SMALL_SBUTTON_WIDTH;
				normalLRButtonWidth = XY_SMALL_LRBUTTON_WIDTH;
				normalFuncButtonWidth = SMALL_FUNC_BUTTON_WIDTH;
				normalMenuButtonWidth = SMALL_MENU_BUTTON_WIDTH;
				break;
				
			case VPAD_SIZE_SMALLEST:
				normalDpad = XY_SMALLEST_DPAD_WIDTH;
				normalButton = XY_SMALLEST_BUTTON_WIDTH;
				normalXYButtonWidth = XY_SMALLEST_XYBUTTON_WIDTH;
				normalSButton = XY_SMALLEST_SBUTTON_WIDTH;
				normalLRButtonWidth = XY_SMALLEST_LRBUTTON_WIDTH;
				normalFuncButtonWidth = SMALLEST_FUNC_BUTTON_WIDTH;
				normalMenuButtonWidth = SMALLEST_MENU_BUTTON_WIDTH;
				break;

			case VPAD_SIZE_HIDE:
				normalDpad = 
				normalButton = 
				normalXYButtonWidth = 
				normalSButton = 
				normalLRButtonWidth = 
				normalFuncButtonWidth = 0;
				break;
		}

		// No default branch: the game frame, AB and YB keep the empty Rect created above.
		switch(item) {
		case INDEX_BUTTON_DPAD:
			dstSize.right = dstSize.bottom = (int)(normalDpad * density);
			break;
		case INDEX_BUTTON_R:
		case INDEX_BUTTON_L:
			dstSize.right = (int)(normalLRButtonWidth * density);
			dstSize.bottom = dstSize.right/3;
			break;
		case INDEX_BUTTON_START:
		case INDEX_BUTTON_SELECT:
			dstSize.right = (int)(normalSButton * density);
			dstSize.bottom = dstSize.right/3;
			break;
		case INDEX_BUTTON_X:
		case INDEX_BUTTON_Y:
			dstSize.right = dstSize.bottom = (int)(normalXYButtonWidth * density);
			break;
		case INDEX_BUTTON_A:
		case INDEX_BUTTON_B:
			dstSize.right = dstSize.bottom = (int)(normalButton * density);
			break;
		case INDEX_QUICK_SAVE:
		case INDEX_QUICK_LOAD:
		case INDEX_FAST_FORWARD:
			dstSize.right = dstSize.bottom = (int)(normalFuncButtonWidth * density);
			break;
		case INDEX_BUTTON_MENU:
			dstSize.right = dstSize.bottom = (int)(normalMenuButtonWidth * density);
			break;
		}
		return dstSize;
	}
	
	//Button Size == 0 -> invisible
	private static int getVPadLayoutForPortrait(Rect[] dst,
			int canvasWidth, int canvasHeight, float displayDensity,
				int normalDpad, int normalMargin, int normalButton, int normalSButton, 
				int normalLRButtonWidth, int normalXYButtonWidth) {
		
		// Portrait builder: stacks the pad in the bottom band with Start/Select centred at the
		// very bottom, dpad on the left, A above B on the right and X/Y to their left; a zero size
		// means that item is invisible. Example below uses NORMAL at density 2.0 on 1080x1920.
		int dpadWidth = (int)(normalDpad * displayDensity);
		int margin = (int)(normalMargin * displayDensity);
		int buttonSize = (int)(normalButton * displayDensity);
		int marginV = (int)(VPAD_SIDE_MARGIN_VERTICAL * displayDensity);
		int beginBottom = (int)(VPAD_START_BOTTOM_MARGIN * displayDensity);
		int beginTop = (int)(VPAD_START_TOP_MARGIN * displayDensity);
		int sstartWidth = (int)(normalSButton * displayDensity);
		int sstartHeight = sstartWidth / 3;
		// Height reserved under the dpad and buttons for the Start/Select row and spacing: 42 + 32
		// + 48 = 122.
		int fixedHeight = sstartHeight + marginV + beginTop;

		// Example: 1920 - 320 - 122 = 1478.
		int dpadTop = canvasHeight - dpadWidth - fixedHeight;

		//D-PAD
		dst[INDEX_BUTTON_DPAD] = 
			new Rect(
				marginV, 
				dpadTop, 
				marginV + dpadWidth, 
				dpadTop + dpadWidth);

		//Start, Select Button
		int center = canvasWidth / 2;
		// Half the Start/Select gap, applied on each side of the centre: 48 / 2 = 24, so Select
		// spans 388 to 516 and Start 564 to 692.
		int spaceBetween = (int)(VPAD_STASEL_SPACE_PORTRAIT * displayDensity) / 2;
		// Example: 1920 - 32 - 42 = 1846, so the row sits 32 pixels above the bottom edge.
		int sstartTop = canvasHeight - beginBottom - sstartHeight;
		dst[INDEX_BUTTON_SELECT] = new Rect(
				center - spaceBetween - sstartWidth, 
				sstartTop, 
				center - spaceBetween, 
				sstartTop + sstartHeight);
		dst[INDEX_BUTTON_START] = new Rect(
				center + spaceBetween, 
				sstartTop, 
				center + spaceBetween + sstartWidth, 
				sstartTop + sstartHeight);

		// Zero when called from the plain path, which selects the empty-Rect branches for X and Y.
		int xySize = (int)(normalXYButtonWidth * displayDensity);
		
		// Example: aTop = 1920 - 144 - 32 = 1744 and aLeft = 1080 - 144 - 32 = 904; A then spans y
		// 1478 to 1622, level with the dpad top.
		int aTop = canvasHeight - buttonSize - margin;
		int aLeft = canvasWidth - buttonSize - marginV;
		//A Button
		dst[INDEX_BUTTON_A] = new Rect(
				aLeft, 
				aTop - buttonSize - fixedHeight, 
				aLeft + buttonSize, 
				aTop - fixedHeight);
		
		//X Button, bottom aligned with A
		if(xySize != 0)
			dst[INDEX_BUTTON_X] = new Rect(
					canvasWidth - buttonSize - marginV - xySize - marginV, 
					aTop - fixedHeight - xySize,
					canvasWidth - buttonSize - marginV - marginV, 
					aTop - fixedHeight);
		else
			dst[INDEX_BUTTON_X] = new Rect();
		
		//AB Button
		dst[INDEX_BUTTON_AB] = new Rect(
				aLeft, 
				aTop - fixedHeight, 
				aLeft + buttonSize, 
				aTop - fixedHeight + margin);
				
		//B Button
		int bTop = canvasHeight - buttonSize - fixedHeight;
		// Example: bTop = 1920 - 144 - 122 = 1654, so B spans 1654 to 1798 and the AB strip fills
		// the 32-pixel gap 1622 to 1654.
		dst[INDEX_BUTTON_B] = new Rect(
				aLeft, 
				bTop, 
				aLeft + buttonSize, 
				bTop + buttonSize);

		//Y Button, top aligned with B
		if(xySize != 0)
			dst[INDEX_BUTTON_Y] = new Rect(
					canvasWidth - buttonSize - marginV - xySize - marginV, 
					bTop,
					canvasWidth - buttonSize - marginV - marginV, 
					bTop + xySize);
		else
			dst[INDEX_BUTTON_Y] = new Rect();
		// YB is reset first so it is a real empty Rect when X/Y are off, since getCustomABYB is
		// skipped in that case.
		dst[INDEX_BUTTON_YB] = new Rect();
		if(xySize != 0) getCustomABYB(dst[INDEX_BUTTON_Y],
						dst[INDEX_BUTTON_B], dst[INDEX_BUTTON_YB]);
		
		// The dp width is checked here, before scaling, so a zero width gives empty L/R.
		if(normalLRButtonWidth != 0) {
			int leftLRWidth = (int)(normalLRButtonWidth * displayDensity);
			int leftLRHeight = leftLRWidth/3;
			// L/R sit one margin above the dpad: 1920 - 58 - 64 - 320 - 122 = 1356, so they span
			// 1356 to 1414 with the dpad at 1478.
			int leftLRTop = canvasHeight - leftLRHeight - 2 * margin - dpadWidth - fixedHeight;

			dst[INDEX_BUTTON_L] = new Rect(
					marginV, 
					leftLRTop, 
					marginV + leftLRWidth, 
					leftLRTop + leftLRHeight);
			
			dst[INDEX_BUTTON_R] = new Rect(
					canvasWidth - leftLRWidth - marginV, 
					leftLRTop, 
					leftLRWidth + canvasWidth - leftLRWidth - marginV, 
					leftLRTop + leftLRHeight);		
			// Equals leftLRTop (1356 in the example): the free space for the frame ends at the top
			// of the L/R row.
			return canvasHeight - leftLRHeight - margin - dpadWidth - fixedHeight - margin;
		}
		
		dst[INDEX_BUTTON_L] = new Rect();
		dst[INDEX_BUTTON_R] = new Rect();
		// Without L/R the free space ends one margin above the dpad: 1478 - 32 = 1446.
		return dpadTop - margin;
	}
	
	//Button Size == 0 -> invisible
	private static int getVPadLayoutForLandscape(Rect[] dst,
			int canvasWidth, int canvasHeight, float displayDensity,
				int normalDpad, int normalMargin, int normalButton, 
				int normalSButton,  int normalLRButtonWidth, int normalXYButtonWidth) {
		// Landscape builder: same item arrangement as portrait but anchored to the bottom of the
		// full-height canvas; the frame can use the full height, so the return is always
		// canvasHeight. Example below uses NORMAL at density 2.0 on 1920x1080.
		int dpadWidth = (int)(normalDpad * displayDensity);
		int margin = (int)(normalMargin * displayDensity);
		int buttonSize = (int)(normalButton * displayDensity);
		int marginV = (int)(VPAD_SIDE_MARGIN_VERTICAL  * displayDensity);
		// Bottom gap under Start/Select is half the side margin: 32 / 2 = 16.
		int beginMargin = marginV / 2;
		
		int sstartWidth = (int)(normalSButton * displayDensity);
		int sstartHeight = sstartWidth / 3;
		
		int spaceBetween = (int)(VPAD_STASEL_SPACE_LANDSCAPE * displayDensity) / 2;
		
		// Example: 1080 - 16 - 42 - 320 - 32 = 670.
		int dpadTop = canvasHeight - beginMargin - sstartHeight - dpadWidth - marginV;
		//D-PAD
		dst[INDEX_BUTTON_DPAD] = new Rect(
				marginV, 
				dpadTop, 
				marginV + dpadWidth, 
				dpadTop + dpadWidth);

		//Start, Select Button
		int center = canvasWidth / 2;
		int sstartTop = canvasHeight - beginMargin - sstartHeight;
		dst[INDEX_BUTTON_SELECT] = new Rect(
				center - spaceBetween - sstartWidth, 
				sstartTop, 
				center - spaceBetween, 
				sstartTop + sstartHeight);
		dst[INDEX_BUTTON_START] = new Rect(
				center + spaceBetween, 
				sstartTop, 
				center + spaceBetween + sstartWidth, 
				sstartTop + sstartHeight);

		int xySize = (int)(normalXYButtonWidth  * displayDensity);
		// Example: aTop = 1080 - 16 - 42 - 144 = 878, giving A from 670 to 846, level with the
		// dpad top.
		int aTop = canvasHeight - beginMargin - sstartHeight - buttonSize;
		int aLeft = canvasWidth - buttonSize - marginV;
		
		//A Button
		dst[INDEX_BUTTON_A] = new Rect(
				aLeft, 
				aTop - margin - buttonSize - marginV, 
				aLeft + buttonSize, 
				aTop - margin - marginV);

		//X Button, bottom aligned with A
		if(xySize != 0)
			dst[INDEX_BUTTON_X] = new Rect(
					canvasWidth - buttonSize - marginV - xySize - marginV, 
					aTop - margin - marginV - xySize,
					canvasWidth - buttonSize - marginV - marginV, 
					aTop - margin - marginV);		
		else
			dst[INDEX_BUTTON_X] = new Rect();

		//AB Button
		int abY = aTop - margin - marginV;
		// Example: abY = 878 - 32 - 32 = 814, so the strip spans 814 to 846 and ends where A ends;
		// getDefaultLayout later replaces it.
		dst[INDEX_BUTTON_AB] = new Rect(
				aLeft, 
				abY, 
				aLeft + buttonSize, 
				abY + margin);
		
		//B Button
		int bY = aTop - marginV;
		// Example: bY = 846, so B starts exactly at A's bottom and spans 846 to 990.
		dst[INDEX_BUTTON_B] = new Rect(
				aLeft, 
				bY, 
				aLeft + buttonSize, 
				bY + buttonSize);
		
		//Y Button, top aligned with B
		if(xySize != 0)
			dst[INDEX_BUTTON_Y] = new Rect(
					canvasWidth - buttonSize - marginV - xySize - marginV, 
					bY,
					canvasWidth - buttonSize - marginV - marginV, 
					bY + xySize);
		else
			dst[INDEX_BUTTON_Y] = new Rect();
		
		dst[INDEX_BUTTON_YB] = new Rect();
		if(xySize != 0) getCustomABYB(dst[INDEX_BUTTON_Y],
				dst[INDEX_BUTTON_B], dst[INDEX_BUTTON_YB]);
		
		// Computed before the check; with width 0 the rectangles below are not built.
		int leftLRWidth = (int)(normalLRButtonWidth * displayDensity);
		int leftLRHeight = leftLRWidth/3;
		int leftLRTop = canvasHeight - leftLRHeight - 2 * margin - dpadWidth 
				- beginMargin - sstartHeight - marginV;
		
		if(normalLRButtonWidth != 0) {
			dst[INDEX_BUTTON_L] = new Rect(
					marginV, 
					leftLRTop, 
					marginV + leftLRWidth, 
					leftLRTop + leftLRHeight);
			
			dst[INDEX_BUTTON_R] = new Rect(
					canvasWidth - leftLRWidth - marginV, 
					leftLRTop, 
					leftLRWidth + canvasWidth - leftLRWidth - marginV, 
					leftLRTop + leftLRHeight);		
		} else {
			dst[INDEX_BUTTON_L] = new Rect();
			dst[INDEX_BUTTON_R] = new Rect();
		}

		// Landscape always reports the full canvas height as free space for the frame.
		return canvasHeight;
	}
	
	/**
	 * Public entry that picks the plain or X/Y size table from LAYOUT_ENABLE_XY in flag.
	 */
	public static Rect getItemDefaultSize(int item, 
			int vpadSize, float density, int flag) {
		return (flag & DefaultLayout.LAYOUT_ENABLE_XY) == 0 ?
				getItemDefaultSize(item,vpadSize,density) :
				getItemDefaultSizeXY(item,vpadSize,density);
	}
	
	/**
	 * Returns the frame size at the origin: the engine bitmap size, adjusted for aspect, then
	 * scaled by auto-fit, fullscreen, integer or fixed scaling.
	 */
	public static Rect getGameFrameSize(int viewWidth, int viewHeight, float gameScale, int aspect, int flag) {
		//Bitmap Size.
		boolean keepRes;
		keepRes = flagOn(flag, LAYOUT_KEEP_DEFRES);

		// Edit mode or LAYOUT_KEEP_DEFRES uses the engine's default bitmap dimensions, otherwise
		// the current ones; the same choice is made for width and height so they match.
		int bitmapWidth  = EmuEngine.getBitmapWidth(flagOn(flag,LAYOUT_EDITMODE) || keepRes ? EmuEngine.EMU_BITMAP_TYPE_DEF : EmuEngine.EMU_BITMAP_TYPE_CUR);
		int bitmapHeight = EmuEngine.getBitmapHeight(flagOn(flag,LAYOUT_EDITMODE) || keepRes ? EmuEngine.EMU_BITMAP_TYPE_DEF : EmuEngine.EMU_BITMAP_TYPE_CUR);
		
		// Example: height 224 with 4:3 gives 224 * 4 / 3 = 298 by integer division.
		switch(aspect) {
		default:
		case ASPECT_RATIO_DEF:
			break;

		case ASPECT_RATIO_4_3:
			bitmapWidth = bitmapHeight * 4 / 3;
			break;

		case ASPECT_RATIO_16_9:
			bitmapWidth = bitmapHeight * 16 / 9;
			break;
		}
		
		int width, height;
		// Auto-fit keeps the aspect and fills one axis. Example 256x224 in 1080x1920: wh_by_ww =
		// 945, which fits 1920, so 1080x945. In 1920x1080: ww_by_wh = 1234 fits 1920, so
		// 1234x1080.
		if (gameScale == FRAME_SCALE_AUTO) {
			//AutoFit
			int wh_by_ww = (viewWidth * bitmapHeight) / bitmapWidth ;
			int ww_by_wh = (viewHeight * bitmapWidth )  / bitmapHeight;
			if (viewWidth < viewHeight) 
				if(wh_by_ww > viewHeight) {
					width =  ww_by_wh;
					height = viewHeight;
				} else {
					width = viewWidth;
					height = wh_by_ww;
				}
			else
				if (ww_by_wh > viewWidth) {
					width = viewWidth;
					height = wh_by_ww;
				} else {
					width = ww_by_wh;
					height = viewHeight;
				}
		} else if(gameScale == FRAME_SCALE_FORCEFULLSCREEN) {
			//ForceFullScreen
			width = viewWidth;
			height = viewHeight;
		} else if(gameScale == FRAME_SCALE_AUTO_INT)  {
			//Integer Scaling
			int intScaleW = 1;
			// Largest whole factor up to 99 that fits the width; it stays 1 when even one copy is
			// wider, so the frame can overflow. Example: 256 into 1920 gives 7.
			for(int i = 1;i<100;i++) {
				if(i * bitmapWidth > viewWidth) break;
				else intScaleW = i;
			}
			int intScaleH = 1;
			for(int j = 1;j<100;j++) {
				if(j * bitmapHeight > viewHeight) break;
				else intScaleH = j;
			}
			
			int widthFitWidth = bitmapWidth * intScaleW;
			int widthFitHeight = bitmapHeight * intScaleW;
			int heightFitWidth = bitmapWidth * intScaleH;
			int heightFitHeight = bitmapHeight * intScaleH;

			// Portrait prefers the width factor if its height fits; landscape uses the height
			// factor unless that overflows the width. Example 256x224 in 1920x1080: factors 7 and
			// 4, 1024 does not exceed 1920, so 1024x896.
			if (viewWidth < viewHeight ? widthFitHeight <= viewHeight : heightFitWidth > viewWidth) {
				width = widthFitWidth;
				height = widthFitHeight;
			} else {
				width = heightFitWidth;
				height = heightFitHeight;
			}
		} else {
			//fixed scale
			width = (int)(bitmapWidth * gameScale);
			height = (int)(bitmapHeight * gameScale);
		}
		
		return new Rect(0,0,width,height);
	}
	
	/**
	 * Writes into yb the rectangle whose centre is the midpoint of the two centres and whose size
	 * is their average; yb becomes empty when either input is empty. getDefaultLayout uses it for
	 * AB from A and B, the builders for YB from Y and B.
	 */
	public static void getCustomABYB(Rect x, Rect y, Rect yb) {
		if(x.isEmpty() || y.isEmpty()) {
			yb.setEmpty();
			return;
		}
		// Example: A (904,1478,1048,1622) and B (904,1654,1048,1798) have centres y 1550 and 1726,
		// giving a 144x144 result at y 1566 to 1710 that overlaps both.
		int xCenterX = (x.left + x.right) / 2;
		int xCenterY = (x.top + x.bottom) / 2;
		int yCenterX = (y.left + y.right) / 2;
		int yCenterY = (y.top + y.bottom) / 2;

		int abCenterX = (xCenterX + yCenterX)/2;
		int abCenterY = (xCenterY + yCenterY)/2;
		int abWidth = (x.width() + y.width()) / 2;
		int abHeight = (x.height() + y.height()) / 2;
		yb.left = abCenterX - abWidth/2;
		yb.top = abCenterY - abHeight/2;
		yb.right = abCenterX + abWidth/2;
		yb.bottom = abCenterY + abHeight/2;

		// Ensures left <= right and top <= bottom in the result.
		if(yb.left > yb.right) {
			int tmp = yb.left;
			yb.left = yb.right;
			yb.right = tmp;
		}
		if(yb.top > yb.bottom) {
			int tmp = yb.top;
			yb.top = yb.bottom;
			yb.bottom = tmp;
		}
	}
	

	/**
	 * Shrinks width and height down to a multiple of snapPixel, keeping left and top; empty rects
	 * are left alone and snapPixel must be non-zero.
	 */
	public static void trimSize(Rect rect, int snapPixel) {
		if(rect.isEmpty()) return;
		int fixedWidth = 0;
		int fixedHeight = 0;
		int width = rect.width();
		int height = rect.height();

		// Example with step 16: width 320 stays 320, height 42 becomes 42 - 10 = 32.
		fixedWidth = width - (width % snapPixel);
		fixedHeight = height - (height % snapPixel);
		
		rect.right = rect.left + fixedWidth;
		rect.bottom = rect.top + fixedHeight;
	}
	
	/**
	 * Moves left and top to the nearest grid multiple and keeps the size; a remainder exactly half
	 * the step rounds up.
	 */
	public static void trimPos(Rect rect, int snapPixel) {
		if(rect.isEmpty()) return;
		int dist1 = 0;
		int dist2 = 0;
		int width = rect.width();
		int height = rect.height();
		
		// Example with step 16: left 904 has remainder 8 and dist2 8, so 8 < 8 fails and left
		// becomes 912.
		dist1 = rect.left % snapPixel;
		dist2 = snapPixel - dist1;
		if(dist1 < dist2)
			rect.left -= dist1;
		else
			rect.left += dist2;
		
		dist1 = rect.top % snapPixel;
		dist2 = snapPixel - dist1;
		if(dist1 < dist2)
			rect.top -= dist1;
		else
			rect.top += dist2;
		
		// Width and height were captured before the move, so the rectangle keeps its size.
		rect.right = rect.left + width;
		rect.bottom = rect.top + height;
	}
	
	/**
	 * Size is trimmed before position so the snapped size is preserved by trimPos.
	 */
	public static void trimRect(Rect rect, int snapPixel) {
		DefaultLayout.trimSize(rect, snapPixel);
		DefaultLayout.trimPos(rect, snapPixel);
	}
	
	
	/**
	 * Start, Select, L and R only move, keeping their one-third height untouched; menu and game
	 * frame are neither moved nor resized; every other slot is snapped in size and position.
	 */
	public static void trim(Rect rect, int snapPixel, int item) {
		switch(item) {
		case DefaultLayout.INDEX_BUTTON_START:
		case DefaultLayout.INDEX_BUTTON_SELECT:
		case DefaultLayout.INDEX_BUTTON_L:
		case DefaultLayout.INDEX_BUTTON_R:
			DefaultLayout.trimPos(rect, snapPixel);
			break;
		case DefaultLayout.INDEX_BUTTON_MENU:
		case DefaultLayout.INDEX_GAME_FRAME:
			return;
		default:
			DefaultLayout.trimRect(rect, snapPixel);				
			break;
		}
	}

	
	/**
	 * Moves dst to fit inside widthPixel x heightPixel without resizing it: a rect that fits is
	 * pushed inward, one larger than the area is moved so it covers the whole span; empty rects
	 * are skipped.
	 */
	public static void reviseRect(int widthPixel, int heightPixel, Rect dst) {
		if(dst.isEmpty()) return;

		// Example: width 1000, rect 100 wide at left 950 has right 1050, so it shifts left by 50
		// to 900..1000.
		if(dst.width() <= widthPixel) {
			//Horizontal Position Revise
			if(dst.right > widthPixel) {
				//Move To Left
				int diff = dst.right - widthPixel;
				dst.left -= diff;
				dst.right -= diff;
			} else if(dst.left < 0) {
				//Move To RIght
				int diff = -dst.left;
				dst.left = 0;
				dst.right += diff;
			}
		} else {
			// Oversized: a positive left is moved to 0, or a right short of the edge is moved out
			// to it, so no gap shows.
			if(dst.left > 0) {
				//Move To Left
				int diff = dst.left;
				dst.left = 0;
				dst.right -= diff;
			} else if(dst.right < widthPixel) {
				//Move To RIght
				int diff = dst.right - widthPixel;
				dst.left -= diff;
				dst.right -= diff;
			}
		}
		
		// Same rules vertically, for dst that fits the height.
		if(dst.height() <= heightPixel) {
			//Vertical Position Revise
			if(dst.bottom > heightPixel) {
				//Move To Top
				int diff = dst.bottom - heightPixel;
				dst.top -= diff;
				dst.bottom -= diff;
			}
			
			// A separate if rather than else-if, so after the bottom fix the top is still checked,
			// and top at 0 wins when the item is taller than the area.
			if(dst.top < 0) {
				//Move To Down
				int diff = -dst.top;
				dst.top = 0;
				dst.bottom += diff;
			}
		} else {
			if(dst.top > 0) {
				//Move To Top
				int diff = dst.top;
				dst.top = 0;
				dst.bottom -= diff;
			} else if(dst.bottom < heightPixel) {
				//Move To Down
				int diff = dst.bottom - heightPixel;
				dst.top -= diff;
				dst.bottom -= diff;
			}
		}
	}	
	
	/**
	 * Shifts items vertically when the target height changes: the first pass measures the top and
	 * bottom of every non-empty item except game frame and menu; the second moves every non-empty
	 * item except the menu, so the game frame moves too.
	 */
	public static void reviseHeight(int destHeight, int dispHeightPixel, int scalePixel,
					Rect[] newItems) {
		// Starts at the extremes so the first non-empty item sets both; if none qualify they stay
		// MAX_VALUE and 0.
		int orgTop = Integer.MAX_VALUE;
		int orgBottom = 0;
		//Calc Origin Layout Dimension
		for(int i = 0; i < newItems.length; i++) {
			switch(i) {
			case DefaultLayout.INDEX_GAME_FRAME:
				break;
			case DefaultLayout.INDEX_BUTTON_MENU:
				break;
			default:
				if(newItems[i] != null && !newItems[i].isEmpty()){
					if(newItems[i].top < orgTop) orgTop = newItems[i].top;
					if(newItems[i].bottom > orgBottom) orgBottom = newItems[i].bottom;
				}
				break;
			}
		}
		
		// newSpaceHeight + orgRemainHeight1 equals dispHeightPixel - destHeight, so the moves
		// below shift items up by the height difference. Example: 1920 to 1600 moves each item up
		// 320.
		int orgRemainHeight1 =  dispHeightPixel - orgBottom;
		int orgRemainHeight2 =  0 - orgTop;
		int newSpaceHeight =  orgBottom - destHeight;
		
		for(int i = 0; i < newItems.length; i++) {
			if(i == DefaultLayout.INDEX_BUTTON_MENU) continue;
			if(newItems[i] == null || newItems[i].isEmpty()) continue;
			// When the items span more than destHeight, an item moves up only if its new top stays
			// below orgTop, keeping the highest items in place.
			if((orgBottom - orgTop) > destHeight) {
				//Keep Top
				if(newItems[i].top - newSpaceHeight - orgRemainHeight1 > orgTop)
					newItems[i].offsetTo(newItems[i].left, 
						newItems[i].top - newSpaceHeight - orgRemainHeight1);
			} else {
				if(orgTop < 0) {
					//Keep Top
					newItems[i].offsetTo(newItems[i].left, 
							newItems[i].top + orgRemainHeight2 + orgTop);
				} else if(orgBottom > destHeight) {
					//Over Bottom
					newItems[i].offsetTo(newItems[i].left, 
							newItems[i].top - newSpaceHeight - orgRemainHeight1);
				}
			}
		}
	}
	
	/**
	 * Horizontal counterpart of reviseHeight: measures left and right over the same items, then
	 * shifts items left by dispWidthPixel - destWidth under the same conditions.
	 */
	public static void reviseWidth(int destWidth, int dispWidthPixel, int scalePixel,
						Rect[] newItems) {
		int orgLeft = Integer.MAX_VALUE;
		int orgRight = 0;
		//Calc Origin Layout Dimension
		for(int i = 0; i < newItems.length; i++) {
			switch(i) {
			case DefaultLayout.INDEX_GAME_FRAME:
				break;
			case DefaultLayout.INDEX_BUTTON_MENU:
				break;
			default:
				if(newItems[i] != null && !newItems[i].isEmpty()){
					if(newItems[i].left < orgLeft) orgLeft = newItems[i].left;
					if(newItems[i].right > orgRight) orgRight = newItems[i].right;
				}
				break;
			}
		}
		
		int orgRemainWidth1 =  dispWidthPixel - orgRight;
		int orgRemainWidth2 =  0 - orgLeft;
		// As in reviseHeight, newSpaceWidth + orgRemainWidth1 equals dispWidthPixel - destWidth,
		// the distance items move left.
		int newSpaceWidth =  orgRight - destWidth;
		
		for(int i = 0; i < newItems.length; i++) {
			if(i == DefaultLayout.INDEX_BUTTON_MENU) continue;
			if(newItems[i] == null || newItems[i].isEmpty()) continue;
			if((orgRight - orgLeft) > destWidth) {
				//Keep Left
				if(newItems[i].left - newSpaceWidth - orgRemainWidth1 > orgLeft)
					newItems[i].offsetTo(
						newItems[i].left - newSpaceWidth - orgRemainWidth1, newItems[i].top);
			} else {
				if(orgLeft < 0)
					//Keep Left
					newItems[i].offsetTo(newItems[i].left + orgRemainWidth2 + orgLeft, 
						newItems[i].top);
				else if(orgRight > destWidth)
					//Over Right
					newItems[i].offsetTo(newItems[i].left - newSpaceWidth - orgRemainWidth1, 
						newItems[i].top);
			}
		}
	}
	
	/**
	 * True when any bit of mask is set in flag.
	 */
	public static boolean flagOn(int flag, int mask) {
		return((flag & mask) != 0);
	}
}
