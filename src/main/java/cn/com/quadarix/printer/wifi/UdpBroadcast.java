/*
 * open creates one broadcast-enabled socket and does nothing while that socket is still open. send
 * uses the socket current at the call and does all its work on a new thread, so onReceived runs on
 * that thread. close releases the socket; a send still waiting then fails in receive and logs
 * instead of calling onReceived.
 */
package cn.com.quadarix.printer.wifi;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the scan command as a UDP broadcast from an ephemeral port and hands the replies gathered
 * in a short window to onReceived as one batch. The address is the system property
 * "startprint.wifi.broadcast", by default the limited broadcast address.
 */
abstract class UdpBroadcast {
    private static final String BROADCAST_ADDRESS = System.getProperty("startprint.wifi.broadcast", "255.255.255.255");
    private static final int SCAN_PORT = 48899;
    private static final int REPLY_WINDOW_MS = 1500;

    private DatagramSocket mSocket;

    public abstract void onReceived(List<DatagramPacket> packetList);

    public synchronized void open() {
        if (mSocket != null && !mSocket.isClosed()) return;
        try {
            mSocket = new DatagramSocket();
            mSocket.setBroadcast(true);
        } catch (IOException e) {
            Log.e("UdpBroadcast", "open", e);
        }
    }

    public void send(final String text) {
        final DatagramSocket socket = mSocket;
        if (socket == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<DatagramPacket> packets = new ArrayList<>();
                try {
                    byte[] data = text.getBytes();
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(BROADCAST_ADDRESS), SCAN_PORT));
                    // The window is fixed from the moment of sending, and each wait gets only the
                    // time left, so a reply at 400 ms leaves 1100 ms for the next one.
                    long end = System.currentTimeMillis() + REPLY_WINDOW_MS;
                    long left;
                    // left is always above 0 inside the loop, which matters because a socket
                    // timeout of 0 would wait forever.
                    while ((left = end - System.currentTimeMillis()) > 0) {
                        // A fresh buffer for each reply keeps earlier packets intact; anything
                        // past 1024 bytes is cut off.
                        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                        socket.setSoTimeout((int) left);
                        try {
                            socket.receive(packet);
                            packets.add(packet);
                        } catch (SocketTimeoutException e) {
                            break;
                        }
                    }
                } catch (IOException e) {
                    Log.e("UdpBroadcast", "send", e);
                    return;
                }
                // Called with an empty list when nobody answered.
                onReceived(packets);
            }
        }).start();
    }

    public synchronized void close() {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }
}
