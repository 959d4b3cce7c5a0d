/*
 * Robolectric tests of network play between two ends in one process. In the main tests the real
 * game screen is player 1, and a single background thread drives an EmuNetwork as player 2,
 * following the steps of the net game screen. The shadow sends every Wi-Fi and broadcast lookup to
 * loopback, so discovery and sockets stay on this machine. The test thread pumps the main looper
 * in polling loops (pumpUntil, awaitToast, joinAsPlayer2) while player 2 blocks in network reads
 * on the pool thread. Each connection and network end is kept in a list so tearDown can close it
 * even when an assertion fails.
 */
package com.dormevex.network;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.PopupMenu;

import com.dormevex.common.EmuCheat;
import com.dormevex.common.SaveFileName;
import com.dormevex.engine.EmuEngine;
import com.dormevex.johnsnes.MainActivity;
import com.dormevex.johnsnes.R;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Player 1 is the real game screen (MainActivity); player 2 is the network layer driven by the
 * test the way NetEmuActivity drives it (the stand-in core is one per process). The Wi-Fi
 * interface the code looks up is pointed at loopback: 127.0.0.1, broadcast 127.255.255.255.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetPlayTest.ShadowLoopbackWifi.class)
public class NetPlayTest {
	/**
	 * Replaces only NetworkConnect's two address lookups; everything else in that class runs
	 * unchanged.
	 */
	@Implements(value = NetworkConnect.class, isInAndroidSdk = false)
	public static class ShadowLoopbackWifi {
		static volatile Thread lookedUpOn;	// the connect thread, which looks the address up first
		@Implementation
		protected InetAddress getWiFiAddress() throws Exception {
			// Recorded before returning, so a non-null value proves the search thread has reached
			// the lookup; the cancel case waits on this.
			lookedUpOn = Thread.currentThread();
			return InetAddress.getByName("127.0.0.1");
		}
		@Implementation
		protected InetAddress getBroadcastAddress() throws Exception { return InetAddress.getByName("127.255.255.255"); }
	}

	/**
	 * Player 2's pad-1 key; the merged frames are expected to hold 0x80 << 12 = 0x80000.
	 */
	private static final int RIGHT = 0x80;
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * One thread, so player 2's blocking calls run off the test thread while the main looper keeps
	 * being idled; shutdownNow in tearDown interrupts a task left running.
	 */
	private final ExecutorService pool = Executors.newSingleThreadExecutor();
	/**
	 * Filled by a handler on the main looper, so messages arrive only while the test thread runs
	 * idle().
	 */
	private final List<Integer> peerMsgs = new ArrayList<>();
	private final List<NetworkConnect> connects = new ArrayList<>();
	private final List<EmuNetwork> nets = new ArrayList<>();
	private ActivityController<MainActivity> ac;

	/**
	 * Closes player 2 before player 1, and sends the user's disconnect before destroying the game,
	 * so no thread stays blocked on a socket or in a sync.
	 */
	@After
	public void tearDown() {
		for (EmuNetwork n : nets) n.uninit();
		for (NetworkConnect c : connects) { c.stop(); c.closeSocket(); }
		if (ac != null) {
			// the user's disconnect first, so an emulation thread waiting in a sync lets go
			shadowOf(ac.get()).clickMenuItem(R.id.menu_main_netdisconnect);
			idle();
			ac.pause().stop().destroy();
		}
		pool.shutdownNow();
	}

