/*
 * Shows the scanned game files as a list or a grid, runs the file scan on a background thread, and
 * launches the emulator activity for the chosen entry. The scan thread fills mRomPathList and
 * reports through mHandler. When the scan finishes, savePreferences writes the paths to numbered
 * RomList_Path keys, and updateRomList reads them back into mRomInfo, which RomListAdapter
 * renders. Thumbnails come from BitmapCache, with BitmapLoadTask filling cache misses. A launch
 * goes through startGame, then requestDownloadFromDbx, then either a DbxConnect activity or
 * MainActivity, and onActivityResult refreshes the entry and clears mBusy.
 */
package com.dormevex.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johnsnes.MainActivity;
import com.dormevex.johnsnes.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;

public class RomListActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Value of lastPlayed for an entry that was never played; formatLastPlayed then shows a
	 * not-played text in list mode and nothing in the grids.
	 */
	public static final long INVALID_TIME = -1;

	/**
	 * Marker written into a RomList_Path slot for a hidden or deleted entry. Readers skip it
	 * instead of removing the key, because every scan of the numbered keys stops at the first
	 * missing or empty one, and a gap would cut off all later entries.
	 */
	public static final String PATH_EMPTY = "/";

	/**
	 * Base of the numbered keys RomList_Path0, RomList_Path1 and so on; the stored list ends at
	 * the first key whose value is empty.
	 */
	public static final String PREF_PATH = "RomList_Path";
	/**
	 * Becomes true once a scan has saved at least one path; while it is false, onResume starts a
	 * new scan whenever storage permission is granted.
	 */
	private static final String PREF_SEARCH = "RomList_Search";
	private static final String PREF_LASTPOSITION = "RomList_LastPosition";
	private static final String PREF_ROMROOTDIR = "RomList_RomRootDir";
	private static final String PREF_VIEWTYPE = "RomList_ViewType";
	private static final String PREF_CREATEMAINSHORTCUT = "RomList_CreateMainShortcut";
	private static final String PREF_HIDEDUPLICATEFILES = "RomList_HideDuplicateFiles";
	private static final String PREF_SORTTYPE = "RomList_SortType";
	private static final String PREF_SORTREVERSE = "RomList_SortReverse";
	private static final String PREF_SHOWGRID = "RomList_ShowGrid";
	/**
	 * Written by savePreferences on Marshmallow or later; while it is unset on those versions,
	 * onResume rescans even if PREF_SEARCH is already true.
	 */
	private static final String PREF_SEARCH6 = "RomList_Search6";

	/**
	 * Message ids sent by the scan thread and dispatched by mHandler on the UI thread.
	 */
	protected static final int HANDLER_ID_SEARCH_ROM_FINISHED = 1;
	protected static final int HANDLER_ID_UPDATE_SEARCH_PATH = 2;
	protected static final int HANDLER_ID_UPDATE_COUNT = 3;

	private static final int REQUEST_PERMISSION_CODE_SEARCHROM = 1;
	private static final int REQUEST_PERMISSION_CODE_UPDATELIST = 2;

	private static final int REQ_CODE_ROMDIR = 1;
	private static final int REQ_CODE_SAVE_DATA_MANAGE = 2;
	private static final int REQ_CODE_EMUACTIVITY = 3;

	private static final float TEXT_SIZE_LARGE = 12.0f;
	private static final float TEXT_SIZE_SMALL = 9.0f;

	private static final int VIEW_TYPE_LIST = 0;
	private static final int VIEW_TYPE_GRID_SMALL = 1;
	private static final int VIEW_TYPE_GRID_LARGE = 2;

	private static final int GRID_COLUMN_SMALL_PORT = 3;
	private static final int GRID_COLUMN_LARGE_PORT = 2;

	/**
	 * True from the moment a launch is accepted until the emulator returns or a sync result shows
	 * that nothing was started. It is kept in the saved instance state, so a recreated activity
	 * still refuses a second launch.
	 */
	private boolean mBusy = false;

	private Bitmap mDefBitmap = null;
	private Bitmap mBlankBitmap = null;

	private RomListAdapter mAdapter = null;
	/**
	 * A non-null mThread means a scan is running, and startSearchRomFiles returns early.
	 * onSearchRomFilesFinish resets it and the three fields below it to null.
	 */
	private Thread mThread = null;
	private SearchRomRunnable mRunnable = null;
	/**
	 * Result list handed to the scan runnable; it is non-null only during a scan and is read for
	 * the progress count.
	 */
	private ArrayList<String> mRomPathList = null;
	private ProgressDialog mProgressDlg = null;
	private String mRomRootDir;
	/**
	 * Index of the last started or restored entry. It is persisted under PREF_LASTPOSITION, and
	 * sortRomList moves it so it keeps pointing at the same item.
	 */
	private int mLastPosition = 0;
	/**
	 * Stays null below Honeycomb MR1, where rows show no thumbnail at all.
	 */
	private BitmapCache mBitmapCache = null;
	private DateFormat mDateFormat = null;
	private RomInfo mRomInfo = new RomInfo();
	private boolean mAutoLoadState = false;
	private int mViewType = VIEW_TYPE_LIST;
	private int mSortType = RomInfo.SORT_TYPE_NAME;
	private boolean mSortReverse = true;
	boolean mHideDuplicateFiles = true;

	private ListView mListView = null;
	private GridView mGridView = null;
	/**
	 * Stays -1 until setGridColumnNum has measured the grid after a layout pass.
	 */
	private int mGridColumns = -1;
	private TextView mTextViewListInfo = null;

	/**
	 * Presents mRomInfo as rows for whichever view is showing, and hands section indexing to
	 * mRomInfo's indexer. Count and items read mRomInfo directly, so callers must call
	 * notifyDataSetChanged after they change it.
	 */
	public class RomListAdapter extends BaseAdapter implements SectionIndexer {
		private LayoutInflater mInflater;

		public RomListAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mRomInfo.getItemCount();
		}

		@Override
		public Object getItem(int position) {
			return mRomInfo.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused without inflating again. Both grid types share
			// romlist_item2 and the list uses romlist_item; switchListView clears and resets the
			// adapters when the type changes.
			if (convertView == null) {
				int layout = mViewType != VIEW_TYPE_LIST ? R.layout.romlist_item2 : R.layout.romlist_item;
				convertView = mInflater.inflate(layout, null);
			}

			RomInfo.Item item = mRomInfo.getItem(position);

			TextView name_view = (TextView) convertView.findViewById(R.id.textView_romitem_name);
			switch (mViewType) {
			case VIEW_TYPE_GRID_SMALL:
				name_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SMALL);
				break;
			case VIEW_TYPE_GRID_LARGE:
				name_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_LARGE);
				break;
			default:
				break;
			}
			name_view.setText(item.name);

			TextView subinfo_view = (TextView) convertView.findViewById(R.id.textView_romitem_subinfo);
			// The sub-info text and the rating bar are optional in the row layouts, so each one is
			// looked up and skipped when it is absent.
			if (subinfo_view != null) {
				String lastPlayed = formatLastPlayed(item.lastPlayedDay, item.lastPlayed);
				String size = formatFileSize(item.size);
				subinfo_view.setText(String.format(getString(R.string.format_romlist_sub_info), lastPlayed, size));
			}

			RatingBar ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar_romitem);
			if (ratingBar != null) {
				// Entries played recently get stars, for example 10 days ago gives 2. A count of 0
				// hides the bar completely.
				int starCount = getStarCount(item.lastPlayedDay);
				if (starCount == 0)
					ratingBar.setVisibility(View.GONE);
				else {
					ratingBar.setVisibility(View.VISIBLE);
					ratingBar.setNumStars(starCount);
					ratingBar.setRating(starCount);
				}
			}

			ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView_romitem_image);

			// With no cache (below Honeycomb MR1), both the image area and the image are hidden.
			if (mBitmapCache == null) {
				convertView.findViewById(R.id.layout_romitem_image).setVisibility(View.GONE);
				imageView.setVisibility(View.GONE);
			} else {
				String path = SaveFileName.getAutoSaveBitmapPath(item.path);
				Bitmap image = mBitmapCache.getCachedBitmap(path);
				// On a cache miss the blank bitmap shows until BitmapLoadTask completes. The tag
				// set just after this is the path the task compares against, so a row recycled for
				// another entry before the load ends keeps its newer image.
				if (image != null)
					imageView.setImageBitmap(image);
				else {
					new BitmapLoadTask(path, imageView, mBitmapCache, mDefBitmap).execute();
					imageView.setImageBitmap(mBlankBitmap);
				}
				imageView.setTag(path);
				imageView.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		@Override
		public Object[] getSections() {
			return mRomInfo.getIndexer().getSections();
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			return mRomInfo.getIndexer().getPositionForSection(sectionIndex);
		}

		@Override
		public int getSectionForPosition(int position) {
			return mRomInfo.getIndexer().getSectionForPosition(position);
		}
	}

	/**
	 * Loads one thumbnail through the cache off the UI thread and applies it only if the ImageView
	 * still carries the same path tag. A null result falls back to the default bitmap.
	 */
	public class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
		private String mPath;
		private ImageView mImageView;
		private BitmapCache mBitmapCache;
		private Bitmap mDefBitmap;

		public BitmapLoadTask(String path, ImageView imageView, BitmapCache bitmapCache, Bitmap defBitmap) {
			mPath = path;
			mImageView = imageView;
			mBitmapCache = bitmapCache;
			mDefBitmap = defBitmap;
		}

		@Override
		protected Bitmap doInBackground(Void... args) {
			return mBitmapCache.getBitmap(mPath);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			String path = (String) mImageView.getTag();
			if (!path.equals(mPath))
				return;
			if (bitmap == null) {
				bitmap = mDefBitmap;
			}
			mImageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Builds the dialog text from the current found-path count and mRunnable.mSearchPath. It does
	 * nothing when no scan is running, that is when mRunnable or the dialog is null.
	 */
	private void updateProgressMessage() {
		if (mRunnable == null || mProgressDlg == null)
			return;
		String msg = getString(R.string.msg_romlist_searching) + "\n\n" + getString(R.string.msg_romlist_search_count) + mRomPathList.size() + "\n"
				+ getString(R.string.msg_romlist_search_location) + mRunnable.mSearchPath;
		mProgressDlg.setMessage(msg);
	}

	/** メッセージハンドラ */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only the finish id ends the scan; both update ids just refresh the progress text.
			switch (msg.what) {
			case HANDLER_ID_SEARCH_ROM_FINISHED:
				onSearchRomFilesFinish();
				break;
			case HANDLER_ID_UPDATE_SEARCH_PATH:
			case HANDLER_ID_UPDATE_COUNT:
				updateProgressMessage();
				break;
			}
		}
	};

	/**
	 * Loads the native engine library, creates the notification channel and sets default
	 * preferences; onCreate runs it before the list is built.
	 */
	private void initApplication() {
		EmuEngine.loadLib(this);
		EmuService.createNotificationChannel(this);
		MainActivity.setDefaultPreferences(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.romlist);
		setTitle(R.string.title_romlist);

		// If an emulation is already open, this activity closes at once instead of showing a
		// second list.
		if (EmuEngine.isOpened()) {
			finish();
			return;
		}

		SaveFileName.init(this);
		initApplication();

		// Restoring mBusy keeps a launch that was pending before recreation blocking any further
		// launches.
		if (savedInstanceState != null)
			mBusy = savedInstanceState.getBoolean("Busy");

		mDateFormat = android.text.format.DateFormat.getMediumDateFormat(this);

		// Search, directory and help buttons are hidden on Honeycomb or later when a touch screen
		// exists. The menu button is hidden whenever a touch screen exists, so it appears only on
		// devices without one, where it opens showTVOptionsMenu.
		boolean useBtn = false;
		boolean useTvBtn = true;
		if (EmuEnvironment.isHoneycombOrLater()) {
			useBtn = true;
		}
		if (!EmuEnvironment.isExistTouchScreen(this)) {
			useBtn = false;
			useTvBtn = false;
		}
		Button button;
		button = (Button) findViewById(R.id.buttonSearch);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startSearchRomFiles();
			}
		});
		if (useBtn)
			button.setVisibility(View.GONE);

		ImageButton imgButton;
		imgButton = (ImageButton) findViewById(R.id.buttonRomDir);
		imgButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showRomDirActivity();
			}
		});
		if (useBtn)
			imgButton.setVisibility(View.GONE);

		imgButton = (ImageButton) findViewById(R.id.buttonHelp);
		imgButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showHelpDialog();
			}
		});
		if (useBtn)
			imgButton.setVisibility(View.GONE);

		button = (Button) findViewById(R.id.buttonMenu);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTVOptionsMenu();
			}
		});
		if (useTvBtn)
			button.setVisibility(View.GONE);

		initRomList();
	}

	/**
	 * Wires up the list and, on Honeycomb MR1 or later, the grid, the thumbnails and the cache;
	 * older devices keep mGridView null and always use the list. With a saved scan the list loads
	 * from preferences. Otherwise only permission is requested here, and the scan itself starts in
	 * onResume.
	 */
	private void initRomList() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		mAdapter = new RomListAdapter(this);

		mListView = (ListView) findViewById(R.id.listView_rom);
		mListView.setFocusableInTouchMode(true);
		mListView.setOnItemClickListener(this);
		mListView.setOnCreateContextMenuListener(this);

		mTextViewListInfo = (TextView) findViewById(R.id.textView_list_info);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			mDefBitmap = BitmapUtil.createDefaultBitmap(getResources(), R.drawable.icon_a);
			mBlankBitmap = BitmapUtil.createBlankBitmap();
			mBitmapCache = new BitmapCache();

			mGridView = (GridView) findViewById(R.id.gridView_rom);
			mGridView.setFocusableInTouchMode(true);
			mGridView.setOnItemClickListener(this);
			mGridView.setOnCreateContextMenuListener(this);
			// The column count depends on the measured grid size, so it is recomputed after each
			// layout pass. setGridColumnNum returns early when nothing changed.
			mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				@SuppressLint("NewApi")
				public void onGlobalLayout() {
					setGridColumnNum();
				}
			});

			boolean showGrid = pref.getBoolean(PREF_SHOWGRID, false);
			// The older grid on/off flag only chooses the default, large grid or list, until
			// PREF_VIEWTYPE has been written.
			mViewType = pref.getInt(PREF_VIEWTYPE, showGrid ? VIEW_TYPE_GRID_LARGE : VIEW_TYPE_LIST);
		}

		mRomRootDir = pref.getString(PREF_ROMROOTDIR, EmuEnvironment.getDefaultRomDir());

		if (pref.getBoolean(PREF_SEARCH, false)) {
			SaveFileName.setDefRedirectDir(this, false);
			updateRomList();
		} else {
			if (!checkStoragePermission())
				requestStoragePermission(REQUEST_PERMISSION_CODE_SEARCHROM);
		}
	}

	/**
	 * Shows the view that matches mViewType, keeping the same first visible item as the view shown
	 * before. It then replaces both views with the info text when permission is missing or the
	 * list is empty. Without a grid it just shows the list at mLastPosition.
	 */
	private void switchListView() {
		if (mGridView == null) {
			mTextViewListInfo.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mListView.setAdapter(mAdapter);
			mListView.setSelection(mLastPosition);
			return;
		}

		int first = 0;
		if (mGridView.getVisibility() == View.VISIBLE)
			first = mGridView.getFirstVisiblePosition();
		else
			first = mListView.getFirstVisiblePosition();
		// Both adapters are detached first, so only the view about to be shown is bound to
		// mAdapter.
		mListView.setAdapter(null);
		mGridView.setAdapter(null);

		boolean showList = (mViewType == VIEW_TYPE_LIST);
		if (showList) {
			mGridView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mListView.setAdapter(mAdapter);
		} else {
			mListView.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
			mGridView.setAdapter(mAdapter);
			mGridView.setNumColumns(mGridColumns);
		}
		setSelection(first);

		if (!checkStoragePermission()) {
			mListView.setVisibility(View.GONE);
			mGridView.setVisibility(View.GONE);
			mTextViewListInfo.setText(R.string.msg_romlist_no_permission);
			mTextViewListInfo.setVisibility(View.VISIBLE);
		} else if (mRomInfo.getItemCount() == 0) {
			mListView.setVisibility(View.GONE);
			mGridView.setVisibility(View.GONE);
			mTextViewListInfo.setText(R.string.msg_romlist_no_game_file);
			mTextViewListInfo.setVisibility(View.VISIBLE);
		} else {
			mTextViewListInfo.setVisibility(View.GONE);
		}
	}

	@SuppressLint("NewApi")
	private void setGridColumnNum() {
		if (mGridView == null)
			return;
		int width = mGridView.getWidth();
		int height = mGridView.getHeight();
		if (width == 0 || height == 0)
			return;
		if (mGridView.getVisibility() != View.VISIBLE)
			return;

		Point disp = new Point();
		Display display = getWindowManager().getDefaultDisplay();
		// getRealSize includes the system bars and needs Jelly Bean MR1; older versions use the
		// display's width and height.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealSize(disp);
		} else {
			disp.x = display.getWidth();
			disp.y = display.getHeight();
		}
		int minsize = disp.x < disp.y ? disp.x : disp.y;
		int size = minsize / (mViewType == VIEW_TYPE_GRID_SMALL ? GRID_COLUMN_SMALL_PORT : GRID_COLUMN_LARGE_PORT);

		int columns = width / size;
		if ((width / columns) > size)
			columns++;
		if (mGridColumns == columns)
			return;

		// The first visible item is captured before the column change and restored after it, so
		// the view doesn't jump.
		int selection = mGridView.getFirstVisiblePosition();
		mGridView.setNumColumns(columns);
		mAdapter.notifyDataSetChanged();
		mGridColumns = columns;
		setSelection(selection);
	}

	/**
	 * Re-sorts by mSortType and mSortReverse. It then moves mLastPosition to the new index of the
	 * item that was there before and persists it, so a later restore lands on the same game. When
	 * item is given, the view scrolls to that item's new index.
	 */
	private void sortRomList(RomInfo.Item item) {
		RomInfo.Item lastItem = mRomInfo.getItem(mLastPosition);
		mRomInfo.sortItems(mSortType, mSortReverse);
		if (lastItem != null) {
			mLastPosition = mRomInfo.findItem(lastItem);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			pref.edit().putInt(PREF_LASTPOSITION, mLastPosition).commit();
		}
		if (item != null) {
			int position = mRomInfo.findItem(item);
			setSelection(position);
		}
	}

	/**
	 * Rebinds the adapter of the active view and scrolls to position. In the grid it scrolls to
	 * the start of that row, for example position 7 with 3 columns selects 6.
	 */
	private void setSelection(int position) {
		if (mViewType == VIEW_TYPE_LIST) {
			mListView.setAdapter(mAdapter);
			mListView.setSelection(position);
		} else {
			mGridView.setAdapter(mAdapter);
			mGridView.setSelection(position - position % mGridColumns);
		}
	}

	@SuppressLint("NewApi")
	private void updateRomList() {
		mListView.setAdapter(null);
		if (mGridView != null)
			mGridView.setAdapter(null);

		if (mBitmapCache != null) {
			mBitmapCache.evictAll();
		}

		if (!checkStoragePermission()) {
			requestStoragePermission(REQUEST_PERMISSION_CODE_UPDATELIST);
			switchListView();
			return;
		}

		SaveFileName.init(this);
		loadRomPathPreferences();
		setGridColumnNum();
		switchListView();
		setSelection(mLastPosition);
		mAdapter.notifyDataSetChanged();
		if (mRomInfo.getItemCount() == 0)
			showEmptyDialog();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		setRequestedOrientation(EmuPreferences.getInt(this, R.string.pref_key_other_orientation, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
		// A scan starts automatically when no saved scan exists, or on Marshmallow or later when
		// PREF_SEARCH6 was never written. Without permission nothing starts here.
		if (checkStoragePermission()) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			boolean search = !sp.getBoolean(PREF_SEARCH, false);
			if (EmuEnvironment.isMarshmallowOrLater() && !sp.getBoolean(PREF_SEARCH6, false)) {
				search = true;
			}

			if (search) {
				SaveFileName.setDefRedirectDir(this, SaveFileName.isRedirectDir());
				startSearchRomFiles();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stopping only sets the cancel flag. The finish message that follows sees mCancel set and
		// skips saving the partial result.
		if (mRunnable != null)
			mRunnable.mCancel = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("Busy", mBusy);
	}

	@SuppressLint("NewApi")
	@Override
	public void onDestroy() {
		// Sets the cancel flag, then blocks until the scan thread exits, before dismissing the
		// dialog and releasing bitmaps. An interrupt during the wait is ignored.
		if (mRunnable != null)
			mRunnable.mCancel = true;
		if (mThread != null) {
			try {
				mThread.join(); // 終了まで待つ
			} catch (InterruptedException e) {
				;
			}
			mThread = null;
		}
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}
		if (mBitmapCache != null) {
			mBitmapCache.evictAll();
		}
		if (mDefBitmap != null) {
			mDefBitmap.recycle();
		}

		super.onDestroy();
	}

	/**
	 * Allows one scan at a time. After the permission check it creates a fresh result list and a
	 * progress dialog, keeps the screen on, and starts SearchRomRunnable on a new thread with the
	 * root directory, the handler and the list. onSearchRomFilesFinish undoes all of this.
	 */
	void startSearchRomFiles() {
		if (mThread != null) {
			return;
		}

		if (!checkStoragePermission()) {
			requestStoragePermission(REQUEST_PERMISSION_CODE_SEARCHROM);
			return;
		}

		mRomPathList = new ArrayList<String>();
		mProgressDlg = new ProgressDialog(this);
		// The back key cannot dismiss the dialog; the negative button calls cancel(), which
		// reaches the cancel listener below.
		mProgressDlg.setCancelable(false);
		mProgressDlg.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mRunnable == null || mThread == null) // スレッド実行中のみ
					return;
				mRunnable.mCancel = true;
			}
		});
		updateProgressMessage();
		mProgressDlg.show();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mRunnable = new SearchRomRunnable(mRomRootDir, mHandler, mRomPathList);
		mThread = new Thread(mRunnable);
		mThread.start();
	}

	/**
	 * The order matters: position and sort settings are restored, mRomInfo is cleared and rebuilt
	 * from the saved paths with duplicate hiding applied, and only then is it sorted.
	 */
	private void loadRomPathPreferences() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		mLastPosition = pref.getInt(PREF_LASTPOSITION, 0);
		mSortType = pref.getInt(PREF_SORTTYPE, RomInfo.SORT_TYPE_NAME);
		mSortReverse = pref.getBoolean(PREF_SORTREVERSE, false);
		mRomInfo.clear();
		ArrayList<String> pathList = getRomPathList(pref);
		mHideDuplicateFiles = pref.getBoolean(PREF_HIDEDUPLICATEFILES, true);
		mRomInfo.createItemList(pathList, mHideDuplicateFiles);
		mRomInfo.sortItems(mSortType, mSortReverse);
	}

	/**
	 * Reads RomList_Path0 upward until the first empty or missing value, skipping markers.
	 * Example: stored values "/a", "/", "/b" and then nothing give [/a, /b].
	 */
	public static ArrayList<String> getRomPathList(SharedPreferences pref) {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0;; ++i) {
			String key = PREF_PATH + i;
			String path = pref.getString(key, "");
			if (path.length() == 0)
				break;
			if (path.equals(PATH_EMPTY))
				continue;
			list.add(path);
		}
		return list;
	}

	/**
	 * Writing false makes the next onResume that has permission start a scan.
	 */
	public static void setSearchFlag(Context context, boolean search) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref.edit().putBoolean(PREF_SEARCH, search).commit();
	}

	/**
	 * ROMファイルの一覧を設定ファイルに保存
	 */
	private void savePreferences() {
		// Does nothing when no scan ran. It first removes every existing numbered key and commits,
		// so a new list shorter than the old one leaves no stale entries after its end. It then
		// writes the new paths from index 0, marks the scan done only if something was found,
		// resets the saved position because old indexes no longer match, and sets PREF_SEARCH6 on
		// Marshmallow or later.
		if (mRomPathList == null)
			return;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();

		for (int i = 0;; ++i) {
			String key = PREF_PATH + i;
			String path = pref.getString(key, "");
			if (path.length() == 0)
				break;
			editor.remove(key);
		}
		editor.commit();

		for (int i = 0; i < mRomPathList.size(); ++i) {
			String key = PREF_PATH + i;
			editor.putString(key, mRomPathList.get(i));
		}
		editor.putBoolean(PREF_SEARCH, mRomPathList.size() > 0);
		editor.putInt(PREF_LASTPOSITION, 0);
		if (EmuEnvironment.isMarshmallowOrLater()) {
			editor.putBoolean(PREF_SEARCH6, true);
		}
		editor.commit();
	}

	/**
	 * ROMファイル一覧の作成完了の通知
	 */
	private void onSearchRomFilesFinish() {
		// A completed scan is saved and loaded, while a cancelled one keeps the previous list. In
		// both cases the dialog, the keep-screen-on flag and all scan state are cleared, which
		// lets startSearchRomFiles run again.
		if (mRunnable != null && !mRunnable.mCancel) {
			savePreferences();
			updateRomList();
		}
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mRomPathList = null;
		mProgressDlg = null;
		mRunnable = null;
		mThread = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.romlist, menu);
		// The view-type and sort menus need the grid setup, which exists only when mGridView was
		// created; the sync item is removed before Jelly Bean.
		if (mGridView == null) {
			menu.removeItem(R.id.menu_romlist_view_type);
			menu.removeItem(R.id.menu_romlist_sort_type);
		}
		if (!EmuEnvironment.isJellyBeanOrLater()) {
			menu.removeItem(R.id.menu_romlist_dbxsync);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_romlist_hide_duplicate_files);
		if (item != null) {
			item.setCheckable(true);
			item.setChecked(mHideDuplicateFiles);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_romlist_search:
			startSearchRomFiles();
			break;
		case R.id.menu_romlist_romdir:
			showRomDirActivity();
			break;
		case R.id.menu_romlist_help:
			showHelpDialog();
			break;
		case R.id.menu_romlist_preferences:
			showPreferencesActivity();
			break;
		case R.id.menu_romlist_manage_save_data:
			showSaveDataManageActivity();
			break;
		case R.id.menu_romlist_dbxsync:
			DbxConnect.showPreferences(this, DbxConnect.REQ_CODE_DBXSYNC_PREF);
			break;
		case R.id.menu_romlist_view_type:
			onViewType();
			break;
		case R.id.menu_romlist_sort_type:
			onSortType();
			break;
		case R.id.menu_romlist_hide_duplicate_files:
			onHideDuplicateFiles();
			break;
		default:
			break;
		}
		return true;
	}

	private void onViewType() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_romlist_view_type);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setSingleChoiceItems(R.array.title_array_view_type, mViewType, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// A which of -1 is ignored. A new view type is persisted before the views are
				// swapped, so it also applies on the next start.
				if (which == -1)
					return;
				mViewType = which;
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RomListActivity.this);
				pref.edit().putInt(PREF_VIEWTYPE, mViewType).commit();
				switchListView();
				mAdapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private void onSortType() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_romlist_sort_type);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setSingleChoiceItems(R.array.title_array_sort_type, mSortType, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == -1)
					return;
				// Choosing the current sort again flips the direction, while a different sort
				// starts unreversed. Example: sort 1 unreversed, pick 1 and it becomes reversed,
				// then pick 2 and it is sort 2 unreversed.
				if (mSortType == which)
					mSortReverse = !mSortReverse;
				else
					mSortReverse = false;
				mSortType = which;
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RomListActivity.this);
				pref.edit().putInt(PREF_SORTTYPE, mSortType).commit();
				pref.edit().putBoolean(PREF_SORTREVERSE, mSortReverse).commit();
				// The last item is passed in so it stays selected after the reorder.
				sortRomList(mRomInfo.getItem(mLastPosition));
				mAdapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private void onHideDuplicateFiles() {
		// The toggle is persisted, and the saved position is reset to 0 because showing or hiding
		// duplicates changes every index; updateRomList then rebuilds from preferences.
		mHideDuplicateFiles = !mHideDuplicateFiles;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		pref.edit().putBoolean(PREF_HIDEDUPLICATEFILES, mHideDuplicateFiles).commit();
		pref.edit().putInt(PREF_LASTPOSITION, 0).commit();
		updateRomList();
	}

	private void showPreferencesActivity() {
		startActivityForResult(new Intent(this, EmuPrefActivity.class), 0);
	}

	private void showHelpDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.help_dialog, null);
		TextView textView = (TextView) layout.findViewById(R.id.textView_help);
		textView.setText(R.string.msg_rom_help);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(R.string.menu_help);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.setNeutralButton(R.string.button_romlist_search_usage, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens a web search for the app name plus the usage keyword. Any failure, such as
				// no activity handling the intent, is ignored.
				try {
					Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
					intent.putExtra(SearchManager.QUERY, getString(R.string.app_name) + " " + getString(R.string.keyword_search_usage));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} catch (Exception e) {
					; // ignore.
				}
			}
		});
		builder.show();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startGame(position, MainActivity.getAutoLoadState(this));
	}

	/**
	 * Ignored while finishing, while an emulation is open, or while another launch is pending. The
	 * position is persisted before the file check, so the list returns to this entry even if the
	 * file is missing. On KitKat or later the save directory must be writable; otherwise a dialog
	 * appears whose OK continues the launch. mBusy is then set and the launch goes through
	 * requestDownloadFromDbx.
	 */
	private void startGame(int position, boolean autoLoad) {
		if (isFinishing())
			return;

		if (EmuEngine.isOpened()) // すでにエミュレーションが開始されている場合は返る
			return;

		if (mBusy)
			return;

		mLastPosition = position;
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(PREF_LASTPOSITION, mLastPosition).commit();

		RomInfo.Item item = mRomInfo.getItem(position);

		File file = new File(item.path);
		if (!file.exists()) {
			Toast.makeText(this, R.string.msg_main_error_open_file, Toast.LENGTH_SHORT).show();
			return;
		}

		SaveFileName.init(this);
		SaveFileName.importSaveFile(item.path);

		if (EmuEnvironment.isKitkatOrLater()) {
			if (!isAvailableSaveDir(file)) {
				showSaveDirErrorMsg(item.path, autoLoad);
				return;
			}
		}

		mBusy = true;
		// Kept in a field because startEmuActivity may run only after another activity returns.
		mAutoLoadState = autoLoad;
		requestDownloadFromDbx(item.path);
	}

	private void startEmuActivity(String path) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("Path", path);
		intent.putExtra("AutoLoad", mAutoLoadState);
		startActivityForResult(intent, REQ_CODE_EMUACTIVITY);
	}

	/**
	 * When DbxConnect starts its activity, with request code 1001, the emulator is started later
	 * from onDbxSyncResult; otherwise it starts right away.
	 */
	private void requestDownloadFromDbx(String path) {
		if (DbxConnect.startDlUlActivity(this, path, DbxConnect.REQ_CODE_DBXSYNC_DL, false)) {
			return;
		}
		startEmuActivity(path);
	}

	/**
	 * Refreshes the thumbnail and the entry for the returned path. For request 1001 the emulator
	 * starts only on RESULT_OK. A false return means nothing was launched, and onActivityResult
	 * then clears mBusy; missing data or a missing path also returns false.
	 */
	private boolean onDbxSyncResult(int requestCode, int resultCode, Intent data) {
		if (data == null)
			return false;
		String path = data.getStringExtra("RomPath");
		if (path == null)
			return false;
		updateAutoSaveStateBitmap(path);
		mRomInfo.updateItemFromPath(path);
		mAdapter.notifyDataSetChanged();
		if (requestCode == DbxConnect.REQ_CODE_DBXSYNC_DL) {
			if (resultCode == RESULT_OK) {
				startEmuActivity(path);
			} else {
				return false; // cancel / error
			}
		}
		return true;
	}

	/**
	 * Updates the thumbnail and the entry for the path that was played. A re-sort happens only
	 * when mSortType is 3 and the result is RESULT_OK, and it keeps the last item selected. Any
	 * exception, for example from null data, falls back to a full updateRomList.
	 */
	private void onEmuActivityFinish(int resultCode, Intent data) {
		try {
			String path = data.getStringExtra("Path");
			updateAutoSaveStateBitmap(path);
			mRomInfo.updateItemFromPath(path);
			if (resultCode == RESULT_OK && mSortType == RomInfo.SORT_TYPE_LASTPLAYED)
				sortRomList(mRomInfo.getItem(mLastPosition));
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			updateRomList();
		}
	}

	/**
	 * Probes the configured save directory, or the game file's own folder when none is set.
	 */
	private boolean isAvailableSaveDir(File romFile) {
		String savefileDir = SaveFileName.getCurrentSaveDir();
		if (savefileDir != null) {
			return isWritableDir(savefileDir);
		} else {
			return isWritableDir(romFile.getParent());
		}
	}

	/**
	 * Creates test.tmp inside dir and deletes it again. Only an IOException from createNewFile
	 * counts as not writable, so a test.tmp that already exists still passes.
	 */
	private boolean isWritableDir(String dir) {
		if (!dir.endsWith("/"))
			dir += "/";
		File file = new File(dir + "test.tmp");
		try {
			file.createNewFile();
		} catch (IOException e) {
			file.delete();
			return false;
		}
		file.delete();
		return true;
	}

	private void showSaveDirErrorMsg(final String path, final boolean autoLoad) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_notice));
		builder.setMessage(R.string.msg_error_savedir);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mBusy = true;
				mAutoLoadState = autoLoad;
				requestDownloadFromDbx(path);
			}
		});
		builder.show();
	}

	/** ROM が1つも見つからなかった場合のメッセージを表示 */
	private void showEmptyDialog() {
		if (isFinishing()) // すでに終了している場合は返る
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(R.string.msg_rom_not_found);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.setNegativeButton(R.string.menu_help, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showHelpDialog();
			}
		});
		builder.show();
	}

	private void showRomDirActivity() {
		if (!checkStoragePermission()) {
			Toast.makeText(this, getString(R.string.msg_romlist_no_permission), Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, RomDirActivity.class);
		intent.putExtra("StartPath", mRomRootDir);
		startActivityForResult(intent, REQ_CODE_ROMDIR);
	}

	private void showSaveDataManageActivity() {
		if (!checkStoragePermission()) {
			Toast.makeText(this, getString(R.string.msg_romlist_no_permission), Toast.LENGTH_SHORT).show();
			return;
		}

		if (EmuEngine.isOpened()) // すでにエミュレーションが開始されている場合は返る
			return;

		startActivityForResult(new Intent(this, SaveDataManageActivity.class), REQ_CODE_SAVE_DATA_MANAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A directory picker result stores the new root and rescans. The save-data manager may
		// have removed files, so it triggers a full reload. Returning from the emulator clears
		// mBusy. Codes 1001 and 1003 come from DbxConnect activities and clear mBusy only when no
		// emulator was started.
		switch (requestCode) {
		case REQ_CODE_ROMDIR:
			if (resultCode != RESULT_OK)
				return;
			mRomRootDir = data.getStringExtra("ResultPath");
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PREF_ROMROOTDIR, mRomRootDir).commit();
			startSearchRomFiles();
			break;
		case REQ_CODE_SAVE_DATA_MANAGE:
			updateRomList();
			break;
		case REQ_CODE_EMUACTIVITY:
			mBusy = false;
			onEmuActivityFinish(resultCode, data);
			break;
		case DbxConnect.REQ_CODE_DBXSYNC_DL:
		case DbxConnect.REQ_CODE_DBXSYNC_SYNC:
			if (!onDbxSyncResult(requestCode, resultCode, data)) {
				mBusy = false;
			}
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// No context menu while an emulation is open, matching the check in startGame.
		if (EmuEngine.isOpened()) // すでにエミュレーションが開始されている場合は返る
			return;

		getMenuInflater().inflate(R.menu.romlist_ctx, menu);
		if (!EmuEnvironment.isJellyBeanOrLater()) {
			menu.removeItem(R.id.menu_romlistctx_manage_dropbox);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Both views share mAdapter, so the menu position indexes mRomInfo directly.
		RomInfo.Item selected = mRomInfo.getItem(contextMenuInfo.position);

		switch (item.getItemId()) {
		case R.id.menu_romlistctx_start_new:
			startGame(contextMenuInfo.position, false);
			break;
		case R.id.menu_romlistctx_del_data:
			showDeleteDataFileDialog(selected);
			break;
		case R.id.menu_romlistctx_del_rom:
			showDeleteRomFileDialog(selected);
			break;
		case R.id.menu_romlistctx_show_info:
			showInformationDialog(selected);
			break;
		case R.id.menu_romlistctx_manage_dropbox:
			DbxConnect.showManageDropboxDialog(this, selected.path);
			break;
		case R.id.menu_romlistctx_rename:
			showRenameDialog(selected);
			break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Replaces the stored path with the marker, so the entry stays out of later loads until the
	 * next scan rewrites all slots; the file itself is untouched. If this empties the list,
	 * PREF_SEARCH is cleared and the next onResume scans again.
	 */
	private void hideRomFile(final RomInfo.Item selected) {
		replacePreferencesPath(selected.path, PATH_EMPTY);
		mRomInfo.removeItem(selected);
		mRomInfo.buildSectionIndex();
		mAdapter.notifyDataSetChanged();
		if (mRomInfo.getItemCount() == 0) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			pref.edit().putBoolean(PREF_SEARCH, false).commit();
		}
	}

	@SuppressLint("NewApi")
	private void updateAutoSaveStateBitmap(String path) {
		// Drops the cache entry for that path and reloads it right away, on the calling thread, so
		// the next getView finds the new image.
		if (mBitmapCache == null)
			return;
		String bitmap_path = SaveFileName.getAutoSaveBitmapPath(path);
		mBitmapCache.remove(bitmap_path);
		mBitmapCache.getBitmap(bitmap_path);
	}

	@SuppressLint("NewApi")
	private void deleteAutoSaveState(RomInfo.Item item) {
		// Deletes the auto-save state and its thumbnail, evicting the cached copy. The entry is
		// then refreshed with item.update() and re-sorted with this item selected.
		File file = new File(SaveFileName.getAutoSaveStatePath(item.path));
		if (file.exists())
			file.delete();

		String bitmap_path = SaveFileName.getAutoSaveBitmapPath(item.path);
		file = new File(bitmap_path);
		if (file.exists()) {
			file.delete();
			if (mBitmapCache != null) {
				mBitmapCache.remove(bitmap_path);
			}
		}
		item.update();
		sortRomList(item);
		mAdapter.notifyDataSetChanged();
	}

	private void deleteSaveState(RomInfo.Item item) {
		// Covers slots 0 through 9, each with its thumbnail; files that don't exist are skipped.
		for (int i = 0; i < 10; ++i) {
			String path = SaveFileName.getSaveStatePath(item.path, i);
			File file = new File(path);
			if (file.exists())
				file.delete();

			String bitmap_path = SaveFileName.getSaveStateBitmapPath(item.path, i);
			file = new File(bitmap_path);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Removes the save file and the RTC file derived from the game path.
	 */
	private void deleteSaveFile(RomInfo.Item item) {
		String path = SaveFileName.getSaveFilePath(item.path);
		File file = new File(path);
		if (file.exists())
			file.delete();

		path = SaveFileName.getRtcFilePath(item.path);
		file = new File(path);
		if (file.exists())
			file.delete();
	}

	private void deleteCheatFile(RomInfo.Item item) {
		String path = SaveFileName.getCheatFilePath(item.path);
		File file = new File(path);
		if (file.exists())
			file.delete();
	}

	private void deleteAllDataFile(RomInfo.Item item) {
		deleteAutoSaveState(item);
		deleteSaveFile(item);
		deleteSaveState(item);
		deleteCheatFile(item);
	}

	/**
	 * Deletes the game file, then does the same list bookkeeping as hideRomFile. Data files stay
	 * unless the caller also deletes them.
	 */
	private void deleteRomFile(RomInfo.Item item) {
		File file = new File(item.path);
		if (file.exists())
			file.delete();

		replacePreferencesPath(item.path, PATH_EMPTY);
		mRomInfo.removeItem(item);
		mRomInfo.buildSectionIndex();
		mAdapter.notifyDataSetChanged();
		if (mRomInfo.getItemCount() == 0) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			pref.edit().putBoolean(PREF_SEARCH, false).commit();
		}
	}

	private void deleteRomFileAndAllDataFile(RomInfo.Item item) {
		// Data files go first, while the entry is still in mRomInfo, because deleteAutoSaveState
		// re-sorts with that item selected.
		deleteAllDataFile(item);
		deleteRomFile(item);
	}

	/**
	 * Rewrites only the first numbered slot that matches oldPath, so the numbering stays intact.
	 * Markers are skipped, and the scan stops at the end of the list when there is no match.
	 */
	private void replacePreferencesPath(String oldPath, String newPath) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		for (int i = 0;; ++i) {
			String key = PREF_PATH + i;
			String path = pref.getString(key, "");
			if (path.length() == 0)
				return;
			if (path.equals(PATH_EMPTY))
				continue;
			if (path.equals(oldPath)) {
				pref.edit().putString(key, newPath).commit();
				return;
			}
		}
	}

	private void showDeleteRomFileDialog(final RomInfo.Item item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(item.name);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int checkedItem) {
				// The choice is read from the list view, because the positive button's own
				// argument is the button id. Index 0 hides, 1 deletes the file, 2 deletes the file
				// and its data, following the order of title_array_del_rom.
				checkedItem = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
				switch (checkedItem) {
				case 0:
					hideRomFile(item);
					break;
				case 1:
					deleteRomFile(item);
					break;
				case 2:
					deleteRomFileAndAllDataFile(item);
					break;
				}
			}
		});
		builder.setSingleChoiceItems(R.array.title_array_del_rom, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(which != -1);
			}
		});
		// OK starts disabled, and the choice listener enables it once an option is picked, so the
		// OK handler never sees -1.
		builder.show().getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}

	private void showDeleteDataFileDialog(final RomInfo.Item item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(item.name);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int checkedItem) {
				// Indexes follow title_array_del_data: 0 auto state, 1 state slots, 2 save and RTC
				// files, 3 cheat file, 4 all of them.
				checkedItem = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
				switch (checkedItem) {
				case 0:
					deleteAutoSaveState(item);
					break;
				case 1:
					deleteSaveState(item);
					break;
				case 2:
					deleteSaveFile(item);
					break;
				case 3:
					deleteCheatFile(item);
					break;
				case 4:
					deleteAllDataFile(item);
					break;
				}
			}
		});
		builder.setSingleChoiceItems(R.array.title_array_del_data, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(which != -1);
			}
		});
		builder.show().getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}

	/**
	 * Stars by how recently the game was played: 0 to 3 days gives 3, 4 to 14 gives 2, 15 to 29
	 * gives 1, and anything else, including negative days, gives 0. Before Jelly Bean it is always
	 * 0, so the bar stays hidden.
	 */
	private int getStarCount(long lastPlayedDay) {
		if (!EmuEnvironment.isJellyBeanOrLater())
			return 0;
		if (lastPlayedDay < 0)
			return 0;
		if (lastPlayedDay <= 3)
			return 3;
		if (lastPlayedDay <= 14)
			return 2;
		if (lastPlayedDay < 30)
			return 1;
		return 0;
	}

	/**
	 * A size of -1 gets the error text. Otherwise the largest unit not above the size is used:
	 * 1536 bytes gives 1.5 in the KB format, and 3145728 gives 3.0 in the MB format. Below 1024,
	 * the raw byte count is shown.
	 */
	public String formatFileSize(long size) {
		if (size == -1)
			return getString(R.string.format_romlist_filesize_error);
		if (size >= 1073741824)
			return String.format(getString(R.string.format_romlist_filesize_gb), (float) size / 1073741824.0f);
		if (size >= 1048576)
			return String.format(getString(R.string.format_romlist_filesize_mb), (float) size / 1048576.0f);
		if (size >= 1024)
			return String.format(getString(R.string.format_romlist_filesize_kb), (float) size / 1024.0f);
		return String.format(getString(R.string.format_romlist_filesize_b), size);
	}

	/**
	 * Returns the medium date followed by a relative phrase. Negative days, meaning a future date,
	 * print their magnitude. Months are days/30 and years are days/365, so 45 gives 1 month, 200
	 * gives 6 months and 800 gives 2 years.
	 */
	private String formatLastPlayed(int days, long lastPlayed) {
		if (lastPlayed == INVALID_TIME)
			return mViewType == VIEW_TYPE_LIST ? getString(R.string.msg_romlist_not_played) : "";

		String date;
		if (days < 0)
			date = String.format(getString(R.string.format_romlist_future), -days);
		else if (days == 0)
			date = getString(R.string.format_romlist_today);
		else if (days == 1)
			date = getString(R.string.format_romlist_yesterday);
		else if (days < 30)
			date = String.format(getString(R.string.format_romlist_days), days);
		else if (days < 60)
			date = String.format(getString(R.string.format_romlist_month), days / 30);
		else if (days < 365)
			date = String.format(getString(R.string.format_romlist_months), days / 30);
		else if (days < 365 * 2)
			date = String.format(getString(R.string.format_romlist_year), days / 365);
		else
			date = String.format(getString(R.string.format_romlist_years), days / 365);

		return mDateFormat.format(lastPlayed) + " (" + date + ")";
	}

	private void showRenameDialog(final RomInfo.Item item) {
		// The existing extension is kept: nameExt "game.bin" gives ".bin", and a name with no dot
		// gives "".
		final int lastExtensionPos = item.nameExt.lastIndexOf(".");
		final String dir = item.dir;
		final String extension = lastExtensionPos == -1 ? "" : item.nameExt.substring(lastExtensionPos);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.menu_romlistctx_rename));
		final EditText editText = new EditText(this);
		editText.setText(item.name);
		editText.setSingleLine();
		builder.setView(editText);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, null);
		final AlertDialog dlg = builder.show();
		// The click listener is set on the shown button, replacing its automatic dismissal, so an
		// empty, invalid or failed name keeps the dialog open for correction.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = editText.getText().toString();
				if (name.length() == 0)
					return;

				// A dot is rejected as well, so the typed name cannot change the kept extension.
				char[] invalidChar = { '.', '*', '/', '\\', '"', ':', '?', '<', '>', '|' };
				for (int i = 0; i < invalidChar.length; ++i) {
					if (name.contains(invalidChar[i] + "")) {
						Toast.makeText(RomListActivity.this, R.string.msg_romlist_error_invalidchar, Toast.LENGTH_SHORT).show();
						return;
					}
				}

				String path = dir + name + extension;
				if (renameRomFile(item, path))
					dlg.dismiss();
				else
					Toast.makeText(RomListActivity.this, R.string.msg_romlist_error_rename, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Renames the game file and every save-related file derived from its path; the two lists pair
	 * by index, with the game file at index 0. The first pass stops before any rename if a target
	 * already exists, skipping pairs whose names are unchanged. The second pass renames, skipping
	 * old files that don't exist. On success it updates the entry, its preference slot, the
	 * section index and the sort order.
	 */
	private boolean renameRomFile(RomInfo.Item item, String newPath) {
		String path = item.path;
		ArrayList<String> oldList = SaveFileName.createSaveFileList(path);
		ArrayList<String> newList = SaveFileName.createSaveFileList(newPath);
		oldList.add(0, path);
		newList.add(0, newPath);

		for (int i = 0; i < oldList.size(); ++i) {
			File oldFile = new File(oldList.get(i));
			File newFile = new File(newList.get(i));
			if (oldFile.equals(newFile))
				continue;
			if (newFile.exists()) {
				return false;
			}
		}

		for (int i = 0; i < oldList.size(); ++i) {
			File oldFile = new File(oldList.get(i));
			File newFile = new File(newList.get(i));
			if (oldFile.equals(newFile))
				continue;
			if (!oldFile.exists())
				continue;
			if (!oldFile.renameTo(newFile)) {
				return false;
			}
		}

		item.update(newPath);
		replacePreferencesPath(path, newPath);
		mRomInfo.buildSectionIndex();
		sortRomList(item);
		mAdapter.notifyDataSetChanged();
		return true;
	}

	private void showInformationDialog(RomInfo.Item item) {
		// Shows the file size on disk next to the ROM size reported by EmuEngine.
		long realSize = EmuEngine.getROMSize(item.path);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_romlist_rom_info));
		builder.setNegativeButton(R.string.button_ok, null);
		String message = String.format(getString(R.string.format_romlist_rom_info),
				item.nameExt,
				item.dir,
				formatFileSize(item.size),
				formatFileSize(realSize),
				formatLastPlayed(item.lastPlayedDay, item.lastPlayed));
		builder.setMessage(message);
		builder.show();
	}

	@SuppressLint("NewApi")
	private void showTVOptionsMenu() {
		if (EmuEnvironment.isHoneycombOrLater()) {
			Button button = (Button) findViewById(R.id.buttonMenu);
			PopupMenu popupMenu = new PopupMenu(this, button);
			getMenuInflater().inflate(R.menu.romlist_tv, popupMenu.getMenu());
			onPrepareOptionsMenu(popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					return onOptionsItemSelected(item);
				}
			});
			popupMenu.show();
			return;
		}
	}

	@SuppressLint("NewApi")
	private boolean isInMultiWindow() {
		// Multi-window mode exists only from Nougat on, so earlier versions report false.
		if (!EmuEnvironment.isNougatOrLater())
			return false;
		return isInMultiWindowMode();
	}

	@SuppressLint("NewApi")
	private boolean checkStoragePermission() {
		// Before Marshmallow the permission is granted at install, so this always returns true;
		// from Marshmallow on it checks WRITE_EXTERNAL_STORAGE at runtime.
		if (!EmuEnvironment.isMarshmallowOrLater()) {
			return true;
		}
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		return true;
	}

	@SuppressLint("NewApi")
	private void requestStoragePermission(int requestCode) {
		requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result, which happens when the request is interrupted, or a denial only
		// refreshes the views to show the no-permission text. A grant resumes whichever action
		// asked, based on the request code.
		if (grantResults.length == 0) {
			switchListView();
			return;
		}
		if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			switchListView();
			return;
		}
		switch (requestCode) {
		case REQUEST_PERMISSION_CODE_SEARCHROM:
			startSearchRomFiles();
			break;
		case REQUEST_PERMISSION_CODE_UPDATELIST:
			updateRomList();
			break;
		}
	}
}
