/*
 * Lists every saved gamepad configuration with one checkbox per row; each checkbox shows the
 * device's enabled flag and writes changes back to storage. The list is rebuilt from
 * GamePadDevice.loadPreferences on create and after every return from GamePadKeyMapActivity, then
 * sorted by name without regard to case. Adding or editing opens GamePadKeyMapActivity with a slot
 * id, while deleting asks for confirmation and then clears the slot.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.johnsnes.R;

import java.util.Comparator;

public class GamePadDeviceActivity extends Activity implements AdapterView.OnItemClickListener {
	
	private ArrayAdapter<GamePadDevice> mAdapter = null;
	private ListView mListView = null;
	private TextView mTextView = null;

	private static final int REQ_CODE_EDIT	= 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamepad_device);
		initControls();
		updateDeviceList();
	}
	
	private void initControls() {
		mTextView = (TextView)findViewById(R.id.textView_gamepad_device_nothing);

		mListView = (ListView)findViewById(R.id.listView_gamepad_device);

		// The multiple-choice row layout shows a checkbox. With CHOICE_MODE_MULTIPLE, a tap
		// toggles the row's checked state before onItemClick runs.
		mAdapter = new ArrayAdapter<GamePadDevice>(this, android.R.layout.simple_list_item_multiple_choice);
		mListView.setOnItemClickListener(this);
		// The activity's own onCreateContextMenu supplies the long-press edit and delete menu.
		mListView.setOnCreateContextMenuListener(this);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setItemsCanFocus(false);

		mListView.setAdapter(mAdapter);

		final Button button = (Button)findViewById(R.id.buttonAdd);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				editDevice(null);
			}
		});
		
		boolean existTouchScreen = EmuEnvironment.isExistTouchScreen(this);
		boolean hcOrLater = EmuEnvironment.isHoneycombOrLater();
		// The Add button is hidden only when both conditions hold; the options menu item still
		// offers add.
		if (existTouchScreen && hcOrLater) {
			button.setVisibility(View.GONE);
		}
	}

	private void updateControls() {
		// An empty list is replaced by the "nothing" text view.
		if (mAdapter.getCount() == 0) {
			mTextView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
		else {
			mTextView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateDeviceList() {
		mAdapter.clear();
		
		GamePadDevice[] devices = GamePadDevice.loadPreferences(this);
		if (devices != null) {

			for (int n = 0; n < devices.length; n++) {
				mAdapter.add(devices[n]);
			}
		}

		// Sorting moves rows out of slot order, so a row's position is not its slot id, and items
		// are always fetched through the adapter.
		mAdapter.sort(new Comparator<GamePadDevice>() {
			@Override
			public int compare(GamePadDevice lhs, GamePadDevice rhs) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
		mAdapter.notifyDataSetChanged();

		// Must run after sorting and after any removal, because ListView keeps checked states by
		// position, not by item.
		updateDeviceChecked();

		updateControls();
	}
	
	private void updateDeviceChecked() {
		for (int n = 0; n < mAdapter.getCount(); n++) {
			GamePadDevice device = mAdapter.getItem(n);
			mListView.setItemChecked(n, device.getEnable());
		}
	}
	
	// Listener

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		ListView listView = (ListView)adapterView;

		GamePadDevice device = mAdapter.getItem(position);

		// Reads the state after the tap has toggled it, then saves at once to the device's
		// existing slot.
		boolean checked = listView.isItemChecked(position);
		device.setEnable(checked);
		device.savePreferences(this);
	}

	// Options Menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.gamepad_device, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_gamepad_device_add:
			editDevice(null);
			return true;
		}
		return false;
	}

	// Context Menu

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.gamepad_device_ctx, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// position is the adapter position of the long-pressed row.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		boolean ret = false;
		switch (item.getItemId()) {
		case R.id.menu_gamepad_device_edit:
			editDevice(mAdapter.getItem(menuInfo.position));
			ret = true;
			break;
		case R.id.menu_gamepad_device_delete:
			deleteDevice(menuInfo.position);
			ret = true;
		}

		return ret;
	}

	/**
	 * The device is captured when the dialog is built, so the confirm handler acts on it even if
	 * rows change meanwhile. Removing it shifts later rows up, which is why the check states are
	 * applied again.
	 */
	private void deleteDevice(int position) {
		final GamePadDevice	device = mAdapter.getItem(position);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.menu_delete);
		dialog.setMessage(getString(R.string.msg_gamepad_device_delete) + device.getName());
		dialog.setNegativeButton(R.string.button_cancel, null);
		dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				device.clearPreferences(GamePadDeviceActivity.this);

				mAdapter.remove(device);
				updateDeviceChecked();
				updateControls();
			}
		});
		dialog.show();
	}

	private void editDevice(GamePadDevice inDevice) {
		Intent intent = new Intent(this, GamePadKeyMapActivity.class);
		// -1 tells the key map screen to create a new device; otherwise it gets the slot to edit.
		intent.putExtra("SaveID", (inDevice == null) ? -1 : inDevice.getSaveId());
		startActivityForResult(intent, REQ_CODE_EDIT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads after any result code, including a cancelled edit.
		if (requestCode == REQ_CODE_EDIT) {
			updateDeviceList();
		}
	}

}
