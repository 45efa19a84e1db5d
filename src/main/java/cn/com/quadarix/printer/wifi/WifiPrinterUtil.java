/*
 * Keeps the list of Wi-Fi printers found by UDP broadcast scanning and opens a socket connection
 * to a chosen one. findDevice sends a scan command. Replies come back through the anonymous
 * UdpBroadcast's onReceived, which decodes and deduplicates them, writes them to the "module_list"
 * SharedPreferences, reads them back and rebuilds mWifiDevice, reporting each entry to the
 * PrinterListener. openDevice then runs a daemon thread that tries a preferred port and then a
 * fixed list, stores the connected WifiDev and notifies both listeners. The device list, the
 * current port and the open WifiDev are fields of the one instance that getInstance hands out.
 */
package cn.com.quadarix.printer.wifi;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.PrinterListener;
import cn.com.quadarix.printer.PrinterStatusListener;
import cn.com.quadarix.printer.PrinterType;

import java.net.DatagramPacket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

class WifiPrinterUtil
{
    /**
     * The list handed out by getDevices, which is cleared and refilled on every broadcast reply,
     * so an index passed to getDevice refers to the latest scan.
     */
    private List<DeviceInfo> mWifiDevice = new ArrayList<>();

    private UdpBroadcast mUdpBroadcast;
    private PrinterListener mPrinterListener;

    private Context mContext;

    private Thread mOpenDeviceThread;

    private WifiDevListener mWifiDevListener;

    private WifiDev mWifiDev;

    /**
     * The port tried first on each open. The three-argument openDevice sets it, and the value is
     * kept for later opens that don't pass a port.
     */
    private int mIpPort = 9100;
    private int[] mIpPorts = new int[]{8889, 8899, 9100};
    private PrinterStatusListener mPrinterStatusListener;

    private static WifiPrinterUtil gWifiPrinter = null;

    private WifiPrinterUtil(Context pContext) {
        // Prefers the application context so that the stored context is not tied to one component;
        // the given context is used only when that one is null.
        if (pContext.getApplicationContext() == null) {
            mContext = pContext;
        } else {
            mContext = pContext.getApplicationContext();
        }
        mUdpBroadcast = new UdpBroadcast() {
            @Override
            public void onReceived(List<DatagramPacket> packetList) {
                // Entries are saved and then read back rather than used directly, so the list
                // always matches what is stored; an empty decode clears the store and leaves the
                // list empty.
                List<Module> modules = decodePackets(packetList);
                saveDevices(modules);
                modules = loadDevices();
                mWifiDevice.clear();
                for (Module module : modules) {
                    DeviceInfo deviceInfo = new DeviceInfo();
                    deviceInfo.setDeviceName(module.getIp());
                    deviceInfo.setDeviceObject(module);
                    addDevice(deviceInfo);
                }
            }
        };
    }

    public static WifiPrinterUtil getInstance(Context context) {
        // The first caller's context is kept, and contexts passed on later calls are ignored.
        if (gWifiPrinter == null) {
            gWifiPrinter = new WifiPrinterUtil(context);
        }
        return gWifiPrinter;
    }

    public void setPrinterListener(PrinterListener printerListener) {
        mPrinterListener = printerListener;
    }

    public void setPrinterStatusListener(PrinterStatusListener printerStatusListener) {
        mPrinterStatusListener = printerStatusListener;
    }

    private List<Module> loadDevices() {
        List<Module> modules = new ArrayList<>();
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("module_list", 0);
        // Only indices 0 to module_count minus 1 are read, so keys left over from a longer earlier
        // list are ignored. With no stored count the result is empty, and a missing entry comes
        // back as id -1 with null strings.
        int size = sharedPreferences.getInt("module_count", 0);
        for (int i = 0; i < size; i++) {
            Module module = new Module();
            module.setId(sharedPreferences.getInt("id_" + i, -1));
            module.setIp(sharedPreferences.getString("ip_" + i, null));
            module.setMac(sharedPreferences.getString("mac_" + i, null));
            module.setModuleID(sharedPreferences.getString("moduleid_" + i, null));
            modules.add(module);
        }
        return modules;
    }

    public boolean findDevice() {
        //发送扫描广播，设备应答在mUdpBroadcast的onReceived中处理
        mUdpBroadcast.open();
        // The true result only means the command was sent; the printers found are known only when
        // replies arrive.
        mUdpBroadcast.send(Utils.getCMDScanModules(mContext));
        return true;
    }


    public boolean stopfindDevice() {
        mUdpBroadcast.close();
        return true;
    }


    public List<DeviceInfo> getDevices() {
        // Returns the internal list itself rather than a copy, so callers see later rescans and
        // can change the list.
        return mWifiDevice;
    }

    public void addDevice(DeviceInfo pDeviceInfo) {
        mWifiDevice.add(pDeviceInfo);
        // Each added device, whether it came from a scan or was added by hand, is reported with
        // index 0.
        if (mPrinterListener != null) {
            mPrinterListener.findPrinter(PrinterType.printToWifi, 0, pDeviceInfo);
        }
    }

