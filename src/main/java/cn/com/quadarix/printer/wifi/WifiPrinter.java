/*
 * Network-printer front end to the shared Printer interface, kept as a singleton. Discovery and
 * device lists go to WifiPrinterUtil. Opening either builds a WifiDev on a pool thread or lets
 * WifiPrinterUtil build one and hand it back through a WifiDevListener. Each open first closes and
 * drops the held device. Reads, writes, probes and closing go to the current mWifiDev, with fixed
 * results when none is held.
 */
package cn.com.quadarix.printer.wifi;

import android.content.Context;

import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.Printer;
import cn.com.quadarix.printer.PrinterListener;
import cn.com.quadarix.printer.PrinterStatusListener;
import cn.com.quadarix.printer.PrinterType;
import cn.com.quadarix.printer.ThreadPoolUtil;

import java.io.IOException;
import java.net.Socket;
import java.util.List;

public class WifiPrinter extends Printer {
    /**
     * Application context when there is one, so the singleton does not hold on to an activity.
     */
    protected Context mContext = null;
    protected PrinterListener mPrinterListener = null;
    protected PrinterStatusListener mPrinterStatusListener = null;
    protected WifiDev mWifiDev;
    protected static WifiPrinter mwifiPrinter = null;

    protected WifiPrinter(Context context) {
        if (context.getApplicationContext() == null) {
            this.mContext = context;
        } else {
            this.mContext = context.getApplicationContext();
        }
    }

    /**
     * Created on first call; the context from that first call is kept for the instance's lifetime.
     */
    public static WifiPrinter getInstance(Context context) {
        if (mwifiPrinter == null) {
            mwifiPrinter = new WifiPrinter(context);
        }
        return mwifiPrinter;
    }

    @Override
    public void setPrinterListener(PrinterListener printerListener) {
        // Kept here for opens made in this class and passed on for those made by WifiPrinterUtil.
        this.mPrinterListener = printerListener;
        WifiPrinterUtil.getInstance(mContext).setPrinterListener(printerListener);
    }

    @Override
    public void setPrinterStatusListener(PrinterStatusListener printerStatusListener) {
        this.mPrinterStatusListener = printerStatusListener;
        WifiPrinterUtil.getInstance(mContext).setPrinterStatusListener(printerStatusListener);
    }

    @Override
    public boolean initDevice() {
        // Only makes sure WifiPrinterUtil exists; always true.
        WifiPrinterUtil.getInstance(mContext);
        return true;
    }

    @Override
    public boolean findDevice() {
        // Discovery runs in WifiPrinterUtil; true is returned whatever its outcome.
        WifiPrinterUtil.getInstance(mContext).findDevice();
        return true;
    }

    @Override
    public boolean stopfindDevice() {
        WifiPrinterUtil.getInstance(mContext).stopfindDevice();
        return true;
    }

    @Override
    public List<DeviceInfo> getDevices() {
        return WifiPrinterUtil.getInstance(mContext).getDevices();
    }

    @Override
    public void addDevice(DeviceInfo deviceInfo) {
        WifiPrinterUtil.getInstance(mContext).addDevice(deviceInfo);
    }

    @Override
    public DeviceInfo getDevice(int position) {
        return WifiPrinterUtil.getInstance(mContext).getDevice(position);
    }

