/*
 * Connects this emulator to a separately installed sync app, which it reaches only through intents
 * addressed by package and class name, or through a broadcast action. Each launcher first checks
 * that the app is installed. The manage dialog instead needs versionCode 2000 or higher. When the
 * check fails, a launcher shows a store prompt or returns false. The ROM list broadcast makes no
 * such check. Transfer requests carry the ROM path, the save file list from SaveFileName, the
 * redirect-dir flag and the fixed emulator index EMU_SNES. Launch exceptions are swallowed and
 * reported as a false return.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.dormevex.johnsnes.R;

import java.util.ArrayList;

public class DbxConnect
{

  /**
   * Target package; the activity and service class names are formed by appending the dot-prefixed
   * suffixes below, e.g. package + ".DbxDlUlActivity".
   */
  private static final String DBXSYNC_PACKAGE_NAME = "com.dormevex.dbxsync";
  private static final String DBXSYNC_PREF_ACTIVITY = ".DbxSyncPrefActivity";
  private static final String DBXSYNC_DLUL_SERVICE = ".DbxDlUlService";
  private static final String DBXSYNC_DLUL_ACTIVITY = ".DbxDlUlActivity";
  private static final String DBXSYNC_ACTION_ROMLIST = "com.dormevex.dbxsync.ROMLIST";
  private static final String DBXSYNC_ACTION_SYNCHRONIZE_DATA = "com.dormevex.dbxsync.DbxDlUlService.SYNCHRONIZEDATA";
  private static final String DBXSYNC_ACTION_DELETE_DATA = "com.dormevex.dbxsync.DbxDlUlService.DELETEDATA";
  private static final String DBXSYNC_ACTION_UPLOAD_GAME = "com.dormevex.dbxsync.DbxDlUlService.UPLOADGAME";

  /**
   * Emulator index values sent as INTENT_EMUINDEX; this class only ever sends EMU_SNES.
   */
  public static final int EMU_UNKNOWN = -1;
  public static final int EMU_NES     = 0;
  public static final int EMU_GBC     = 1;
  public static final int EMU_GBA     = 2;
  public static final int EMU_SNES    = 3;

  /**
   * Extra keys; the receiving app must read these same strings.
   */
  public static final String INTENT_UPLOAD = "Upload";
  public static final String INTENT_ROMPATH = "RomPath";
  public static final String INTENT_REDIRECTDIR = "RedirectDir";
  public static final String INTENT_PATHLIST = "PathList";
  public static final String INTENT_EMUINDEX = "EmuIndex";

  /**
   * Request codes a caller can match in onActivityResult; REQ_CODE_DBXSYNC_SYNC is used by the
   * manage dialog's synchronize choice.
   */
  public static final int REQ_CODE_DBXSYNC_PREF = 1000;
  public static final int REQ_CODE_DBXSYNC_DL = 1001;
  public static final int REQ_CODE_DBXSYNC_UL = 1002;
  public static final int REQ_CODE_DBXSYNC_SYNC = 1003;

  /**
   * Returns true when the package manager finds the package; any exception, such as
   * NameNotFoundException, yields false.
   */
  public static boolean isDbxSyncInstalled(Context c)
  {
    boolean installed;
    try {
      c.getPackageManager().getApplicationInfo(DBXSYNC_PACKAGE_NAME,
                                               PackageManager.GET_META_DATA);
      installed = true;
    } catch (Exception e) {
      installed = false;
    }
    return installed;
  }
  /**
   * Treats versionCode 2000 or higher as the second generation, so 1999 gives false and 2000 gives
   * true; a missing package also gives false.
   */
  public static boolean isDbxSyncV2Installed(Context c)
  {
    boolean installed;
    try {
      PackageInfo pi = c.getPackageManager().getPackageInfo(
        DBXSYNC_PACKAGE_NAME, 0);
      installed = (pi.versionCode >= 2000) ? true : false;
    } catch (Exception e) {
      installed = false;
    }
    return installed;
  }

  /**
   * Returns true if the preferences activity was requested and false if the store prompt was shown
   * instead; the inner launch result is ignored, so true does not prove the activity started.
   */
  public static boolean showPreferences(final Activity activity, final int reqCode)
  {
    if (isDbxSyncInstalled(activity)) {
      showPreferencesInternal(activity, reqCode);
      return true;
    }
    else {
      showMarketInternal(activity);
      return false;
    }
  }

  /**
   * Uses an explicit intent to the preferences activity; the result comes back to activity under
   * reqCode.
   */
  private static boolean showPreferencesInternal(final Activity activity, final int reqCode)
  {
    boolean ret;
    try {
      Intent intent = new Intent();
      intent.setClassName(DBXSYNC_PACKAGE_NAME, DBXSYNC_PACKAGE_NAME + DBXSYNC_PREF_ACTIVITY);
      intent.putExtra(INTENT_REDIRECTDIR, SaveFileName.isRedirectDir());
      activity.startActivityForResult(intent, reqCode);
      ret = true;
    } catch (Exception e) {
      ret = false;
    }
    return ret;
  }

  /**
   * Asks the user before leaving for the store; Cancel just closes the dialog.
   */
  private static void showMarketInternal(final Activity activity)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.menu_romlist_dbxsync);
    builder.setMessage(R.string.msg_romlist_dbxsync_install);
    builder.setPositiveButton(R.string.button_ok,
      new OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        sendMarketIntent(activity);
      }
    });
    builder.setNegativeButton(R.string.button_cancel, null);
    builder.show();
  }

  /**
   * FLAG_ACTIVITY_NEW_TASK is required by Android when starting an activity from a non-Activity
   * Context, which this parameter type allows.
   */
  private static void sendMarketIntent(final Context c)
  {
    Intent intent = new Intent(Intent.ACTION_VIEW,
                               Uri.parse("market://details?id=" + DBXSYNC_PACKAGE_NAME));
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // If nothing handles market: URIs, the exception is dropped and nothing happens.
    try {
      c.startActivity(intent);
    } catch (Exception e) { }
  }

  /**
   * The public overloads pass a null action, so the receiving component gets no action string.
   */
  public static boolean startDlUlActivity(final Activity activity, final String romPath, final int requestCode, final boolean multiple)
  {
    return startDlUlActivity(activity, null, romPath, requestCode, multiple);
  }
  public static boolean startDlUlService(final Activity activity, final String romPath, final boolean multiple)
  {
    return startDlUlService(activity, null, romPath, multiple);
  }

  /**
   * Shared launcher for the transfer activity; returns false when the app is absent, when
   * createSaveFileList gives null, or when the launch throws.
   */
  private static boolean startDlUlActivity(final Activity activity, final String action, final String romPath, final int requestCode, final boolean multiple)
  {
    if (!isDbxSyncInstalled(activity)) {
      return false;
    }
    ArrayList<String> saveFilePathList = SaveFileName.createSaveFileList(romPath);
    if (saveFilePathList == null) {
      return false;
    }
    boolean ret;
    try {
      Intent intent = new Intent();
      intent.setClassName(DBXSYNC_PACKAGE_NAME, DBXSYNC_PACKAGE_NAME + DBXSYNC_DLUL_ACTIVITY);
      intent.putExtra(INTENT_EMUINDEX, EMU_SNES);
      intent.putExtra(INTENT_ROMPATH, romPath);
      intent.putStringArrayListExtra(INTENT_PATHLIST, saveFilePathList);
      // The multiple flag travels under the Upload key.
      intent.putExtra(INTENT_UPLOAD, multiple);
      intent.putExtra(INTENT_REDIRECTDIR, SaveFileName.isRedirectDir());
      intent.setAction(action);
      // A requestCode of 0 means no result is wanted, so plain startActivity is used; any other
      // value routes the result back to activity.
      if (requestCode == 0) {
        activity.startActivity(intent);
      }
      else {
        activity.startActivityForResult(intent, requestCode);
      }
      ret = true;
    } catch (Exception e) {
      ret = false;
    }
    return ret;
  }

  /**
   * Sends the same extras as the activity launcher but starts a service, so no result comes back
   * to the caller.
   */
  private static boolean startDlUlService(final Activity activity, final String action, final String romPath, final boolean multiple)
  {
    if (!isDbxSyncInstalled(activity)) {
      return false;
    }
    ArrayList<String> saveFilePathList = SaveFileName.createSaveFileList(romPath);
    if (saveFilePathList == null) {
      return false;
    }
    boolean ret;
    try {
      Intent intent = new Intent();
      intent.setClassName(DBXSYNC_PACKAGE_NAME, DBXSYNC_PACKAGE_NAME + DBXSYNC_DLUL_SERVICE);
      intent.putExtra(INTENT_EMUINDEX, EMU_SNES);
      intent.putExtra(INTENT_ROMPATH, romPath);
      intent.putStringArrayListExtra(INTENT_PATHLIST, saveFilePathList);
      intent.putExtra(INTENT_UPLOAD, multiple);
      intent.putExtra(INTENT_REDIRECTDIR, SaveFileName.isRedirectDir());
      intent.setAction(action);
      activity.startService(intent);
      ret = true;
    } catch (Exception e) {
      ret = false;
    }
    return ret;
  }

  /**
   * Broadcasts the ROM directories read from default shared preferences to receivers of the
   * ROMLIST action; if nothing is listening, the broadcast is simply not delivered.
   */
  public static void sendRomListIntent(final Context context)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    ArrayList<String> pathList = RomListActivity.getRomPathList(prefs);

    Intent intent = new Intent();
    intent.setAction(DBXSYNC_ACTION_ROMLIST);
    intent.putExtra(INTENT_EMUINDEX, EMU_SNES);
    intent.putStringArrayListExtra(INTENT_PATHLIST, pathList);
    context.sendBroadcast(intent);
  }

  /**
   * Falls back to the install prompt unless the version-2 app is present; otherwise shows a
   * single-choice list whose OK starts the transfer activity with the matching action.
   */
  public static void showManageDropboxDialog(final Activity activity, final String romPath)
  {
    if (!isDbxSyncV2Installed(activity)) {
      showMarketInternal(activity);
    }
    else {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(R.string.menu_romlistctx_manage_dropbox);
      builder.setNegativeButton(R.string.button_cancel, null);
      builder.setPositiveButton(R.string.button_ok,
        new OnClickListener()
      {
        @Override
        public void onClick(final DialogInterface dialog, final int which)
        {
          // The position indexes the string array: 0 synchronizes and waits for a result under
          // REQ_CODE_DBXSYNC_SYNC, while 1 deletes and 2 uploads the game, both with requestCode
          // 0, so no result returns; any other position, including -1 for no choice, does nothing.
          int pos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
          switch (pos) {
          case 0:
            startDlUlActivity(activity, DBXSYNC_ACTION_SYNCHRONIZE_DATA, romPath, REQ_CODE_DBXSYNC_SYNC, true);
            break;
          case 1:
            startDlUlActivity(activity, DBXSYNC_ACTION_DELETE_DATA, romPath, 0, true);
            break;
          case 2:
            startDlUlActivity(activity, DBXSYNC_ACTION_UPLOAD_GAME, romPath, 0, true);
            break;
          }
        }
      });
      // Passing -1 leaves no item checked at first.
      builder.setSingleChoiceItems(R.array.title_array_manage_drobox, -1,
        new OnClickListener()
      {
        @Override
        public void onClick(final DialogInterface dialog, final int which)
        {
          // OK is only enabled once an item has been chosen
          Button btn = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
          btn.setEnabled(which != -1);
        }
      });
      // The positive button exists only after show(), so it is disabled here once the dialog is
      // up; picking an item enables it again.
      AlertDialog dialog = builder.show();
      Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
      btn.setEnabled(false);
    }
  }

}
