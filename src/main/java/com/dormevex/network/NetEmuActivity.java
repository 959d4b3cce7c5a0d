/*
 * Adds two-player network play to the emulator activity. NetworkConnect sets up the connection and
 * reports back through handler messages. On success EmuNetwork is initialised and set to the
 * sync-server state on the server or to pause on the client. From then on, emulateFrame runs on
 * the emulation thread and acts on EmuNetwork's state. Pause and run exchange state notices and
 * per-frame keys so both sides step the same frames. The sync states make the server save and send
 * its state file and the client load it. Reset, state loads, cheat edits and a changed sync
 * frequency on the server all switch to sync-server to force a resync. Errors on the emulation
 * thread go through postDisconnectMessage, which leaves the toast and the teardown to
 * onHandleMessage.
 */
package com.dormevex.network;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.dormevex.common.EmuActivity;
import com.dormevex.common.EmuPreferences;
import com.dormevex.common.SaveFileName;
import com.dormevex.engine.EmuEngine;
import com.dormevex.johnsnes.R;

public class NetEmuActivity extends EmuActivity {
	/**
	 * Posted through mHandler by the sync and disconnect code, so that the dialog, toast and
	 * teardown happen in onHandleMessage.
	 */
	private static final int HANDLER_ID_NET_DISCONNECTED = 20200;
	private static final int HANDLER_ID_NET_START_SYNC = 20201;
	private static final int HANDLER_ID_NET_FINISH_SYNC = 20202;

	/**
	 * Default for the sync-frequency preference; the value reaches EmuNetwork through init and
	 * setSyncFreq.
	 */
	public static final int DEF_SYNC_FREQ = 5;
	public static final int PREF_SYNC_FREQ = R.string.pref_key_network_sync_freq;	
	
	private NetworkConnect mNetworkConnect;
	private EmuNetwork mNetwork;
	private ProgressDialog mProgressDlg;
	/**
	 * Set by shutdownNetwork and cleared when a search or connection starts; the sync loops and
	 * syncFrame check it to give up waiting.
	 */
	private boolean mNetStop;
	private int mNetSyncFreq;

	public NetEmuActivity() {
		mNetworkConnect = null;
		mNetwork = null;
		mProgressDlg = null;
		mNetStop = false;
		mNetSyncFreq = DEF_SYNC_FREQ;
	}