    public void openDevice(String ipAddress, int ipPort) {
        // The old device is closed on the caller's thread before the new one is built.
        if (this.mWifiDev != null) {
            this.mWifiDev.closeDevice();
            this.mWifiDev = null;
        }

        ThreadPoolUtil.getInstance().pushRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set up on its own and handed over whole, so a close or open on the caller's
                    // thread meanwhile cannot see or clear a half-built device.
                    WifiDev wifiDev = new WifiDev();
                    Socket printSocket = new Socket(ipAddress, ipPort);
                    wifiDev.setDevSocket(printSocket);
                    // The listener is read when the task runs, so one set after openDevice is
                    // still used.
                    wifiDev.setPrinterStatusListener(mPrinterStatusListener);
                    wifiDev.setIpPort(ipPort);
                    Module module = new Module();
                    module.setIp(ipAddress);
                    module.setId(0);
                    module.setMac("");
                    module.setModuleID("");
                    wifiDev.setDevModule(module);
                    WifiPrinter.this.mWifiDev = wifiDev;

                    if (WifiPrinter.this.mPrinterListener != null) {
                        WifiPrinter.this.mPrinterListener.openPrinter(PrinterType.printToWifi, 0);
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    if (WifiPrinter.this.mPrinterListener != null) {
                        WifiPrinter.this.mPrinterListener.openPrinter(PrinterType.printToWifi, -1);
                    }
                }
            }
        });
    }

    public void openDevice(DeviceInfo deviceInfo, int portNum) {
        if (this.mWifiDev != null) {
            this.mWifiDev.closeDevice();
            this.mWifiDev = null;
        }
        // The callback stores whatever device WifiPrinterUtil passes back; until then mWifiDev
        // stays null.
        WifiPrinterUtil.getInstance(mContext).openDevice(deviceInfo, portNum, new WifiDevListener() {
            @Override
            public void openDevice(WifiDev wifiDev) {
                WifiPrinter.this.mWifiDev = wifiDev;
            }
        });
    }

    @Override
    public void openDevice(DeviceInfo deviceInfo) {
        if (this.mWifiDev != null) {
            this.mWifiDev.closeDevice();
            this.mWifiDev = null;
        }

        WifiPrinterUtil.getInstance(mContext).openDevice(deviceInfo, new WifiDevListener() {
            @Override
            public void openDevice(WifiDev wifiDev) {
                WifiPrinter.this.mWifiDev = wifiDev;
            }
        });
    }

    @Deprecated
    public boolean openExistConnect() {
        // Always true; the real result reaches the printer listener.
        tryOpenExistConnect();
        return true;
    }

    public void tryOpenExistConnect() {
        if (mWifiDev != null) {
            // Reconnects on a new thread because opening a socket blocks; the field is read again
            // there since an open may clear it meanwhile.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (WifiPrinter.this.mWifiDev != null) {
                        if (WifiPrinter.this.mWifiDev.tryOpenExistSocket()) {
                            if (WifiPrinter.this.mPrinterListener != null) {
                                WifiPrinter.this.mPrinterListener.openPrinter(PrinterType.printToWifi, 0);
                            }
                        } else {
                            if (WifiPrinter.this.mPrinterListener != null) {
                                WifiPrinter.this.mPrinterListener.openPrinter(PrinterType.printToWifi, -1);
                            }
                        }
                    }
                }
            }).start();
        } else {
            // With no device to reconnect, -1 is reported at once, on the caller's thread.
            if (this.mPrinterListener != null) {
                this.mPrinterListener.openPrinter(PrinterType.printToWifi, -1);
            }
        }
    }

    @Override
    public byte getStatus() {
        // No status query; always -1.
        return -1;
    }

    @Override
    public int writeDevice(byte[] data, int length) {
        if (this.mWifiDev != null) {
            return this.mWifiDev.writeDevice(data, length);
        }
        // -1 here and null in readDevice mark that no device is held.
        return -1;
    }

    @Override
    public byte[] readDevice() {
        if (this.mWifiDev != null) {
            return this.mWifiDev.readDevice();
        }
        return null;
    }

    protected boolean IsConnect(String ip) {
        return new WifiDev().IsConnect(ip);
    }

    @Override
    public boolean IsConnect() {
        if (this.mWifiDev != null) {
            return this.mWifiDev.IsConnect();
        }
        return false;
    }

    public String getWifiPrintIP() {
        if (this.mWifiDev != null) {
            return this.mWifiDev.getWifiPrintIP();
        }
        return "0.0.0.0";
    }


    public int isStartPrinter() {
        if (this.mWifiDev != null) {
            return this.mWifiDev.isStartPrinter();
        }
        // 5 when no device is held.
        return 5;
    }

    @Override
    public boolean closeDevice() {
        // The device stays held after closing, with its module, so tryOpenExistConnect can
        // reconnect it; with none held the result is true.
        if (this.mWifiDev != null) {
            return this.mWifiDev.closeDevice();
        }
        return true;
    }

    @Override
    public boolean dinitDevice() {
        // Nothing to release; always true.
        return true;
    }
}
