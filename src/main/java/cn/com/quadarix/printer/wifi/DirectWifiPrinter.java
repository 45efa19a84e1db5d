/*
 * Connects to a printer at a given IP address and port as a singleton separate from WifiPrinter's
 * own, and reports the outcome through the printer listener inherited from it.
 */
package cn.com.quadarix.printer.wifi;

import android.content.Context;

import cn.com.quadarix.printer.PrinterType;
import cn.com.quadarix.printer.ThreadPoolUtil;

import java.io.IOException;
import java.net.Socket;

@Deprecated
public class DirectWifiPrinter extends WifiPrinter {
    /**
     * Separate from WifiPrinter's own instance, so both can exist at once.
     */
    private static DirectWifiPrinter mSelf;
    private String mIpAddress = "127.0.0.1";

    protected DirectWifiPrinter(Context context) {
        super(context);
    }

    public static DirectWifiPrinter getInstance(Context context) {
        if (mSelf == null) {
            mSelf = new DirectWifiPrinter(context);
        }
        return mSelf;
    }


    /**
     * Closes any held device on the calling thread, then connects on a pool thread; the method
     * returns before the connection is made.
     */
    public void ConnecToServer(String ipAddress, int ipPort) {
        if (this.mWifiDev != null) {
            this.mWifiDev.closeDevice();
            this.mWifiDev = null;
        }

        ThreadPoolUtil.getInstance().pushRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    DirectWifiPrinter.this.mWifiDev = new WifiDev();
                    Socket printSocket = new Socket(ipAddress, ipPort);
                    DirectWifiPrinter.this.mWifiDev.setDevSocket(printSocket);
                    DirectWifiPrinter.this.mWifiDev.setPrinterStatusListener(mPrinterStatusListener);
                    DirectWifiPrinter.this.mWifiDev.setIpPort(ipPort);
                    // The module records the IP so that tryOpenExistSocket can later reconnect
                    // using the port set above.
                    Module module = new Module();
                    module.setIp(ipAddress);
                    module.setId(0);
                    module.setMac("");
                    module.setModuleID("");
                    DirectWifiPrinter.this.mWifiDev.setDevModule(module);

                    // The listener gets 0 after a successful connect and -1 when the socket cannot
                    // be opened.
                    if (DirectWifiPrinter.this.mPrinterListener != null) {
                        DirectWifiPrinter.this.mPrinterListener.openPrinter(PrinterType.printToWifi, 0);
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    if (DirectWifiPrinter.this.mPrinterListener != null) {
                        DirectWifiPrinter.this.mPrinterListener.openPrinter(PrinterType.printToWifi, -1);
                    }
                }
            }
        });
    }
}
