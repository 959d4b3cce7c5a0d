/*
 * Hosts a running emulation session on Android: it opens a ROM through EmuService, builds the
 * view, audio, keypad, cheat and frame-skip helpers, and drives EmuThread, whose emulateFrame
 * callback runs one engine frame at a time. The UI thread starts and stops the thread with the
 * activity lifecycle, and pauses or resumes it on focus changes through a lock-guarded handshake
 * on mRequestPause and mPaused. Menu, dialog and hardware-key actions are posted to mHandler so
 * they run on the UI thread, usually between a pause and a resume. Auto states, undo states and
 * per-slot states are written through EmuEngine, and a previous auto state is kept so the exit
 * dialog can either keep or roll back this session's progress.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johnsnes.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Subclasses can override the protected hooks, such as onPreferencesActivityResult,
 * onCheatListActivityResult and showControllerDlg, which are empty here. The EmuThread.Callback
 * methods run on the emulation thread, and everything else runs on the UI thread.
 */
public class EmuActivity extends Activity implements EmuThread.Callback {
	// Thread.setPriority(int)
	protected static final int THREAD_PRIORITY_UI = Thread.MAX_PRIORITY;
	/**
	 * These values go to Thread.setPriority, which accepts values from 1 to 10. The UI thread gets
	 * the top value and the emulation thread gets 6.
	 */
	protected static final int THREAD_PRIORITY_EMU = 6;

	/**
	 * Extra keys used on the launching intent. INTENT_PATH is also copied into the result intent
	 * by setResult(boolean).
	 */
	protected static final String INTENT_PATH = "Path";
	protected static final String INTENT_AUTOLOAD = "AutoLoad";

	// Handler
	public static final int HANDLER_LICENSE_ERROR = -1;
	/**
	 * Values of Message.what handled by onHandleMessage. EmuView and EmuKeyPad also receive
	 * mHandler, so the public codes can be posted from those components and from the emulation
	 * thread.
	 */
	public static final int HANDLER_EMULATE_ERROR = -2;
	public static final int HANDLER_NEED_UPDATE_SIZE = 0x2;
	public static final int HANDLER_INIT_UPDATE_SIZE = 0x3;
	public static final int HANDLER_REQUEST_RENDER = 0x4;
	private static final int HANDLER_AUTO_HIDE_VPAD = 200;
	private static final int HANDLER_SAVE_SCREENSHOT = 100;
	private static final int HANDLER_QUICK_SAVE = 101;
	private static final int HANDLER_QUICK_LOAD = 102;
	private static final int HANDLER_FAST_FORWARD = 103;
	private static final int HANDLER_SHOW_POPUP_MENU = 104;

	// Activity request code
	protected static final int REQ_CODE_PREFERENCES = 0x1;
	protected static final int REQ_CODE_STATE_LOAD = 0x2;
	protected static final int REQ_CODE_STATE_SAVE = 0x3;
	protected static final int REQ_CODE_CHEATLIST = 0x4;

	// System call retry count
	protected static final int ERROR_RETRY = 3;

	// Screenshot directory
	protected static final String SCREENSHOTDIR = "/screenshot";

	// Resource Controls
	protected FrameLayout mFrame = null;
	/**
	 * Created in createControls and released in destroyControls. Most methods dereference them
	 * without null checks, so they must only be called between those two points.
	 */
	protected EmuView mView = null;
	protected EmuAudio mAudio = null;
	protected EmuKeyPad mKeyPad = null;
	protected EmuCheat mCheat = null;
	protected EmuThread mThread = null;
	protected FrameSkipHelper mFrameSkipHelper = null;
	protected EmuLayout mLayout = null;
	protected InfoViews mInfoViews = null;
	protected View mLandMenuAnchor = null;

	// Controls state variables
	protected boolean mPaused = true;
	/**
	 * Turbo mask passed to both keypad and view. initEmulation always resets it to 0.
	 */
	protected int mTurboKeyState = 0;
	protected boolean mPad2Enabled = false;
	protected DisplayMetrics mDisplayMetrics = new DisplayMetrics();

	// Flags
	protected boolean mSaveAutoState = false;

	// Virtual pad hidden state
	protected boolean mHideVPad = false;

	// Preferences
	protected boolean mAutoHideVPad = true;
	protected boolean mHideNavBar = true;
	protected boolean mToggleLR = false;
	protected boolean mFullscreen = true;
	protected int mOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	protected boolean mEnableCheat = true;
	protected float mFFSpeed = 2.0f;
	/**
	 * Preference keys are string resource ids, and each one has a matching DEF_ value.
	 * setDefaultPreferences registers those defaults, and loadPreferences reads them.
	 */
	public static final int PREF_AUTO_HIDE_VPAD = R.string.pref_key_input_auto_hide_vpad;
	public static final int PREF_HIDE_NAVBAR = R.string.pref_key_other_hide_navbar;
	public static final int PREF_ENABLE_CHEAT = R.string.pref_key_other_enable_cheat;
	public static final int PREF_MAIN_FULLSCREEN = R.string.pref_key_other_fullscreen;
	public static final int PREF_ORIENTATION = R.string.pref_key_other_orientation;
	public static final int PREF_FF_SPEED = R.string.pref_key_other_ff_speed2;
	public static final int PREF_AUTO_LOAD_STATE = R.string.pref_key_other_auto_load_state;
	public static final int PREF_CLOCK_BATTERY = R.string.pref_key_other_clock_battery;
	public static final boolean DEF_AUTO_HIDE_VPAD = true;
	public static final boolean DEF_HIDE_NAVBAR = true;
	public static final boolean DEF_ENABLE_CHEAT = true;
	public static final boolean DEF_MAIN_FULLSCREEN = true;
	public static final int DEF_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	public static final float DEF_FF_SPEED = 2.0f;
	public static final boolean DEF_AUTO_LOAD_STATE = true;
	public static final boolean DEF_CLOCK_BATTERY = true;

	// Synchronized Thread's start/pause state
	protected boolean mRequestPause = true;
	/**
	 * Guards mRequestPause and mPaused. The UI thread waits on it in requestSyncThreadState, and
	 * the emulation thread notifies it in syncThreadState. Both flags start true, so a started
	 * thread idles until the first resumeEmulation.
	 */
	protected Object mSyncThreadLock = new Object();

	// Stop by user
	protected boolean mExitByUser = false;
	protected boolean mShowClockBattery = true;
	protected PopupMenu mPopupMenu = null;
	/**
	 * Incremented once per emulated frame, on the emulation thread only. It is reset when a ROM is
	 * opened and turned into a clock string by getPlayTime.
	 */
	protected long mTotalFrames = 0;
	/**
	 * The index must line up with the entries of R.array.title_array_speed. Both the speed dialog
	 * and setSpeed use a position in this table to pick a label from that array.
	 */
	protected final float[] SPEED_TABLE = { 0.25f, 0.5f, 1.0f, 2.0f, 4.0f, 8.0f, 16.0f };