	/**
	 * The menu is rebuilt each time. While connected it hides netplay, fast forward and cheats;
	 * otherwise it hides disconnect.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		this.getMenuInflater().inflate(R.menu.main_net, menu);
		menu.findItem(R.id.menu_main_cheat).setVisible(mEnableCheat);
		if (mNetwork.isConnected()) {
			menu.findItem(R.id.menu_main_netplay).setVisible(false);
			menu.findItem(R.id.menu_main_fastforward).setVisible(false);
			menu.findItem(R.id.menu_main_cheat).setVisible(false);
		}
		else {
			menu.findItem(R.id.menu_main_netdisconnect).setVisible(false);
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item))
			return true;

		switch (item.getItemId()) {
		case R.id.menu_main_netplay:
			// Netplay is refused while any cheat code is enabled; see isEnableCheat.
			if (isEnableCheat())
				Toast.makeText(this, R.string.msg_net_error_cheat, Toast.LENGTH_SHORT).show();
			else
				showNetPlaySelectDlg();
			break;
		case R.id.menu_main_netdisconnect:
			shutdownNetwork();
			break;
		default:
			return false;
		}
		return true;
	}

	protected void onHandleMessage(Message msg) {
		switch (msg.what) {
		case NetworkConnect.HANDLER_ID_CONNECT_SUCCESS:	// connected
			mNetStop = false;
			// If init fails, the connection is torn down just as for a lost link.
			if (!mNetwork.init(mNetworkConnect.isServer(), mNetworkConnect.getRecvSocket(),
				mNetworkConnect.getSendSocket(), mNetworkConnect.getLocalAddress(),
				mNetworkConnect.getRemoteAddress(), mNetworkConnect.getRemotePort(), mNetSyncFreq)) {
				showNetErrorToast(R.string.msg_net_connection_fail);
				shutdownNetwork();
				super.onHandleMessage(msg);
				break;
			}
			// Speed is reset to normal because setSpeed refuses changes while connected.
			mFrameSkipHelper.setSpeed(1.0f);
			// the server sends the sync data, the client receives it
			mNetwork.setState(mNetworkConnect.isServer() ? EmuNetwork.STATE_SYNC_SERVER : EmuNetwork.STATE_PAUSE, false);
			super.onHandleMessage(msg);
			break;
		case NetworkConnect.HANDLER_ID_CONNECT_FAIL:	// connection failed
			// No toast if the attempt reports that it was canceled.
			if (!mNetworkConnect.isCanceled())
				Toast.makeText(this, R.string.msg_net_connection_fail, Toast.LENGTH_SHORT).show();
			shutdownNetwork();
			super.onHandleMessage(msg);
			break;
		case NetworkConnect.HANDLER_ID_CONNECT_ADDRESS_DETECT:	// connection status updated
			mProgressDlg.setMessage(createConnectionMessage(mNetworkConnect.isServer()));
			super.onHandleMessage(msg);
			break;
		case HANDLER_ID_NET_DISCONNECTED:
			showNetErrorToast(R.string.msg_net_disconnected);
			shutdownNetwork();
			super.onHandleMessage(msg);
			break;
		// The sync loops wait until this dialog is showing and the activity has lost window focus
		// before they exchange data.
		case HANDLER_ID_NET_START_SYNC:
			pauseEmulation();
			mProgressDlg.setMessage(createSyncMessage());
			mProgressDlg.show();
			super.onHandleMessage(msg);
			break;
		case HANDLER_ID_NET_FINISH_SYNC:
			mProgressDlg.dismiss();
			super.onHandleMessage(msg);
			break;
		default:
			super.onHandleMessage(msg);
			break;
		}
	}

	protected void createControls() {
		super.createControls();
		mNetworkConnect = new NetworkConnect(this, mHandler, "John SNES");
		mNetwork = new EmuNetwork(this, "John SNES");
		mProgressDlg = new ProgressDialog(this);
		// Back cannot dismiss the dialog; its cancel button shuts the network down instead.
		mProgressDlg.setCancelable(false);
		mProgressDlg.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.button_cancel),
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				shutdownNetwork();
			}
		});
	}

	protected void destroyControls() {
		super.destroyControls();
		mNetworkConnect = null;
		mNetwork = null;
	}

	public void onDestroy() {
		shutdownNetwork();
		super.onDestroy();
	}

	/**
	 * Both objects are stopped first so that blocked loops exit. sendBye checks isConnected, so it
	 * must run before uninit ends the connection.
	 */
	private void shutdownNetwork() {
		mNetStop = true;
		mNetworkConnect.stop();
		mNetwork.stop();
		sendBye();
		mNetwork.uninit();
		mNetworkConnect.closeSocket();
		mProgressDlg.dismiss();
	}

