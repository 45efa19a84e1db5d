/*
 * Exposes the USB printer through the Printer interface. Discovery, device lists and listeners are
 * forwarded to the shared UsbPrinterUtil, and I/O goes to the UsbDev that the util hands back once
 * a device is opened. openDevice registers a callback that stores that UsbDev in mUsbDev. The
 * callback may fire during the call, or later after a permission broadcast. Until then, and after
 * closeDevice, mUsbDev is null and status, write, read and IsConnect return fallback values.
 */
package cn.com.quadarix.printer.usb;

import android.content.Context;

import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.Printer;
import cn.com.quadarix.printer.PrinterListener;
import cn.com.quadarix.printer.PrinterStatusListener;

import java.util.List;

public class UsbPrinter  extends Printer {


    private static UsbPrinter mSelf = null;
    private Context mContext;
    /**
     * Set only by the callback registered in openDevice and cleared by closeDevice; each I/O
     * method checks it for null first.
     */
    private UsbDev mUsbDev;

    protected UsbPrinter(Context context) {

        this.mContext = context.getApplicationContext();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    static public UsbPrinter getInstance(Context context)
    {
        if (mSelf == null)
        {
            mSelf = new UsbPrinter(context);
        }
        return mSelf;
    }

    @Override
    public boolean initDevice() {
        return true;
    }

    /**
     * @brief 寻找设备
     * @return 一些需要人为处理的错误才会返回false,否则返回true
     */
    @Override
    public boolean findDevice() {

        // Results land in the util's list and go to the listener given to setPrinterListener; this
        // returns true whatever the device count.
        UsbPrinterUtil.getInstance(mContext).findDevice();
        return true;
    }

    /**
     * @brief 停止寻找
     */
    @Override
    public boolean stopfindDevice()
    {
        return true;
    };
    /**
     * @brief 添加设备
     * @param deviceInfo 设备信息类
     */
    @Override
    public  void addDevice(DeviceInfo deviceInfo) {

        UsbPrinterUtil.getInstance(mContext).addDevice(deviceInfo);
    }

    /**
     * @brief 获取所有设备
     */
    @Override
    public List<DeviceInfo> getDevices()
    {
        return UsbPrinterUtil.getInstance(mContext).getDevices();
    }
    /**
     * @brief 获取设备
     * @param position 设备下标
     */
    @Override
    public DeviceInfo getDevice(int position)
    {
        // Returns null when position is outside the current scan list.
        return UsbPrinterUtil.getInstance(mContext).getDevice(position);
    }


    /**
     * @brief 设置寻找监听事件接口
     * @param printerListener
     */
    @Override
    public void setPrinterListener(PrinterListener printerListener)
    {
        UsbPrinterUtil.getInstance(mContext).setPrinterListener(printerListener);
    }
    /**
     * @brief 设置打印机状态改变监听事件
     * @param printerStatusListener
     */
    @Override
    public void setPrinterStatusListener(PrinterStatusListener printerStatusListener)
    {
        UsbPrinterUtil.getInstance(mContext).setPrinterStatusListener(printerStatusListener);
    }

    /**
     * @brief 打開设备
     * @param deviceInfo 设备信息类
     */
    @Override
    public   void openDevice(DeviceInfo deviceInfo)
    {



        // The listener is registered before opening because the util calls it synchronously when
        // permission is already held. It replaces any earlier listener, so only the latest
        // openDevice call receives a UsbDev.
        UsbPrinterUtil.getInstance(mContext).setUsbDevListener(new UsbDevListener() {
            @Override
            public void openDevice(UsbDev usbDev) {
                mUsbDev = usbDev;
            }
        });

        // Without permission this returns before anything opens, and mUsbDev keeps its old value
        // until the grant broadcast arrives.
        UsbPrinterUtil.getInstance(mContext).openDevice(deviceInfo);


    }

    /**
     * @brief 判断设备是否连接
     * @return true 成功
    否则返回false
     */
    @Override
    public boolean IsConnect() {      //需要优化   有些设备主动断开连接无法判断

        if (mUsbDev != null)
        {
            return  mUsbDev.IsConnect();
        }
        return false;
    }

    public String getUsbPrintName()
    {
        if (mUsbDev != null)
        {
            return  mUsbDev.getUsbPrinterName();
        }
        return "";
    }

    /**
     * @brief 获取打印机状态
     * @return 未打开设备时返回-1
     */
    @Override
    public byte getStatus()
    {
        if (mUsbDev != null)
        {
            return  mUsbDev.getStatus();
        }
        // -1 signals that no device has been opened.
        return  -1;
    }

    /**
     * @brief 写数据
     * @param outBuff    发送数据内容
     * @param outLength   发送数据长度
     */
    @Override
    public int writeDevice(byte[] outBuff,int outLength)
    {
        if (mUsbDev != null)
        {
            return  mUsbDev.writeDevice(outBuff,outLength);
        }
        return  -1;
    }

    /**
     * @brief 读数据
     */
    @Override
    public byte[] readDevice()
    {
        if (mUsbDev != null)
        {
            return  mUsbDev.readDevice();
        }
        // Returns an empty array rather than null when no device is open.
        return  new byte[0];
    }

    /**
     * @brief 关闭设备
     */
    @Override
    public boolean closeDevice()
    {
        // Releases the interface, closes the connection and forgets the device, so IsConnect
        // returns false afterwards.
        if (mUsbDev != null) {
            mUsbDev.closeDevice();
        }
        mUsbDev = null;
        return true;
    }

    @Override
    public  boolean dinitDevice() {
        return true;
    }
}
