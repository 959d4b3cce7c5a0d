/*
 * Lets two devices on the same Wi-Fi network find each other over UDP and exchange the port
 * numbers they will use afterwards. A server repeatedly broadcasts a fixed 512-byte packet to
 * UDP_PORT carrying its own receive port, and waits for a matching reply on that receive port. A
 * client listens on UDP_PORT, records the sender of the first packet that passes the checks, and
 * sends its own receive port back to that sender. Each side does its work on one worker thread and
 * reports the outcome through a Handler. On success the send and receive sockets stay open for the
 * caller to use and later release with closeSocket.
 */
package com.dormevex.network;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;

public class NetworkConnect {
    /**
     * Message codes posted to the caller's Handler: ADDRESS_DETECT once a Wi-Fi IPv4 address is
     * found, then exactly one of SUCCESS or FAIL per started thread.
     */
    public final static int HANDLER_ID_CONNECT_SUCCESS             = 20100;
    public final static int HANDLER_ID_CONNECT_FAIL                = 20101;
    public final static int HANDLER_ID_CONNECT_ADDRESS_DETECT      = 20102;

    /**
     * Port 0 lets the system choose a free port; that chosen port is the one advertised to the
     * peer.
     */
    private final static int UDP_PORTAUTO           = 0;
    private final static int UDP_PORT               = 44832;
    /**
     * Receive timeout in milliseconds, which also bounds how long a loop can go before it sees the
     * stop flag.
     */
    private final static int UDP_TIMEOUT            = 500;
    /**
     * Every packet is sent at the full 512 bytes, and parse rejects anything shorter.
     */
    private final static int UDP_PACKETSIZE         = 512;
    private final static int UDP_PACKETSYNC         = 2115524068;
    private final static int PROTOCOL_VERSION       = 1;
    private final static int IPTOS_LOWCOST          = 0x02;
    private final static int IPTOS_RELIABILITY      = 0x04;
    private final static int IPTOS_THROUGHPUT       = 0x08;
    private final static int IPTOS_LOWDELAY         = 0x10;
    private final static int DEF_TTL_VALUE          = 32;

    private final static int MAX_NAME_BUF           = 32;

    /**
     * Packet layout: ints are big-endian, with the sync code at 0, the protocol version at 4, the
     * port at 8, the name at 12 to 43 and the CRC at 44; the rest stays zero.
     */
    private class BroadcastPacket {
        private final static int BYTE_INDEX_SYNCCODE                  = 0;
        private final static int BYTE_INDEX_PROTOCOL_VERSION          = 4;
        private final static int BYTE_INDEX_PORT                      = 8;
        private final static int BYTE_INDEX_NAME                      = 12;
        /**
         * 12 + 32 = 44, so the CRC follows directly after the fixed-width name field.
         */
        private final static int BYTE_INDEX_CRC                       = BYTE_INDEX_NAME + MAX_NAME_BUF;

        private ByteBuffer mBuffer             = null;
        private DatagramPacket mPacket         = null;
        private int mServerPort                = 0;
        private InetAddress mServerAddress     = null;

        // receive packet
        private BroadcastPacket() {
            // A receive buffer: the DatagramPacket shares the ByteBuffer's backing array, so parse
            // reads straight from what receive wrote.
            mBuffer = ByteBuffer.allocate(UDP_PACKETSIZE);
            mBuffer.order(ByteOrder.BIG_ENDIAN);
            mPacket = new DatagramPacket(mBuffer.array(), mBuffer.capacity());
        }