	private void showNetPlaySelectDlg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_main_netplay);
		builder.setNegativeButton(R.string.button_cancel, null);
		String[] items = {getString(R.string.title_net_player1),
			getString(R.string.title_net_player2)
		};
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The first item, player 1, takes the server role.
				findRemoteDevice(which == 0);
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private String createConnectionMessage(boolean isServer) {
		return String.format(getString(isServer ? R.string.msg_net_connect_player1 :
			R.string.msg_net_connect_player2),
			mNetworkConnect.getLocalAddress() == null ? "" :
			mNetworkConnect.getLocalAddress().getHostAddress());
	}

	private String createSyncMessage() {
		return String.format(getString(mNetwork.getState() == EmuNetwork.STATE_SYNC_SERVER ?
			R.string.msg_net_send_data : R.string.msg_net_receive_data),
			mNetwork.getLocalAddress().getHostAddress(),
			mNetwork.getRemoteAddress().getHostAddress());
	}

	private void findRemoteDevice(boolean isServer) {
		// Does nothing unless a ROM is open.
		if (!EmuEngine.isOpened())
			return;
		mNetStop = false;
		int romCRC32 = EmuEngine.getROMCRC();
		mProgressDlg.setMessage(createConnectionMessage(isServer));
		if (isServer) {
			mProgressDlg.show();
			mNetworkConnect.startServer(romCRC32);
		}
		else {
			mProgressDlg.show();
			mNetworkConnect.startClient(romCRC32);
		}
	}

	/**
	 * Does nothing if not connected. Otherwise it pauses emulation and runs mNetwork.sendBye on a
	 * worker thread, then waits for that thread, so the send happens off the calling thread but
	 * the caller still blocks until it is done.
	 */
	private void sendBye() {
		if (!mNetwork.isConnected())
			return;
		pauseEmulation();
		Thread sendByeThread = new Thread(new Runnable() {
			public void run() {
				mNetwork.sendBye();
			}
		});
		sendByeThread.start();
		try {
			sendByeThread.join();
		}
		catch (InterruptedException e) {
		}
	}

	private void showNetErrorToast(int stringId) {
		// Maps the last error to a second line; ERROR_DISCONNECTED with msg_net_disconnected gives
		// two lines. A canceled error shows nothing. After a local stop, or for an unlisted error,
		// only the base message is shown.
		int errorStringId = 0;
		switch (mNetwork.getLastError()) {
		case EmuNetwork.ERROR_CANCELED:
			return;
		case EmuNetwork.ERROR_INVALID_COMMAND:
		case EmuNetwork.ERROR_IOERROR:
			errorStringId = R.string.msg_net_error_ioerror;
			break;
		case EmuNetwork.ERROR_DISCONNECTED:
			errorStringId = R.string.msg_net_error_disconnected_by_peer;
			break;
		case EmuNetwork.ERROR_MISMATCH_VERSION:
			errorStringId = R.string.msg_net_error_mismatch_version;
			break;
		}
		if (mNetStop || errorStringId == 0)
			Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(this, getString(stringId) + "\n" + getString(errorStringId),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Server side of a resync. First it waits for the dialog, the loss of focus and a synced
	 * thread state. It then sends state notices until the peer reports sync-client. If the peer
	 * also reports sync-server and this side is not the server, this side becomes the client
	 * instead. The finally block always dismisses the dialog.
	 */
	private boolean sendSyncData() {
		try {
			mHandler.sendEmptyMessage(HANDLER_ID_NET_START_SYNC);
			while (!mProgressDlg.isShowing() || hasWindowFocus() || !isSyncedThreadState()) {
				if (mNetStop)
					return false;
				syncThreadState();
				Thread.yield();
			}

			boolean isRun = true;
			while (isRun) {
				syncThreadState();
				if (mNetStop)
					return false;
				if (!mNetwork.sendNotifyState())
					return false;
				switch (mNetwork.receiveCommandBlocking(EmuNetwork.STATE_SYNC_SERVER, EmuNetwork.TIMEOUT_LONG)) {
				case EmuNetwork.CMD_ID_ERROR:
				case EmuNetwork.CMD_ID_BYE:
					return false;
				case EmuNetwork.CMD_ID_NOTIFYSTATE:
					switch (mNetwork.getRemoteState()) {
					case EmuNetwork.STATE_SYNC_CLIENT:
						isRun = false;
						break;
					case EmuNetwork.STATE_SYNC_SERVER:
						if (!mNetwork.isServer()) {
							mNetwork.setState(EmuNetwork.STATE_SYNC_CLIENT, false);
							return true;
						}
						break;
					}
					break;
				}
			}
			// Saving and then reloading the auto state puts the local emulator in the state held
			// in the file that is sent.
			resetCheat();
			mSaveAutoState = true;
			saveAutoState();
			loadAutoState();
			String autoSaveStatePath = SaveFileName.getAutoSaveStatePath(
				EmuEngine.getROMFullPath());
			if (!mNetwork.sendStateFile(autoSaveStatePath))
				return false;

			// After switching to pause, waits for the peer's next state notice before returning
			// true.
			if (!mNetwork.setState(EmuNetwork.STATE_PAUSE, true))
				return false;
			while (!mNetStop) {
				switch (mNetwork.receiveCommandBlocking(EmuNetwork.STATE_SYNC_SERVER, EmuNetwork.TIMEOUT_LONG)) {
				case EmuNetwork.CMD_ID_ERROR:
				case EmuNetwork.CMD_ID_BYE:
					return false;
				case EmuNetwork.CMD_ID_NOTIFYSTATE:
					return true;
				}
			}
			return false;
		}
		finally {
			mHandler.sendEmptyMessage(HANDLER_ID_NET_FINISH_SYNC);
		}
	}

	/**
	 * Client side of a resync. It uses the same wait, then handles state files and cheat changes
	 * until the server reports pause or run, and then pauses to match.
	 */
	private boolean receiveSyncData() {
		try {
			mHandler.sendEmptyMessage(HANDLER_ID_NET_START_SYNC);
			for (;;) {
				if (mProgressDlg.isShowing() && !hasWindowFocus() && isSyncedThreadState())
					break;
				if (mNetStop)
					return false;
				syncThreadState();
				Thread.yield();
			}

			if (!mNetwork.sendNotifyState())
				return false;
			for (;;) {
				syncThreadState();
				if (mNetStop)
					return false;
				switch (mNetwork.receiveCommandBlocking(EmuNetwork.STATE_SYNC_CLIENT, EmuNetwork.TIMEOUT_LONG)) {
				case EmuNetwork.CMD_ID_ERROR:
				case EmuNetwork.CMD_ID_BYE:
					return false;
				case EmuNetwork.CMD_ID_NOTIFYSTATE:
					switch (mNetwork.getRemoteState()) {
					case EmuNetwork.STATE_PAUSE:
					case EmuNetwork.STATE_RUN:
						return mNetwork.setState(EmuNetwork.STATE_PAUSE, true);
					}
					break;
				case EmuNetwork.CMD_ID_LOADSTATE:	// state file received
					if (!EmuEngine.loadState(mNetwork.getStatePath()))
						return false;
					break;
				case EmuNetwork.CMD_ID_LOADCHEAT:
				case EmuNetwork.CMD_ID_ENABLE_CHEAT:
				case EmuNetwork.CMD_ID_DISABLE_CHEAT:	// cheat list changed
					resetCheat();
					break;
				}
			}
		}
		finally {
			mHandler.sendEmptyMessage(HANDLER_ID_NET_FINISH_SYNC);
		}
	}

	/**
	 * Runs on the emulation thread. It sends bye and uninits here, then asks onHandleMessage to
	 * show the toast and finish the teardown.
	 */
	private void postDisconnectMessage() {
		mNetwork.sendBye();
		mNetwork.uninit();
		mHandler.sendEmptyMessage(HANDLER_ID_NET_DISCONNECTED);
		Thread.yield();
	}

	/**
	 * Returns true even if the sync failed, so the emulation thread keeps going; the frame count
	 * restarts either way.
	 */
	private boolean emulateFrameNetPlaySyncServer() {
		if (!sendSyncData())
			postDisconnectMessage();
		mNetwork.resetFrameCount();
		return true;
	}

	private boolean emulateFrameNetPlaySyncClient() {
		if (!receiveSyncData())
			postDisconnectMessage();
		mNetwork.resetFrameCount();
		return true;
	}

	/**
	 * A local pause or resume detected by syncThreadState is sent to the peer as run or pause.
	 * Otherwise the frame is redrawn if not paused, and the peer is polled; if the peer enters
	 * sync-server, this side becomes the client.
	 */
	private boolean emulateFrameNetPlayPause() {
		if (syncThreadState()) {
			if (!mNetwork.setState(!mPaused ? EmuNetwork.STATE_RUN : EmuNetwork.STATE_PAUSE, true))
				postDisconnectMessage();
			return true;
		}
		if (!mPaused)
			mView.requestDrawFrame();

		int replyId = mNetwork.receiveCommandInPause();
		switch (replyId) {
		case EmuNetwork.CMD_ID_ERROR:
		case EmuNetwork.CMD_ID_BYE:
			postDisconnectMessage();
			break;
		case EmuNetwork.CMD_ID_NOTIFYSTATE:
			if (mNetwork.getRemoteState() == EmuNetwork.STATE_SYNC_SERVER)
				mNetwork.setState(EmuNetwork.STATE_SYNC_CLIENT, false);
			break;
		}
		return true;
	}

	private boolean emulateFrameNetPlayRun() {
		if (syncThreadState()) {
			if (!mNetwork.setState(!mPaused ? EmuNetwork.STATE_RUN : EmuNetwork.STATE_PAUSE, true))
				postDisconnectMessage();
			return true;
		}
		// While paused locally, sleeps 10 ms instead of stepping a frame.
		if (mPaused) {
			mFrameSkipHelper.sleep(10);
			return true;
		}

		// SYNC FRAME
		if (!syncFrame(mView.getKeyState() | mKeyPad.getKeyState()))
			return true;

		// EMULATE FRAME
		mFrameSkipHelper.notifyStartFrame();
		// Steps the frame with the key state from mNetwork; a negative result stops the thread.
		int threadState = doFrame(mNetwork.getKeyState());
		mFrameSkipHelper.notifyEndFrame(threadState);
		mNetwork.incrementFrameCount();
		return threadState < 0 ? false : true;
	}

	/**
	 * A nonzero sync count just sends a keyless sync and returns. At 0 it sends this frame's keys
	 * and waits until the local and remote frame counts match.
	 */
	private boolean syncFrame(int keyState) {
		if (mNetwork.getSyncCount() != 0) {
			if (!mNetwork.sendFrameSync()) {
				postDisconnectMessage();
				return false;
			}
			return true;
		}

		if (!mNetwork.sendFrameSync(keyState)) {
			postDisconnectMessage();
			return false;
		}
		long startTime = System.currentTimeMillis();
		while (mNetwork.getLocalFrameCount() != mNetwork.getRemoteFrameCount()) {
			if (!isSyncedThreadState() || mNetStop)
				return false;

			// check timeout
			if (mNetwork.isServer()) {
				// Only the server times out; it then switches to sync-server to resync rather than
				// disconnect.
				long timeout = EmuNetwork.TIMEOUT_SHORT;
				if (System.currentTimeMillis() - startTime > timeout) {
					mNetwork.setState(EmuNetwork.STATE_SYNC_SERVER, false);
					return false;
				}
			}

			int replyId = mNetwork.receiveCommandInRun();
			switch (replyId) {
			case EmuNetwork.CMD_ID_ERROR:
			case EmuNetwork.CMD_ID_BYE:
				// break falls through to the disconnect below the switch, while continue keeps
				// waiting; a timeout resends the keys.
				break;
			case EmuNetwork.CMD_ID_TIMEOUT:
				if (!mNetwork.sendFrameSync(keyState))
					break;
				continue;
			case EmuNetwork.CMD_ID_NOTIFYSTATE:
				if (mNetwork.getRemoteState() == EmuNetwork.STATE_SYNC_SERVER)
					mNetwork.setState(EmuNetwork.STATE_SYNC_CLIENT, false);
				return false;
			default:
				continue;
			}

			postDisconnectMessage();
			return false;
		}
		return true;
	}

	public void onEmuThreadStart() {
		super.onEmuThreadStart();
		if (mNetwork.isConnected()) {
			// A pending sync state is left alone; otherwise the current run or pause state is sent
			// to the peer.
			boolean commitState = true;
			switch (mNetwork.getState()) {
			case EmuNetwork.STATE_SYNC_SERVER:
			case EmuNetwork.STATE_SYNC_CLIENT:
				commitState = false;
			}
			if (commitState) {
				if (!mNetwork.setState(!mPaused ? EmuNetwork.STATE_RUN : EmuNetwork.STATE_PAUSE, true))
					postDisconnectMessage();
			}
		}
	}

	public boolean emulateFrame() {
		if (mNetwork.isConnected()) {
			boolean threadState = false;
			// An unlisted state returns false.
			switch (mNetwork.getState()) {
			case EmuNetwork.STATE_PAUSE:
				threadState = emulateFrameNetPlayPause();
				break;
			case EmuNetwork.STATE_RUN:
				threadState = emulateFrameNetPlayRun();
				break;
			case EmuNetwork.STATE_SYNC_SERVER:
				threadState = emulateFrameNetPlaySyncServer();
				break;
			case EmuNetwork.STATE_SYNC_CLIENT:
				threadState = emulateFrameNetPlaySyncClient();
				break;
			}
			return threadState;
		}

		return super.emulateFrame();
	}

	protected void resetEmulation() {
		super.resetEmulation();
		// Reset, state loads and cheat edits all change local game state, so a connected session
		// is set to sync-server.
		if (mNetwork.isConnected())
			mNetwork.setState(EmuNetwork.STATE_SYNC_SERVER, false);
	}

	protected boolean onLoadState(String filePath, int index) {
		if (!super.onLoadState(filePath, index))
			return false;
		if (mNetwork.isConnected())
			mNetwork.setState(EmuNetwork.STATE_SYNC_SERVER, false);
		return true;
	}

	protected void onCheatListActivityResult(int requestCode, Intent data) {
		super.onCheatListActivityResult(requestCode, data);
		if (mNetwork.isConnected())
			mNetwork.setState(EmuNetwork.STATE_SYNC_SERVER, false);
	}

	public void setSpeed(float scale) {
		if (mNetwork.isConnected())
			Toast.makeText(this, R.string.msg_net_set_speed, Toast.LENGTH_SHORT).show();
		else
			super.setSpeed(scale);
	}

	protected void resetCheat() {
		// While connected, cheats are reloaded for the ROM with init's second argument false
		// instead of the base reset.
		if (mNetwork.isConnected()) {
			mCheat.uninit(true);
			mCheat.init(EmuEngine.getROMFullPath(), false);
		}
		else {
			super.resetCheat();
		}
	}

	protected void loadPreferences() {
		super.loadPreferences();
		mNetSyncFreq = EmuPreferences.getInt(this, R.string.pref_key_network_sync_freq, DEF_SYNC_FREQ);
		// Acts only when the value changed, and forces a resync only on the server.
		if (mNetwork.getSyncFreq() != mNetSyncFreq) {
			mNetwork.setSyncFreq(mNetSyncFreq);
			if (mNetwork.isConnected() && mNetwork.isServer())
				mNetwork.setState(EmuNetwork.STATE_SYNC_SERVER, false);
		}
	}

	public static void setDefaultPreferences(Context context) {
		EmuActivity.setDefaultPreferences(context);
		EmuPreferences.setDefInt(context, R.string.pref_key_network_sync_freq, DEF_SYNC_FREQ);
	}

	/**
	 * False if cheats are disabled or none is enabled; an empty list also gives false.
	 */
	private boolean isEnableCheat() {
		if (!mEnableCheat)
			return false;
		for (int i = 0; i < mCheat.getCount(); i++) {
			if (mCheat.getCheatCode(i).enabled)
				return true;
		}
		return false;
	}

}
