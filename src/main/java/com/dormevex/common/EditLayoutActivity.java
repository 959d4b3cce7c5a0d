/*
 * Provides a full-screen editor where the user drags the emulator's on-screen controls and the
 * game screen frame on a grid, resizes them through a context menu, and saves the result. onCreate
 * loads display preferences, builds an EmuLayout for the screen density and installs the inner
 * LayoutView, which holds one LayoutItem per control; every item reads and writes its rectangle
 * through the shared EmuLayout by item index. Touches flow from LayoutView.onTouchEvent through
 * onDown, onMove and onUp, which snap positions to the layout unit. A press held past the
 * long-press timeout opens the size context menu instead. The options menu saves, cancels, resets,
 * toggles items or locks the screen; it also appears as a PopupMenu from Back, anchored to a view
 * sized like the menu button.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.dormevex.johnsnes.R;

public class EditLayoutActivity extends Activity {

    /**
     * Intent extra key holding an ActivityInfo screen-orientation constant; onCreate reads it and
     * keeps portrait when the extra is absent.
     */
    public final static String INTENT_ORIENTATION = "Orientation";

    public final static int PREF_MAIN_FULLSCREEN = R.string.pref_key_other_fullscreen;
    public final static int PREF_HIDE_NAVBAR = R.string.pref_key_other_hide_navbar;

    /**
     * 0.6 of full opacity, the same fraction as the alpha 153 of 255 that LayoutItem sets on its
     * paints.
     */
    public final static float VPAD_ALPHA = 0.6f;

    /**
     * Both flags start true and are overwritten by loadPreferences, which passes these values as
     * the fallbacks.
     */
    private boolean mFullscreen = true;     // fullscreen
    private boolean mHideNavBar = true;     // true if navigation bar is hidden in KitKat or later version

    private int mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    private EmuLayout mLayout = null;
    private FrameLayout mFrame = null;
    private EditLayoutActivity.LayoutView mView = null;
    private View mDummyView = null;
    /**
     * While true, onDown refuses to pick up the game frame item (index 9); the options menu
     * toggles it and shows it as a check mark.
     */
    private boolean mFixedScreen = true;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences must be read before setFullScreen runs later in this method, because it
        // consults mFullscreen and mHideNavBar.
        loadPreferences();

        // Window features must be requested before setContentView; Android rejects a request made
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_layout);
        mFrame = (FrameLayout) findViewById(R.id.FrameLayout_main);

        // get orientation
        mOrientation = getIntent().getIntExtra(INTENT_ORIENTATION, mOrientation);

        // hide ad view dummy for old device
        if(! EmuEnvironment.isAdSupportedPlatform(this)) {
            View adView = findViewById(R.id.adViewDummy);
            if(adView != null) {
                adView.setVisibility(View.GONE);
            }
        }

        // set requested orientation
        setRequestedOrientation(mOrientation);

        // load layout
        mLayout = new EmuLayout(this, 15);
        // The layout must exist and be initialized with the display density before LayoutView is
        // built, since its constructor asks mLayout which buttons are enabled and LayoutItem
        // scales its text by mLayout.getDensity().
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mLayout.init(metrics.density);

        // create view object
        mView = new EditLayoutActivity.LayoutView(this);
        FrameLayout.LayoutParams params;
        // The view fills the whole frame, so the frame's size is the editing area that onLayout
        // passes to mLayout.updateLayout.
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.TOP|Gravity.LEFT;
        mFrame.addView(mView, params);

        // Lets openContextMenu(mView), used by onLongClickCheck and onMenuItemSize, build the size
        // menu through onCreateContextMenu.
        registerForContextMenu(mView);

        // dummy view for PopupMenu
        mDummyView = new View(this);
        // This view draws nothing; updateMenuButtonLayout places it over the top-right corner so
        // it anchors the PopupMenu, and tapping it also opens the menu.
        mDummyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu();
            }
        });

        // set fullscreen
        setFullScreen();

        // event when system visibility is changed for Honeycomb or later version
        if(EmuEnvironment.isHoneycombOrLater()) {
            // Registered only on Honeycomb or later, where this listener API exists.
            mFrame.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // A visibility of 0 means no system UI flags remain, so the bars have come
                    // back; they are hidden again only when the preference asks for it.
                    if (mHideNavBar && visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                        // re-hide navigation bar
                        setFullScreen();
                    }
                }
            });
        }
    }

    @SuppressLint("NewApi")
    private void setFullScreen() {
        // Runs from onCreate, on every focus gain and when the bars reappear, so the flags are
        // re-applied after dialogs or system gestures clear them.
        if(mFullscreen) {
            // hide status bar
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Immersive sticky needs KitKat, so on older versions the navigation bar stays visible
        // even when mHideNavBar is set.
        if(mHideNavBar && EmuEnvironment.isKitkatOrLater()) {
            // hide navigation bar (SYSTEM_UI_FLAG_IMMERSIVE_STICKY is for KitKat or later)
            mFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // when window gained focus
        if (hasFocus) {
            // Closing a dialog or popup returns focus with the bars possibly shown, so the
            // full-screen flags are set again here.
            setFullScreen();
        }
    }

    private void loadPreferences() {
        // Reads the same keys exposed as PREF_MAIN_FULLSCREEN and PREF_HIDE_NAVBAR, with the
        // current field values as defaults.
        mFullscreen = EmuPreferences.getBoolean(this, R.string.pref_key_other_fullscreen, mFullscreen);
        mHideNavBar = EmuPreferences.getBoolean(this, R.string.pref_key_other_hide_navbar, mHideNavBar);
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity; it opens the menu, so the editor is left only through
        // Save or Cancel.
        showPopupMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This method also fills the PopupMenu and may run many times; clearing first keeps
        // entries from piling up.
        menu.clear();
        getMenuInflater().inflate(R.menu.editlayout, menu);

        // when fixed screen is set, check menu
        if(mFixedScreen) {
            MenuItem item = menu.findItem(R.id.menu_editlayout_fixed_screen);
            // The mark only mirrors mFixedScreen; the toggle below flips the field and the mark is
            // recomputed the next time a menu is prepared.
            item.setChecked(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_editlayout_save:
                onSave();
                break;
            case R.id.menu_editlayout_cancel:
                finish();
                break;
            case R.id.menu_editlayout_menu_button_size:
                onMenuItemSize();
                break;
            case R.id.menu_editlayout_items:
                onItems();
                break;
            case R.id.menu_editlayout_reset:
                onReset();
                break;
            case R.id.menu_editlayout_fixed_screen:
                // Flipping this decides whether onDown may start dragging the game frame.
                mFixedScreen = ! mFixedScreen;
                break;
        }
        // Returns true for every id, including unknown ones, so each selection counts as handled.
        return true;
    }

    /**
     * One drawable control in the editor. It keeps no position of its own: rect lookups and size
     * changes go to the shared mLayout by mItemIndex, and LayoutView moves an item by editing the
     * returned Rect in place.
     */
    private class LayoutItem {

        private static final int TEXT_SIZE = 14;
        /**
         * Opaque blue in ARGB for text and idle outlines; COLOR_LINE2 is opaque red, used for the
         * outline while the item is pressed.
         */
        private static final int COLOR_TEXT = 0xFF0000FF;
        private static final int COLOR_LINE = 0xFF0000FF;
        private static final int COLOR_LINE2 = 0xFFFF0000;

        /**
         * Set by LayoutView while the item is held; selects the second bitmap and the red outline
         * in draw.
         */
        private boolean mPushed = false;
        private Bitmap mBitmap1 = null;
        private Bitmap mBitmap2 = null;
        /**
         * Covers the whole first bitmap, so drawBitmap stretches the full image into the item's
         * layout rect whatever its size.
         */
        private Rect mRectSrc = null;
        private int mItemIndex = 0;                                     // item index
        private Paint mPaintBitmap = new Paint();
        private Paint mPaintText = new Paint();
        private Paint mPaintLine = new Paint();
        private Paint mPaintBack = new Paint();
        /**
         * Non-movable items are skipped by onDown; non-resizable ones never arm the long-press
         * size menu.
         */
        private boolean mMovable = true;                                // true if this item is movable
        private boolean mResizable = true;                              // true if this item is resizable
        private String mText = "";                                      // text for this item
        /**
         * Offset from the rect's vertical centre to the text baseline, computed once from the font
         * metrics.
         */
        private int mTextCenter = 0;                                    // center value of text

        /**
         * Builds a text-only item: with no bitmaps, draw fills the rect with the background colour
         * and centres the text. Used for the combined AB and YB buttons and the game frame.
         */
        private LayoutItem(int item, int back, String text, boolean alpha, boolean movable, boolean resizable) {
            mItemIndex = item;
            mMovable = movable;
            mResizable = resizable;
            mText = text;
            mPaintBack.setColor(back);
            mPaintText.setColor(COLOR_TEXT);
            mPaintLine.setColor(COLOR_LINE);

            // Text size is 14 scaled by the layout density; a density of 2.0 gives 28 pixels.
            float textSize = TEXT_SIZE * mLayout.getDensity();
            mPaintText.setTextSize(textSize);
            mPaintText.setAntiAlias(true);
            mPaintText.setTextAlign(Paint.Align.CENTER);

            if(alpha) {
                // 153 of 255 is 60% opacity.
                mPaintBack.setAlpha(153);
                mPaintLine.setAlpha(153);
                mPaintText.setAlpha(153);
            }

            // calculate center value
            Paint.FontMetrics metrics = mPaintText.getFontMetrics();
            // Ascent is negative and descent positive; with ascent −30 and descent 8 this gives
            // 11, and a baseline 11 pixels below the centre puts the middle of the glyphs on the
            // centre.
            mTextCenter = (int)(-(metrics.ascent + metrics.descent) / 2);
        }

        /**
         * Builds a bitmap item from drawable resources; id2 is the pressed image, and 0 means
         * none, as passed for the save, load and fast-forward buttons.
         */
        private LayoutItem(Context context, int item, int id1, int id2, boolean alpha, boolean movable, boolean resizable) {

            mItemIndex = item;
            mMovable = movable;
            mResizable = resizable;

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at the resource's own pixel size without density scaling; scaling happens at
            // draw time when the bitmap is stretched into the item's rect.
            options.inScaled = false;
            Resources res = context.getResources();

            if(id1 != 0) {
                mBitmap1 = BitmapFactory.decodeResource(res, id1, options);
                mRectSrc =  new Rect(0, 0, mBitmap1.getWidth(), mBitmap1.getHeight());
            }
            if(id2 != 0) {
                mBitmap2 = BitmapFactory.decodeResource(res, id2, options);
            }
            mPaintBitmap.setAntiAlias(true);
            mPaintLine.setColor(COLOR_LINE);
            if(alpha) {
                mPaintLine.setAlpha(153);
            }
        }

        // check if button is pressed
        private boolean contains(int x, int y) {
            // An item without a rect in the layout counts as a miss.
            Rect rect = getRect();
            if(rect == null) {
                return false;
            }

            return rect.contains(x, y);
        }

        // draw button
        private void draw(Canvas canvas) {

            Rect rect = mLayout.getItemRect(mItemIndex);
            // Items with no placed rectangle, or an empty one, are not drawn.
            if(rect == null || rect.isEmpty()) {
                return;
            }

            // if this item is disabled, return
            if(! mLayout.isItemEnabled(mItemIndex)) {
                return;
            }

            // draw button
            if(mBitmap1 != null) {
                // The pressed image is used only when a second bitmap exists; single-image buttons
                // change only their outline colour when pressed.
                if(mBitmap2 != null) {
                    canvas.drawBitmap(mPushed ? mBitmap2 : mBitmap1, mRectSrc, rect, mPaintBitmap);
                }
                else {
                    canvas.drawBitmap(mBitmap1, mRectSrc, rect, mPaintBitmap);
                }
            }
            else {
                // draw back
                canvas.drawRect(rect, mPaintBack);

                // draw text
                canvas.drawText(mText, rect.centerX(), rect.centerY() + mTextCenter, mPaintText);
            }

            // draw line for movable item
            if(mMovable) {
                // The colour is set on every draw because the same paint serves both states; the
                // outline is four separate lines around the rect.
                mPaintLine.setColor(mPushed ? COLOR_LINE2 : COLOR_LINE);
                canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom, mPaintLine);
                canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, mPaintLine);
                canvas.drawLine(rect.right, rect.bottom, rect.right, rect.top, mPaintLine);
                canvas.drawLine(rect.right, rect.top, rect.left, rect.top, mPaintLine);
            }
        }

        private Rect getRect() {
            // Returns whatever mLayout holds for this index, possibly null; contains and the
            // callers in LayoutView check for that.
            return mLayout.getItemRect(mItemIndex);
        }

        private void setSize(int size) {
            // The size is a step from −2 (smallest) to 2 (largest), as chosen in the size context
            // menu.
            mLayout.setSize(mItemIndex, size);
        }
    }

    /**
     * Resizes the popup anchor to the menu item's current rect, pinned to the frame's top-right
     * corner; called after layout passes, resets and menu-button resizing.
     */
    private void updateMenuButtonLayout() {
        Rect rect = mView.mMenuItem.getRect();

        if(rect == null) {
            return;
        }

        // A view that already has a parent can't be added again, so it is removed first; on the
        // first call it isn't attached yet.
        mFrame.removeView(mDummyView);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width(), rect.height());
        params.gravity = Gravity.TOP|Gravity.RIGHT;
        mFrame.addView(mDummyView, params);
    }

    @SuppressLint("NewApi")
    private void showPopupMenu() {

        // PopupMenu doesn't exist before Honeycomb, so a MenuKeyEventSender task is started
        // instead.
        if(! EmuEnvironment.isHoneycombOrLater()) {
            new MenuKeyEventSender().execute();
        }
        else {
            // Filling the popup through onPrepareOptionsMenu and routing its clicks to
            // onOptionsItemSelected makes it behave exactly like the options menu, check mark
            // included.
            PopupMenu popup = new PopupMenu(this, mDummyView);
            onPrepareOptionsMenu(popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onOptionsItemSelected(item);
                }
            });
            popup.show();
        }
    }

    private void showResetDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.menu_editlayout_reset);

        // Size step for each dialog row, in the same order as itemNames.
        final int[] itemSize = {EmuLayout.VPAD_SIZE_SMALLEST, EmuLayout.VPAD_SIZE_SMALL, EmuLayout.VPAD_SIZE_NORMAL, EmuLayout.VPAD_SIZE_LARGE, EmuLayout.VPAD_SIZE_LARGEST};
        final String[] itemNames = {
                getString(R.string.menu_editlayout_button_smallest),
                getString(R.string.menu_editlayout_button_small),
                getString(R.string.menu_editlayout_button_normal),
                getString(R.string.menu_editlayout_button_large),
                getString(R.string.menu_editlayout_button_largest)};

        // find current pad size
        int current = 2;
        // Preselects the row whose size equals the current virtual-pad size, e.g. getVPadSize() of
        // 1 selects row 3; if none matches, row 2 (normal, size 0) stays selected.
        for(int i = 0; i < itemSize.length; i++) {
            if(mLayout.getVPadSize() == itemSize[i]) {
                current = i;
                break;
            }
        }

        // Replaces the title set above.
        dialog.setTitle(R.string.menu_editlayout_button_title);
        dialog.setSingleChoiceItems(itemNames, current, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen size restores the default layout at that size; the menu anchor is
                // resized afterwards because the menu button's rect may have changed.
                mLayout.restoreDefault(EditLayoutActivity.this, itemSize[which]);
                mView.invalidate();
                updateMenuButtonLayout();
                // A single-choice dialog stays open after a pick, so it is dismissed here.
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(getString(R.string.button_cancel), null);

        // show it
        dialog.show();
    }

    // configure item display
    private void onItems() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.menu_editlayout_items);

        // Initial check states in the row order the listener maps below: pad, quick save, quick
        // load, fast forward.
        boolean[] checkedItems = {
                mLayout.isVpadEnabled(),
                mLayout.isQuickSaveEnabled(),
                mLayout.isQuickLoadEnabled(),
                mLayout.isFastForwardEnabled()};

        dialog.setMultiChoiceItems(R.array.title_array_editlayout_items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                switch(which) {
                    case 0:
                        mLayout.setVPadEnabled(isChecked);
                        break;
                    case 1:
                        mLayout.setQuickSaveEnabled(isChecked);
                        break;
                    case 2:
                        mLayout.setQuickLoadEnabled(isChecked);
                        break;
                    case 3:
                        mLayout.setFastForwardEnabled(isChecked);
                        break;
                }
                // Each toggle takes effect and redraws at once; the dialog offers only Close, so
                // there is nothing to confirm.
                mView.invalidate();
            }
        });
        dialog.setNegativeButton(getString(R.string.button_close), null);

        // show dialog
        dialog.show();
    }

    // show reset dialog
    private void onReset() {
        showResetDialog();
    }

    // save and finish
    private void onSave() {
        // Persists through mLayout.saveLayout before finishing; Cancel finishes without this call,
        // so its edits are dropped.
        mView.saveLayout();
        finish();
    }

    // show menu button item size menu
    private void onMenuItemSize() {
        // The context menu handlers act only when mLongClickItem is set, so the menu item is made
        // the target before the menu opens.
        mView.mLongClickItem = mView.mMenuItem;
        openContextMenu(mView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Without a target item no size entries are added.
        if(mView.mLongClickItem == null) {
            return;
        }

        // inflate menu
        menu.clear();
        // Cleared so that only the size entries appear.
        getMenuInflater().inflate(R.menu.editlayout_button, menu);
        menu.setHeaderTitle(R.string.menu_editlayout_button_title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // With no target there is nothing to resize; the selection is still reported as handled.
        if(mView.mLongClickItem == null) {
            return true;
        }

        // Stays 0 (normal) if the id matches none of the size entries.
        int size = EmuLayout.VPAD_SIZE_NORMAL;

        switch(item.getItemId()) {
            case R.id.menu_editlayout_button_smallest:
                size = EmuLayout.VPAD_SIZE_SMALLEST;
                break;
            case R.id.menu_editlayout_button_small:
                size = EmuLayout.VPAD_SIZE_SMALL;
                break;
            case R.id.menu_editlayout_button_normal:
                size = EmuLayout.VPAD_SIZE_NORMAL;
                break;
            case R.id.menu_editlayout_button_large:
                size = EmuLayout.VPAD_SIZE_LARGE;
                break;
            case R.id.menu_editlayout_button_largest:
                size = EmuLayout.VPAD_SIZE_LARGEST;
                break;
        }
        mView.mLongClickItem.setSize(size);
        // Only the menu button has an anchor view whose size must follow its own.
        if(mView.mLongClickItem == mView.mMenuItem) {
            updateMenuButtonLayout();
        }
        // Cleared so a later context menu opened without a new target shows nothing.
        mView.mLongClickItem = null;
        mView.invalidate();

        return true;
    }

    // view for editing the layout
    private class LayoutView extends View {

        /**
         * 16 slots is the most ever filled: 5 base controls, 2 for L/R, 1 for AB, 2 for X/Y, 1 for
         * YB, save, load and fast forward, then menu and game frame (5+2+1+2+1+3+2 = 16). Unused
         * trailing slots stay null and are skipped.
         */
        private EditLayoutActivity.LayoutItem mItems[] = new EditLayoutActivity.LayoutItem[16];
        /**
         * Kept apart for the popup anchor sizing and for the overlap test in onMove.
         */
        private EditLayoutActivity.LayoutItem mMenuItem = null;
        private EditLayoutActivity.LayoutItem mGameFrameItem = null;
        private EditLayoutActivity.LayoutItem mPushedItem = null;
        private Paint mPaintLines = new Paint();
        /**
         * True while a pending long press may still open the size menu; any grid-sized move clears
         * it.
         */
        private boolean mLongClickCheck = true;
        /**
         * Copy of the pressed item's rect at touch-down; moves are computed from it and
         * onLongClickCheck puts it back.
         */
        private Rect mStartRect = null;
        private int mStartX = 0;                // touch start point
        private int mStartY = 0;                // touch start point
        /**
         * Created on the UI thread during onCreate, so the delayed long-press check runs on that
         * thread.
         */
        private Handler mHandler = new Handler();
        private EditLayoutActivity.LayoutItem mLongClickItem = null;

        private LayoutView(Context context) {
            super(context);

            mPaintLines.setColor(Color.DKGRAY);
            mPaintLines.setAlpha(96);

            // Array order sets stacking and hit priority: onDraw paints from the end, so earlier
            // entries lie on top, and onDown scans from the start, so the topmost item wins. The
            // second argument is the mLayout item index, not the array slot.
            mItems[0] = new EditLayoutActivity.LayoutItem(context, EmuLayout.INDEX_BUTTON_DPAD, R.drawable.dpad, R.drawable.dpad2, true, true, true);
            mItems[1] = new EditLayoutActivity.LayoutItem(context, EmuLayout.INDEX_BUTTON_A, R.drawable.a_button, R.drawable.a_button2, true, true, true);
            mItems[2] = new EditLayoutActivity.LayoutItem(context, EmuLayout.INDEX_BUTTON_B, R.drawable.b_button, R.drawable.b_button2, true, true, true);
            mItems[3] = new EditLayoutActivity.LayoutItem(context, EmuLayout.INDEX_BUTTON_START, R.drawable.start, R.drawable.start2, true, true, true);
            mItems[4] = new EditLayoutActivity.LayoutItem(context, EmuLayout.INDEX_BUTTON_SELECT, R.drawable.select, R.drawable.select2, true, true, true);
            // Next free slot; optional controls push later entries down, e.g. with L/R off and AB
            // on, AB takes slot 5.
            int index = 5;

            // L/R button (if enabled)
            if(mLayout.isLREnabled()) {
                mItems[5] = new EditLayoutActivity.LayoutItem(context, EmuLayout.INDEX_BUTTON_L, R.drawable.l_button, R.drawable.l_button2, true, true, true);
                mItems[6] = new EditLayoutActivity.LayoutItem(context, EmuLayout.INDEX_BUTTON_R, R.drawable.r_button, R.drawable.r_button2, true, true, true);
                index += 2;
            }

            // AB combined button (if enabled)
            if(mLayout.isABEnabled()) {
                // The AB item is neither movable nor resizable here; its position is recomputed by
                // updateAB when A or B moves.
                mItems[index] = new EditLayoutActivity.LayoutItem(EmuLayout.INDEX_BUTTON_AB, Color.GRAY, getString(R.string.msg_editlayout_ab), true, false, false);
                ++index;
            }

            // X/Y button (if enabled)
            if(mLayout.isXYEnabled()) {
                mItems[index++] = new EditLayoutActivity.LayoutItem(context, EmuLayout.INDEX_BUTTON_X, R.drawable.x_button, R.drawable.x_button2, true, true, true);
                mItems[index++] = new EditLayoutActivity.LayoutItem(context, EmuLayout.INDEX_BUTTON_Y, R.drawable.y_button, R.drawable.y_button2, true, true, true);
            }

            // YB combined button (if enabled)
            if(mLayout.isYBEnabled()) {
                mItems[index] = new EditLayoutActivity.LayoutItem(EmuLayout.INDEX_BUTTON_YB, Color.GRAY, getString(R.string.msg_editlayout_yb), true, false, false);
                ++index;
            }

            // save button
            mItems[index++] = new EditLayoutActivity.LayoutItem(context, EmuLayout.INDEX_QUICK_SAVE, R.drawable.save_button, 0, true, true, true);

            // load button
            mItems[index++] = new EditLayoutActivity.LayoutItem(context, EmuLayout.INDEX_QUICK_LOAD, R.drawable.load_button, 0, true, true, true);

            // fast forward button
            mItems[index++] = new EditLayoutActivity.LayoutItem(context, EmuLayout.INDEX_FAST_FORWARD, R.drawable.ff_button, 0, true, true, true);

            // create special item for menu and game frame
            mMenuItem = new EditLayoutActivity.LayoutItem(context, EmuLayout.INDEX_BUTTON_MENU, R.drawable.menu, R.drawable.menu2, true, false, false);
            // The menu button is neither movable nor resizable by touch; its size changes only
            // through the options entry that calls onMenuItemSize.
            mItems[index++] = mMenuItem;
            // The game frame can be moved but not resized, and mFixedScreen can still lock it in
            // place.
            mGameFrameItem = new EditLayoutActivity.LayoutItem(EmuLayout.INDEX_GAME_FRAME, Color.CYAN, getString(R.string.msg_editlayout_screen), true, true, false);
            mItems[index++] = mGameFrameItem;
        }

        private void saveLayout() {
            mLayout.saveLayout(EditLayoutActivity.this);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

            // Work is done only when the bounds changed, not on every layout pass.
            if(!changed) {
                return;
            }

            // if size is changed, reallocate the buttons
            int width = mFrame.getWidth();
            int height = mFrame.getHeight();
            // Uses the frame's size, which equals this view's because it fills the frame.
            mLayout.updateLayout(EditLayoutActivity.this, width, height);

            // update menu button layout
            updateMenuButtonLayout();
        }

        private void drawLines(Canvas canvas) {

            int unit = mLayout.getLayoutUnit();
            int w = mLayout.getWidth();
            int h = mLayout.getHeight();

            // Number of whole grid cells; lines go at 0, unit, … up to (num−1)·unit, e.g. width
            // 1080 and unit 40 give 27 vertical lines, the last at x = 1040.
            int num1 = w / unit;
            int num2 = h / unit;

            float x1;
            float x2;
            float y1;
            float y2;

            // draw vertical lines
            for(int i = 0; i < num1; i++) {
                x1 = x2 = i * unit;
                y1 = 0;
                y2 = h;
                canvas.drawLine(x1, y1, x2, y2, mPaintLines);
            }

            // draw horizontal lines
            for(int i = 0; i < num2; i++) {
                y1 = y2 = i * unit;
                x1 = 0;
                x2 = w;
                canvas.drawLine(x1, y1, x2, y2, mPaintLines);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {

            // draw lines
            drawLines(canvas);

            // draw items
            for(int i = mItems.length - 1; i >= 0; i--) {
                // Reverse order leaves lower slots drawn on top; null slots are unused.
                if(mItems[i] != null) {
                    mItems[i].draw(canvas);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            // check event
            int action = (event.getAction() & MotionEvent.ACTION_MASK);
            int x = (int)event.getX();
            int y = (int)event.getY();

            // ACTION_MASK strips the pointer-index bits; only down, move and up are handled, so
            // cancel and extra-pointer events change nothing.
            switch(action) {
                case MotionEvent.ACTION_DOWN:
                    onDown(x, y);
                    break;

                case MotionEvent.ACTION_MOVE:
                    onMove(x, y);
                    break;

                case MotionEvent.ACTION_UP:
                    onUp(x, y);
                    break;
            }

            // Consuming every event keeps MOVE and UP events coming after a DOWN.
            return true;
        }

        private void onDown(int x, int y) {

            // A new press is ignored while an item is still held.
            if(mPushedItem != null) {
                return;
            }

            for(int i = 0; i < mItems.length; i++) {
                if(mItems[i] == null || ! mItems[i].mMovable) {
                    continue;
                }

                if(mItems[i].contains(x, y)) {
                    if(mItems[i].getRect() == null) {
                        continue;
                    }
                    // the game frame can't be moved while the screen is fixed
                    if(mFixedScreen && mItems[i].mItemIndex == EmuLayout.INDEX_GAME_FRAME) {
                        continue;
                    }
                    // save start point and rect
                    mStartX = x;
                    mStartY = y;
                    mStartRect = new Rect(mItems[i].getRect());
                    mPushedItem = mItems[i];
                    mPushedItem.mPushed = true;
                    // Non-resizable items never arm the long-press check.
                    mLongClickCheck = false;

                    // if size can be changed, set long click event
                    if(mPushedItem.mResizable) {
                        mLongClickCheck = true;
                        // Fires after the system long-press timeout; onLongClickCheck goes on only
                        // if the item is still held and no grid step was moved meanwhile.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onLongClickCheck();
                            }
                        }, ViewConfiguration.getLongPressTimeout());
                    }
                    invalidate();
                    // Stops at the first hit, which is the topmost drawn item.
                    break;
                }
            }
        }

        private void onMove(int x, int y) {

            if(mPushedItem == null) {
                return;
            }

            // calculate distance and create new rect
            Rect rect = mPushedItem.getRect();
            // Offsets are measured from the touch-down point, not the previous event, so snapping
            // never builds up error.
            int dx = x - mStartX;
            int dy = y - mStartY;
            // Remainder subtraction truncates toward zero: with a unit of 20, dx 47 becomes 40 and
            // dx −47 becomes −47 − (−7) = −40.
            dx = dx - dx % mLayout.getLayoutUnit();     // for alignment
            dy = dy - dy % mLayout.getLayoutUnit();     // for alignment

            // Under one unit of travel nothing changes and a pending long press stays armed.
            if(dx == 0 && dy == 0) {
                return;
            }

            // reset long click event
            mLongClickCheck = false;

            // update rect
            Rect rect2 = new Rect(mStartRect.left + dx, mStartRect.top + dy, mStartRect.right + dx, mStartRect.bottom + dy);

            // adjust position if part of rect is out of range
            EmuLayout.reviseRect(mLayout.getWidth(), mLayout.getHeight(), rect2);

            // if crossed menu button
            if(mMenuItem != null && mPushedItem != mGameFrameItem && Rect.intersects(rect2, mMenuItem.getRect())) {
                // Any item but the game frame stays where it was when its new rect would overlap
                // the menu button.
                mLongClickCheck = false;
                return;
            }

            // Copied field by field into the Rect obtained from the layout rather than replacing
            // it.
            rect.left = rect2.left;
            rect.right = rect2.right;
            rect.top = rect2.top;
            rect.bottom = rect2.bottom;

            // after move, update combined AB button position if necessary
            if(mLayout.isABEnabled() && (mPushedItem.mItemIndex == EmuLayout.INDEX_BUTTON_A || mPushedItem.mItemIndex == EmuLayout.INDEX_BUTTON_B)) {
                // A and B (items 1 and 2) position the combined AB item, so it is recomputed after
                // either moves.
                mLayout.updateAB();
            }

            // after move, update combined YB button position if necessary
            if(mLayout.isYBEnabled() && (mPushedItem.mItemIndex == EmuLayout.INDEX_BUTTON_Y || mPushedItem.mItemIndex == EmuLayout.INDEX_BUTTON_B)) {
                // The combined YB item follows Y (14) and B (2).
                mLayout.updateYB();
            }

            invalidate();
        }

        private void onUp(int x, int y) {

            if(mPushedItem == null) {
                return;
            }

            // trim button position
            Rect rect = mPushedItem.getRect();
            // The dropped rect gets a final snap by EmuLayout.trim with the layout unit, then is
            // clamped to the layout bounds.
            EmuLayout.trim(rect, mLayout.getLayoutUnit(), mPushedItem.mItemIndex);

            // adjust position if part of rect is out of range
            EmuLayout.reviseRect(mLayout.getWidth(), mLayout.getHeight(), rect);

            // update combined AB button position if necessary
            if(mLayout.isABEnabled() && (mPushedItem.mItemIndex == EmuLayout.INDEX_BUTTON_A || mPushedItem.mItemIndex == EmuLayout.INDEX_BUTTON_B)) {
                mLayout.updateAB();
            }

            // update combined YB button position if necessary
            if(mLayout.isYBEnabled() && (mPushedItem.mItemIndex == EmuLayout.INDEX_BUTTON_Y || mPushedItem.mItemIndex == EmuLayout.INDEX_BUTTON_B)) {
                mLayout.updateYB();
            }

            // Releasing clears the pressed look and drops a long-press check still pending, so
            // it can't fire during a later press.
            mHandler.removeCallbacksAndMessages(null);
            mPushedItem.mPushed = false;
            mPushedItem = null;
            invalidate();
        }

        private void onLongClickCheck() {

            // Skipped when a move happened in the meantime or the item was not resizable.
            if(! mLongClickCheck) {
                return;
            }

            // Also skipped when the finger lifted before the timeout.
            if(mPushedItem == null) {
                return;
            }

            // restore original position and size
            Rect rect = mPushedItem.getRect();
            if(rect == null) {
                return;
            }
            // Makes this item the context-menu target and ends the drag, so the rest of this
            // touch's move and up events are ignored.
            mLongClickItem = mPushedItem;
            mLongClickCheck = false;
            // Puts the item back at its touch-down rect before the size menu opens.
            rect.left = mStartRect.left;
            rect.top = mStartRect.top;
            rect.right = mStartRect.right;
            rect.bottom = mStartRect.bottom;
            mPushedItem.mPushed = false;
            mPushedItem = null;
            invalidate();

            // show context menu
            openContextMenu(this);
        }
    }
}
