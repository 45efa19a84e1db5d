/*
 * Wraps one TCP socket to a network printer. The printer classes hand a WifiDev a connected
 * socket, its port and a module holding the IP, then use it to write and read raw bytes, probe the
 * link, and reconnect or close. A failed write or read probes the link and, if the link is gone,
 * reports a disconnect to the status listener. IsConnect closes and clears a dead socket while the
 * module is kept for reconnecting.
 */
package cn.com.quadarix.printer.wifi;

import cn.com.quadarix.printer.PrinterStatusListener;
import cn.com.quadarix.printer.PrinterType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

class WifiDev {
    private Socket mDevSocket;
    private Module mDevModule;
    /**
     * Port used by tryOpenExistSocket to reconnect when setIpPort was not called.
     */
    private int mIpPort = 9100;
    /**
     * Number of 250 ms polls in readDevice, about four seconds in all.
     */
    private int maxTimeout = 16;
    private PrinterStatusListener mPrinterStatusListener;

    @Override
    protected void finalize() throws Throwable {
        // Closes the socket if the object is collected while still connected.
        super.finalize();
        closeDevice();
    }

    public void setPrinterStatusListener(PrinterStatusListener printerStatusListener) {
        this.mPrinterStatusListener = printerStatusListener;
    }

    public void setIpPort(int ipPort) {
        this.mIpPort = ipPort;
    }

    public void setDevSocket(Socket devSocket) {
        this.mDevSocket = devSocket;
    }

    public void setDevModule(Module module) {
        this.mDevModule = module;
    }


