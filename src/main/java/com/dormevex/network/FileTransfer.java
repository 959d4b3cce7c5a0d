/*
 * Moves one file over a single TCP connection. One side opens a listening socket on a port the
 * system chooses and accepts one peer; the other side connects, retrying until a deadline.
 * sendFile then streams a FileInputStream into the socket, and receiveFile streams the socket into
 * a FileOutputStream. Accept, connect and read wait at most 500 ms at a time, so their loops can
 * check the volatile stop flag set from another thread. The connected socket and the buffer are
 * shared by both transfer methods, so accept or connect must succeed before either is called.
 */
package com.dormevex.network;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class FileTransfer {
	/**
	 * Limits how long one accept, connect or read can block before the calling loop checks its
	 * deadline and mStop again.
	 */
	private static final int SOCKET_TIMEOUT = 500;	// in msecs

	/**
	 * Only the constructor clears this flag, so after stop() every later accept, connect or
	 * transfer call on this instance fails.
	 */
	private volatile boolean mStop;
	private ServerSocket mServerSocket;
	private Socket mSocket;
	/**
	 * 8192-byte chunk used by both sendFile and receiveFile.
	 */
	private byte[] mBuffer;

	public FileTransfer() {
		mStop = false;
		mServerSocket = null;
		mSocket = null;
		mBuffer = new byte[0x2000];
	}

	public void stop() {
		mStop = true;
	}

	public int getServerSocketPort() {
		// Also 0 after a successful accept, which closes the listening socket.
		if (mServerSocket == null)
			return 0;
		return mServerSocket.getLocalPort();
	}

	public boolean createServerSocket() {
		try {
			// Port 0 makes the system pick a free port, which getServerSocketPort then reports to
			// pass to the peer.
			mServerSocket = new ServerSocket(0);
		}
		catch (IOException e) {
			return false;
		}
		try {
			mServerSocket.setSoTimeout(SOCKET_TIMEOUT);
		}
		catch (SocketException e) {
			closeServerSocket();
			return false;
		}
		return true;
	}

	public void closeServerSocket() {
		if (mServerSocket != null) {
			try {
				mServerSocket.close();
				mServerSocket = null;
			}
			catch (IOException e) {
				;	// ignore
			}
		}
	}

	public void close() {
		closeServerSocket();
		if (mSocket != null) {
			try {
				mSocket.close();
				mSocket = null;
			}
			catch (IOException e) {
				;	// ignore
			}
		}
	}

	/**
	 * Requires createServerSocket to have succeeded. Each accept waits up to 500 ms, so a timeout
	 * of 2000 gives about four tries. The listening socket is closed after the first peer, so only
	 * one connection is ever accepted.
	 */
	public boolean accept(long timeout) {
		long time = System.currentTimeMillis();
		while (System.currentTimeMillis() - time < timeout) {
			if (mStop)
				break;
			try {
				mSocket = mServerSocket.accept();
				closeServerSocket();
				return true;
			}
			catch (Exception e) {
				// Accept timeouts land here, and the loop tries again.
				;	// ignore
			}
		}
		return false;
	}

	public boolean connect(InetAddress address, int port, long timeout) {
		InetSocketAddress socketAddress = new InetSocketAddress(address, port);
		mSocket = new Socket();
		try {
			// This read timeout is also what receiveFile's reads use.
			mSocket.setSoTimeout(SOCKET_TIMEOUT);
		}
		catch (SocketException e) {
			close();
			return false;
		}
		long time = System.currentTimeMillis();
		while (System.currentTimeMillis() - time < timeout) {
			if (mStop)
				break;
			try {
				// A refused or timed-out connect is retried until the deadline or stop().
				mSocket.connect(socketAddress, SOCKET_TIMEOUT);
				return true;
			}
			catch (IOException e) {
				// The failed connect closed the Socket underneath, so the retry takes a new one.
				mSocket = new Socket();
				try {
					mSocket.setSoTimeout(SOCKET_TIMEOUT);
				}
				catch (SocketException e2) {
					close();
					return false;
				}
			}
		}
		// The deadline passed or stop() was called.
		close();
		return false;
	}

	/**
	 * Reads the file to its end and writes each chunk to the socket; a 10000-byte file goes out as
	 * 8192 bytes and then 1808. Returns true only if nothing failed, stop() was not called, and
	 * the bytes sent equal fileSize.
	 */
	public boolean sendFile(FileInputStream inputStream, int fileSize) {
		boolean error = false;
		int readSize;
		int writeSize = 0;

		if (mSocket == null)
			return false;
		OutputStream outputStream;
		try {
			outputStream = mSocket.getOutputStream();
		}
		catch (IOException e) {
			return false;
		}
		try {
			for (;;) {
				if (mStop) {
					error = true;
					break;
				}
				readSize = inputStream.read(mBuffer);
				if (readSize == -1)
					break;
				outputStream.write(mBuffer, 0, readSize);
				writeSize += readSize;
			}
		}
		catch (IOException e) {
			error = true;
		}
		finally {
			try {
				// Closing a socket's output stream closes the socket, so the receiver's read
				// returns -1 and its loop ends.
				outputStream.close();
			}
			catch (IOException e) {
				;	// ignore
			}
		}
		return error || writeSize != fileSize ? false : true;
	}

	/**
	 * Copies until the sender closes the connection, so fileSize is checked only after the end of
	 * the stream. If the peer sends 5000 bytes and fileSize is 6000, the result is false even
	 * though no error occurred.
	 */
	public boolean receiveFile(FileOutputStream outputStream, int fileSize) {
		boolean error = false;
		int readSize;
		int writeSize = 0;

		if (mSocket == null)
			return false;
		InputStream inputStream;
		try {
			inputStream = mSocket.getInputStream();
		}
		catch (IOException e) {
			return false;
		}
		try {
			for (;;) {
				if (mStop) {
					error = true;
					break;
				}
				try {
					readSize = inputStream.read(mBuffer);
				}
				catch (SocketTimeoutException e) {
					continue;	// the timeout only lets mStop be checked while the sender pauses
				}
				if (readSize == -1)
					break;
				outputStream.write(mBuffer, 0, readSize);
				writeSize += readSize;
			}

		}
		catch (IOException e) {
			error = true;
		}
		finally {
			try {
				// This also closes the socket.
				inputStream.close();
			}
			catch (IOException e) {
				;	// ignore
			}
		}
		return error || writeSize != fileSize ? false : true;
	}
}
