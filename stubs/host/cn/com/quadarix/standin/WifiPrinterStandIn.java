/*
 * Stand-in for a Wi-Fi printer module, which cannot be had here: it listens on a loopback TCP
 * port, keeps every byte it receives, answers the start command with "33333" (or a reply the
 * test sets, or by closing its side), can drop its connections, and answers the UDP scan on 127.0.0.1:48899 with "127.0.0.1,<mac>,<id>".
 */
package cn.com.quadarix.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WifiPrinterStandIn implements AutoCloseable {
    public static final int SCAN_PORT = 48899;
    private static final byte[] START_COMMAND = {27, '|', 0, 4, 0, 85, -86, 42, 4};

    private final ServerSocket server;
    private DatagramSocket scanSocket;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile byte[] reply;
    private volatile List<String> scanReplies;
    private volatile boolean hangUpOnStart;
    private volatile int scans;
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());

    /** Listens on the given loopback port, 0 for a free one. */
    public WifiPrinterStandIn(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(this::acceptLoop, "wifi-printer-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Bytes to send back after the next write (other than the start command). */
    public void setReply(byte[] reply) {
        this.reply = reply;
    }

    /** Answers the next start command by closing the output, with no reply. */
    public void hangUpOnStart() {
        hangUpOnStart = true;
    }

    /** Scan requests answered so far. */
    public int scans() {
        return scans;
    }

    /** Connections that are open now. */
    public int clients() {
        return clients.size();
    }

    /** Closes every open connection, waiting up to 5 s for one, as a printer that loses the link. */
    public void drop() throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (clients.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20);
        for (Socket client : new ArrayList<>(clients)) client.close();
    }

    /** Answers the UDP scan with these replies, by default one with this printer's address. */
    public void answerScan(String... replies) throws IOException {
        scanReplies = replies.length == 0
                ? Collections.singletonList("127.0.0.1,AC:CF:23:00:00:01,HF-LPB100") : Arrays.asList(replies);
        scanSocket = new DatagramSocket(null);
        scanSocket.setReuseAddress(true);
        scanSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), SCAN_PORT));
        Thread scan = new Thread(this::scanLoop, "wifi-scan-stand-in");
        scan.setDaemon(true);
        scan.start();
    }

    public synchronized byte[] received() {
        return received.toByteArray();
    }

    /** Waits up to 5 s until at least count bytes have arrived. */
    public byte[] awaitReceived(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (received().length < count && System.currentTimeMillis() < end) Thread.sleep(20);
        return received();
    }

    /** Waits up to 10 s until something has arrived and nothing more has for 300 ms. */
    public byte[] awaitIdle() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        int last = -1;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(300);
            int now = received().length;
            if (now > 0 && now == last) break;
            last = now;
        }
        return received();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread t = new Thread(() -> serve(client));
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        clients.add(client);
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                synchronized (this) {
                    received.write(buffer, 0, n);
                }
                byte[] chunk = Arrays.copyOf(buffer, n);
                if (Arrays.equals(chunk, START_COMMAND) && hangUpOnStart) {
                    socket.shutdownOutput();
                } else if (Arrays.equals(chunk, START_COMMAND)) {
                    socket.getOutputStream().write("33333".getBytes());
                } else if (reply != null) {
                    socket.getOutputStream().write(reply);
                    reply = null;
                }
            }
        } catch (IOException ignored) {
        } finally {
            clients.remove(client);
        }
    }

    private void scanLoop() {
        byte[] buffer = new byte[1024];
        while (!scanSocket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                scanSocket.receive(packet);
                if (!"HF-A11ASSISTHREAD".equals(new String(packet.getData(), 0, packet.getLength()))) continue;
                scans++;
                for (String text : scanReplies) {
                    byte[] data = text.getBytes();
                    scanSocket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (scanSocket != null) scanSocket.close();
    }
}
