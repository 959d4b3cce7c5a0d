/*
 * The static helpers run in the caller. createNotificationChannel must come before the service
 * posts anything on API 26 and later, because createNotification names CHANNEL_ID there. openROM
 * hands the ROM name to the service in an intent extra, and onStartCommand promotes the service
 * with an ongoing notification showing that name. The service offers no binding, and onDestroy
 * takes the notification down.
 */
package com.dormevex.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johnsnes.R;

/**
 * Keeps the process in the foreground while a ROM is open. openROM opens the engine and starts
 * the service, which shows a notification naming the game; closeROM closes the engine and stops
 * the service.
 */
public class EmuService extends Service {
	// Broadcast sent by EmuActivity after it writes an auto state
	public static final String ACTION_SYNC = "com.dormevex.common.EmuService.ACTION_SYNC";

	private static final String CHANNEL_ID = "emu_service";
	/**
	 * The id is the same on every startForeground call, so a repeated start replaces the
	 * notification instead of adding a second one.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final String EXTRA_GAME_NAME = "GameName";

	//------------------------------------------------------------
	// 通知チャンネルの作成 (API 26 以降)
	//------------------------------------------------------------
	public static void createNotificationChannel(Context context) {
		// Below API 26, createNotification uses the builder without a channel, so there is nothing
		// to create.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null)
			return;
		// Low importance posts the notification silently; calling this again with the same id only
		// updates the existing channel.
		NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
			context.getString(R.string.title_notification_channel_emu), NotificationManager.IMPORTANCE_LOW);
		manager.createNotificationChannel(channel);
	}

	//------------------------------------------------------------
	// ROM を開いてサービスを開始する
	//------------------------------------------------------------
	public static boolean openROM(Context context, String path, String saveDir) {
		// If the engine cannot open the ROM, no service is started and the caller gets false.
		if (!EmuEngine.openROM(context, path, saveDir))
			return false;
		Intent intent = new Intent(context, EmuService.class);
		// The name is read after a successful open, so it belongs to the ROM just opened.
		intent.putExtra(EXTRA_GAME_NAME, EmuEngine.getROMName());
		context.startService(intent);
		return true;
	}

	//------------------------------------------------------------
	// ROM を閉じてサービスを停止する
	//------------------------------------------------------------
	public static void closeROM(Context context) {
		EmuEngine.closeROM();
		context.stopService(new Intent(context, EmuService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent may be null or lack the extra; then the open ROM's name is used, or an empty
		// text when no ROM is open.
		String name = (intent != null) ? intent.getStringExtra(EXTRA_GAME_NAME) : null;
		if (name == null)
			name = EmuEngine.isOpened() ? EmuEngine.getROMName() : "";
		startForeground(NOTIFICATION_ID, createNotification(name));
		// If the process is killed, the system does not recreate the service.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// No binding is offered; the service is only ever started and stopped by intent.
		return null;
	}

	@Override
	public void onDestroy() {
		// Passing true also removes the notification.
		stopForeground(true);
		super.onDestroy();
	}

	//------------------------------------------------------------
	// ゲーム名を表示する通知の作成
	//------------------------------------------------------------
	@SuppressWarnings("deprecation")
	private Notification createNotification(String gameName) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			builder = new Notification.Builder(this, CHANNEL_ID);
		else
			builder = new Notification.Builder(this);

		// A tap brings the app's task back; the ROM list finishes at once while a ROM is open.
		PendingIntent contentIntent = null;
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null) {
			launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			// The immutable flag keeps whoever fires the notification from changing the launch
			// intent.
			contentIntent = PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE);
		}

		// An icon of 0 means the app declares none; a platform drawable stands in because a
		// notification needs a small icon.
		int icon = getApplicationInfo().icon;
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_media_play);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText(gameName);
		// Ongoing means the user cannot swipe it away while the service runs.
		builder.setOngoing(true);
		if (contentIntent != null)
			builder.setContentIntent(contentIntent);
		return builder.build();
	}
}