    /**
     * On a failed check, closes and clears the socket. The module stays, so that
     * tryOpenExistSocket can reconnect to it.
     */
    public boolean IsConnect() {
        boolean bRet = false;
        if (this.mDevSocket != null) {
            InetAddress inetAddress = this.mDevSocket.getInetAddress();

            // Only the ping fallback uses the address; the other path probes the socket itself.
            if (IsConnect(inetAddress.getHostAddress())) {
                bRet = true;
            } else {
                try {
                    this.mDevSocket.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                this.mDevSocket = null;
            }
        }

        return bRet;
    }

    /**
     * Socket.isConnected stays true once a socket has connected, even after the printer drops the
     * link, so a connected socket is probed with an urgent byte, which throws once the link is
     * gone. The ping runs only for a socket that never connected.
     */
    protected boolean IsConnect(String ip) {
        boolean success = false;
        Process p = null;

        try {
            if (this.mDevSocket != null) {
                if (this.mDevSocket.isConnected()) {
                    mDevSocket.sendUrgentData(255);
                    success = true;
                } else {
                    // Sends one packet and waits at most one second for a reply; the command exits
                    // with 0 only when a reply arrives.
                    p = Runtime.getRuntime().exec("ping -c 1 -i 0.2 -W 1 " + ip);
                    int status = p.waitFor();
                    if (status == 0) {
                        if (this.mDevSocket != null) {
                            mDevSocket.sendUrgentData(255);
                            success = true;
                        } else {
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                }
            }
        } catch (IOException e) {
            // Any failed probe or ping, or an interrupt while waiting, counts as not connected.
            success = false;
        } catch (InterruptedException e) {
            success = false;
        } finally {
            // The ping process is destroyed on every path so it does not linger.
            if (p != null) {
                p.destroy();
            }
        }
        return success;
    }

    public String getWifiPrintIP() {
        if (this.mDevSocket != null) {
            InetAddress inetAddress = this.mDevSocket.getInetAddress();
            return inetAddress.getHostAddress();
        } else {
            // Returned when no socket is held.
            return "0.0.0.0";
        }
    }

    public boolean tryOpenExistSocket() {
        boolean bRet = false;
        // IsConnect runs first so that a dead socket is closed and cleared before a new one
        // replaces it. The reconnect uses the saved module IP and mIpPort, and gives false when no
        // module was set or the connect throws.
        if (IsConnect()) {
            bRet = true;
        } else {
            if (this.mDevModule != null) {
                try {
                    this.mDevSocket = new Socket(this.mDevModule.getIp(), this.mIpPort);
                    bRet = true;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        return bRet;
    }


    public int writeDevice(byte[] data, int length) {
        int writelength = 0;
        if (mDevSocket != null) {
            try {
                OutputStream outputStream = mDevSocket.getOutputStream();
                // Writes in 4096-byte pieces; e.g. length 10000 gives n = 2 and m = 1808, so bytes
                // 0-4095 and 4096-8191 go first, then 1808 bytes from 8192.
                if (length <= 4096) {
                    outputStream.write(data, 0, length);
                    writelength = length;
                } else {
                    int n = length / 4096;
                    int m = length % 4096;
                    for (int i = 0; i < n; i++) {
                        outputStream.write(data, i * 4096, 4096);
                    }
                    outputStream.write(data, n * 4096, m);
                    // The full length is reported once every write has returned; 0 means no socket
                    // and -1 a write error.
                    writelength = length;
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                writelength = -1;

                // A failed write alone is not a disconnect; the listener hears of it only when the
                // probe also fails, which clears the socket.
                if (!IsConnect()) {
                    if (this.mPrinterStatusListener != null) {
                        this.mPrinterStatusListener.disconnect(PrinterType.printToWifi, 0);
                    }
                }
            }
        }
        return writelength;
    }

    public byte[] readDevice() {
        byte[] buff = null;
        if (mDevSocket != null) {
            try {
                InputStream in = mDevSocket.getInputStream();
                int timeout = 0;
                int available = 0;
                // Waits for data at most maxTimeout polls; the result is null if nothing arrives,
                // on an error, or with no socket.
                while ((available = in.available()) == 0 && timeout < maxTimeout) {
                    timeout++;
                    Thread.sleep(250L);
                }
                if (available > 0) {
                    // Sized to the bytes available at that moment; bytes that arrive later are
                    // left for the next call.
                    buff = new byte[available];
                    in.read(buff);
                }

            } catch (IOException ioe) {
                ioe.printStackTrace();
                if (!IsConnect()) {
                    if (mPrinterStatusListener != null) {
                        this.mPrinterStatusListener.disconnect(PrinterType.printToWifi, 0);
                    }
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        return buff;
    }

    public int isStartPrinter() {
        if (IsConnect()) {
            // Fixed start command; the printer must answer with the text checked below.
            byte[] verifyStartPrinter = new byte[]{27, '|', 0, 4, 0, 85, -86, 42, 4};

            try {

                this.writeDevice(verifyStartPrinter, verifyStartPrinter.length);
                InputStream inputStream = mDevSocket.getInputStream();
                byte[] buff = new byte[1024];
                int length = 0;
                // Reads wait at most five seconds here and are set back to no limit after a reply.
                mDevSocket.setSoTimeout(5000);
                Thread.sleep(50);
                length = inputStream.read(buff);

                // A printer that closes the stream without a reply gives -1, an empty reply.
                String str = new String(buff, 0, Math.max(length, 0));


                mDevSocket.setSoTimeout(0);

                if (!str.equals("33333")) {
                    return 2;
                } else {
                    return 0;
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
                return 5;
            } catch (SocketTimeoutException ste) {
                ste.printStackTrace();
                return 3;
            } catch (IOException e) {
                e.printStackTrace();
                return 4;
            }
            /*
                返回值定义:
                0--》开机成功
                1--》未连接
                2--》开机失败
                3--》读取超时
                4--》字节流获取失败
                5--》线程中断
             */
        } else {
            return 1;
        }
    }

    public boolean closeDevice() {
        boolean closeRet = true;
        try {
            // IsConnect already closes and clears a dead socket, so only a live one needs closing
            // here; the result is false only when close throws.
            if (IsConnect()) {
                mDevSocket.close();
                mDevSocket = null;
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            closeRet = false;
        }
        return closeRet;
    }
}