        // send packet
        private BroadcastPacket(int port, int destport, InetAddress addr) {
            mServerPort = port;
            mBuffer = ByteBuffer.allocate(UDP_PACKETSIZE);
            mBuffer.order(ByteOrder.BIG_ENDIAN);
            // Absolute putInt writes leave the position unchanged, so the later position call is
            // needed before the relative name write.
            mBuffer.putInt(BYTE_INDEX_SYNCCODE, UDP_PACKETSYNC);
            mBuffer.putInt(BYTE_INDEX_PROTOCOL_VERSION, PROTOCOL_VERSION);
            mBuffer.putInt(BYTE_INDEX_PORT, mServerPort);
            ((Buffer) mBuffer).position(BYTE_INDEX_NAME);
            // The name is encoded with the platform default charset, and the bytes it does not use
            // stay zero, which parse later trims away.
            mBuffer.put(mAppName.getBytes());
            mBuffer.putInt(BYTE_INDEX_CRC, mCRC);
            // The packet always covers the whole 512-byte array, however short the name is.
            mPacket = new DatagramPacket(mBuffer.array(), mBuffer.capacity(), addr, destport);
        }

        private int getServerPort() { return mServerPort; }
        private InetAddress getServerAddress() { return mServerAddress; }

        private boolean parse() {
            int port;
            String name;
            int crc;

            // A shorter datagram cannot be one of ours, because senders always send the full
            // array.
            if (mPacket.getLength() < UDP_PACKETSIZE) {
                return false;
            }
            try {
                ((Buffer) mBuffer).position(BYTE_INDEX_SYNCCODE);
                // The relative getInt calls advance the position by 4, so the second read picks up
                // the version at offset 4.
                if (mBuffer.getInt() != UDP_PACKETSYNC) {
                    return false;
                }

                if (mBuffer.getInt() != PROTOCOL_VERSION) {
                    return false;
                }

                ((Buffer) mBuffer).position(BYTE_INDEX_PORT);
                port = mBuffer.getInt();

                ((Buffer) mBuffer).position(BYTE_INDEX_NAME);
                // The name is read as the full 32 bytes; trim strips the zero padding, since it
                // removes characters up to U+0020, so for example "Game" followed by 28 zero bytes
                // becomes "Game".
                name = new String(mBuffer.array(), BYTE_INDEX_NAME, MAX_NAME_BUF);
                name = name.trim();
                if (!mAppName.equals(name)) {
                    return false;
                }

                ((Buffer) mBuffer).position(BYTE_INDEX_CRC);
                crc = mBuffer.getInt();
                // Both sides must have been started with the same crc value as well as the same
                // name, or the packet is ignored.
                if (mCRC != crc) {
                    return false;
                }

                mServerPort = port;
                // The peer address comes from the datagram's source, not from the payload.
                mServerAddress = ((InetSocketAddress)mPacket.getSocketAddress()).getAddress();
                return true;
            }
            catch (Exception ignored) {
                return false;
            }
        }

        private DatagramPacket getPacket() { return mPacket; }
    }

    private boolean mServer                        = false;
    private String mAppName                        = null;
    private int mCRC                               = 0;

    /**
     * Volatile, so the worker thread sees the write made by stop() on another thread.
     */
    private volatile boolean mThreadStop           = false;
    /**
     * Non-null while a connection attempt is running or its result is not yet delivered; it blocks
     * a second start.
     */
    private Thread mThread                         = null;

    private MulticastSocket mBroadcastSocket       = null;
    private BroadcastPacket mBroadcastSendPacket   = null;
    private BroadcastPacket mBroadcastRecvPacket   = null;

    private Activity mParent                       = null;
    private Handler mParentHandler                 = null;
    private Handler mHandler                       = null;

    private String mWifiMacAddress                 = null;

    private InetAddress mLocalAddress              = null;
    private InetAddress mRemoteAddress             = null;
    private int mRemotePort                        = 0;

    private MulticastSocket mSendSocket            = null;
    private MulticastSocket mRecvSocket            = null;

