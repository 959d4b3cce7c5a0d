/*
 * Runs a two-player link over multicast UDP sockets. A sender and a receiver each wrap one socket
 * and a fixed 128-byte big-endian buffer, and every message begins with PACKET_SYNCCODE and a
 * command id. Callers first call init with both sockets, then exchange state notifications,
 * per-frame key snapshots and file offers, polling with receive methods that dispatch by the
 * current state. Received state, sync frequency, frame snapshots, file paths and errors land in
 * fields that the getters expose. Files move through a FileTransfer whose port is announced in a
 * header datagram, and stop can be called from another thread to cancel blocking loops and an
 * active transfer.
 */
package com.dormevex.network;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EmuNetwork {
	public static final int IPTOS_LOWCOST    = 0x02;
	public static final int IPTOS_RELIABILITY= 0x04;
	public static final int IPTOS_THROUGHPUT = 0x08;
	public static final int IPTOS_LOWDELAY   = 0x10;

	public static final int TIMEOUT_INFINITE = 0;
	public static final int TIMEOUT_SHORT = 3000;
	public static final int TIMEOUT_LONG = 15000;
	
	/**
	 * Receive timeout in milliseconds; getCommand returns CMD_ID_TIMEOUT after this long without a
	 * datagram, so polling loops check mStop and their deadline about every 32 ms.
	 */
	private static final int SOCKET_TIMEOUT = 32;
	/**
	 * Every datagram is sent and received at this full size, so each message layout must fit in
	 * 128 bytes.
	 */
	private static final int PACKET_SIZE = 128;
	private static final int PACKET_SYNCCODE = -15182364;

	public static final int STATE_PAUSE = 0;
	public static final int STATE_RUN = 1;
	public static final int STATE_SYNC_SERVER = 2;
	public static final int STATE_SYNC_CLIENT = 3;
	
	public static final int CMD_ID_TIMEOUT = 0;
	public static final int CMD_ID_NOTIFYSTATE = 1;
	public static final int CMD_ID_BYE = 2;
	public static final int CMD_ID_FRAMESYNC = 3;
	
	public static final int CMD_ID_LOADSTATE = 10;
	public static final int CMD_ID_LOADCHEAT = 11;
	public static final int CMD_ID_ENABLE_CHEAT = 12;
	public static final int CMD_ID_DISABLE_CHEAT = 13;
	
	public static final int CMD_ID_ERROR = -1;
	
	/**
	 * Owns the outgoing socket and one reusable buffer; every send method rewrites the buffer from
	 * offset 0, so two sends running at once would mix their bytes.
	 */
	public class EmuSendPacket {
		private MulticastSocket mSocket = null;
		private DatagramPacket mPacket = null;
		private ByteBuffer mBuffer = null;
		
		private boolean init(MulticastSocket socket, InetAddress address, int port) {
			mSocket = socket;
			
			try {
				// A failure to set the traffic class is ignored; sending works without it.
				mSocket.setTrafficClass(IPTOS_LOWDELAY | IPTOS_RELIABILITY);
			} catch(SocketException e) {}
			mBuffer = ByteBuffer.allocate(PACKET_SIZE);
			mBuffer.order(ByteOrder.BIG_ENDIAN);
			// The packet wraps the buffer's backing array, so writing the buffer changes what send
			// transmits. Its length is the whole capacity, so bytes left from an earlier, longer
			// message go out too and the reader ignores them.
			mPacket = new DatagramPacket(mBuffer.array(), mBuffer.capacity(), address, port);
			return true;
		}

		private void uninit() {
			if(mSocket != null) {
				// Clearing the field makes isConnected report false afterwards.
				mSocket.close();
				mSocket = null;
			}
		}
		
		private void send() throws IOException {
			mSocket.send(mPacket);
		}

		/**
		 * Layout after the header is version code, state, sync frequency, name length and name
		 * bytes, which receiveNotifyState reads back in the same order. The fixed fields take 24
		 * bytes, leaving 104 for the name; a longer name makes put throw, which is reported as
		 * ERROR_IOERROR.
		 */
		private boolean sendNotifyState(int state) {
			try {
				byte[] nameBytes = mAppName.getBytes();
				
				((Buffer) mBuffer).position(0);
				mBuffer.putInt(PACKET_SYNCCODE);
				mBuffer.putInt(CMD_ID_NOTIFYSTATE);
				mBuffer.putInt(mVersionCode);
				mBuffer.putInt(state);
				mBuffer.putInt(mSyncFreq);
				mBuffer.putInt(nameBytes.length);
				mBuffer.put(nameBytes, 0, nameBytes.length);
				send();
			} catch(Exception e) {
				writeDebugLog("[sendNotifyState] Exception, " + e.getMessage());
				setLastError(ERROR_IOERROR);
				return false;
			}
			writeDebugLog("[sendNotifyState] send, state=" + state);
			return true;
		}

		/**
		 * Writes the count and then a frame/key pair per entry; with four entries that is 12 + 32
		 * = 44 bytes. The same datagram goes out three times, so the frame arrives if any one copy
		 * does.
		 */
		private boolean sendFrameSync(FrameInformation[] info) {
			try {
				((Buffer) mBuffer).position(0);
				mBuffer.putInt(PACKET_SYNCCODE);
				mBuffer.putInt(CMD_ID_FRAMESYNC);
				mBuffer.putInt(info.length);
				for(int i = 0; i < info.length; i++) {
					mBuffer.putInt(info[i].frame);
					mBuffer.putInt(info[i].key);
					writeDebugLog("[sendFrameSync] send, " + info[i].frame + " / " + info[i].key);
				}
				for(int i = 0; i < 3; i++) {
					send();
				}
			} catch(Exception e) {
				writeDebugLog("[sendFrameSync] Exception, " + e.getMessage());
				setLastError(ERROR_IOERROR);
				return false;
			}
			return true;
		}
		
		private boolean sendEmptyCommand(int id) {
			try {
				((Buffer) mBuffer).position(0);
				mBuffer.putInt(PACKET_SYNCCODE);
				mBuffer.putInt(id);
				send();
			} catch(Exception e) {
				writeDebugLog("[sendEmptyCommand] Exception, " + e.getMessage());
				setLastError(ERROR_IOERROR);
				return false;
			}
			return true;
		}

		private boolean sendIntCommand(int id, int value) {
			try {
				((Buffer) mBuffer).position(0);
				mBuffer.putInt(PACKET_SYNCCODE);
				mBuffer.putInt(id);
				mBuffer.putInt(value);
				send();
			} catch(Exception e) {
				writeDebugLog("[sendIntCommand] Exception, " + e.getMessage());
				setLastError(ERROR_IOERROR);
				return false;
			}
			return true;
		}

		/**
		 * Header for a file offer: command id, the port the receiver must connect to, the size,
		 * and a length-prefixed name, all of which receiveFile reads back.
		 */
		private void sendFileHeader(int id, int port, int fileSize, String fileName) throws IOException {
			((Buffer) mBuffer).position(0);
			mBuffer.putInt(PACKET_SYNCCODE);
			mBuffer.putInt(id);
			mBuffer.putInt(port);
			mBuffer.putInt(fileSize);
			
			// バッファの残りサイズを計算
			int rest = mBuffer.capacity() - mBuffer.position() - 4;
			
			// ファイル名が収まるようにする
			String name = fileName;
			// After four ints the position is 16, so rest is 128 - 16 - 4 = 108 bytes, the 4
			// reserving the name-length field. A longer name loses leading characters one at a
			// time until its encoded bytes fit, keeping the end of the name; for example, a
			// 110-byte name drops its first two single-byte characters.
			int nameLen = name.getBytes().length;
			while(nameLen > rest) {
				name = name.substring(1);
				nameLen = name.getBytes().length;
			}
			mBuffer.putInt(name.getBytes().length);
			mBuffer.put(name.getBytes());
			send();
		}
	}
	
	/**
	 * Owns the incoming socket and buffer. getCommand fills the buffer and leaves its position
	 * after the command id, and the receive methods read the payload from there, so they only make
	 * sense right after the matching getCommand.
	 */
	public class EmuRecvPacket {
		private MulticastSocket mSocket = null;
		private DatagramPacket mPacket = null;
		private ByteBuffer mBuffer = null;
		
		private boolean init(MulticastSocket socket) {
			mSocket = socket;
			mSocket.getLocalAddress();
			try {
				// The short timeout keeps receive from blocking, so callers can poll for stop and
				// deadlines.
				mSocket.setSoTimeout(SOCKET_TIMEOUT);
			} catch(SocketException e) {
				return false;
			}
			mBuffer = ByteBuffer.allocate(PACKET_SIZE);
			mBuffer.order(ByteOrder.BIG_ENDIAN);
			mPacket = new DatagramPacket(mBuffer.array(), mBuffer.capacity());
			return true;
		}

		/**
		 * Besides closing the socket, deletes every file received into the cache directory.
		 */
		private synchronized void uninit() {
			if(mSocket != null) {
				mSocket.close();
				mSocket = null;
			}
			clearCache();
		}
		
		/**
		 * Returns the command id, CMD_ID_TIMEOUT when no datagram arrived within SOCKET_TIMEOUT,
		 * or CMD_ID_ERROR with the last error set for a wrong sync code or any other exception.
		 */
		public int getCommand() {
			try {
				mSocket.receive(mPacket);
            	((Buffer) mBuffer).position(0);
	            int syncode = mBuffer.getInt();
	            if(syncode != PACKET_SYNCCODE) {
	            	setLastError(ERROR_INVALID_COMMAND);
	            	writeDebugLog("[EmuInputStream.getCommand] invalid syncode=" + syncode);
					return CMD_ID_ERROR;
	            }
	            return mBuffer.getInt();
			} catch(SocketTimeoutException e) {
				return CMD_ID_TIMEOUT;
			} catch(Exception e) {
				writeDebugLog("[getCommand] Exception, " + e.getMessage());
				setLastError(ERROR_IOERROR);
				return CMD_ID_ERROR;
			}
		}
		
		/**
		 * Reads the payload that sendNotifyState wrote. A different version code or app name fails
		 * as ERROR_MISMATCH_VERSION, and a name length outside the remaining bytes fails as
		 * ERROR_INVALID_COMMAND. mRemoteState and, on a client, mSyncFreq are updated before the
		 * name checks, even when those later fail.
		 */
		public boolean receiveNotifyState() {
			int version = mBuffer.getInt();
			if(version != mVersionCode) {
				setLastError(ERROR_MISMATCH_VERSION);
				return false;
			}
			mRemoteState = mBuffer.getInt();

			// 新しい同期周期
			int syncfreq = mBuffer.getInt();

			// クライアントモードなら同期周期をサーバーに合わせる
			if(mIsServer == false) {
				// Zero becomes 1 so the modulo in incrementFrameCount never divides by zero.
				if(syncfreq == 0) {
					syncfreq = 1;
				}
				if(mSyncFreq != syncfreq) {
					mSyncFreq = syncfreq;
					writeDebugLog("[receiveNotifyState] change client Synchronization frequency=" + mSyncFreq);
				}
			}

			int len = mBuffer.getInt();
			if(len < 0 || len > mBuffer.remaining()) {
				setLastError(ERROR_INVALID_COMMAND);
				return false;
			}
			// The name is decoded straight from the backing array at the current position, so the
			// length check above keeps it within the 128-byte buffer.
			String name = new String(mBuffer.array(), mBuffer.position(), len);
			if(mAppName.equals(name) == false) {
				setLastError(ERROR_MISMATCH_VERSION);
				return false;
			}
			return true;
		}

		/**
		 * Copies up to FRAMEINFO_COUNT received pairs over the remote table in order; extra pairs
		 * are ignored, and a count of zero or less leaves the table unchanged.
		 */
		public void receiveFrameSync() {
			int count = mBuffer.getInt();
			if(count > mRemoteFrameInfo.length) {
				count = mRemoteFrameInfo.length;
			}
			for(int i = 0; i < count; i++) {
				mRemoteFrameInfo[i].frame = mBuffer.getInt();
				mRemoteFrameInfo[i].key = mBuffer.getInt();
				writeDebugLog("[receiveFrameSync] receive, " + mRemoteFrameInfo[i].frame + " / " + mRemoteFrameInfo[i].key);
			}
		}

		/**
		 * Reads the next int of the current payload; receiveFile calls it three times, for port,
		 * size and name length.
		 */
		private int receiveIntCommand() {
			return mBuffer.getInt();
		}		
	}
	
	public static final int ERROR_NOERROR = 0;
	public static final int ERROR_CANCELED = 1;
	public static final int ERROR_INVALID_COMMAND = 2;
	public static final int ERROR_DISCONNECTED = 3;
	public static final int ERROR_MISMATCH_VERSION = 4;
	public static final int ERROR_IOERROR = 5;
	
	/**
	 * Position within the sync period, advanced by incrementFrameCount and wrapped at mSyncFreq.
	 */
	private int mSyncCount = 0;
	/**
	 * Frames per sync period; the server sets it, and a client takes the server's value from each
	 * state notification.
	 */
	private int mSyncFreq = 5;
	
	private Activity mParent = null;
	private String mAppName = null;
	private int mVersionCode = 0;
	private int mLastError = ERROR_NOERROR;
	private String mCacheDir = null;
	
	/**
	 * Volatile because stop sets it from another thread while a blocking loop reads it.
	 */
	private volatile boolean mStop = false;
	private boolean mIsServer = false;

	private EmuRecvPacket mRecvPacket = new EmuRecvPacket();
	private EmuSendPacket mSendPacket = new EmuSendPacket();
	
	public boolean isServer() { return mIsServer; }
	public int getLastError() { return mLastError; }
	/**
	 * Connected means the sending socket is open; uninit clears it.
	 */
	public boolean isConnected() { return mSendPacket.mSocket != null; }
	
	private int mLocalState = STATE_PAUSE;
	private int mRemoteState = STATE_PAUSE;
	private String mStatePath = null;
	private String mCheatPath = null;
	private boolean mEnableCheat = false;
	private boolean mSendState = false;
	private boolean mSendCheat = false;
	
	private InetAddress mLocalAddress = null;
	private InetAddress mRemoteAddress = null;
	
	public int getLocalState() { return mLocalState; }
	public int getRemoteState() { return mRemoteState; }
	public String getStatePath() { return mStatePath; }
	public String getCheatPath() { return mCheatPath; }
	public boolean getSendState() { return mSendState; }
	public boolean getSendCheat() { return mSendCheat; }
	public boolean getEnableCheat() { return mEnableCheat; }
	public int getSyncFreq() { return mSyncFreq; }
	public InetAddress getLocalAddress() { return mLocalAddress; }
	public InetAddress getRemoteAddress() { return mRemoteAddress; }
	
	/**
	 * The transfer in progress, if any; volatile so that stop on another thread can see it and
	 * cancel it.
	 */
	private volatile FileTransfer mFileTransfer = null;
	
	/**
	 * One frame number and key snapshot; a frame of -1 marks an empty slot after resetFrameCount.
	 */
	private class FrameInformation {
		int frame;
		int key;
	}

	/**
	 * Number of recent frames each side keeps and sends in every frame-sync datagram.
	 */
	private final static int FRAMEINFO_COUNT = 4;
	
	private FrameInformation[] mLocalFrameInfo = new FrameInformation[FRAMEINFO_COUNT];
	private FrameInformation[] mRemoteFrameInfo = new FrameInformation[FRAMEINFO_COUNT];

	private int mLocalFrameCount = 0;

	/** 最新のローカルフレームと同じフレームのリモートキーを合成したキー状態を取得 */
	public int getKeyState() {
		// Takes the newest local frame and looks for the remote entry with the same number, then
		// ORs the two keys, so both sides' bits end up in one value. Returns 0 if no local frame
		// exists or the remote side has not yet sent that frame.
		FrameInformation info = getMaxFrameInfo(mLocalFrameInfo);
		if(info == null) return 0;
		for(int i = 0; i < mRemoteFrameInfo.length; i++) {
			if(info.frame == mRemoteFrameInfo[i].frame) {
				return info.key | mRemoteFrameInfo[i].key;
			}
		}
		return 0;
	}

	public int getLocalFrameCount() {
		// Newest stored local frame, or -1 when every slot is empty; it reads the table, not
		// mLocalFrameCount.
		FrameInformation info = getMaxFrameInfo(mLocalFrameInfo);
		if(info == null) return -1;
		return info.frame;
	}

	public int getRemoteFrameCount() {
		FrameInformation info = getMaxFrameInfo(mRemoteFrameInfo);
		if(info == null) return -1;
		return info.frame;
	}
	
	/**
	 * Picks the entry with the largest frame; entries at -1 never beat the starting maximum, so an
	 * all-empty table gives null. For example, frames {-1, 7, 5, -1} return the entry for 7.
	 */
	private FrameInformation getMaxFrameInfo(FrameInformation[] info) {
		FrameInformation maxInfo = null;
		int maxFrame = -1;
		for(int i = 0; i < info.length; i++) {
			if(info[i].frame > maxFrame) {
				maxFrame = info[i].frame;
				maxInfo = info[i];
			}
		}
		return maxInfo;
	}

	/**
	 * Marks every slot of both tables empty with -1 and restarts both counters.
	 */
	public void resetFrameCount() {
		mSyncCount = 0;
		mLocalFrameCount = 0;
		for(int i = 0; i < mLocalFrameInfo.length; i++) {
			mLocalFrameInfo[i].frame = -1;
			mLocalFrameInfo[i].key = -1;
		}
		for(int i = 0; i < mRemoteFrameInfo.length; i++) {
			mRemoteFrameInfo[i].frame = -1;
			mRemoteFrameInfo[i].key = -1;
		}
	}

	/**
	 * The combined state is RUN only when the local side runs and the remote side is not paused;
	 * any other local state is returned as is. For example, local RUN with remote SYNC_SERVER
	 * gives RUN, and local RUN with remote PAUSE gives PAUSE.
	 */
	public int getState() {
		if(mLocalState != STATE_RUN) return mLocalState;
		if(mRemoteState == STATE_PAUSE) return STATE_PAUSE;
		return STATE_RUN;
	}
	
	/**
	 * Received files go to a NetPlay folder under the app cache. The package version code goes
	 * into every state notification, so builds with different codes reject each other.
	 */
	public EmuNetwork(Activity parent, String appName) {
		mParent = parent;
		mAppName = appName;
		mCacheDir = parent.getCacheDir().getPath() + "/NetPlay";
		(new File(mCacheDir)).mkdirs();
		try {
			PackageInfo pkginfo = mParent.getPackageManager().getPackageInfo(mParent.getPackageName(), 0);
			mVersionCode = pkginfo.versionCode;
		} catch(PackageManager.NameNotFoundException e) {
			return;
		}

		for(int i = 0; i < FRAMEINFO_COUNT; i++) {
			mLocalFrameInfo[i] = new FrameInformation();
			mRemoteFrameInfo[i] = new FrameInformation();
		}
	}
	
	/**
	 * Returns true without sending when the state is unchanged or notify is false; otherwise
	 * returns the result of sending the notification.
	 */
	public boolean setState(int state, boolean notify) {
		if(mLocalState == state) return true;
		mLocalState = state;
		writeDebugLog("[setState] new state=" + state);

		if(notify == false) return true;
		// ステータス通知
		return sendNotifyState();
	}
	
	/** フレーム同期カウンタを取得 */
	public int getSyncCount() {
		return mSyncCount;
	}

	/** フレーム情報を更新 */
	public void incrementFrameCount() {
		// フレーム同期カウンタを更新
		mSyncCount = (mSyncCount + 1) % mSyncFreq;

		// Frame number that sendFrameSync stamps onto the next stored key.
		mLocalFrameCount++;
	}
	
	private void setLastError(int errorCode) {
		mLastError = errorCode;
	}

	/** ネットワーク通信中断。BLOCKING I/Oの中断のため、他スレッドから呼べること */
	public void stop() {
		// Seen by the polling loops on their next pass, at most about SOCKET_TIMEOUT later.
		mStop = true;
		FileTransfer fileTransfer = mFileTransfer;	// the transfer's finally may clear the field meanwhile
		if(fileTransfer != null) {
			fileTransfer.stop();
		}
	}
	
	/**
	 * Closes the receiver first, which also clears the cache, then the sender.
	 */
	private void closeSocket() {
		mRecvPacket.uninit();
		mSendPacket.uninit();
	}

	private void clearCache() {
		// キャッシュを削除
		File[] files = new File(mCacheDir).listFiles();
		if(files == null) return;
		for(int i = 0; i < files.length; i++) {
			files[i].delete();
		}
	}

	/**
	 * Resets per-session state and errors, then prepares the receiver, which fails if the timeout
	 * cannot be set, and the sender addressed to remoteAddress and port. setSyncFreq runs last,
	 * once the sender socket is open, so a client ignores syncFreq and keeps its current value
	 * until the server's notification arrives.
	 */
	public boolean init(
			boolean isServer,
			MulticastSocket recvSocket,
			MulticastSocket sendSocket,
			InetAddress localAddress,
			InetAddress remoteAddress,
			int port,
			int syncFreq) {
		// Cleared because an earlier uninit leaves it set.
		mStop = false;
		mIsServer = isServer;
		mLastError = ERROR_NOERROR;
		mLocalState = STATE_PAUSE;
		mRemoteState = STATE_PAUSE;
		mLocalAddress = localAddress;
		mRemoteAddress = remoteAddress;
		
		if(mRecvPacket.init(recvSocket) == false) {
			// Closes whichever sockets were already taken, and clears the cache.
			uninit();
			return false;
		}
		if(mSendPacket.init(sendSocket, remoteAddress, port) == false) {
			uninit();
			return false;
		}
		setSyncFreq(syncFreq);
		
		return true;
	}
	
	public void uninit() {
		stop();
		closeSocket();
	}
	
	/**
	 * Pause-state dispatcher for state notifications, bye and frame sync; unknown ids are logged
	 * and reported as CMD_ID_TIMEOUT, so a blocking caller keeps waiting.
	 */
	public int receiveCommandInPause() {
		int cmd = mRecvPacket.getCommand();
		switch(cmd) {
		case CMD_ID_ERROR:
			writeDebugLog("[receiveCommandInPause] CMD_ID_ERROR code=" + mLastError);
			break;
		case CMD_ID_TIMEOUT:
			break;
		case CMD_ID_NOTIFYSTATE:
			if(mRecvPacket.receiveNotifyState() == false) {
				writeDebugLog("[receiveCommandInPause] CMD_ID_NOTIFYSTATE failed code=" + mLastError);
				return CMD_ID_ERROR;
			}
			writeDebugLog("[receiveCommandInPause] CMD_ID_NOTIFYSTATE state=" + mRemoteState);
			break;
		case CMD_ID_BYE:
			// BYE is returned as itself, with ERROR_DISCONNECTED recorded for the caller.
			setLastError(ERROR_DISCONNECTED);
			break;
		case CMD_ID_FRAMESYNC:
			writeDebugLog("[receiveCommandInPause] CMD_ID_FRAMESYNC");
			mRecvPacket.receiveFrameSync();
			break;
		default:
			writeDebugLog("[receiveCommandInPause] invalid command, " + cmd);
			return CMD_ID_TIMEOUT;
		}
		return cmd;
	}
	
	/**
	 * Run-state dispatcher; it accepts the same commands as the pause one.
	 */
	public int receiveCommandInRun() {
		int cmd = mRecvPacket.getCommand();
		switch(cmd) {
		case CMD_ID_ERROR:
			writeDebugLog("[receiveCommandInRun] CMD_ID_ERROR code=" + mLastError);
			break;
		case CMD_ID_TIMEOUT:
			break;
		case CMD_ID_NOTIFYSTATE:
			if(mRecvPacket.receiveNotifyState() == false) {
				writeDebugLog("[receiveCommandInRun] CMD_ID_NOTIFYSTATE failed code=" + mLastError);
				return CMD_ID_ERROR;
			}
			writeDebugLog("[receiveCommandInRun] CMD_ID_NOTIFYSTATE state=" + mRemoteState);
			break;
		case CMD_ID_BYE:
			setLastError(ERROR_DISCONNECTED);
			break;
		case CMD_ID_FRAMESYNC:
			writeDebugLog("[receiveCommandInRun] CMD_ID_FRAMESYNC");
			mRecvPacket.receiveFrameSync();
			break;
		default:
			writeDebugLog("[receiveCommandInRun] invalid command, " + cmd);
			return CMD_ID_TIMEOUT;
		}
		return cmd;
	}

	/**
	 * Sync-state dispatcher: besides notifications and bye it accepts file offers and cheat
	 * switches, but not frame sync, which falls to the invalid-command path.
	 */
	public int receiveCommandInSync() {
		int cmd = mRecvPacket.getCommand();
		switch(cmd) {
		case CMD_ID_ERROR:
			writeDebugLog("[receiveCommandInSync] CMD_ID_ERROR code=" + mLastError);
			break;
		case CMD_ID_TIMEOUT:
			break;
		case CMD_ID_NOTIFYSTATE:
			if(mRecvPacket.receiveNotifyState() == false) {
				writeDebugLog("[receiveCommandInSync] CMD_ID_NOTIFYSTATE failed code=" + mLastError);
				return CMD_ID_ERROR;
			}
			writeDebugLog("[receiveCommandInSync] CMD_ID_NOTIFYSTATE state=" + mRemoteState);
			break;
		case CMD_ID_BYE:
			setLastError(ERROR_DISCONNECTED);
			break;
		case CMD_ID_LOADSTATE:
			writeDebugLog("[receiveCommandInSync] CMD_ID_LOADSTATE");
			// receiveFile reads the rest of the header from the same buffer, so it must run before
			// any other getCommand.
			mStatePath = receiveFile();
			if(mStatePath == null) {
				writeDebugLog("[receiveCommandInSync] CMD_ID_LOADSTATE failed code=" + mLastError);
				return CMD_ID_ERROR;
			}
			// sendStateFile sets this flag and a received state file clears it, so it tells which
			// side supplied the last state.
			mSendState = false;
			writeDebugLog("[receiveCommandInSync] CMD_ID_LOADSTATE succeeded, " + mStatePath);
			break;
		case CMD_ID_LOADCHEAT:
			writeDebugLog("[receiveCommandInSync] CMD_ID_LOADCHEAT");
			mCheatPath = receiveFile();
			if(mCheatPath == null) {
				writeDebugLog("[receiveCommandInSync] CMD_ID_LOADCHEAT failed code=" + mLastError);
				return CMD_ID_ERROR;
			}
			mSendCheat = false;
			writeDebugLog("[receiveCommandInSync] CMD_ID_LOADCHEAT succeeded, " + mCheatPath);
			break;
		case CMD_ID_ENABLE_CHEAT:
			writeDebugLog("[receiveCommandInSync] CMD_ID_ENABLE_CHEAT");
			// Cheat switches clear mSendCheat the same way a received cheat file does.
			mSendCheat = false;
			mEnableCheat = true;
			break;
		case CMD_ID_DISABLE_CHEAT:
			writeDebugLog("[receiveCommandInSync] CMD_ID_DISABLE_CHEAT");
			mSendCheat = false;
			mEnableCheat = false;
			break;
		default:
			writeDebugLog("[receiveCommandInSync] invalid command, " + cmd);
			return CMD_ID_TIMEOUT;
		}
		return cmd;
	}
	
	/**
	 * Polls the dispatcher for the given state until it returns anything but CMD_ID_TIMEOUT. A
	 * nonzero timeout ends the wait with ERROR_DISCONNECTED; for example, TIMEOUT_SHORT gives up a
	 * little after 3000 ms. An unknown state yields CMD_ID_ERROR on the first pass without setting
	 * an error.
	 */
	public int receiveCommandBlocking(int state, int timeout) {
		int cmd = CMD_ID_ERROR;
		long startTime = System.currentTimeMillis();

		for(;;) {
			if(mStop) {
				setLastError(ERROR_CANCELED);
				return CMD_ID_ERROR;
			}
			switch(state) {
			case STATE_PAUSE:
				cmd = receiveCommandInPause();
				break;
			case STATE_RUN:
				cmd = receiveCommandInRun();
				break;
			case STATE_SYNC_CLIENT:
			case STATE_SYNC_SERVER:
				cmd = receiveCommandInSync();
				break;
			default:
				cmd = CMD_ID_ERROR;
				break;
			}
			if(cmd != CMD_ID_TIMEOUT)
				return cmd;
			if(timeout != 0) {
				if(System.currentTimeMillis() - startTime > timeout) {
					setLastError(ERROR_DISCONNECTED);
					return CMD_ID_ERROR;
				}
			}
		}
	}
	
	public boolean sendBye() {
		return mSendPacket.sendEmptyCommand(CMD_ID_BYE);
	}
	
	/**
	 * Remaps the key by role, then stores it for the current frame in the slot with the smallest
	 * frame, which is an empty -1 slot first and otherwise the oldest frame, and sends all four
	 * slots. If the current frame is already stored, the table is resent unchanged, so repeated
	 * calls within a frame keep the first key.
	 */
	public boolean sendFrameSync(int key) {
		int newkey = modifyKeyState(key);
		for(int i = 0; i < mLocalFrameInfo.length; i++) {
			if(mLocalFrameInfo[i].frame == -1) continue;
			if(mLocalFrameInfo[i].frame == mLocalFrameCount) {
				writeDebugLog("[sendFrameSync] already sent, " + mLocalFrameCount);
				return mSendPacket.sendFrameSync(mLocalFrameInfo);
			}
		}
		int targetFrame = Integer.MAX_VALUE;
		int targetIndex = -1;
		for(int i = 0; i < mLocalFrameInfo.length; i++) {
			if(mLocalFrameInfo[i].frame < targetFrame) {
				targetFrame = mLocalFrameInfo[i].frame;
				targetIndex = i;
			}
		}
		mLocalFrameInfo[targetIndex].frame = mLocalFrameCount;
		mLocalFrameInfo[targetIndex].key = newkey;
		return mSendPacket.sendFrameSync(mLocalFrameInfo);
	}
	
	/**
	 * Resends the table as it stands, without adding a frame.
	 */
	public boolean sendFrameSync() {
		return mSendPacket.sendFrameSync(mLocalFrameInfo);
	}
	
	public boolean sendStateFile(String filePath) {
		// Set before sending, so it stays set even if the send fails.
		mSendState = true;
		return sendFileCommand(CMD_ID_LOADSTATE, filePath);
	}
	
	public boolean sendCheatFile(String filePath) {
		mSendCheat = true;
		return sendFileCommand(CMD_ID_LOADCHEAT, filePath);
	}
	
	public boolean sendCheatEnable(boolean enable) {
		mSendCheat = true;
		if(enable) {
			return mSendPacket.sendEmptyCommand(CMD_ID_ENABLE_CHEAT);
		} else {
			return mSendPacket.sendEmptyCommand(CMD_ID_DISABLE_CHEAT);
		}
	}
	
	public boolean sendNotifyState() {
		return mSendPacket.sendNotifyState(mLocalState);
	}
	
	/**
	 * Same polling as receiveCommandBlocking, but returns raw command ids without dispatching; the
	 * payload stays unread in the receive buffer.
	 */
	private int getCommandBlocking(int timeout) {
		// 開始時刻
		long startTime = System.currentTimeMillis();
		
		for(;;) {
			if(mStop) {
				setLastError(ERROR_CANCELED);
				return CMD_ID_ERROR;
			}
			int cmd = mRecvPacket.getCommand();
			if(cmd != CMD_ID_TIMEOUT)
				return cmd;
			if(timeout != 0) {
				if(System.currentTimeMillis() - startTime > timeout) {
					setLastError(ERROR_DISCONNECTED);
					return CMD_ID_ERROR;
				}
			}
		}
	}

	/**
	 * Sender side of a file offer: open a server socket, announce its port, size and name in a
	 * header datagram, wait up to TIMEOUT_LONG for the peer to connect, then stream the file. A
	 * missing or empty file returns false without setting an error. Once the stream is open, the
	 * finally block closes it and the transfer and clears mFileTransfer on every path.
	 */
	private boolean sendFileCommand(int command, String filePath) {
		File file = new File(filePath);
		if(file.exists() == false) return false;
		// Cast to int to fill the header's 4-byte size field.
		int fileSize = (int)(file.length());
		if(fileSize == 0) return false;
		String fileName = file.getName();

		FileInputStream fis;
		try {
			fis = new FileInputStream(filePath);
		} catch(Exception e) {
			writeDebugLog("[sendFileCommand] new FileInputStream Exception, " + e.getMessage());
			return false;
		}

		try {
			mFileTransfer = new FileTransfer();
			if(mFileTransfer.createServerSocket() == false) {
				setLastError(ERROR_DISCONNECTED);
				return false;
			}
			
			// ファイルパケット送信
			mSendPacket.sendFileHeader(
					command,
					mFileTransfer.getServerSocketPort(),
					fileSize,
					fileName);
			
			if(mFileTransfer.accept(TIMEOUT_LONG) == false) {
				setLastError(ERROR_DISCONNECTED);
				return false;
			}
	
			if(mFileTransfer.sendFile(fis, fileSize) == false) {
				setLastError(ERROR_DISCONNECTED);
				return false;
			}
		} catch(IOException e) {
			writeDebugLog("[sendFileCommand] Exception, " + e.getMessage());
			setLastError(ERROR_IOERROR);
			return false;
		} finally {
			try {
				fis.close();
			} catch(Exception e) {}
			mFileTransfer.close();
			mFileTransfer = null;
		}
		return true;
	}
	
	/**
	 * Receiver side of a file offer: reads port, size and name from the header still in the
	 * receive buffer, connects back to the sender at that port and writes the data into the cache
	 * directory. Returns the stored path, or null with the reason in the last error.
	 */
	private String receiveFile() {
		int port = mRecvPacket.receiveIntCommand();
		int fileSize = mRecvPacket.receiveIntCommand();
		int nameLen = mRecvPacket.receiveIntCommand();
		if(nameLen < 0 || nameLen > mRecvPacket.mBuffer.remaining()) {
			setLastError(ERROR_INVALID_COMMAND);
			return null;
		}
		// 受信したファイル名からディレクトリ部分を取り除く
		String fileName = new File(new String(mRecvPacket.mBuffer.array(), mRecvPacket.mBuffer.position(), nameLen)).getName();
		// Only the final name component is kept, so the file lands directly in mCacheDir.
		String filePath = mCacheDir + "/" + fileName;

		File newfile = new File(filePath);
		// An earlier file of the same name is replaced.
		if(newfile.exists()) {
			newfile.delete();
		}
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(filePath);
		} catch(Exception e) {
			writeDebugLog("[receiveFile] new FileOutputStream Exception, " + e.getMessage());
			return null;
		}
		
		try {
			mFileTransfer = new FileTransfer();
			if(mFileTransfer.connect(mRemoteAddress, port, TIMEOUT_LONG) == false) {
				setLastError(ERROR_DISCONNECTED);
				return null;
			}
			
			if(mFileTransfer.receiveFile(fos, fileSize) == false) {
				setLastError(ERROR_DISCONNECTED);
				return null;
			}
		} finally {
			try {
				fos.close();
			} catch(Exception e) {}
			mFileTransfer.close();
			mFileTransfer = null;
		}
		return filePath;
	}
	
	/** 1P側と2P側のキービットを入れ替える */
	private int modifyKeyState(int key) {
		// The two tables pair bits by index: the server moves each set bit of swap2 to the bit at
		// the same index in swap1, and a client moves swap1 bits to swap2. Bits in neither table
		// pass through unchanged.
		int[] swap1 = new int[]{
				64, 128, 16, 32, 1, 2, 4, 8, 256, 512, 1024, 2048};
		int[] swap2 = new int[]{
				262144, 524288, 65536, 131072, 4096, 8192, 16384, 32768, 1048576, 2097152, 4194304, 8388608};

		if(mIsServer) {
			for(int i = 0; i < swap2.length; i++) {
				if((swap2[i] & key) == 0) continue;
				key &= ~(swap2[i]);
				key |= swap1[i];
			}
		} else {
			for(int i = 0; i < swap1.length; i++) {
				if((swap1[i] & key) == 0) continue;
				key &= ~(swap1[i]);
				key |= swap2[i];
			}
		}
		return key;
	}

	/**
	 * While connected, only the server may change the frequency; a client keeps the value taken
	 * from the server's notifications. Zero becomes 1 for the modulo in incrementFrameCount.
	 */
	public void setSyncFreq(int syncFreq) {
		if(isConnected()) {
			if(!mIsServer) return;
		}
		mSyncFreq = syncFreq;
		if(mSyncFreq == 0) {
			mSyncFreq = 1;
		}
		writeDebugLog("[setSyncFreq] change server Synchronization frequency=" + mSyncFreq);
	}

	/**
	 * Discards every message, so the log calls throughout have no effect.
	 */
	private void writeDebugLog(String msg) {
	}
}
