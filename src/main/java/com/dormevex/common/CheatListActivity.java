/*
 * Shows one ROM's cheat codes as a multiple-choice list whose check marks mirror each code's
 * enabled flag, and lets the user add, edit and delete codes. The ROM path arrives as an intent
 * extra; EmuCheat loads that ROM's codes in onCreate, saves them in onPause and is released in
 * onDestroy. The adapter holds the same CheatCode objects as EmuCheat, in the same order, so a
 * list position is also the cheat index, and changes to an object appear after
 * notifyDataSetChanged.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevex.johnsnes.R;

public class CheatListActivity
extends Activity
implements AdapterView.OnItemClickListener
{
	
	/**
	 * Intent extra key holding the ROM path handed to EmuCheat.init.
	 */
	public static final String INTENT_ROMPATH = "path";
	
	protected EmuCheat mCheat;
	protected ArrayAdapter<EmuCheat.CheatCode> mAdapter;
	
	public CheatListActivity(){
		mCheat = new EmuCheat();
		mAdapter = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.cheatlist);
		
		((Button)findViewById(R.id.buttonAdd)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showCheatCodeDialog(null);
					}
				}
				);
		((Button)findViewById(R.id.buttonHelp)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showHelpDialog();
					}
				});
		// On Honeycomb or later with a touch screen the buttons are hidden, and the options menu
		// still offers add and help.
		if (EmuEnvironment.isHoneycombOrLater() &&
				EmuEnvironment.isExistTouchScreen(this)) {
			(findViewById(R.id.buttonAdd)).setVisibility(View.GONE);
			(findViewById(R.id.buttonHelp)).setVisibility(View.GONE);
		}
		
		String path = getIntent().getStringExtra(INTENT_ROMPATH);
		mCheat.init(path, false);
		initCheatList();
	}
	
	@Override
	public void onPause() {
		mCheat.saveFile();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		mCheat.uninit(false);
		mCheat = null;
		super.onDestroy();
	}
	
	/**
	 * Check marks are applied only after setAdapter, because setting an adapter clears the list's
	 * checked states, which the list keeps by position.
	 */
	private void initCheatList() {
		int i;
		mAdapter = new ArrayAdapter<EmuCheat.CheatCode>(
					this, 
					android.R.layout.simple_list_item_multiple_choice);
		android.widget.ListView lv = (android.widget.ListView)findViewById(R.id.listView_cheat);
		lv.setOnItemClickListener(this);
		lv.setOnCreateContextMenuListener(this);
		lv.setChoiceMode(android.widget.ListView.CHOICE_MODE_MULTIPLE);
		lv.setItemsCanFocus(false);
		int count = mCheat.getCount();
		for(i = 0; i < count; i++) {
			EmuCheat.CheatCode code = mCheat.getCheatCode(i);
			mAdapter.add(code);
		}
		lv.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		for(i = 0; i < count; i++) {
			lv.setItemChecked(i, mCheat.getCheatCode(i).enabled);
		}
	}
	
	protected void showHelpDialog() {
		LinearLayout layout =
				(LinearLayout)LayoutInflater.from(this).inflate(R.layout.help_dialog, null);
		((TextView)layout.findViewById(R.id.textView_help)).setText(R.string.msg_cheat_help);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(R.string.menu_help);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.show();
	}
	
	/**
	 * Normalises user input: it upper-cases the text, drops carriage returns and turns each space
	 * into a line break. It then takes lines from EmuCheat.getStringLine until it returns null,
	 * skips empty ones and joins the trimmed rest with single line breaks.
	 */
	protected String formatCode(String txt) {
		String ret = "";
		txt = txt.toUpperCase().
				replace("\r", "").
				replace(" ", "\n");
		for(int i = 0; true; i++) {
			String str = EmuCheat.getStringLine(txt, i);
			if (str == null)
				break;
			if (str.length() != 0) {
				if (ret.length() != 0)
					ret += "\n";
				ret += str.trim();
			}
		}
		return ret;
	}
	
	/**
	 * A null code opens the dialog for a new cheat; otherwise the dialog edits that object in
	 * place. The OK and Help listeners are attached after show() so they replace the default
	 * handling, which would dismiss the dialog; OK therefore leaves the dialog open on an invalid
	 * code or a failed add and dismisses it only on success.
	 */
	protected void showCheatCodeDialog(final EmuCheat.CheatCode code) {
		LinearLayout layout = 
			(LinearLayout)LayoutInflater.from(this).inflate(R.layout.cheat_dialog, null);
		final EditText editTextName = (EditText)layout.findViewById(R.id.editTextCheatName);
		final EditText editTextCode = (EditText)layout.findViewById(R.id.editTextCheatCode);
		// Default name for a new code; an existing code's name replaces it just below.
		editTextName.setText(R.string.title_new_cheat_code);
		if (code != null) {
			if (code.name != null)
				editTextName.setText(code.name);
			if (code.code != null)
				editTextCode.setText(code.code);
		}
		editTextName.selectAll();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(code == null ? R.string.menu_add :R.string.menu_edit);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.setNeutralButton(R.string.menu_help, null);
		builder.setNegativeButton(R.string.button_cancel, null);
		final AlertDialog dlg = builder.show();
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String name = editTextName.getText().toString();
						String codeText = editTextCode.getText().toString();
						// Validation runs on the normalised text, and that form is what gets
						// stored.
						codeText = formatCode(codeText);
						if (!EmuCheat.isValidCheatCode(codeText)) {
							Toast.makeText(CheatListActivity.this,
									R.string.msg_error_invalid_cheat_code, Toast.LENGTH_SHORT).show();
							return;
						}
						if (code == null) {
							if (!mCheat.add(name, codeText,  true)) {
								Toast.makeText(CheatListActivity.this, 
										R.string.msg_error_add_cheat, Toast.LENGTH_SHORT).show();
								return;
							}
							else {
								// The added code is taken to be the last entry, which matches the
								// adapter's append, so its index is also its list position.
								int index = mCheat.getCount() - 1;
								EmuCheat.CheatCode newCode = mCheat.getCheatCode(index);
								mAdapter.add(newCode);
								mAdapter.notifyDataSetChanged();
								if (newCode.enabled) {
									android.widget.ListView lv = 
										(android.widget.ListView)findViewById(R.id.listView_cheat);
									lv.setItemChecked(index, true);
								}
							}
						}
						else {
							// Changes the object the adapter already holds, so only a refresh is
							// needed.
							code.name = name;
							code.code= codeText;
							mAdapter.notifyDataSetChanged();
						}
						dlg.dismiss();
					}
				});
		dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showHelpDialog();
					}
				});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.cheatlist, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu_cheatlist_add:
			showCheatCodeDialog(null);
			break;
		case R.id.menu_cheatlist_help:
			showHelpDialog();
			break;
		}
		return true;
	}

	/**
	 * In multiple-choice mode the list has already toggled the row's check when this runs, so that
	 * state is copied into the code's enabled flag.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		android.widget.ListView lv = (android.widget.ListView)parent;
		EmuCheat.CheatCode code = mCheat.getCheatCode(position);
		code.enabled = lv.isItemChecked(position);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.cheatlist_ctx, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The context-menu position indexes both the adapter and EmuCheat, which share one order;
		// removing by object from one and by index from the other keeps them aligned.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		EmuCheat.CheatCode code = mCheat.getCheatCode(info.position);
		switch(item.getItemId()) {
		case R.id.menu_cheatlist_edit:
			showCheatCodeDialog(code);
			break;
		case R.id.menu_cheatlist_delete:
			mAdapter.remove(code);
			mCheat.remove(info.position);
			// The list keeps check marks by position, so the rows that moved up get theirs again.
			ListView lv = (ListView)findViewById(R.id.listView_cheat);
			for (int i = 0; i < mCheat.getCount(); i++)
				lv.setItemChecked(i, mCheat.getCheatCode(i).enabled);
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Returns true as soon as any code is enabled; an empty list gives false.
	 */
	private boolean isEnableCheat() {
		for(int i = 0; i < mCheat.getCount(); i++) {
			if (mCheat.getCheatCode(i).enabled)
				return true;
		}
		return false;
	}
	
	/**
	 * Leaving with any cheat enabled asks for confirmation first: Cancel stays on the screen, and
	 * OK finishes the activity, whose onPause saves the list.
	 */
	@Override
	public void onBackPressed() {
		if (!isEnableCheat()) {
			super.onBackPressed();
			return;
		}
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.title_cheat);
		dlg.setMessage(R.string.msg_cheat_confirm);
		dlg.setNegativeButton(R.string.button_cancel, null);
		dlg.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
				
			}
		});
		dlg.show();
	}
}