    public DeviceInfo getDevice(int pDeviceIndex) {
        // An index out of range, including any index on an empty list, yields null rather than an
        // exception.
        if (pDeviceIndex < 0 || pDeviceIndex >= mWifiDevice.size()) return null;
        return mWifiDevice.get(pDeviceIndex);
    }

    public void openDevice(DeviceInfo deviceInfo, int portNum, WifiDevListener pWifiDevListener) {
        mIpPort = portNum;
        openDevice(deviceInfo, pWifiDevListener);
    }

    public void openDevice(final DeviceInfo pDeviceInfo, WifiDevListener pWifiDevListener) {
        // The listener is replaced before the busy check. If an open is still running, it reports
        // to this new listener, and the new request itself is dropped.
        mWifiDevListener = pWifiDevListener;
        if (mOpenDeviceThread != null) {
            if (mOpenDeviceThread.getState() != Thread.State.TERMINATED)
                return;
            mOpenDeviceThread = null;
        }
        if (mWifiDev != null) {
            mWifiDev.closeDevice();
            mWifiDev = null;
        }
        mOpenDeviceThread = new Thread(new Runnable() {
            @Override
            public void run() {
                //先尝试指定端口，再依次尝试默认端口
                List<Integer> lPorts = new ArrayList<Integer>();
                // With the default mIpPort of 9100 the order is 9100, 8889, 8899, 9100; a custom
                // port such as 6000 gives 6000, 8889, 8899, 9100.
                lPorts.add(mIpPort);
                for (int i : mIpPorts) {
                    lPorts.add(i);
                }
                InnerOpenDevice(pDeviceInfo, lPorts);
            }
        });
        mOpenDeviceThread.setDaemon(true);
        mOpenDeviceThread.start();
    }


    //用列表中第一个端口连接，失败则去掉该端口后用下一个重试
    private void InnerOpenDevice(DeviceInfo pDeviceInfo, List<Integer> pPorts) {
        try {
            Module module = (Module) pDeviceInfo.getDeviceObject();
            String ip = module.getIp();
            // The loop returns after the first socket connects, so only its first pass ever runs;
            // moving on to the next port happens in the catch block instead.
            for (int port : pPorts) {
                Socket devSocket = new Socket(ip, port);
                mWifiDev = new WifiDev();
                mWifiDev.setIpPort(port);
                mWifiDev.setPrinterStatusListener(mPrinterStatusListener);
                mWifiDev.setDevModule(module);
                mWifiDev.setDevSocket(devSocket);
                //wifi连接成功的回调
                if (mWifiDevListener != null) {
                    mWifiDevListener.openDevice(mWifiDev);
                }
                if (mPrinterListener != null) {
                    mPrinterListener.openPrinter(PrinterType.printToWifi, 0);
                }
                return;
            }
        } catch (Exception e) {
            // Any failure in this attempt, including one thrown by a listener callback, drops the
            // head port and retries. Once a single port is left, its failure is reported as
            // openPrinter with -1; for example, four refused ports give three retries and then -1.
            e.printStackTrace();
            if (pPorts.size() > 1) {
                pPorts.remove(0);
                InnerOpenDevice(pDeviceInfo, pPorts);
            } else {
                if (mPrinterListener != null) {
                    mPrinterListener.openPrinter(PrinterType.printToWifi, -1);
                }
            }
        }

    }

    private void saveDevices(List<Module> moduleList) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("module_list", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Keys are indexed by list position, and module_count decides which of them are read back.
        // Empty input clears the whole preference file.
        if (moduleList.size() > 0) {
            int index = 0;
            for (Module module : moduleList) {
                editor.putInt("id_" + index, module.getId());
                editor.putString("ip_" + index, module.getIp());
                editor.putString("mac_" + index, module.getMac());
                editor.putString("moduleid_" + index, module.getModuleID());
                index++;
            }
            editor.putInt("module_count", moduleList.size());
            editor.commit();
        } else {
            editor.clear().commit();
        }
    }

    private List<Module> decodePackets(List<DatagramPacket> packetList) {
        List<String> tags = new ArrayList<>();
        List<Module> modules = new ArrayList<>();
        int id = 1;
        for (DatagramPacket packet : packetList) {
            String result = new String(packet.getData(), 0, packet.getLength());
            //跳过自身发出的扫描命令
            if (result.equals(Utils.getCMDScanModules(mContext))) continue;
            boolean exist = false;
            // Packets are compared as whole strings, so identical repeated replies yield one
            // module.
            for (String tag : tags) {
                if (tag.equals(result)) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                tags.add(result);
                Module m;
                if ((m = Utils.decodeBroadcast2Module(result)) != null) {
                    // Ids start at 1 and go only to replies that decode. For replies A, A, B where
                    // B fails to decode, only A is kept, with id 1.
                    m.setId(id++);
                    modules.add(m);
                }
            }
        }
        return modules;
    }
}