	// Toast
	protected Toast mSpeedToast = null;

	// Pause interval
	protected static final int THREAD_PAUSE_INTERVAL = 10;

	/**
	 * Created on the UI thread, so its messages are handled there. Posts from the emulation
	 * thread, such as the error codes sent by doFrame, are therefore handled on the UI thread.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onHandleMessage(msg);
		}
	};

	/**
	 * Message codes that are not listed here, including HANDLER_LICENSE_ERROR, fall through to the
	 * default case and do nothing.
	 */
	protected void onHandleMessage(Message msg) {
		switch (msg.what) {
		case HANDLER_NEED_UPDATE_SIZE:
			if (mThread != null)
				updateLayout(false);
			break;
		// The first layout pass is forced, and only then is the thread started. This keeps frames
		// from running before the view and the frame-skip helper know the frame size.
		case HANDLER_INIT_UPDATE_SIZE:
			if (mThread != null) {
				updateLayout(true);
				mThread.start();
			}
			break;
		case EmuActivity.HANDLER_EMULATE_ERROR:
			Toast.makeText(EmuActivity.this, R.string.msg_main_error_emulation, Toast.LENGTH_SHORT).show();
			finish(false);
			break;
		case HANDLER_REQUEST_RENDER:
			if (mView != null)
				mView.requestRender();
			break;
		case EmuActivity.HANDLER_AUTO_HIDE_VPAD:
			if (mAutoHideVPad) {
				mHideVPad = true;
				setVPadEnabled(!mHideVPad);
			}
			break;
		// Each of these actions is bracketed by pauseEmulation and resumeEmulation. This way the
		// engine is not running a frame while its state is saved or loaded.
		case EmuActivity.HANDLER_SAVE_SCREENSHOT:
			pauseEmulation();
			saveScreenshot();
			resumeEmulation();
			break;
		case EmuActivity.HANDLER_QUICK_SAVE:
			pauseEmulation();
			onKeyQuickSave();
			resumeEmulation();
			break;
		case EmuActivity.HANDLER_QUICK_LOAD:
			pauseEmulation();
			onKeyQuickLoad();
			resumeEmulation();
			break;
		case EmuActivity.HANDLER_FAST_FORWARD:
			pauseEmulation();
			onKeyFastForward();
			resumeEmulation();
			break;
		// The menu request is dropped while emulation is paused, for example while a dialog or
		// another menu already holds focus.
		case EmuActivity.HANDLER_SHOW_POPUP_MENU:
			if (mPaused)
				break;
			showPopupMenu();
			break;
		default:
			break;
		}
	}

