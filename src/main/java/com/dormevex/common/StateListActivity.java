/*
 * Lists the save-state entries of the open ROM and returns the one the user picks to the calling
 * activity. onCreate reads save or load mode and the ROM path from the intent, then builds one
 * StateItem per entry with its thumbnail, label and timestamp. StateAdapter draws those items in
 * the list. A tap finishes with the entry's name and id, and the context menu deletes an entry's
 * files and refreshes it in place. Every item's bitmap, including the shared blank placeholder, is
 * recycled in onDestroy.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johnsnes.R;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;

//----------------------------------------------------------------------
// ステートリスト画面
//----------------------------------------------------------------------
public class StateListActivity
	extends Activity
	implements android.widget.AdapterView.OnItemClickListener
{
	public static final String INTENT_SAVE      = "save";
	public static final String INTENT_SAVEPATH  = "path";
	public static final String INTENT_STATENAME = "state_name";
	public static final String INTENT_STATEID   = "state_id";
	/**
	 * Negative ids mark the special entries, and slot ids run from 0 to 9.
	 */
	public static final int STATEID_PREV  = -1;
	public static final int STATEID_UNDO  = -2;
	public static final int STATEID_ERROR = -100;

	private ArrayList<StateItem> mStateList = new ArrayList<StateItem>();
	private StateAdapter mAdapter = null;
	private boolean mSave = false;
	private String mRomPath = null;
	/**
	 * A single blank bitmap shared by every item that has no thumbnail of its own.
	 */
	private Bitmap mEmptyBitmap = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.statelist);
		setStyles();

		mEmptyBitmap = BitmapUtil.createBlankBitmap();

		Intent intent = getIntent();
		mSave = intent.getBooleanExtra(StateListActivity.INTENT_SAVE, false);
		int titleid = mSave ? R.string.title_statelist_save : R.string.title_statelist_load;
		setTitle(getString(titleid));
		mRomPath = intent.getStringExtra(StateListActivity.INTENT_SAVEPATH);
		// This runs after mEmptyBitmap and mSave are set, because items fall back to the blank
		// bitmap and mSave decides which entries exist.
		makeStateList(mRomPath);

		mAdapter = new StateAdapter(this);
		ListView list = (ListView)findViewById(R.id.listView_state);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		list.setOnCreateContextMenuListener(this);
	}

	/**
	 * Every item's bitmap is recycled here, the shared placeholder included, so nothing may draw
	 * these images after this point.
	 */
	public void onDestroy() {
		if (mStateList != null) {
			for (int i = 0; i < mStateList.size(); i++) {
				Bitmap bitmap = mStateList.get(i).bitmap;
				if (bitmap != null) bitmap.recycle();
			}
		}
		super.onDestroy();
	}

	private void setStyles() {
		// 画面の向きの設定
		int ori = EmuPreferences.getInt(this, R.string.pref_key_other_orientation, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		setRequestedOrientation(ori);
	}

	private void makeStateList(String romPath) {
		// With no ROM open, the list stays empty.
		if (!EmuEngine.isOpened()) return;
		// Load mode puts the startup and undo states first, giving 12 entries: startup, undo, then
		// slots 0 to 9. Save mode shows only the 10 slots.
		if (!mSave) {
			StateItem item = createStateItem(STATEID_PREV,
				SaveFileName.getPrevAutoSaveStatePath(romPath),
				SaveFileName.getPrevAutoSaveBitmapPath(romPath));
			mStateList.add(item);

			item = createStateItem(STATEID_UNDO,
				SaveFileName.getUndoSaveStatePath(this, romPath),
				SaveFileName.getUndoSaveStateBitmapPath(this, romPath));
			mStateList.add(item);
		}
		for (int i = 0; i < 10; i++) {
			StateItem item = createStateItem(i,
				SaveFileName.getSaveStatePath(romPath, i),
				SaveFileName.getSaveStateBitmapPath(romPath, i));
			mStateList.add(item);
		}
	}

	private StateItem createStateItem(int id, String savePath, String bitmapPath) {
		StateItem item = new StateItem();
		item.id = id;
		item.saveFilePath = savePath;
		item.bitmapFilePath = bitmapPath;
		File file = new File(item.saveFilePath);

		switch (id) {
		case STATEID_PREV:
			item.name = getString(R.string.title_state_startup);
			break;
		case STATEID_UNDO:
			item.name = getString(R.string.title_state_undo);
			break;
		case 0:
			item.name = getString(R.string.title_state_slot1);
			break;
		default:
			// Slot ids are shown one-based, so id 4 gets the slot text followed by 5.
			item.name = getString(R.string.title_state_slot) + (id + 1);
			break;
		}

		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// The image is decoded at the file's own pixel size, with no density scaling, before
			// it is cropped.
			opt.inScaled = false;
			Bitmap image = BitmapFactory.decodeFile(item.bitmapFilePath, opt);
			item.bitmap = BitmapUtil.getCroppedBitmap(image);
			image.recycle();
		} catch (Exception e) {
		}

		// This covers a missing image as well as one whose decoding threw, since that exception is
		// swallowed above.
		if (item.bitmap == null) {
			item.bitmap = mEmptyBitmap;
		}

		// Whether an entry is empty depends on the state file alone; a thumbnail without its state
		// file still counts as empty.
		if (!file.exists()) {
			item.empty = true;
			item.time = getString(R.string.title_state_empty);
		} else {
			item.empty = false;
			item.time = getStateTime(file);
		}

		return item;
	}

	private String getStateTime(File file) {
		// The label is the default-locale date, a space, then the time, taken from the file's
		// last-modified time.
		Date date = new Date(file.lastModified());
		return DateFormat.getDateInstance().format(date) + " "
			+ DateFormat.getTimeInstance().format(date);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListView list = (ListView)parent;
		StateItem item = (StateItem)list.getItemAtPosition(position);
		// Save mode accepts any entry, empty or not, while load mode ignores taps on empty
		// entries.
		if (mSave || !item.empty) {
			Intent result = new Intent();
			result.putExtra(StateListActivity.INTENT_STATENAME, item.name);
			// This id is negative for the startup and undo entries.
			result.putExtra(StateListActivity.INTENT_STATEID, item.id);
			setResult(RESULT_OK, result);
			finish();
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.statelist_ctx, menu);
	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.menu_statelist_delete:
			// The menu position indexes mStateList directly. This matches the adapter, whose
			// getItem returns mStateList.get(position).
			deleteState(info.position);
			break;
		}
		return super.onContextItemSelected(item);
	}

	private void deleteState(int position) {
		StateItem item = mStateList.get(position);
		// An empty entry has no files to remove.
		if (item.empty) return;
		if (item.id == STATEID_PREV) return; // 直前の状態は消さない

		// The shared placeholder is not recycled here, because other rows still display it.
		if (item.bitmap != null && !item.bitmap.equals(mEmptyBitmap)) {
			item.bitmap.recycle();
			item.bitmap = mEmptyBitmap;
		}
		// Neither delete's result is checked, and the entry is marked empty either way.
		new File(item.saveFilePath).delete();
		new File(item.bitmapFilePath).delete();
		item.empty = true;
		item.time = getString(R.string.title_state_empty);
		mAdapter.notifyDataSetChanged();
	}

	class StateItem {
		public int id;
		public boolean empty;
		public String name;
		public String time;
		public Bitmap bitmap;
		public String saveFilePath;
		public String bitmapFilePath;
	}

	//----------------------------------------------------------------------
	// ステート用のアダプタ
	//----------------------------------------------------------------------
	public class StateAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public StateAdapter(Context context) {
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mStateList.size();
		}

		public Object getItem(int position) {
			return mStateList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row is reused, and only a fresh row is inflated.
			if (view == null) {
				view = mInflater.inflate(R.layout.statelist_item, null);
			}

			StateItem item = mStateList.get(position);

			ImageView image = (ImageView)view.findViewById(R.id.imageView_state_image);
			image.setImageBitmap(item.bitmap);

			TextView text;
			text = (TextView)view.findViewById(R.id.textView_state_name);
			text.setText(item.name);
			// Empty entries are drawn with their text views in the disabled state.
			text.setEnabled(!item.empty);
			text = (TextView)view.findViewById(R.id.textView_state_time);
			text.setText(item.time);
			text.setEnabled(!item.empty);

			return view;
		}
	}
}
