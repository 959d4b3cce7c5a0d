/*
 * onCreate loads SaveFileName and sets the radio group and folder label from it before attaching
 * the change listener, so the initial check fires no change. Each later radio change stores the
 * choice, creates the folders when redirecting, and refreshes the label. Each copy button builds a
 * new DataImporter bound to mHandler, which turns the importer's finish messages into toasts. The
 * static notice dialog builds the same folder text from any context.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevex.johnsnes.R;

/**
 * The ROM list's "manage save data" screen. The radio choice is SaveFileName's redirect setting
 * (the app's own folders, or beside the games); the two buttons copy every listed game's save
 * files into the app's folders or back, through DataImporter.
 */
public class SaveDataManageActivity extends Activity {
	private RadioGroup	mRadioGroup = null;
	private TextView	mTextViewDir = null;

	// DataImporter reports its end here, on the main thread.
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any other message code is ignored.
			switch (msg.what) {
			case DataImporter.HANDLER_ID_FINISH_SUCCESS:
				Toast.makeText(SaveDataManageActivity.this, R.string.msg_copy_data_success, Toast.LENGTH_SHORT).show();
				break;
			case DataImporter.HANDLER_ID_FINISH_ERROR:
				// A failure stays on screen longer than a success.
				Toast.makeText(SaveDataManageActivity.this, R.string.msg_copy_data_error, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	//------------------------------------------------------------
	// 起動
	//------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save_data_manage);
		setTitle(R.string.title_save_data_manage);

		// Runs before isRedirectDir and getCurrentSaveDir are read below.
		SaveFileName.init(this);
		mTextViewDir = (TextView)findViewById(R.id.textView_save_data_dir);
		mRadioGroup = (RadioGroup)findViewById(R.id.radioGroup_save_data_dir);
		mRadioGroup.check(SaveFileName.isRedirectDir() ?
				R.id.radioButton_save_data_redirect : R.id.radioButton_save_data_beside_rom);
		updateDirText();
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				boolean redirect = (checkedId == R.id.radioButton_save_data_redirect);
				SaveFileName.setRedirectDir(SaveDataManageActivity.this, redirect);
				// Folders are made only when switching to redirect; switching back leaves existing
				// folders and files in place.
				if (redirect)
					SaveFileName.makeDirs();
				updateDirText();
			}
		});

		findViewById(R.id.button_copy_data_to_john_dir).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click gets a fresh importer; the flag sets the direction, true here and
				// false on the other button.
				new DataImporter(SaveDataManageActivity.this, mHandler).showImportDlg(true);
			}
		});
		findViewById(R.id.button_copy_data_from_john_dir).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DataImporter(SaveDataManageActivity.this, mHandler).showImportDlg(false);
			}
		});
	}

	//------------------------------------------------------------
	// 保存先表示更新
	//------------------------------------------------------------
	private void updateDirText() {
		// A null folder means saves sit beside the ROMs, so the label shows that message instead
		// of a path.
		String dir = SaveFileName.getCurrentSaveDir();
		mTextViewDir.setText(dir != null ?
				getString(R.string.format_save_data_dir, dir) :
				getString(R.string.msg_save_data_dir_beside_rom));
	}

	//------------------------------------------------------------
	// 保存先の通知ダイアログ (SaveFileName.setDefRedirectDir から一度だけ)
	//------------------------------------------------------------
	public static void showKitkatUpdateNoticeDlg(Context context) {
		// Same rule as updateDirText: a null folder selects the beside-the-ROM text.
		String dir = SaveFileName.getCurrentSaveDir();
		String msg = (dir != null) ?
				context.getString(R.string.msg_save_data_notice_redirect, dir) :
				context.getString(R.string.msg_save_data_notice_beside_rom);
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setTitle(R.string.title_notice);
		dlg.setMessage(msg);
		// With no listener, OK only dismisses the dialog.
		dlg.setPositiveButton(R.string.button_ok, null);
		dlg.show();
	}
}