    public NetworkConnect(Activity activity, Handler handler, String appName) {
        mParent = activity;
        mParentHandler = handler;
        mAppName = appName;
        mWifiMacAddress = getWifiMacAddress();

        // The no-argument Handler binds to the looper of the constructing thread, so construct
        // this object on a thread that has one, such as the UI thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The worker posts its result in its finally block, so join returns once run
                // finishes; clearing mThread then allows initThread to start a new attempt.
                if (mThread != null) {
                    try {
                        mThread.join();
                    }
                    catch (InterruptedException ignored) {
                    }
                    mThread = null;
                }
                // The result is forwarded only after the thread is gone, so the caller can
                // immediately start again or read the getters without racing the worker.
                mParentHandler.sendEmptyMessage(msg.what);
            }
        };
    }

    public InetAddress getLocalAddress() { return mLocalAddress; }
    public InetAddress getRemoteAddress() { return mRemoteAddress; }
    public int getRemotePort() { return mRemotePort; }

    public MulticastSocket getSendSocket() { return mSendSocket; }
    public MulticastSocket getRecvSocket() { return mRecvSocket; }

    public boolean isServer() { return mServer; }
    public boolean isCanceled() { return mThreadStop; }

    /**
     * Releases the sockets that a successful connection leaves open; a failed attempt calls it
     * itself.
     */
    public void closeSocket() {
        if (mSendSocket != null) {
            mSendSocket.close();
            mSendSocket = null;
        }
        if (mRecvSocket != null) {
            mRecvSocket.close();
            mRecvSocket = null;
        }
        mLocalAddress = null;
        mRemoteAddress = null;
    }

    private void initThread(Runnable runnable) {
        // A start request while a thread exists is ignored, although startServer and startClient
        // have already overwritten mCRC and mServer by then.
        if (mThread != null) {
            return;
        }

        mThreadStop = false;
        mThread = new Thread(runnable);
        mThread.start();
    }

    public void startServer(int crc) {
        mCRC = crc;
        mServer = true;

        initThread(new Runnable() {
            @Override
            public void run() {
                boolean connect = false;
                try {
                    // A null address (no matching Wi-Fi interface or no IPv4 on it) skips straight
                    // to the finally block and reports FAIL.
                    mLocalAddress = getWiFiAddress();
                    if (mLocalAddress == null) {
                        return;
                    }
                    // Posted directly to the caller's Handler from the worker thread, without
                    // waiting for the thread to end.
                    mParentHandler.sendEmptyMessage(HANDLER_ID_CONNECT_ADDRESS_DETECT);

                    if (!createSocket()) {
                        return;
                    }

                    if (!createBroadcastSendSocket()) {
                        return;
                    }

                    // Each pass sends one broadcast and then waits up to UDP_TIMEOUT for a reply,
                    // so an unanswered server rebroadcasts about twice a second.
                    while (true) {
                        if (mThreadStop) {
                            break;
                        }

                        if (!sendBroadcast()) {
                            break;
                        }

                        // A reply that fails parse or times out returns false and the loop simply
                        // broadcasts again.
                        if (receiveReply()) {
                            connect = true;
                            break;
                        }
                    }
                }
                finally {
                    // This runs on every exit path, including the early returns; the plain sockets
                    // survive only when connect is true.
                    closeBroadcastSocket();
                    if (!connect) {
                        closeSocket();
                    }

                    int id = (connect ? HANDLER_ID_CONNECT_SUCCESS : HANDLER_ID_CONNECT_FAIL);
                    mHandler.sendEmptyMessage(id);
                }
            }
        });
    }

    public void startClient(int crc) {
        mCRC = crc;
        mServer = false;

        initThread(new Runnable() {
            @Override
            public void run() {
                boolean connect = false;
                try {
                    mLocalAddress = getWiFiAddress();
                    if (mLocalAddress == null) {
                        return;
                    }
                    mParentHandler.sendEmptyMessage(HANDLER_ID_CONNECT_ADDRESS_DETECT);

                    if (!createSocket()) {
                        return;
                    }

                    // The client binds the fixed UDP_PORT that servers broadcast to.
                    if (!createBroadcastReceiveSocket()) {
                        return;
                    }

                    while (true) {
                        if (mThreadStop) {
                            break;
                        }

                        // Timeouts and rejected packets return false, so the loop keeps listening
                        // until a valid broadcast arrives or stop() is called.
                        if (receiveBroadcast()) {
                            break;
                        }
                    }

                    // The listening socket on UDP_PORT is closed before replying; the second call
                    // in finally then finds it already null and does nothing.
                    closeBroadcastSocket();

                    // A stop request that ended the loop reports FAIL instead of replying.
                    if (mThreadStop) {
                        return;
                    }
                    // The client's result depends only on the send succeeding; it receives no
                    // confirmation from the server.
                    connect = sendReply();
                }
                finally {
                    closeBroadcastSocket();
                    if (!connect) {
                        closeSocket();
                    }

                    int id = (connect ? HANDLER_ID_CONNECT_SUCCESS : HANDLER_ID_CONNECT_FAIL);
                    mHandler.sendEmptyMessage(id);
                }
            }
        });
    }

    private boolean createSocket() {
        try {
            // The receive socket's port is the one each side advertises, and the peer later
            // addresses its packets to it.
            mRecvSocket = new MulticastSocket(UDP_PORTAUTO);
            mRecvSocket.setSoTimeout(UDP_TIMEOUT);

            mSendSocket = new MulticastSocket();
            mSendSocket.setBroadcast(true);
            mSendSocket.setTimeToLive(DEF_TTL_VALUE);
            // TTL 32 and the reliability type-of-service bit are set on both sending sockets.
            mSendSocket.setTrafficClass(IPTOS_RELIABILITY);
        }
        catch (Exception err) {
            return false;
        }
        return true;
    }

    private boolean createBroadcastSendSocket() {
        // The first broadcast address of the Wi-Fi interface is used; without one the server
        // fails.
        InetAddress bcastAddr = getBroadcastAddress();
        if (bcastAddr == null) {
            return false;
        }

        try {
            mBroadcastSocket = new MulticastSocket();
            mBroadcastSocket.setBroadcast(true);
            mBroadcastSocket.setTimeToLive(DEF_TTL_VALUE);
            mBroadcastSocket.setTrafficClass(IPTOS_RELIABILITY);
        }
        catch (Exception err) {
            return false;
        }

        // The packet is built once and resent unchanged on every loop pass; it advertises the
        // receive socket's port, so createSocket must run first.
        mBroadcastSendPacket = new BroadcastPacket(mRecvSocket.getLocalPort(), UDP_PORT, bcastAddr);

        return true;
    }

    private void closeBroadcastSocket() {
        if (mBroadcastSocket != null) {
            mBroadcastSocket.close();
            mBroadcastSocket = null;
        }
        if (mBroadcastSendPacket != null) {
            mBroadcastSendPacket = null;
        }
        if (mBroadcastRecvPacket != null) {
            mBroadcastRecvPacket = null;
        }
    }

    private boolean sendBroadcast() {
        if (mBroadcastSendPacket == null) {
            return false;
        }
        try {
            mBroadcastSocket.send(mBroadcastSendPacket.getPacket());
        }
        catch (Exception err) {
            return false;
        }
        return true;
    }

    private boolean createBroadcastReceiveSocket() {
        try {
            // Binding to UDP_PORT fails if another socket already holds it, which ends the client
            // attempt with FAIL.
            mBroadcastSocket = new MulticastSocket(UDP_PORT);
            mBroadcastSocket.setSoTimeout(UDP_TIMEOUT);
        }
        catch (Exception err) {
            return false;
        }

        mBroadcastRecvPacket = new BroadcastPacket();

        return true;
    }

    private boolean receiveBroadcast() {
        boolean ok;

        if (mBroadcastRecvPacket == null) {
            return false;
        }
        try {
            // A timeout throws here and is treated like a rejected packet.
            mBroadcastSocket.receive(mBroadcastRecvPacket.getPacket());
            ok = mBroadcastRecvPacket.parse();
        }
        catch (Exception err) {
            return false;
        }
        if (!ok) {
            return false;
        }

        mRemoteAddress = mBroadcastRecvPacket.getServerAddress();
        mRemotePort = mBroadcastRecvPacket.getServerPort();

        return true;
    }

    public void stop() {
        if (mThread != null) {
            // Interrupting alone is not relied on; the loops check mThreadStop after each receive
            // timeout, so a stop takes effect within about half a second.
            mThreadStop = true;
            mThread.interrupt();
        }
    }

    private boolean sendReply() {
        // The reply goes to the port the server advertised, at the broadcast's source address, and
        // carries this client's receive port for the server to record.
        mBroadcastSendPacket = new BroadcastPacket(mRecvSocket.getLocalPort(), mRemotePort, mRemoteAddress);

        try {
            mSendSocket.send(mBroadcastSendPacket.getPacket());
        }
        catch (Exception err) {
            return false;
        }

        return true;
    }

    private boolean receiveReply() {
        boolean ok;

        // On the server the receive packet is created lazily on the first reply wait and reused
        // for later waits.
        if (mBroadcastRecvPacket == null) {
            mBroadcastRecvPacket = new BroadcastPacket();
        }

        try {
            mRecvSocket.receive(mBroadcastRecvPacket.getPacket());
            ok = mBroadcastRecvPacket.parse();
        }
        catch (Exception err) {
            return false;
        }
        if (!ok) {
            return false;
        }

        mRemoteAddress = mBroadcastRecvPacket.getServerAddress();
        mRemotePort = mBroadcastRecvPacket.getServerPort();

        return true;
    }

    private InetAddress getWiFiAddress() {
        NetworkInterface ni = getWiFiInterface();
        if (ni == null) {
            return null;
        }

        for (Enumeration<InetAddress> enumAddress = ni.getInetAddresses(); enumAddress.hasMoreElements();) {
            InetAddress inetAddress = enumAddress.nextElement();
            // The first non-loopback IPv4 address of the Wi-Fi interface is used; IPv6 addresses
            // are skipped.
            if ((!inetAddress.isLoopbackAddress()) && (inetAddress instanceof Inet4Address)) {
                return inetAddress;
            }
        }

        return null;
    }

    private InetAddress getBroadcastAddress() {
        NetworkInterface ni = getWiFiInterface();
        if (ni == null) {
            return null;
        }

        // IPv6 entries have no broadcast address and return null, so only an IPv4 entry can be
        // chosen.
        for (InterfaceAddress intAddr : ni.getInterfaceAddresses()) {
            InetAddress inetAddr = intAddr.getBroadcast();
            if (inetAddr != null) {
                return inetAddr;
            }
        }

        return null;
    }

    private String getWifiMacAddress() {
        // From Android M onward no MAC is looked up, so getWiFiInterface falls back to matching
        // the interface name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return null;
        }

        WifiManager wifiManager = (WifiManager) mParent.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo();
        String wmac = wInfo.getMacAddress();
        if (wmac == null) {
            return null;
        }

        // Upper case matches the %02X formatting used when comparing hardware addresses.
        return wmac.toUpperCase();
    }

    private NetworkInterface getWiFiInterface() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface  ni = en.nextElement();

                // Without a MAC, the first interface whose name starts with "wlan" is taken.
                if (mWifiMacAddress == null) {
                    if (ni.getName().startsWith("wlan")) {
                        return ni;
                    }
                }
                else {
                    byte[] mb = ni.getHardwareAddress();
                    if (mb == null) {
                        continue;
                    }

                    StringBuilder sMac = new StringBuilder();
                    for (int i = 0; i < mb.length; i++) {
                        if (i != 0) {
                            sMac.append(":");
                        }
                        // Formatter adds 2^8 to negative bytes for %X, so the bytes 0x02 and 0xAB
                        // give "02:AB".
                        sMac.append(String.format("%02X", mb[i]));
                    }
                    if (mWifiMacAddress.equals(sMac.toString())) {
                        return ni;
                    }
                }
            }
        }
        catch (SocketException ignored) {
        }
        // This is also reached when enumeration throws, so callers treat null as "no Wi-Fi
        // interface".
        return null;
    }
}