	/**
	 * Display metrics are read first because InfoViews is built with the screen density. The
	 * layout object is passed to the view, so it must exist before EmuView is constructed.
	 */
	@SuppressLint("NewApi")
	protected void createControls() {
		// Get display metrics
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

		// Create managed controls
		mFrame = findViewById(R.id.FrameLayout_main);
		mLayout = new EmuLayout(this, 14);
		mView = new EmuView(this, mFrame, mHandler, mLayout, true);
		mAudio = new EmuAudio(this);
		mKeyPad = new EmuKeyPad(this, mHandler);
		mCheat = new EmuCheat();
		mThread = new EmuThread(this);
		mFrameSkipHelper = new FrameSkipHelper(this, mFrame);
		mInfoViews = new InfoViews(this, mDisplayMetrics.density, mFrame);
		mLandMenuAnchor = new View(this);
		updateMenuAnchor();

		if (EmuEnvironment.isHoneycombOrLater()) {
			// Visibility 0 means the system bars have come back. While a ROM is running, not
			// paused, they are hidden again right away.
			mFrame.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					if (visibility != View.SYSTEM_UI_FLAG_VISIBLE)
						return;
					if (mThread == null)
						return;
					if (mPaused)
						return;
					hideNavBar(true);
				}
			});
		}
	}

	/**
	 * Only nulls the references. Native and audio resources are released earlier by stopEmulation
	 * and uninitLayout in onDestroy.
	 */
	protected void destroyControls() {
		mView = null;
		mAudio = null;
		mKeyPad = null;
		mCheat = null;
		mThread = null;
		mFrameSkipHelper = null;
	}

	/**
	 * Returns true without reopening if the engine already holds a ROM, which is the case when the
	 * activity is recreated.
	 */
	protected boolean openROM(String path) {
		if (EmuEngine.isOpened())
			return true;
		if (!EmuService.openROM(getApplicationContext(), path, SaveFileName.getCurrentSaveDir())) {
			Toast.makeText(this, R.string.msg_main_error_open_file, Toast.LENGTH_SHORT).show();
			return false;
		}
		// A fresh open drops any undo state left from an earlier session, and the play-time
		// counter starts again from zero.
		deleteUndoState();
		mTotalFrames = 0;
		return true;
	}

	/**
	 * Does nothing if no ROM is open. Otherwise it deletes the undo state while the engine can
	 * still report the ROM path.
	 */
	protected void closeROM() {
		if (!EmuEngine.isOpened())
			return;
		deleteUndoState();
		// The path is captured before EmuService.closeROM so it can still be handed to the
		// DbxConnect service after the close.
		String path = EmuEngine.getROMFullPath();
		EmuService.closeROM(this);
		DbxConnect.startDlUlService(this, path, true);
	}

	/**
	 * deleteConfirm true maps to RESULT_OK and false to RESULT_CANCELED. In both cases the
	 * original ROM path is echoed back to the caller.
	 */
	protected void setResult(boolean deleteConfirm) {
		String path = getIntent().getStringExtra(INTENT_PATH);
		Intent data = new Intent();
		data.putExtra(INTENT_PATH, path);
		int resultCode = deleteConfirm ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		setResult(resultCode, data);
	}

	protected void finish(boolean deleteConfirm) {
		setResult(deleteConfirm);
		finish();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		// Raises the UI thread to THREAD_PRIORITY_UI. The emulation thread lowers itself in
		// onEmuThreadStart.
		Thread.currentThread().setPriority(THREAD_PRIORITY_UI);

		// Get romname and load state
		String path = getIntent().getStringExtra(INTENT_PATH);
		boolean loadState = getIntent().getBooleanExtra(INTENT_AUTOLOAD, true);

		// On a fresh launch, the existing auto states are backed up before opening the ROM,
		// because backupPrevSaveState returns early once a ROM is open.
		if (savedInstanceState == null) {
			backupPrevSaveState(path);
			openROM(path);
		}
		else {
			// A recreated activity always reloads the auto state, ignoring the intent's
			// INTENT_AUTOLOAD extra.
			loadState = true;
			openROM(path);
		}

		// initEmulation finishes the activity if the ROM failed to open. Even then, loadAutoState
		// and the InfoViews set-up below still run.
		createControls();
		initEmulation();
		if (loadState)
			loadAutoState();
		mInfoViews.onCreate(this);
	}

	/**
	 * Resumes emulation when the multi-window mode changes while the window still has focus. In
	 * that case no focus change arrives to resume it.
	 */
	@Override
	public void onMultiWindowModeChanged (boolean inMultiWindowMode) {
		super.onMultiWindowModeChanged(inMultiWindowMode);
		if (hasWindowFocus())
			resumeEmulation();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Teardown order matters. The thread is stopped first, because that also writes the save RAM
	 * and auto state. The ROM is closed last, once nothing else uses the engine.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		stopEmulation();
		uninitLayout();
		mKeyPad.onDestroy();
		destroyControls();
		mInfoViews.onDestroy(this);
		closeROM();
	}

	/**
	 * stopEmulation stops the thread and saves state before the view and keypad are paused.
	 */
	@Override
	public void onPause() {
		super.onPause();

		stopEmulation();
		mView.onPause();
		mKeyPad.onPause();
	}

	/**
	 * The view and keypad are resumed before startEmulation, which initialises them again and
	 * posts the first layout pass.
	 */
	@Override
	public void onResume() {
		super.onResume();

		mView.onResume();
		mKeyPad.onResume();
		startEmulation();
	}

	/** Build options menu (also used for popup menu). */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every call, because the same method fills the PopupMenu built in
		// showPopupMenu. The cheat item follows the mEnableCheat preference.
		menu.clear();
		getMenuInflater().inflate(R.menu.main, menu);
		menu.findItem(R.id.menu_main_cheat).setVisible(mEnableCheat);
		return true;
	}

	/** Called when menu item is selected. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_main_exit:
			showExitDlg();
			break;
		case R.id.menu_main_reset:
			showResetDlg();
			break;
		case R.id.menu_main_load_state:
			showStateListActivity(REQ_CODE_STATE_LOAD);
			break;
		case R.id.menu_main_save_state:
			showStateListActivity(REQ_CODE_STATE_SAVE);
			break;
		case R.id.menu_main_cheat:
			showCheatListActivity();
			break;
		case R.id.menu_main_fastforward:
			showSpeedSelectDlg();
			break;
		case R.id.menu_main_controller:
			showControllerDlg();
			break;
		case R.id.menu_main_preferences:
			showPreferencesActivity();
			break;
		case R.id.menu_main_screenshot:
			saveScreenshot();
			break;
		default:
			return false;
		}
		return true;
	}

	/** Called when a key is pressed. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The keypad gets the first chance at every key. Only keys it does not consume reach the
		// back-key handling or the default Activity handling.
		if (mKeyPad.onKeyDown(keyCode, event))
			return true;
		// On devices with a touch screen, Back opens the exit dialog. On devices without one, Back
		// opens the popup menu. It returns false either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (EmuEnvironment.isExistTouchScreen(this)) {
				showExitDlg();
			}
			else {
				showPopupMenu();
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Called when a key is released. */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mKeyPad.onKeyUp(keyCode, event))
			return true;
		return super.onKeyUp(keyCode, event);
	}

	/** Called when window focus is changed. */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Stop/Start emulation thread
		if (hasFocus) {
			// On regaining focus, the touch and key input state is reset before emulation resumes.
			// Losing focus pauses, which also saves the auto state.
			mView.reset();
			mKeyPad.reset();
			resumeEmulation();
		}
		else {
			pauseEmulation();
		}
	}

	/** Show preferences activity. */
	protected void showPreferencesActivity() {
		Intent i = new Intent(this, EmuPrefActivity.class);
		startActivityForResult(i, REQ_CODE_PREFERENCES);
	}

	/** Called when preferences activity returns. */
	protected void onPreferencesActivityResult(int resultCode, Intent data) {
	}

	/** Show state list activity for load or save. */
	protected void showStateListActivity(int reqCode) {
		if (!EmuEngine.isOpened())
			return;

		// Only REQ_CODE_STATE_SAVE opens the list in save mode. Any other request code opens it
		// for loading.
		boolean save = false;
		switch (reqCode) {
		case REQ_CODE_STATE_SAVE:
			save = true;
			break;
		default:
			break;
		}
		Intent intent = new Intent(this, StateListActivity.class);
		intent.putExtra("save", save);
		intent.putExtra("path", EmuEngine.getROMFullPath());
		startActivityForResult(intent, reqCode);
	}

	/** Show cheat list activity. */
	protected void showCheatListActivity() {
		if (!EmuEngine.isOpened())
			return;
		if (!mEnableCheat)
			return;
		Intent intent = new Intent(this, CheatListActivity.class);
		intent.putExtra("path", EmuEngine.getROMFullPath());
		startActivityForResult(intent, REQ_CODE_CHEATLIST);
	}

	/** Create exit dialog builder. */
	protected AlertDialog.Builder createExitDlgBuilder() {
		// The play time is captured when the dialog is built, so the message does not update while
		// the dialog is open.
		String playTime = getPlayTime();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(getString(R.string.msg_main_exit) + " " + playTime);
		// Keeping progress deletes the previous auto-state backups and finishes with RESULT_OK.
		builder.setPositiveButton(R.string.button_main_exit_with_save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mExitByUser = true;
				deletePrevSaveState();
				finish(true);
			}
		});
		// Leaving without saving restores the backed-up auto states, which stops emulation and
		// closes the ROM first. It then finishes with RESULT_CANCELED.
		builder.setNeutralButton(R.string.button_main_exit_without_save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mExitByUser = true;
				rollbackPrevSaveState();
				finish(false);
			}
		});
		builder.setNegativeButton(R.string.button_cancel, null);
		return builder;
	}

	/** Show exit dialog. */
	protected void showExitDlg() {
		// With no ROM open there is nothing to keep or discard, so the activity finishes straight
		// away.
		if (!EmuEngine.isOpened()) {
			finish(false);
			return;
		}
		createExitDlgBuilder().show();
	}

	/** Show reset confirmation dialog. */
	protected void showResetDlg() {
		if (!EmuEngine.isOpened())
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_main_reset);
		builder.setMessage(R.string.msg_main_reset);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				resetEmulation();
			}
		});
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.show();
	}

	/** Show emulation speed selection dialog. */
	protected void showSpeedSelectDlg() {
		if (!EmuEngine.isOpened())
			return;
		// The current speed is matched by exact float equality. A speed that is not in SPEED_TABLE
		// leaves index 0 selected.
		float speed = mFrameSkipHelper.getSpeed();
		int curIdx = 0;
		for (int i = 0; i < SPEED_TABLE.length; i++) {
			if (speed == SPEED_TABLE[i]) {
				curIdx = i;
				break;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_main_speed);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setSingleChoiceItems(R.array.title_array_speed, curIdx, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setSpeed(SPEED_TABLE[which]);
				// Only non-normal speeds are remembered and written to preferences as the
				// fast-forward speed. Choosing 1.0 keeps the earlier value, for example 4.0, for
				// the next toggle.
				if (SPEED_TABLE[which] != 1.0f) {
					mFFSpeed = SPEED_TABLE[which];
					EmuPreferences.setFloat(EmuActivity.this, R.string.pref_key_other_ff_speed2, mFFSpeed);
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/** Save screen bitmap to file. */
	protected boolean saveScreenShotFile(String fileName, boolean jpeg) {
		// Returns false when the view cannot supply a bitmap or the write throws. Errors on close
		// are ignored, and the bitmap is recycled on every path after it is created.
		Bitmap bitmap = mView.createScreenBitmap();
		if (bitmap == null)
			return false;

		boolean ret = true;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
			// JPEG is used at quality 80 for state thumbnails. PNG is used for user screenshots,
			// where the value 100 has no effect because PNG is lossless.
			if (jpeg)
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			else
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
		}
		catch (Exception e) {
			ret = false;
		}

		if (fos != null) {
			try {
				fos.close();
			}
			catch (Exception e) {
			}
		}
		bitmap.recycle();
		return ret;
	}

	/** Register media file. */
	protected void registerScreenShotFile(String fileName, boolean jpeg) {
		String[] path = { fileName };
		String[] mime = { jpeg ? "image/jpeg" : "image/png" };
		// Passes the file to MediaScannerConnection so the new image is indexed and shows up in
		// gallery apps.
		MediaScannerConnection.scanFile(getApplicationContext(), path, mime, null);
	}

	/** Save screenshot to SD Card. */
	protected void saveScreenshot() {
		if (!EmuEngine.isOpened())
			return;
		File dir = null;
		// The folder is created directly under external storage. mkdir builds only the last path
		// element.
		String dpath = Environment.getExternalStorageDirectory() + SCREENSHOTDIR;
		dir = new File(dpath);
		if (!dir.exists() && !dir.mkdir()) {
			Toast.makeText(this, getString(R.string.msg_main_error_screenshot), Toast.LENGTH_SHORT).show();
			return;
		}
		// Picks the first free name among name-1.png, name-2.png and so on, and tries it once. The
		// break means a failed write reports an error instead of moving on to the next number.
		for (int i = 1;; i++) {
			String fpath = EmuEngine.getROMName() + "-" + i + ".png";
			if (new File(dpath + "/" + fpath).exists())
				continue;
			if (saveScreenShotFile(dpath + "/" + fpath, false)) {
				registerScreenShotFile(dpath + "/" + fpath, false);
				Toast.makeText(this, String.format(getString(R.string.msg_main_format_save_screenshot), fpath), Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(this, getString(R.string.msg_main_error_screenshot), Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/** Called when a started activity returns. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_CODE_PREFERENCES:
			onPreferencesActivityResult(resultCode, data);
			break;
		case REQ_CODE_STATE_LOAD:
		case REQ_CODE_STATE_SAVE:
			onStateListActivityResult(requestCode, resultCode, data);
			break;
		case REQ_CODE_CHEATLIST:
			onCheatListActivityResult(resultCode, data);
			break;
		default:
			break;
		}
	}

	protected void onCheatListActivityResult(int resultCode, Intent data) {
	}

	/** Called when state list activity returns. */
	protected void onStateListActivityResult(int requestCode, int resultCode, Intent data) {
		// The list must return RESULT_OK and a state_id. A missing state_id reads as the -100
		// sentinel and the request is ignored.
		if (resultCode != RESULT_OK)
			return;
		if (!EmuEngine.isOpened())
			return;
		String filename = data.getStringExtra("state_name");
		int slot = data.getIntExtra("state_id", StateListActivity.STATEID_ERROR);
		if (slot == StateListActivity.STATEID_ERROR)
			return;
		switch (requestCode) {
		case REQ_CODE_STATE_LOAD:
			onLoadState(filename, slot);
			break;
		case REQ_CODE_STATE_SAVE:
			onSaveState(filename, slot);
			break;
		default:
			break;
		}
	}

	/** Save state to the given slot. */
	protected void onSaveState(String filename, int slot) {
		// Slot -1 is the previous auto state, which is read-only here, and -100 means no slot.
		// Neither can be saved to.
		if (slot == StateListActivity.STATEID_ERROR || slot == StateListActivity.STATEID_PREV)
			return;

		String saveStatePath = SaveFileName.getSaveStatePath(EmuEngine.getROMFullPath(), slot);
		String saveStateBmpPath = SaveFileName.getSaveStateBitmapPath(EmuEngine.getROMFullPath(), slot);

		// Save state to file
		if (!saveState(saveStatePath)) {
			// If the state could not be written, even after retries, the thumbnail is not written
			// either. A toast is shown at the top of the screen.
			Toast toast = Toast.makeText(this, String.format(getString(R.string.msg_format_state_save_error), filename), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
			return;
		}

		// Save bitmap file
		saveScreenShotFile(saveStateBmpPath, true);

		// Show toast
		Toast toast = Toast.makeText(this, String.format(getString(R.string.msg_format_state_save), filename), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();
	}

	/** Load state from the given slot (-1: previous auto state, -2: undo state). */
	protected boolean onLoadState(String filename, int slot) {
		// Returns false on the -100 sentinel or when the engine load fails. Otherwise it returns
		// true after the cheats are reloaded.
		if (slot == StateListActivity.STATEID_ERROR)
			return false;

		String loadStatePath = null;
		switch (slot) {
		case StateListActivity.STATEID_PREV:
			loadStatePath = SaveFileName.getPrevAutoSaveStatePath(EmuEngine.getROMFullPath());
			// Loading a numbered slot or the previous auto state first snapshots the current game
			// into the undo slot, so it can be restored.
			saveUndoState();
			break;
		// Loading the undo state itself does not save a new undo state, which would overwrite the
		// file about to be loaded.
		case StateListActivity.STATEID_UNDO:
			loadStatePath = SaveFileName.getUndoSaveStatePath(this, EmuEngine.getROMFullPath());
			break;
		default:
			loadStatePath = SaveFileName.getSaveStatePath(EmuEngine.getROMFullPath(), slot);
			saveUndoState();
			break;
		}

		// Load state
		boolean ret = true;
		if (!loadState(loadStatePath)) {
			Toast toast = Toast.makeText(this, String.format(getString(R.string.msg_format_state_load_error), filename), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
			ret = false;
		}

		return ret;
	}

	/**
	 * Metrics are read again because rotation or multi-window may have changed them. The view is
	 * uninitialised before the layout manager is reinitialised and the view is initialised again.
	 */
	protected void initLayout() {
		// Get display metrics
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

		// Initialize Layout manager
		mView.uninit();
		mLayout.init(mDisplayMetrics.density);
		mView.init(this);
	}

	protected void uninitLayout() {
		mView.uninit();
		mLayout.uninit();
	}

	@SuppressLint("NewApi")
	protected void updateLayout(boolean update) {
		try {
			// Without a forced update, the layout is only rebuilt when mLayout reports that the
			// frame size changed. Exceptions from any step are swallowed.
			if (!update && !mLayout.isLayoutChanged(mFrame))
				return;
			mLayout.updateLayout(this, mFrame.getWidth(), mFrame.getHeight());
			mView.updateLayout();
			mFrameSkipHelper.updateLayout();
			updateMenuAnchor();
			// While paused the emulation thread does not draw, so a render is requested to redraw
			// the last frame in the new layout.
			if (mPaused)
				mHandler.sendEmptyMessage(HANDLER_REQUEST_RENDER);
			// Open menus are closed because their anchor may have moved with the new layout.
			if (mPopupMenu != null)
				mPopupMenu.dismiss();
			closeOptionsMenu();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Places a zero-sized view at the top-right corner of the frame, to anchor the popup menu in
	 * landscape.
	 */
	protected void updateMenuAnchor() {
		int nbarWidth = EmuEnvironment.getNavigationBarWidth(this);
		boolean nbarRight = EmuEnvironment.hasRightNavigationBar(this);
		// The anchor is removed before it is added again, because Android refuses to add a view
		// that already has a parent.
		mFrame.removeView(mLandMenuAnchor);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
		params.gravity = Gravity.TOP | Gravity.RIGHT;
		// On KitKat and later, when the navigation bar sits on the right and is hidden, the anchor
		// is moved in by the bar's width. This keeps the menu clear of the bar if it reappears.
		params.rightMargin = (EmuEnvironment.isKitkatOrLater() && nbarRight && mHideNavBar) ? nbarWidth : 0;
		mFrame.addView(mLandMenuAnchor, params);
	}

	/**
	 * Runs once per creation. Turbo, LR toggle and the second pad are always reset to off here,
	 * regardless of earlier sessions.
	 */
	protected void initEmulation() {
		if (!EmuEngine.isOpened()) {
			finish(false);
			return;
		}
		loadPreferences();
		// Turbo state (default = 0)
		mTurboKeyState = 0;
		setTurbo(mTurboKeyState);
		// Toggle buttons (default = false)
		mToggleLR = false;
		mView.setEnableToggleLR(mToggleLR);
		// Pad2 (default = false)
		mPad2Enabled = false;
		mView.setPad2Enabled(mPad2Enabled);
	}

	/**
	 * Returns false, without side effects, when no ROM is open or the thread is already running.
	 * Preferences are reloaded first so that orientation, fullscreen and cheat choices made in the
	 * preferences screen take effect.
	 */
	protected boolean startEmulation() {
		if (!EmuEngine.isOpened())
			return false;

		// Start thread
		if (mThread.isStarted())
			return false;

		loadPreferences();
		setRequestedOrientation(mOrientation);
		initLayout();
		mAudio.init(this);
		mKeyPad.init(this);
		mFrameSkipHelper.init(this, mAudio);
		resetCheat();
		setFullscreen(true);
		hideNavBar(true);
		mView.reset();
		mView.setKeepScreenOn(true);
		// The thread itself is started from the handler, after the first layout pass (see
		// HANDLER_INIT_UPDATE_SIZE).
		mHandler.sendEmptyMessage(HANDLER_INIT_UPDATE_SIZE);

		return true;
	}

	/**
	 * Does nothing unless the thread is running. It stops the thread before flushing the save RAM
	 * and writing the auto state, so the engine is idle while those are written.
	 */
	protected void stopEmulation() {
		if (!EmuEngine.isOpened())
			return;

		// Stop thread
		if (!mThread.isStarted())
			return;
		mThread.stop();

		flushSaveRAM();
		saveAutoState();
		uninitLayout();
		mCheat.uninit(true);
		mAudio.uninit();
		mKeyPad.uninit();
		mFrameSkipHelper.uninit();
		setFullscreen(false);
		hideNavBar(false);
		mView.setKeepScreenOn(false);
	}

	/**
	 * Blocks until the emulation thread has acknowledged the pause, or sets the flags directly if
	 * the thread is not alive. Only after that are audio paused and the save RAM and auto state
	 * written.
	 */
	protected void pauseEmulation() {
		// Stop thread
		if (mThread == null)
			return;
		if (mPaused)
			return;
		requestSyncThreadState(true);
		mAudio.pause();
		flushSaveRAM();
		// saveAutoState only writes if at least one frame ran since the last write, so repeated
		// pauses do not rewrite the same state.
		saveAutoState();
		hideNavBar(false);
		mView.setKeepScreenOn(false);
	}

	/**
	 * The frame-skip timing is reset before the thread is released, so the time spent paused is
	 * not counted as lag.
	 */
	protected void resumeEmulation() {
		if (mThread == null)
			return;
		if (!mPaused)
			return;
		mView.setKeepScreenOn(true);
		hideNavBar(true);
		mAudio.resume();
		mFrameSkipHelper.reset();
		requestSyncThreadState(false);
	}

	/**
	 * Called on the UI thread. If the thread is dead no one would notify, so both flags are set
	 * directly. Otherwise the request is recorded and the caller waits until syncThreadState on
	 * the emulation thread copies it and calls notify.
	 */
	protected void requestSyncThreadState(boolean pause) {
		synchronized (mSyncThreadLock) {
			if (!mThread.isAlive()) {
				mRequestPause = pause;
				mPaused = pause;
				return;
			}
			try {
				mRequestPause = pause;
				mSyncThreadLock.wait();
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Called at the start of each emulateFrame on the emulation thread. It applies a pending
	 * request and wakes the waiting UI thread, and returns true only when the state changed.
	 */
	protected boolean syncThreadState() {
		synchronized (mSyncThreadLock) {
			if (mPaused != mRequestPause) {
				mPaused = mRequestPause;
				mSyncThreadLock.notify();
				return true;
			}
			return false;
		}
	}

	protected boolean isSyncedThreadState() {
		synchronized (mSyncThreadLock) {
			return mPaused == mRequestPause;
		}
	}

	/**
	 * The undo state is saved before the reset, so a reset can be undone by loading slot -2.
	 */
	protected void resetEmulation() {
		saveUndoState();

		mView.reset();
		mAudio.reset();
		mKeyPad.reset();
		mFrameSkipHelper.reset();
		EmuEngine.reset();
	}

	/**
	 * Cheats are reloaded only after a successful load, so they are applied to the newly loaded
	 * machine state.
	 */
	protected boolean loadState(String path) {
		if (!EmuEngine.loadState(path))
			return false;
		resetCheat();
		return true;
	}

	/** Save state. */
	protected boolean saveState(String path) {
		// Tries the engine save up to ERROR_RETRY times, which is 3, and returns true on the first
		// success.
		for (int i = 0; i < ERROR_RETRY; i++) {
			if (EmuEngine.saveState(path))
				return true;
		}
		return false;
	}

	/** Save auto state. */
	protected void saveAutoState() {
		// mSaveAutoState is set by every emulated frame. When no frame has run since the last
		// save, nothing is written.
		if (!EmuEngine.isOpened())
			return;
		if (!mSaveAutoState)
			return;
		saveState(SaveFileName.getAutoSaveStatePath(EmuEngine.getROMFullPath()));
		saveScreenShotFile(SaveFileName.getAutoSaveBitmapPath(EmuEngine.getROMFullPath()), true);
		mSaveAutoState = false;
		// After a write, an EmuService.ACTION_SYNC broadcast is sent so that sync logic elsewhere
		// can pick up the new auto state.
		Intent intent = new Intent();
		intent.setAction(EmuService.ACTION_SYNC);
		sendBroadcast(intent);
	}

	/** Load auto state. */
	protected void loadAutoState() {
		// The result is ignored. When there is no auto state, the game simply starts from
		// power-on.
		loadState(SaveFileName.getAutoSaveStatePath(EmuEngine.getROMFullPath()));
	}

	/** Backup save state before loadState. */
	protected void saveUndoState() {
		// The state and its JPEG thumbnail share the same undo location. deleteUndoState removes
		// both.
		saveState(SaveFileName.getUndoSaveStatePath(this, EmuEngine.getROMFullPath()));
		saveScreenShotFile(SaveFileName.getUndoSaveStateBitmapPath(this, EmuEngine.getROMFullPath()), true);
	}

	/** Delete backup save state. */
	protected void deleteUndoState() {
		File state = new File(SaveFileName.getUndoSaveStatePath(this, EmuEngine.getROMFullPath()));
		state.delete();
		File bitmap = new File(SaveFileName.getUndoSaveStateBitmapPath(this, EmuEngine.getROMFullPath()));
		bitmap.delete();
	}

	/**
	 * Runs on the new emulation thread before any frame. It registers that thread with the engine
	 * and lowers the thread's priority below the UI thread.
	 */
	@Override
	public void onEmuThreadStart() {
		EmuEngine.setEmulationThread();
		Thread.currentThread().setPriority(THREAD_PRIORITY_EMU);
	}

	/**
	 * Returning false ends the thread. That happens only when doFrame reports a negative state.
	 * While paused the thread just sleeps for THREAD_PAUSE_INTERVAL and keeps looping.
	 */
	@Override
	public boolean emulateFrame() {
		boolean continueThread = true;

		// Sync thread state
		syncThreadState();

		// While paused, just wait
		if (mPaused) {
			mFrameSkipHelper.sleep(THREAD_PAUSE_INTERVAL);
			return true;
		}

		// Notify start frame
		mFrameSkipHelper.notifyStartFrame();

		// Execute a frame
		int state = doFrame(mView.getKeyState() | mKeyPad.getKeyState());

		// Notify end frame
		mFrameSkipHelper.notifyEndFrame(state);

		// State check
		if (state < 0)
			continueThread = false;

		return continueThread;
	}

	// CALL FROM EMULATION THREAD ONLY!!
	protected int doFrame(int keyState) {
		// The video buffer is null on frames the frame-skip helper decides not to draw. The audio
		// buffers stay null with length 0 when audio is unavailable or not wanted this frame.
		int state = 0;

		// Get audio/video buffer
		ByteBuffer videoBuf = mFrameSkipHelper.shouldDrawFrame() ? mView.getTexBuf() : null;
		byte[] audioBuf = null;
		ByteBuffer audioBufDirect = null;
		int audioBufLen = 0;
		// The low-latency path passes a direct ByteBuffer to the engine, and the other path passes
		// a byte array. Only the buffer matching the chosen path is used.
		if (mAudio.isAvailable() && mFrameSkipHelper.shouldWriteAudio()) {
			audioBuf = mAudio.getBuffer();
			audioBufDirect = mAudio.getNativeBuffer();
			audioBufLen = mAudio.getBufferLen();
		}

		// Run emulator
		if (mAudio.isAudioLowLatency())
			state = EmuEngine.doFrameDirect2(keyState, videoBuf, audioBufDirect, audioBufLen);
		else
			state = EmuEngine.doFrameDirect(keyState, videoBuf, audioBuf, audioBufLen);

		// Check state (-100: license error, -1: emulation error)
		if (state < 0) {
			// Engine errors are reported to the UI thread through mHandler and the frame is not
			// counted. The UI thread then shows a toast and finishes for the emulation error.
			if (state == -100) {
				mHandler.sendEmptyMessage(HANDLER_LICENSE_ERROR);
				return state;
			}
			if (state == EmuEngine.EMU_FRAME_UPDATE_ERROR) {
				mHandler.sendEmptyMessage(HANDLER_EMULATE_ERROR);
				return state;
			}
		}

		// Write audio data (bit 1: audio available)
		if (mFrameSkipHelper.shouldWriteAudio() && (state & EmuEngine.EMU_FRAME_UPDATE_SOUND) == EmuEngine.EMU_FRAME_UPDATE_SOUND)
			mAudio.write();

		// Draw frame buffer (bit 0: video available)
		if ((state & EmuEngine.EMU_FRAME_UPDATE_GRAPHIC) == EmuEngine.EMU_FRAME_UPDATE_GRAPHIC)
			mView.requestDrawFrame();

		++mTotalFrames;
		// Marks that the machine state changed, so the next pause or stop writes a fresh auto
		// state.
		mSaveAutoState = true;

		return state;
	}

	/**
	 * With show true and the fullscreen preference on, the status bar is hidden and the clock and
	 * battery overlay follows its preference. In every other case the overlay is hidden.
	 */
	protected void setFullscreen(boolean show) {
		if (show) {
			if (mFullscreen) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				mInfoViews.setVisibility(mShowClockBattery ? View.VISIBLE : View.INVISIBLE);
			}
			else
				mInfoViews.setVisibility(View.INVISIBLE);
		}
		else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mInfoViews.setVisibility(View.INVISIBLE);
		}
	}

	@SuppressLint("NewApi")
	protected void hideNavBar(boolean hide) {
		if (!EmuEnvironment.isHoneycombOrLater())
			return;
		// On KitKat and later, hiding uses immersive-sticky navigation when both the hide-nav-bar
		// and fullscreen preferences are on. With only fullscreen it falls back to low-profile
		// mode.
		if (EmuEnvironment.isKitkatOrLater()) {
			if (hide) {
				int nf = 0;
				if (mHideNavBar && mFullscreen) {
					nf = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
				}
				else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
					if (mFullscreen)
						nf |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
				}
				mFrame.setSystemUiVisibility(nf);
			}
			else {
				// When the hide-nav-bar preference is on, unhiding leaves the flags as they are,
				// so the bar stays hidden while paused.
				if (!mHideNavBar) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
					mFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
			}
		}
		else {
			// Before KitKat the navigation bar cannot be hidden, so only the dimmed low-profile
			// mode is applied.
			if (hide) {
				if (mFullscreen)
					mFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
			else {
				mFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}
		}
	}

	/**
	 * Keypad and touch view each get the same turbo mask, because both report key state to
	 * doFrame.
	 */
	public void setTurbo(int state) {
		mKeyPad.setTurbo(state);
		mView.setTurbo(state);
	}

	/**
	 * Any multiplier is applied, but only one found exactly in SPEED_TABLE shows a toast. For
	 * example, 4.0 matches index 4 and shows the label at index 4 of R.array.title_array_speed.
	 */
	public void setSpeed(float mult) {
		int sidx = -1;
		for (int i = 0; i < SPEED_TABLE.length; i++) {
			if (mult == SPEED_TABLE[i]) {
				sidx = i;
				break;
			}
		}
		// Show toast only for speeds listed in the table
		if (sidx >= 0) {
			String[] speedList = getResources().getStringArray(R.array.title_array_speed);
			// The previous speed toast is cancelled so that quick toggles do not queue up several
			// toasts.
			if (mSpeedToast != null) {
				mSpeedToast.cancel();
				mSpeedToast = null;
			}
			mSpeedToast = Toast.makeText(this, getString(R.string.menu_main_speed) + ": " + speedList[sidx], Toast.LENGTH_SHORT);
			mSpeedToast.setGravity(Gravity.TOP, 0, 0);
			mSpeedToast.show();
		}

		mFrameSkipHelper.setSpeed(mult);
		mView.setSpeed(mult);
	}

	/** Switch virtual pad enable/disable. */
	public void setVPadEnabled(boolean enabled) {
		// The layout is forced to recompute, because showing or hiding the virtual pad changes the
		// screen area it takes.
		mView.setVPadEnabled(enabled);
		updateLayout(true);
	}

	public void flushSaveRAM() {
		if (!EmuEngine.isOpened())
			return;
		EmuEngine.flushSaveRAM();
	}

	/** Reload cheat codes. */
	protected void resetCheat() {
		// Always releases the current cheats before initialising them again from the ROM path.
		// mEnableCheat decides whether they are active.
		mCheat.uninit(true);
		mCheat.init(EmuEngine.getROMFullPath(), mEnableCheat);
	}

	/** Get auto load state. */
	protected static boolean getAutoLoadState(Context context) {
		return EmuPreferences.getBoolean(context, PREF_AUTO_LOAD_STATE, DEF_AUTO_LOAD_STATE);
	}

	/** Load preferences. */
	protected void loadPreferences() {
		// Reads the values into fields used by the layout, system-bar and menu code. It is called
		// at creation and on every startEmulation.
		mFullscreen = EmuPreferences.getBoolean(this, PREF_MAIN_FULLSCREEN, DEF_MAIN_FULLSCREEN);
		mOrientation = EmuPreferences.getInt(this, PREF_ORIENTATION, DEF_ORIENTATION);
		mEnableCheat = EmuPreferences.getBoolean(this, PREF_ENABLE_CHEAT, DEF_ENABLE_CHEAT);
		mFFSpeed = EmuPreferences.getFloat(this, PREF_FF_SPEED, DEF_FF_SPEED);
		mAutoHideVPad = EmuPreferences.getBoolean(this, PREF_AUTO_HIDE_VPAD, DEF_AUTO_HIDE_VPAD);
		mHideNavBar = EmuPreferences.getBoolean(this, PREF_HIDE_NAVBAR, DEF_HIDE_NAVBAR);
		mShowClockBattery = EmuPreferences.getBoolean(this, PREF_CLOCK_BATTERY, DEF_CLOCK_BATTERY);
	}

	/** Set preferences default values. */
	public static void setDefaultPreferences(Context context) {
		// Registers defaults for this class and for each helper class that owns its own
		// preferences.
		EmuPreferences.setDefBoolean(context, PREF_MAIN_FULLSCREEN, DEF_MAIN_FULLSCREEN);
		EmuPreferences.setDefInt(context, PREF_ORIENTATION, DEF_ORIENTATION);
		EmuPreferences.setDefBoolean(context, PREF_AUTO_LOAD_STATE, DEF_AUTO_LOAD_STATE);
		EmuPreferences.setDefBoolean(context, PREF_ENABLE_CHEAT, DEF_ENABLE_CHEAT);
		EmuPreferences.setDefFloat(context, PREF_FF_SPEED, DEF_FF_SPEED);
		EmuPreferences.setDefBoolean(context, PREF_AUTO_HIDE_VPAD, DEF_AUTO_HIDE_VPAD);
		EmuPreferences.setDefBoolean(context, PREF_HIDE_NAVBAR, DEF_HIDE_NAVBAR);
		EmuPreferences.setDefBoolean(context, PREF_CLOCK_BATTERY, DEF_CLOCK_BATTERY);
		EmuLayout.setDefaultPreferences(context);
		EmuView.setDefaultPreferences(context);
		EmuVirtualPad.setDefaultPreferences(context);
		EmuAudio.setDefaultPreferences(context);
		FrameSkipHelper.setDefaultPreferences(context);
	}

	/** Quick save. */
	protected void onKeyQuickSave() {
		// Quick save and quick load both use slot 0, labelled with the slot-one title. Quick load
		// also writes an undo state first, through onLoadState.
		onSaveState(getString(R.string.title_state_slot1), 0);
	}

	/** Quick load. */
	protected void onKeyQuickLoad() {
		onLoadState(getString(R.string.title_state_slot1), 0);
	}

	/** Toggle fast-forward. */
	protected void onKeyFastForward() {
		// Toggles between normal speed and the remembered fast-forward speed. For example, 1.0
		// becomes mFFSpeed, such as 2.0, and any other speed goes back to 1.0.
		setSpeed((mFrameSkipHelper.getSpeed() == 1.0f ? mFFSpeed : 1.0f));
	}

	@SuppressLint("NewApi")
	protected void showPopupMenu() {
		View button = mView.getMenuButton();
		// Emulation is paused before the menu opens. It resumes when the window regains focus.
		pauseEmulation();
		if (button != null && EmuEnvironment.isHoneycombOrLater()) {
			// In landscape the menu hangs from the corner anchor. Otherwise it hangs from the
			// on-screen menu button.
			PopupMenu menu = new PopupMenu(this, mLayout.isLandscape() ? mLandMenuAnchor : button);
			if (EmuEnvironment.isMarshmallowOrLater()) {
				menu.setGravity(Gravity.RIGHT);
			}
			// The popup reuses the options-menu contents and handler, so both menus stay in step.
			onPrepareOptionsMenu(menu.getMenu());
			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return onOptionsItemSelected(item);
				}
			});
			// The popup is kept in mPopupMenu, so updateLayout can dismiss it, only where a
			// dismiss listener exists to clear the reference again.
			if (EmuEnvironment.isIceCreamSandwichOrLater()) {
				mPopupMenu = menu;
				menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
					@Override
					public void onDismiss(PopupMenu menu) {
						mPopupMenu = null;
					}
				});
			}
			menu.show();
		}
		else {
			// Without a menu button, or before Honeycomb, the menu is opened through
			// MenuKeyEventSender instead.
			new MenuKeyEventSender().execute();
		}
	}

	/**
	 * Runs only before the ROM is opened. Each existing auto-state file is renamed to its
	 * previous-auto-state counterpart, with up to three rename attempts, and DataImporter.copyFile
	 * is then called with the backup and the current file.
	 */
	private void backupPrevSaveState(String gamePath) {
		if (EmuEngine.isOpened())
			return;
		ArrayList<String> curStates = SaveFileName.getAutoSaveStateFileList(gamePath);
		ArrayList<String> bakStates = SaveFileName.getPrevAutoSaveStateFileList(gamePath);
		// The two lists are paired by index, so they must have the same length and order. A
		// failure on one entry is swallowed and the remaining entries are still processed.
		for (int i = 0; i < curStates.size(); i++) {
			try {
				File curState = new File(curStates.get(i));
				if (!curState.exists())
					continue;
				File bakState = new File(bakStates.get(i));
				if (bakState.exists()) {
					bakState.delete();
				}
				for (int j = 0; j < ERROR_RETRY; j++) {
					if (curState.renameTo(bakState))
						break;
				}
				DataImporter.copyFile(bakState, curState);
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Removes the previous-auto-state backups once the user chooses to keep this session's
	 * progress.
	 */
	protected void deletePrevSaveState() {
		if (!EmuEngine.isOpened())
			return;
		ArrayList<String> bakStates = SaveFileName.getPrevAutoSaveStateFileList(EmuEngine.getROMFullPath());
		for (int i = 0; i < bakStates.size(); i++) {
			try {
				File bakState = new File(bakStates.get(i));
				bakState.delete();
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Stops emulation and closes the ROM first, because stopping writes a fresh auto state that
	 * the rollback must then replace. Each current auto-state file is deleted, with up to three
	 * attempts, and its backup is renamed back into place.
	 */
	protected void rollbackPrevSaveState() {
		if (!EmuEngine.isOpened())
			return;
		String gamePath = EmuEngine.getROMFullPath();
		// Close file
		stopEmulation();
		closeROM();

		ArrayList<String> bakStates = SaveFileName.getPrevAutoSaveStateFileList(gamePath);
		ArrayList<String> curStates = SaveFileName.getAutoSaveStateFileList(gamePath);
		for (int i = 0; i < bakStates.size(); i++) {
			try {
				// Replace current auto states by the backups
				File bakState = new File(bakStates.get(i));
				File curState = new File(curStates.get(i));
				if (curState.exists()) {
					for (int j = 0; j < ERROR_RETRY; j++) {
						if (curState.delete())
							break;
					}
				}
				if (bakState.exists()) {
					for (int j = 0; j < ERROR_RETRY; j++) {
						if (bakState.renameTo(curState))
							break;
					}
				}
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Converts frames to time at 60 frames per second. For example, 230400 frames gives 1 hour,
	 * then 14400 / 3600 = 4 minutes and 0 seconds, formatted as "1:04:00". Under an hour, the
	 * result is minutes:seconds only.
	 */
	protected String getPlayTime() {
		long hours = mTotalFrames / 216000, minutes = (mTotalFrames % 216000) / 3600, seconds = (mTotalFrames % 216000) % 3600 / 60;
		String ret;
		if (hours > 0) {
			ret = String.format("%1$d:%2$02d:%3$02d", hours, minutes, seconds);
		}
		else {
			ret = String.format("%1$d:%2$02d", minutes, seconds);
		}
		return ret;
	}

	@Override
	public void onEmuThreadExit() {
	}

	protected void showControllerDlg() {
		if (!EmuEngine.isOpened())
			return;
		// Turbo items set the button for both players, since the virtual pad may drive player 2.
		final int[] turboMasks = {
			EmuEngine.EMU_PAD1_BUTTON_PRESS_A | EmuEngine.EMU_PAD2_BUTTON_PRESS_A,
			EmuEngine.EMU_PAD1_BUTTON_PRESS_B | EmuEngine.EMU_PAD2_BUTTON_PRESS_B,
			EmuEngine.EMU_PAD1_BUTTON_PRESS_X | EmuEngine.EMU_PAD2_BUTTON_PRESS_X,
			EmuEngine.EMU_PAD1_BUTTON_PRESS_Y | EmuEngine.EMU_PAD2_BUTTON_PRESS_Y,
		};
		String[] items = {
			getString(R.string.title_gamepad_button_turboa),
			getString(R.string.title_gamepad_button_turbob),
			getString(R.string.title_gamepad_button_turbox),
			getString(R.string.title_gamepad_button_turboy),
			getString(R.string.title_main_controller_toggle_lr),
			getString(R.string.title_main_controller_pad2),
		};
		// Items 0-3 turbo A/B/X/Y, 4 L/R toggle, 5 virtual pad as player 2
		final boolean[] checked = new boolean[items.length];
		for (int i = 0; i < turboMasks.length; i++)
			checked[i] = (mTurboKeyState & turboMasks[i]) != 0;
		checked[4] = mToggleLR;
		checked[5] = mPad2Enabled;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_main_controller);
		builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		});
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int turbo = 0;
				for (int i = 0; i < turboMasks.length; i++) {
					if (checked[i])
						turbo |= turboMasks[i];
				}
				mTurboKeyState = turbo;
				setTurbo(mTurboKeyState);
				mToggleLR = checked[4];
				mView.setEnableToggleLR(mToggleLR);
				mPad2Enabled = checked[5];
				mView.setPad2Enabled(mPad2Enabled);
			}
		});
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.show();
	}
}
