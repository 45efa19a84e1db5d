/*
 * Drives a printer over a serial device node through JniNativeCallC. initDevice must run first to
 * create the native helper. openDevice then opens "/dev/" plus the port name and stores the
 * returned descriptor in mFD. Write, read, close and IsConnect all act only while mFD is zero or
 * more, and close sets it back to -1. Port name and baud rate are static, so an open always uses
 * whatever setgSerialId and setgSerialBaudrate last stored. Discovery and status members do
 * nothing, since a serial port has no device list.
 */
package cn.com.quadarix.printer.serial;

import android.content.Context;

import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.Printer;
import cn.com.quadarix.printer.PrinterListener;
import cn.com.quadarix.printer.PrinterStatusListener;
import cn.com.quadarix.printer.PrinterType;

import com.start.startlib.JniNativeCallC;

import java.util.ArrayList;
import java.util.List;

public class SerialPrinter  extends Printer {


    private Context mContext;
    /**
     * Shared instance created lazily by getInstance; the Context passed on later calls is ignored.
     */
    private  static SerialPrinter mSelf= null;
    protected PrinterListener mPrinterListener;
    private JniNativeCallC mNativeCallC;

    /**
     * Descriptor from the native open, where -1 means not open; the I/O methods check it before
     * calling native code.
     */
    private int				mFD;

    private    static String               gSerialId = "ttyS3";
    private    static int                gSerialBaudrate = 9600;

    /**
     * Passed as the timeout argument of every native read in readDevice.
     */
    private static int                  gTimeOut = 30000;

    private SerialPrinter(Context context){
        // Keeps the application context when there is one, so the long-lived singleton does not
        // hold a shorter-lived Context.
        if (context.getApplicationContext() != null)
            context = context.getApplicationContext();
        this.mContext = context;
        mFD = -1;
    }

    static public SerialPrinter getInstance(Context context)
    {
        if (mSelf == null)
        {
            mSelf = new SerialPrinter(context);
        }
        return mSelf;
    }

    @Override
    public  boolean initDevice() {
        // Must run before any open, write, read or close, because those call through mNativeCallC
        // and would otherwise hit a null reference.
        mNativeCallC = new JniNativeCallC();
        return true;
    }

    /**
     * @brief 寻找设备
     * @return 串口不支持寻找设备，始终返回false
     */
    @Override
    public boolean findDevice()
    {
        return  false;

    }

    /**
     * @brief 停止寻找
     */
    public boolean stopfindDevice()
    {
        return false;
    };
    /**
     * @brief 添加设备
     * @param deviceInfo 设备信息类
     */
    @Override
    public  void addDevice(DeviceInfo deviceInfo) {
        ;

    }

    /**
     * @brief 获取设备
     * @param position 设备下标
     */
    @Override
    public DeviceInfo getDevice(int position)  {
        return  null;
    }

    /**
     * @brief 获取所有设备
     */
    @Override
    public List<DeviceInfo> getDevices() {
        return null;
    }

    /**
     * @brief 打開设备
     */
    void openDevice()
    {
        // With the defaults this opens "/dev/ttyS3" at 9600.
        mFD = mNativeCallC.SerialPortOpen("/dev/" + gSerialId,
                gSerialBaudrate);
    }

    /**
     * Opens the given port without changing the static defaults used by the other overloads.
     */
    void openDevice(String serialId,int serialBaudrate)
    {
        mFD = mNativeCallC.SerialPortOpen("/dev/" + serialId,
                serialBaudrate);
    }


    /**
     * @brief 打開设备
     * @param deviceInfo 设备信息类
     */
    @Override
    public void openDevice(DeviceInfo deviceInfo)
    {
        try {
            // Ignores deviceInfo and uses the static port and baud rate. The listener gets 0 on
            // success and -1 on failure. If no listener was set, the resulting exception is caught
            // and printed, while mFD still keeps the open result.
            openDevice();
            if (mFD >= 0)
                mPrinterListener.openPrinter(PrinterType.printToSerial,0);
            else
                mPrinterListener.openPrinter(PrinterType.printToSerial,-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @brief 写数据
     * @param data    发送数据内容
     * @param length    发送数据长度
     */
    @Override
    public int writeDevice(byte[] data , int length)
    {
        int writeLength = -1;
        if (mFD >= 0)
        {
            // Returns the native count unchanged; -1 means the port was not open.
            writeLength = mNativeCallC.SerialPortWrite(mFD,data,length);
        }
        return  writeLength;
    }

    /**
     * @brief 读数据
     */
    public byte[] readDevice()
    {
        byte[] readBuff = null;
        if (mFD >= 0)
        {
            int			tempReadLength = -1;
            List<Byte> byteList = new ArrayList<Byte>();
            readBuff = new byte[1024];
            // Reads up to 1024 bytes per call until a read returns zero or less. For example,
            // reads of 1024, then 300, then 0 give a 1324-byte result. The method returns null
            // when the port is not open, and an empty array when the first read yields nothing.
            while( (tempReadLength =mNativeCallC.SerialPortRead(mFD,readBuff,1024,gTimeOut))  > 0)
            {
                for(int i=0;i < tempReadLength;i++)
                {
                    byteList.add(readBuff[i]);
                }
            }
            readBuff = new byte[byteList.size()];
            for (int i = 0; i < byteList.size(); i++)
            {
                readBuff[i] = byteList.get(i);
            }
        }
        return  readBuff;
    }

    /**
     * @brief 关闭设备
     */
    @Override
    public boolean closeDevice()
    {
        if (mFD >= 0)
        {
            // Resetting mFD makes a repeated close skip the native call; the method reports true
            // either way.
            mNativeCallC.SerialPortClose(mFD);
            mFD = -1;
        }
        return true;
    }

    @Override
    public boolean dinitDevice() {
        return false;
    }


    /**
     * @brief 获取打印机状态
     */
    @Override
    public byte getStatus()
    {
        return  0;
    }

    @Override
    public boolean IsConnect() {      //需要优化   有些设备主动断开连接无法判断

        // Only reflects that an open succeeded and close has not run since.
        return mFD >= 0;

    }

    
    /**
     * @brief 设置寻找监听事件接口
     * @param printerFind
     */
    @Override
    public void setPrinterListener(PrinterListener printerFind)
    {
        mPrinterListener = printerFind;
    }

    /**
     * @brief 设置打印机状态改变监听事件
     * @param printerStatusListener
     */
    @Override
    public void setPrinterStatusListener(PrinterStatusListener printerStatusListener)
    {

    }

    public static String getgSerialId() {
        return gSerialId;
    }

    /**
     * @brief 设置串口设备ID
     * @param gSerialId
     */
    public static void setgSerialId(String gSerialId) {
        // Takes effect at the next openDevice call; a port that is already open keeps its
        // settings.
        SerialPrinter.gSerialId = gSerialId;
    }

    public static int getgSerialBaudrate() {

        return gSerialBaudrate;
    }

    /**
     * @brief 设置串口设备波特率
     * @param gSerialBaudrate
     */
    public static void setgSerialBaudrate(int gSerialBaudrate) {
        SerialPrinter.gSerialBaudrate = gSerialBaudrate;
    }
}
