/*
 * Copies or moves the save files of every ROM recorded in the default preferences between their
 * normal location and a redirect directory. showImportDlg's OK button builds the ROM list and
 * calls startImport, which shows a progress dialog and starts a worker thread. The worker walks
 * the list and posts progress and a result to a Handler created on the calling thread. There
 * finishImport tidies up and forwards the result to the parent handler with the same codes.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johnsnes.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class DataImporter {
	/**
	 * Message codes used both by the internal handler and toward the parent handler.
	 */
	public static final int HANDLER_ID_FINISH_SUCCESS = 0;
	public static final int HANDLER_ID_FINISH_ERROR = 1;
	public static final int HANDLER_ID_UPDATEPROGRESS = 2;
	private Context mContext;
	private Handler mParentHandler;
	private Handler mHandler;
	private Thread mThread;
	private ProgressDialog mProgressDlg;
	private ArrayList<String> mRomList;
	private Window mParentWindow;
	/**
	 * Set by the progress dialog's cancel listener; the worker checks it only between ROMs, so the
	 * ROM in progress is finished first.
	 */
	private boolean mCancel;
	/**
	 * Index of the ROM being processed, written by the worker and shown by the handler.
	 */
	private int mCurrentCount;
	private boolean	mDeleteSrcFile;
	private boolean mOverWriteDstFile;
	/**
	 * True copies from the normal location into the redirect directory, false copies back.
	 */
	private boolean mCopyToRedirectDir;

	public DataImporter(Activity context, Handler parentHandler) {
		mContext = null;
		mParentHandler = null;
		mHandler = null;
		mThread = null;
		mProgressDlg = null;
		mRomList = null;
		mParentWindow = null;
		mCancel = false;
		mCurrentCount = 0;
		mDeleteSrcFile = false;
		mOverWriteDstFile = false;
		mCopyToRedirectDir = true;
		
		mContext = context;
		mParentHandler = parentHandler;
		mParentWindow =context.getWindow();
	}

	/**
	 * The option flags follow the check boxes as the user toggles them, and the worker reads them
	 * later.
	 */
	public void showImportDlg(boolean copyToRedirectDir) {
		mCopyToRedirectDir = copyToRedirectDir;
		LinearLayout layout = 
			(LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.save_data_copy_dlg, null);
		CheckBox overwriteDst = (CheckBox)layout.findViewById(R.id.checkBox_overwrite_dst);
		overwriteDst.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mOverWriteDstFile = isChecked;
			}
			
		});
		CheckBox deleteSrc = (CheckBox)layout.findViewById(R.id.checkBox_delete_src);
		deleteSrc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mDeleteSrcFile = isChecked;
			}
		});
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
		dlg.setTitle(R.string.title_copy_data);
		dlg.setMessage(copyToRedirectDir ? 
				R.string.msg_copy_data_to_john_dir : 
				R.string.msg_copy_data_from_john_dir);
		dlg.setView(layout);
		dlg.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				makeRomList();
				startImport();
			}});
		dlg.setNegativeButton(R.string.button_cancel, null);
		dlg.show();
	}
	
	/**
	 * Reads the keys RomList_Path0, RomList_Path1 and so on until one is missing or empty; an
	 * entry equal to "/" is skipped but still advances the index. E.g. Path0 "/a.smc", Path1 "/"
	 * and Path2 missing give the list [/a.smc].
	 */
	private void makeRomList() {
		mRomList = new ArrayList<String>();
		int index = 0;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		while(true) {
			String path = pref.getString("RomList_Path" + index,	"");
			if (path.length() == 0)
				break;
			if (path.equals("/")) {
				index++;
				continue;
			}
			mRomList.add(path);
			index++;
		}
	}
	
	private void startImport() {
		mCancel = false;
		mCurrentCount = 0;
		mProgressDlg = new ProgressDialog(mContext);
		mProgressDlg.setCancelable(false);
		mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDlg.setProgress(0);
		mProgressDlg.setMax(mRomList.size());
		mProgressDlg.setTitle(R.string.title_copy_data);
		mProgressDlg.setMessage(mContext.getString(R.string.msg_copy_data_progress));
		mProgressDlg.setCancelable(true);
		mProgressDlg.setButton(ProgressDialog.BUTTON_NEGATIVE, 
				mContext.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mCancel = true;
			}
		});
		mProgressDlg.setProgress(mCurrentCount);
		// Created here so its messages run on this thread, which lets the worker update the dialog
		// and finish without touching views itself.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case HANDLER_ID_FINISH_SUCCESS:
					finishImport(false);
					break;
				case HANDLER_ID_FINISH_ERROR:
					finishImport(true);
					break;
				case HANDLER_ID_UPDATEPROGRESS:
					mProgressDlg.setProgress(mCurrentCount);
					break;
				}
			}
		};
		
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean res = importData();
				mHandler.sendEmptyMessage(res ? HANDLER_ID_FINISH_SUCCESS : HANDLER_ID_FINISH_ERROR);
			}
		});
		mProgressDlg.show();
		// Keeps the screen on while copying; finishImport clears the flag.
		mParentWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mThread.start();
	}
	
	/**
	 * Reports each ROM's index before processing it. The first ROM that fails stops the loop and
	 * makes the result false, while a cancel only stops the loop and is reported as success.
	 */
	private boolean importData() {
		boolean ret = true;
		
		SaveFileName.makeDirs();
		for(int i = 0; i < mRomList.size(); i++) {
			if (mCancel) {
				break;
			}
			mCurrentCount = i;
			mHandler.sendEmptyMessage(HANDLER_ID_UPDATEPROGRESS);
			if (!importData(mRomList.get(i))) {
				ret = false;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Runs on the handler's thread after the worker has posted its last message, so the join only
	 * waits for the thread to end.
	 */
	private void finishImport(boolean err) {
		if (mThread != null) {
			try {
				mThread.join();
			}
			catch(InterruptedException e){
			}
			mThread = null;
		}
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}
		mParentWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mParentHandler.sendEmptyMessage(err ? HANDLER_ID_FINISH_ERROR : HANDLER_ID_FINISH_SUCCESS);
	}
	

	@SuppressWarnings("resource")
	public static boolean copyFile(File src, File dst) {
		boolean res = false;
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dst).getChannel();
			// Success needs a single transferTo call to move the whole file; e.g. 4096 of 8192
			// bytes counts as failure, and the partly written destination is then deleted.
			res = inChannel.transferTo(0, inChannel.size(), outChannel) == inChannel.size();
		}
		catch(Exception e) {
			res = false;
		}
		finally {
			if (inChannel != null) {
				try {
					inChannel.close();
				}
				catch(IOException e) {
				}
			}
			if (outChannel != null) {
				try {
					outChannel.close();
				}
				catch(IOException e) {
				}
			}
		}
		if (res == false) {
			if (dst.exists())
				dst.delete();
		}
		
		return res;
	}

	/**
	 * The ROM currently open in the engine is skipped and counted as done, which leaves its files
	 * untouched.
	 */
	private boolean importData(String path) {
		if (EmuEngine.isOpened()) {
			if (path.equals(EmuEngine.getROMFullPath())) {
				return true;
			}
		}
		// The two lists pair by index: entry i names the same save file in the normal location and
		// in the redirect location, and mCopyToRedirectDir picks which side is the source.
		ArrayList<String> srcList = SaveFileName.createSaveFileList(path, false);
		ArrayList<String> dstList = SaveFileName.createSaveFileList(path, true);
		int i;
		for(i = 0; i < srcList.size(); i++) {
			File src;
			File dst;
			if (mCopyToRedirectDir) {
				src = new File(srcList.get(i));
				dst = new File(dstList.get(i));
			}
			else {	// copy back from the redirect directory
				src = new File(dstList.get(i));
				dst = new File(srcList.get(i));
			}
			if (src.exists()) {
				if (mDeleteSrcFile && (mOverWriteDstFile || !dst.exists())) {
					// When the source is to be deleted, a rename is tried first, unless it would
					// replace a destination that is to be kept. If it fails, the code falls back to
					// copy then delete.
					if (src.renameTo(dst))
						continue;	// successfully renamed
				}
				// An existing destination is kept when overwrite is off; if deletion is on, the
				// source is still removed.
				if (!mOverWriteDstFile && dst.exists()) {
					if (mDeleteSrcFile)
						src.delete();
					continue;	// not copied
				}
				if (!copyFile(src, dst)) {
					return false;	// failed copy
				}
				// Gives the copy the source's modification time.
				dst.setLastModified(src.lastModified());
				if (mDeleteSrcFile)
					src.delete();
			}
		}
		return true;
	}
}
