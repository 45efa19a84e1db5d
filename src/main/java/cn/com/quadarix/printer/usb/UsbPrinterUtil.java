/*
 * Finds, lists and opens USB devices for UsbPrinter through the Android UsbManager, as one shared
 * instance. The constructor registers a receiver, so attach and detach broadcasts rescan the bus
 * with findDevice; findDevice rebuilds mlistUsbDev and reports each entry to the PrinterListener.
 * openDevice(DeviceInfo) opens at once when permission is held. Otherwise it requests permission
 * with a broadcast PendingIntent, and the receiver resumes the open when the grant arrives. A
 * successful open claims one interface, reports 0 to the PrinterListener and hands a UsbDev to the
 * UsbDevListener; a failed open reports -1.
 */
package cn.com.quadarix.printer.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.PrinterListener;
import cn.com.quadarix.printer.PrinterStatusListener;
import cn.com.quadarix.printer.PrinterType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UsbPrinterUtil {

    private static UsbPrinterUtil mSelf = null;

    /* 工具类*/
    private UsbPrinterUtil(Context context)
    {
        // Falls back to the given context only when it has no application context.
        if (context.getApplicationContext() == null)
            this.mContext = context;
        else
            this.mContext = context.getApplicationContext();
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // mUsbReceiver is declared below, but Java runs field initializers before the constructor
        // body, so it is already non-null here.
        mContext.registerReceiver(mUsbReceiver, filter);
    }
    static public UsbPrinterUtil getInstance(Context context)
    {
        if (mSelf == null)
        {
            mSelf = new UsbPrinterUtil(context);
        }
        return mSelf;
    }

    @Override
    protected void finalize() throws Throwable {

        super.finalize();
        mContext.unregisterReceiver(mUsbReceiver);
    }

    private  static final String TAG = "UsbPrinterUtil";
    /**
     * The filter in the constructor and the PendingIntent in openDevice must use this same string
     * for the permission result to reach mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "cn.com.quadarix.printer.USB_PERMISSION";
    private  Context mContext; 					//上下文
    private UsbManager mUsbManager;				//usb 管理类
    private PendingIntent mPi;
    /**
     * Rebuilt by every findDevice call. getDevices hands out this same list object, so callers see
     * it change on each rescan.
     */
    private List<DeviceInfo> mlistUsbDev = new ArrayList<DeviceInfo>();
    private PrinterListener mPrinterListener;
    private PrinterStatusListener mPrinterStatusListener;
    private UsbDevListener mUsbDevListener;
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A grant opens the device carried in the intent extra. A denial only logs, so no open
            // result reaches the PrinterListener in that case.
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
                            false)) {
                        Log.d("DEV","得到访问权限\r\n");
                        openDevice(device);
                    } else
                        {
                            Log.d("DEV","申请权限被拒绝，无法发送树\r\n");
                        }
                }
            }
            else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED))
            {
                // Any attach rescans the whole bus, which clears the list and reports every
                // present device again.
                Log.d("StartIPrint","检测到USB接入");
                findDevice();
            }
            else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED))
            {
                // A detach also rescans, so the removed device drops out of the list; an already
                // opened UsbDev is not touched here.
                Log.d("StartIPrint","检测到USB拔出");
                findDevice();
            }
        }
    };


    /**
     * @brief 寻找设备
     */
    public boolean findDevice()
    {
        // Cleared first so the list holds only currently attached devices; the positions used by
        // getDevice can shift between scans.
        mlistUsbDev.clear();
        HashMap<String, UsbDevice> deviceHashMap = mUsbManager.getDeviceList();
        Log.d("Dev","寻找到" + deviceHashMap.size() + "个设备\r\n");
        if (deviceHashMap.size() > 0)
        {
            Iterator<Map.Entry<String, UsbDevice>> iter = deviceHashMap.entrySet().iterator();
            Map.Entry<String, UsbDevice> entry;
            while (iter.hasNext()) {
                entry = iter.next();
                DeviceInfo deviceInfo = new DeviceInfo();
                UsbDevice usbDevice = entry.getValue();
                // One vendor and product pair gets a fixed display name; every other device is
                // named by its system device name.
                if (usbDevice.getVendorId() == 0x1BC3 && usbDevice.getProductId() == 0x03)
                {
                    deviceInfo.setDeviceName("实达打印设备");
                }
                else
                {
                    deviceInfo.setDeviceName(entry.getValue().getDeviceName());
                }

                // The raw UsbDevice is stored so that openDevice(DeviceInfo) can cast it back.
                deviceInfo.setDeviceObject(entry.getValue());
                addDevice(deviceInfo);
            }
        }
        // Returns true even when no device is attached.
        return true;
    }

    /**
     * @brief 添加设备
     * @param deviceInfo 设备信息类
     */
    public  void addDevice(DeviceInfo deviceInfo) {

        // The listener is notified once per device, with printToUsb and code 0. Devices found
        // before a listener was set are not reported to it later.
        mlistUsbDev.add(deviceInfo);
        if (mPrinterListener != null)
            mPrinterListener.findPrinter(PrinterType.printToUsb, 0, deviceInfo);
    }

    /**
     * @brief 获取所有设备
     */
    public List<DeviceInfo> getDevices()
    {
        // Returns the live list, so rescans and clears show through to callers.
        return mlistUsbDev;
    }
    /**
     * @brief 获取设备
     * @param position 设备下标
     */
    public DeviceInfo getDevice(int position)
    {
        // Valid positions run from 0 to size minus 1. For example, with two devices, position 2
        // gives null.
        if (position < mlistUsbDev.size() && position >= 0)
        {
            return mlistUsbDev.get(position);
        }

        return null;
    }

    /**
     * @brief 设置寻找监听事件接口
     * @param printerListener
     */
    public void setPrinterListener(PrinterListener printerListener)
    {
        mPrinterListener = printerListener;
    }
    /**
     * @brief 设置打印机状态改变监听事件
     * @param printerStatusListener
     */
    public void setPrinterStatusListener(PrinterStatusListener printerStatusListener)
    {
        mPrinterStatusListener = printerStatusListener;
    }

    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void setUsbDevListener(UsbDevListener usbDevListener)
    {
        mUsbDevListener =  usbDevListener;
    }


    public boolean hasPermission(UsbDevice usbDevice)
    {
        return mUsbManager.hasPermission(usbDevice);

    }

    public void requestPermission(UsbDevice usbDevice,PendingIntent pendingIntent)
    {
        mUsbManager.requestPermission(usbDevice, pendingIntent);
    }


    /**
     * @brief 打开已获得权限的usb设备
     * @param usbDevice
     */
    private void openDevice(UsbDevice usbDevice) {
        UsbDev usbDev = new UsbDev();
        int countInterface = usbDevice.getInterfaceCount();
        UsbEndpoint usbEndpoint = null;
        int countPipes;
        UsbInterface usbInterface = null;
        UsbDeviceConnection usbDeviceConnection = null;
        // Tries interfaces in order and stops at the first one it claims.
        for (int i = 0; i < countInterface; i++) //在一个配置下，必须存在一个接口
        {
            usbInterface = usbDevice.getInterface(i);
            countPipes = 0;
            if (usbInterface != null) {
                countPipes = usbInterface.getEndpointCount();
                for (int index = 0; index < countPipes; index++)////写道一个接口下循环找出一个端口和一个输出端口。
                {
                    // When several endpoints share a direction, the last one wins. These usbDev
                    // fields are not reset between interfaces, so an endpoint found on an earlier
                    // interface stays set.
                    usbEndpoint = usbInterface.getEndpoint(index);///如果端口号上面是1(01)写端点,如果那么是0(80)是从端点，如果00是控制端点
                    if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        usbDev.mUsbInputPoint = usbEndpoint;
                    } else if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        usbDev.mUsbOutputpoint = usbEndpoint;
                    }
                }

                // An interface is only tried once usbDev holds an output endpoint.
                if (usbDev.mUsbOutputpoint != null) {
                    usbDeviceConnection = mUsbManager.openDevice(usbDevice);
                    if (usbDeviceConnection != null) {
                        // The claim result becomes the connected flag that decides both the break
                        // below and the reported outcome.
                        usbDev.mIsConnect = usbDeviceConnection.claimInterface(usbInterface,// 断其他程序享的这接口
                                true);

                        if (usbDev.mIsConnect) {
                            usbDev.setUsbDevice(usbDevice);
                            usbDev.setUsbDeviceConnection(usbDeviceConnection);
                            usbDev.setUsbInterface(usbInterface);


                        } else {
                            // A failed claim closes this connection, so the next interface opens a
                            // fresh one.
                            usbDeviceConnection.close();
                        }
                    }
                }

               if (usbDev.mIsConnect)
               {
                   break;
               }

            }
        }
        // Reports -1 when no interface was claimed. On success the PrinterListener gets 0 before
        // the UsbDevListener receives the UsbDev, so UsbPrinter's mUsbDev is not yet set during
        // openPrinter.
        if (!usbDev.mIsConnect)                                          //需要再处理  停止状态处理
        {
            if (mPrinterListener != null)
            mPrinterListener.openPrinter(PrinterType.printToUsb, -1);
        }
        else
        {
            if (mPrinterListener != null)
            mPrinterListener.openPrinter(PrinterType.printToUsb, 0);
            if (mUsbDevListener != null)
            mUsbDevListener.openDevice(usbDev);
        }
    }

    /**
     * @brief 打开一个usb接口
     * @param deviceInfo 设备信息类
     */
    public void openDevice(DeviceInfo deviceInfo)
    {
        // The device object must be a UsbDevice, as findDevice stores; any other type makes this
        // cast throw.
        UsbDevice usbDevice = (UsbDevice) deviceInfo.getDeviceObject();

        if (hasPermission(usbDevice))
        {
            openDevice(usbDevice);
        }
        else
        {
            // The grant arrives later through mUsbReceiver, which then calls
            // openDevice(UsbDevice), so in this case the open finishes after this method returns.
            mPi = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
            requestPermission(usbDevice, mPi);
        }
    }


}
