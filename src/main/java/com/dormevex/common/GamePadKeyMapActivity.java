/*
 * Lets the user view and edit one gamepad's key assignments, along with its display name and
 * player slot. onCreate builds a GamePadDevice and loads stored settings when a save id arrives
 * through the intent or the saved state. It then fills a ListView whose two header rows edit the
 * name and player, and whose remaining rows are the device's buttons. Tapping a button row, or
 * choosing edit from its context menu, starts GamePadKeyDetectActivity. Its result in
 * onActivityResult assigns the detected key code and fills in the device name and descriptor if
 * they are still blank. Every change goes through savePreferences, which writes nothing until a
 * device name or descriptor is known.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevex.johnsnes.R;

public class GamePadKeyMapActivity extends Activity implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {
	/**
	 * Extra key used both by the launching intent and by the saved instance state; -1 means no
	 * stored profile to load.
	 */
	public static final String INTENT_SAVEID = "SaveID";

	private LayoutInflater mInflater;
	private ListView mListView = null;
	private GamePadDevice mDevice = null;
	private KeyMapAdapter mAdapter = null;
	private View mNameView = null;
	private View mPlayerView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamepad_keymap);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// インテントから保存IDを取得する
		int saveId = getIntent().getIntExtra(INTENT_SAVEID, -1);

		// Saved state overrides the intent, so a recreated activity reloads the id recorded in
		// onSaveInstanceState rather than the launch id.
		if (savedInstanceState != null) {
			saveId = savedInstanceState.getInt(INTENT_SAVEID, -1);
		}

		mDevice = new GamePadDevice(this);

		// With -1 the device keeps whatever its constructor set up, and nothing is read from
		// storage.
		if (saveId != -1) {
			mDevice.loadPreferences(this, saveId);
		}

		initControls();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(INTENT_SAVEID, mDevice.getSaveId());
	}

	private void savePreferences() {
		if ((mDevice.getDeviceName().isEmpty()) && (mDevice.getDescriptor().isEmpty())) {
			// デバイス名とデスクリプタの両方が空なら外部デバイスが選択されていないので保存しない
			return;
		}

		// 保存される名前が空の場合はデバイス名で名前を付ける
		if (mDevice.getName().isEmpty()) {
			// A blank name takes the device name; when only a descriptor is known, the generic
			// new-gamepad title is used instead.
			mDevice.setName(mDevice.getDeviceName().isEmpty() ? getString(R.string.title_gamepad_name_new) : mDevice.getDeviceName());
			updateNameText();
		}

		mDevice.savePreferences(this);
	}

	private void initControls() {
		mListView = (ListView) findViewById(R.id.listView_keymap);
		mListView.setOnItemClickListener(this);
		mListView.setOnCreateContextMenuListener(this);

		// The two header rows occupy list positions 0 and 1, ahead of every button row.
		mNameView = mInflater.inflate(android.R.layout.simple_list_item_2, null);
		TextView textView1 = (TextView) mNameView.findViewById(android.R.id.text1);
		textView1.setText(R.string.title_gamepad_name);
		mListView.addHeaderView(mNameView);

		mPlayerView = mInflater.inflate(android.R.layout.simple_list_item_2, null);
		TextView textView2 = (TextView) mPlayerView.findViewById(android.R.id.text1);
		textView2.setText(R.string.title_gamepad_player);
		mListView.addHeaderView(mPlayerView);

		// アダプターを設定する
		mAdapter = new KeyMapAdapter(this);
		// The adapter holds the same Button objects as mDevice, so setting an item's keyCode also
		// changes what savePreferences writes.
		for (int i = 0; i < mDevice.getButtons().size(); i++) {
			mAdapter.add(mDevice.getButtons().get(i));
		}
		mListView.setAdapter(mAdapter);

		updateNameText();
		updatePlayerText();
	}

	private void updateNameText() {
		TextView textView = (TextView) mNameView.findViewById(android.R.id.text2);
		String text = mDevice.getName().isEmpty() ? getString(R.string.title_gamepad_name_new) : mDevice.getName();
		// Example: name "Pad" with device name "Ctrl" shows "Pad (Ctrl)"; a blank name with no
		// device name shows only the new-gamepad title.
		text = mDevice.getDeviceName().isEmpty() ? text : text + " (" + mDevice.getDeviceName() + ")";
		textView.setText(text);
	}

	private void updatePlayerText() {
		// Guard for calls made before initControls has inflated the header row.
		if (mPlayerView == null) return;

		TextView textView = (TextView) mPlayerView.findViewById(android.R.id.text2);
		textView.setText(mDevice.getPlayerName());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Header rows get no clear/edit menu; only button rows do.
		if (adapterInfo.targetView == mNameView) return;
		if (adapterInfo.targetView == mPlayerView) return;
		getMenuInflater().inflate(R.menu.gamepad_keymap_ctx, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
			case R.id.menu_gamepad_keymap_clear:
				// Uses id, not position: HeaderViewListAdapter reports the wrapped ArrayAdapter's
				// item id, which is the index into mAdapter. So the first button is 0, even though
				// its list position is 2.
				onClear((int) menuInfo.id);
				break;
			case R.id.menu_gamepad_keymap_edit:
				onEdit((int) menuInfo.id);
				break;
		}

		return super.onContextItemSelected(item);
	}

	private void onEdit(int position) {
		// キー検出画面を起動する
		Intent intent = new Intent(this, GamePadKeyDetectActivity.class);
		// Position is returned in the result so onActivityResult knows which button to update; the
		// request code 0 is not checked there.
		intent.putExtra("Position", position);
		intent.putExtra("DeviceName", mDevice.getDeviceName());
		intent.putExtra("Moga", mDevice.getMoga());
		intent.putExtra("Descriptor", mDevice.getDescriptor());
		startActivityForResult(intent, 0);
	}

	private void onClear(int position) {
		// キーコードをクリアする
		GamePadDevice.Button button = mAdapter.getItem(position);
		// KEYCODE_UNKNOWN marks a button as unassigned, and KeyName renders it in the second text
		// line.
		button.keyCode = KeyEvent.KEYCODE_UNKNOWN;

		mAdapter.notifyDataSetChanged();
		savePreferences();
	}

	private void onEditName() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_gamepad_name));
		final EditText editText = new EditText(this);
		editText.setText(mDevice.getName());
		editText.setSingleLine();
		builder.setView(editText);
		// The null listeners only create the buttons. The positive button's click handler is
		// replaced after show(), so rejected input leaves the dialog open instead of closing it
		// automatically.
		builder.setNegativeButton(R.string.button_cancel, (DialogInterface.OnClickListener) null);
		builder.setPositiveButton(R.string.button_ok, (DialogInterface.OnClickListener) null);
		final AlertDialog dlg = builder.show();

		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = editText.getText().toString();
				// An empty name is ignored and the dialog stays open.
				if (name.length() == 0) return;

				// プロファイル名に使用不可の文字をチェック
				char invalidChars[] = {'.', '*', '/', '\\', '"', ':', '?', '<', '>', '|'};
				for (int i = 0; i < invalidChars.length; i++) {
					if (name.contains("" + invalidChars[i])) {
						Toast.makeText(GamePadKeyMapActivity.this, R.string.msg_gamepad_error_invalidchar, Toast.LENGTH_SHORT).show();
						return;
					}
				}

				// The name is set before savePreferences, so that method's blank-name fallback
				// does not overwrite it.
				mDevice.setName(name);
				savePreferences();
				updateNameText();
				dlg.dismiss();
			}
		});
	}

	private void onEditPlayer() {
		String[] playerList = {
				getString(R.string.title_gamepad_player_auto),
				getString(R.string.title_gamepad_player1),
				getString(R.string.title_gamepad_player2)
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_gamepad_player);
		builder.setNegativeButton(R.string.button_cancel, (DialogInterface.OnClickListener) null);
		// The checked index is mDevice.getPlayer(), so player values 0, 1 and 2 match auto, player
		// 1 and player 2 in that order.
		builder.setSingleChoiceItems(playerList, mDevice.getPlayer(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDevice.setPlayer(which);
				savePreferences();
				updatePlayerText();
				dialog.dismiss();
			}
		});
		builder.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Header rows are matched by view identity; any other row passes its id, the index into
		// mAdapter, just as the context menu does.
		if (view == mNameView) {
			onEditName();
		} else if (view == mPlayerView) {
			onEditPlayer();
		} else {
			onEdit((int) id);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled detection, or one that returns no data, leaves everything unchanged.
		if (data == null) return;
		if (resultCode != RESULT_OK) return;

		// 戻り値を取得する
		int position = data.getIntExtra("Position", -1);
		String deviceName = data.getStringExtra("DeviceName");
		// If the result carries no Moga flag, the device keeps its current one.
		boolean moga = data.getBooleanExtra("Moga", mDevice.getMoga());
		int keyCode = data.getIntExtra("KeyCode", KeyEvent.KEYCODE_UNKNOWN);
		String descriptor = data.getStringExtra("Descriptor");
		if (position == -1) return;
		if ((deviceName.isEmpty()) && (descriptor.isEmpty())) return;
		if (keyCode == KeyEvent.KEYCODE_UNKNOWN) return;

		// Only blank fields are filled, so a profile already bound to a device keeps that
		// identity.
		if (mDevice.getDeviceName().isEmpty()) {
			mDevice.setDeviceName(deviceName);
			updateNameText();
		}
		if (mDevice.getDescriptor().isEmpty()) {
			mDevice.setDescriptor(descriptor);
		}
		if (mDevice.getName().isEmpty()) {
			// If deviceName is also blank here, savePreferences later falls back to the generic
			// title.
			mDevice.setName(deviceName);
			updateNameText();
		}

		// 同じキーコードが割り当て済みなら先にクリアする
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// Example: if Select already holds key K and K is now detected for Start, Select
			// becomes unassigned and Start gets K, so one key never drives two buttons.
			GamePadDevice.Button button = mAdapter.getItem(i);
			if (button.keyCode == keyCode) button.keyCode = KeyEvent.KEYCODE_UNKNOWN;
		}

		// The clearing loop also covers this position, so assigning a button the key it already
		// has still leaves it assigned.
		GamePadDevice.Button button = mAdapter.getItem(position);
		button.keyCode = keyCode;

		// Mogaか否かを更新する
		mDevice.setMoga(moga);

		// Both run after every field is updated, so the stored profile and the visible rows show
		// the same state.
		savePreferences();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Each row shows the button's label resource on the first line and the readable name of its
	 * key code on the second.
	 */
	private class KeyMapAdapter extends ArrayAdapter<GamePadDevice.Button> {
		private KeyMapAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_2);
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View view = convertView;
			// Recycled rows are reused, and a row is inflated only when none is offered.
			if (view == null) {
				view = mInflater.inflate(android.R.layout.simple_list_item_2, null);
			}

			GamePadDevice.Button item = getItem(pos);

			TextView textView1 = (TextView) view.findViewById(android.R.id.text1);
			textView1.setText(getString(item.resId));

			TextView textView2 = (TextView) view.findViewById(android.R.id.text2);
			textView2.setText(KeyName.getKeyName(GamePadKeyMapActivity.this, item.keyCode));

			return view;
		}
	}
}