	/**
	 * Builds a fresh ROM and opens it on the game screen as the ROM list would, with AutoLoad off;
	 * window focus is given so emulation runs.
	 */
	private MainActivity startGame(String name, boolean withCheat) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		SaveFileName.makeDirs();
		File rom = tmp.newFile(name);	// save files live in one folder for all tests
		byte[] data = new byte[65536];
		// Only bytes 0x8000 through 0xFFFF (32768 bytes) are set; the first half stays zero.
		Arrays.fill(data, 0x8000, 0x10000, (byte) 0x5a);
		Files.write(rom.toPath(), data);
		if (withCheat) {
			EmuCheat cheat = new EmuCheat();
			cheat.init(rom.getPath(), false);
			// An enabled cheat saved for this ROM makes the net play menu refuse to start.
			cheat.add("x", "7E0010:05", true);
			cheat.saveFile();
		}
		// Stored as the string "3"; player 2 later expects getSyncFreq() to report 3 after the
		// sync request.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString(RuntimeEnvironment.getApplication().getString(R.string.pref_key_network_sync_freq), "3").commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra("Path", rom.getPath());
		intent.putExtra("AutoLoad", false);
		ac = Robolectric.buildActivity(MainActivity.class, intent).setup();
		ac.windowFocusChanged(true);
		idle();
		assertTrue(EmuEngine.isOpened());
		return ac.get();
	}

	private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** Pumps the UI thread like the system would: the sync dialog takes the focus, its end gives it back. */
	private <T> T pumpUntil(Future<T> f, long ms) throws Exception {
		long t = System.currentTimeMillis();
		while (!f.isDone() && System.currentTimeMillis() - t < ms) {
			idle();
			Dialog d = ShadowDialog.getLatestDialog();
			// Any showing dialog counts as the sync dialog except an AlertDialog with a list view,
			// such as the role chooser.
			boolean syncShown = d != null && d.isShowing() && !(d instanceof AlertDialog && ((AlertDialog) d).getListView() != null);
			// Changes focus only on a mismatch: a showing sync dialog with focus still on the game
			// removes it, and a closed one gives it back.
			if (syncShown == ac.get().hasWindowFocus()) ac.windowFocusChanged(!syncShown);
			Thread.sleep(10);
		}
		// Checked before get(), so a task that never ends fails here instead of blocking get()
		// forever.
		assertTrue("timed out", f.isDone());
		return f.get();
	}

	private String awaitToast(String prefix) throws Exception {
		long t = System.currentTimeMillis();
		String toast = null;
		// Polls for up to 5 seconds; the last toast seen is returned even if it does not match, so
		// the caller's assertEquals shows it.
		while (System.currentTimeMillis() - t < 5000 && (toast == null || !toast.startsWith(prefix))) {
			idle();
			Thread.sleep(10);
			toast = ShadowToast.getTextOfLatestToast();
		}
		return toast;
	}

	private Menu menuOf(MainActivity m) {
		// An empty menu from a PopupMenu; the visibility checks read it as onPrepareOptionsMenu
		// leaves it.
		Menu menu = new PopupMenu(m, m.getWindow().getDecorView()).getMenu();
		m.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Player 2 finds player 1 the way the game screen does, and opens its EmuNetwork end. */
	private EmuNetwork joinAsPlayer2(int crc, long ms) throws Exception {
		// A plain Activity hosts player 2, so only NetworkConnect and EmuNetwork are exercised on
		// that side.
		Activity peer = Robolectric.buildActivity(Activity.class).setup().get();
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override public void handleMessage(Message msg) { peerMsgs.add(msg.what); }
		};
		NetworkConnect nc = new NetworkConnect(peer, h, "John SNES");
		connects.add(nc);
		peerMsgs.clear();
		nc.startClient(crc);
		long t = System.currentTimeMillis();
		// Waits up to ms for the connect-success message; a peer with a different CRC never sends
		// it.
		while (!peerMsgs.contains(NetworkConnect.HANDLER_ID_CONNECT_SUCCESS) && System.currentTimeMillis() - t < ms) {
			idle();
			Thread.sleep(10);
		}
		if (!peerMsgs.contains(NetworkConnect.HANDLER_ID_CONNECT_SUCCESS)) return null;
		EmuNetwork net = new EmuNetwork(peer, "John SNES");
		nets.add(net);
		// Opened with the default sync frequency; player 1's value arrives with its sync request.
		assertTrue(net.init(nc.isServer(), nc.getRecvSocket(), nc.getSendSocket(), nc.getLocalAddress(),
			nc.getRemoteAddress(), nc.getRemotePort(), NetEmuActivity.DEF_SYNC_FREQ));
		// Starts paused, matching awaitRemoteState's use of receiveCommandInPause.
		net.setState(EmuNetwork.STATE_PAUSE, false);
		return net;
	}

	/** Waits (as player 2's emulation loop does) for a state notice from player 1. */
	private static void awaitRemoteState(EmuNetwork net, int state) {
		long t = System.currentTimeMillis();
		while (System.currentTimeMillis() - t < 10000) {
			int cmd = net.receiveCommandInPause();
			// An error or bye at any point fails at once instead of waiting out the 10 seconds.
			assertTrue("cmd " + cmd + " error " + net.getLastError(), cmd != EmuNetwork.CMD_ID_ERROR && cmd != EmuNetwork.CMD_ID_BYE);
			if (cmd == EmuNetwork.CMD_ID_NOTIFYSTATE && net.getRemoteState() == state) return;
		}
		fail("no state " + state);
	}

	/** NetEmuActivity.syncFrame on player 2's side. */
	private static void syncFrame(EmuNetwork net, int key) {
		// While the sync count is non-zero, a plain sync is sent and no wait is made.
		if (net.getSyncCount() != 0) { assertTrue(net.sendFrameSync()); return; }
		assertTrue(net.sendFrameSync(key));
		long t = System.currentTimeMillis();
		// Loops until both frame counts match; a timeout resends the key, and any command other
		// than a frame sync fails.
		while (net.getLocalFrameCount() != net.getRemoteFrameCount()) {
			assertTrue("frame sync timed out", System.currentTimeMillis() - t < 5000);
			int cmd = net.receiveCommandInRun();
			if (cmd == EmuNetwork.CMD_ID_TIMEOUT) assertTrue(net.sendFrameSync(key));
			else assertEquals(EmuNetwork.CMD_ID_FRAMESYNC, cmd);
		}
	}

	@Test
	public void player2JoinsGetsTheStateRunsMergedFramesAndLeaves() throws Exception {
		final MainActivity m = startGame("a.sfc", false);
		assertFalse(menuOf(m).findItem(R.id.menu_main_netdisconnect).isVisible());
		shadowOf(m).clickMenuItem(R.id.menu_main_netplay);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);	// player 1
		final EmuNetwork net = joinAsPlayer2(EmuEngine.getROMCRC(), 5000);
		assertNotNull("player 2 never found player 1", net);
		idle();

		// while connected: net play, speed and cheats are off the menu, a speed change is refused
		Menu menu = menuOf(m);
		assertFalse(menu.findItem(R.id.menu_main_netplay).isVisible());
		assertFalse(menu.findItem(R.id.menu_main_fastforward).isVisible());
		assertFalse(menu.findItem(R.id.menu_main_cheat).isVisible());
		assertTrue(menu.findItem(R.id.menu_main_netdisconnect).isVisible());
		// A speed change during a connection only shows the refusal toast.
		m.setSpeed(4.0f);
		assertEquals(m.getString(R.string.msg_net_set_speed), ShadowToast.getTextOfLatestToast());

		final String autoState = SaveFileName.getAutoSaveStatePath(EmuEngine.getROMFullPath());
		int[] keys = pumpUntil(pool.submit(new Callable<int[]>() {
			public int[] call() throws Exception {
				// player 1 asks for a sync; its sync frequency comes along
				awaitRemoteState(net, EmuNetwork.STATE_SYNC_SERVER);
				assertEquals(3, net.getSyncFreq());
				net.setState(EmuNetwork.STATE_SYNC_CLIENT, false);
				assertTrue(net.sendNotifyState());
				byte[] got = null;
				for (;;) {
					int cmd = net.receiveCommandBlocking(EmuNetwork.STATE_SYNC_CLIENT, EmuNetwork.TIMEOUT_LONG);
					assertTrue("error " + net.getLastError(), cmd != EmuNetwork.CMD_ID_ERROR && cmd != EmuNetwork.CMD_ID_BYE);
					if (cmd == EmuNetwork.CMD_ID_LOADSTATE) {
						got = Files.readAllBytes(new File(net.getStatePath()).toPath());
						// The state player 2 receives must equal player 1's auto-save state file
						// byte for byte.
						assertArrayEquals(Files.readAllBytes(new File(autoState).toPath()), got);
					}
					if (cmd == EmuNetwork.CMD_ID_NOTIFYSTATE && net.getRemoteState() == EmuNetwork.STATE_PAUSE) break;
				}
				assertNotNull("no state file", got);
				assertTrue(net.setState(EmuNetwork.STATE_PAUSE, true));
				// Reset after the sync so both ends count frames from the same point.
				net.resetFrameCount();
				awaitRemoteState(net, EmuNetwork.STATE_RUN);
				assertTrue(net.setState(EmuNetwork.STATE_RUN, true));
				assertEquals(EmuNetwork.STATE_RUN, net.getState());
				int[] merged = new int[7];
				for (int f = 0; f < merged.length; f++) {
					syncFrame(net, RIGHT);
					merged[f] = net.getKeyState();
					net.incrementFrameCount();
				}
				return merged;
			}
		}), 30000);
		for (int k : keys)	// player 2's pad-1 RIGHT, moved to pad 2, ORed with player 1's keys (none)
			assertEquals(RIGHT << 12, k);

		// a reset on player 1 resyncs; player 2 then leaves with a bye that player 1 reports
		ac.windowFocusChanged(false);
		shadowOf(m).clickMenuItem(R.id.menu_main_reset);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pumpUntil(pool.submit(new Callable<Void>() {
			public Void call() {
				awaitRemoteState(net, EmuNetwork.STATE_SYNC_SERVER);
				assertTrue(net.sendBye());
				return null;
			}
		}), 15000);
		// The disconnect toast carries the peer's reason on a second line.
		assertEquals(m.getString(R.string.msg_net_disconnected) + "\n"
			+ m.getString(R.string.msg_net_error_disconnected_by_peer), awaitToast(m.getString(R.string.msg_net_disconnected)));
		assertTrue(menuOf(m).findItem(R.id.menu_main_netplay).isVisible());
	}

	@Test
	public void netPlayRefusesCheatsAnotherGameAndAnotherVersion() throws Exception {
		final MainActivity m = startGame("b.sfc", true);
		shadowOf(m).clickMenuItem(R.id.menu_main_netplay);
		assertEquals(m.getString(R.string.msg_net_error_cheat), ShadowToast.getTextOfLatestToast());
		// With cheats on, the role chooser never opens.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// cheats off in the settings; back from them the game screen hosts
		PreferenceManager.getDefaultSharedPreferences(m).edit()
			.putBoolean(m.getString(R.string.pref_key_other_enable_cheat), false).commit();
		// Pause and resume make the screen read the changed setting, as on return from the
		// settings.
		ac.pause().resume();
		ac.windowFocusChanged(true);
		idle();

		// a join cancelled while it looks for player 1 ends its thread quietly
		ShadowLoopbackWifi.lookedUpOn = null;
		shadowOf(m).clickMenuItem(R.id.menu_main_netplay);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);	// player 2
		Dialog looking = ShadowDialog.getLatestDialog();	// shown, then a moment to reach the listening loop
		// Idles until the progress dialog shows, the search thread has done its lookup, and at
		// least 300 ms have passed.
		for (long t = System.currentTimeMillis(); !((ProgressDialog) looking).isShowing()
				|| ShadowLoopbackWifi.lookedUpOn == null || System.currentTimeMillis() - t < 300; Thread.sleep(10)) idle();
		Thread search = ShadowLoopbackWifi.lookedUpOn;
		final List<Throwable> escaped = new ArrayList<>();
		// Any exception thrown on the search thread is caught here; the list must stay empty after
		// the cancel.
		search.setUncaughtExceptionHandler((thread, e) -> escaped.add(e));
		((ProgressDialog) looking).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		search.join(5000);
		idle();
		assertFalse(search.isAlive());
		assertEquals(new ArrayList<Throwable>(), escaped);
		assertFalse(looking.isShowing());

		shadowOf(m).clickMenuItem(R.id.menu_main_netplay);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);	// player 1

		// a peer running another game is never matched
		assertNull(joinAsPlayer2(EmuEngine.getROMCRC() ^ 0x1234, 2500));
		// Stops the unmatched client so it does not keep searching during the next join.
		connects.get(0).stop();
		idle();
		assertFalse(menuOf(m).findItem(R.id.menu_main_netdisconnect).isVisible());

		// a peer of another app version is refused with its message, and told so by a bye
		android.content.pm.PackageInfo info = shadowOf(m.getPackageManager())
			.getInternalMutablePackageInfo(m.getPackageName());
		// The installed versionCode is raised by one before the next join; a version-mismatch
		// toast and a bye to player 2 are then expected.
		info.versionCode = info.versionCode + 1;
		final EmuNetwork net = joinAsPlayer2(EmuEngine.getROMCRC(), 5000);
		assertNotNull(net);
		assertTrue(net.setState(EmuNetwork.STATE_RUN, true));
		pumpUntil(pool.submit(new Callable<Void>() {
			public Void call() {
				long t = System.currentTimeMillis();
				while (net.receiveCommandInPause() != EmuNetwork.CMD_ID_BYE)
					assertTrue("no bye", System.currentTimeMillis() - t < 10000);
				// Receiving a bye leaves ERROR_DISCONNECTED as player 2's last error.
				assertEquals(EmuNetwork.ERROR_DISCONNECTED, net.getLastError());
				return null;
			}
		}), 15000);
		assertEquals(m.getString(R.string.msg_net_disconnected) + "\n"
			+ m.getString(R.string.msg_net_error_mismatch_version), awaitToast(m.getString(R.string.msg_net_disconnected)));
		assertFalse(menuOf(m).findItem(R.id.menu_main_netdisconnect).isVisible());
	}

	@Test
	public void fileTransferWaitsForALateListenerAndOutlastsAPausingSender() throws Exception {
		int port;
		// Port 0 finds a free port; the probe is closed so the sender can bind it later.
		try (java.net.ServerSocket probe = new java.net.ServerSocket(0)) { port = probe.getLocalPort(); }
		final int listenOn = port;
		// the sender starts listening late, and pauses between its two halves
		Future<?> sender = pool.submit(new Callable<Void>() {
			public Void call() throws Exception {
				// The listener opens 800 ms late, so connect must keep retrying within its 5000 ms
				// limit.
				Thread.sleep(800);
				try (java.net.ServerSocket ss = new java.net.ServerSocket(listenOn); java.net.Socket s = ss.accept()) {
					s.getOutputStream().write(new byte[] { 1, 2 });
					s.getOutputStream().flush();
					// The pause between the halves means receiveFile, asked for 3 bytes, must wait
					// for the last one.
					Thread.sleep(800);
					s.getOutputStream().write(new byte[] { 3 });
				}
				return null;
			}
		});
		FileTransfer ft = new FileTransfer();
		assertTrue(ft.connect(InetAddress.getLoopbackAddress(), port, 5000));
		File got = tmp.newFile();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(got)) {
			assertTrue(ft.receiveFile(out, 3));
		}
		ft.close();
		// Rethrows any failure from the sender thread.
		sender.get();
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(got.toPath()));
	}
}
