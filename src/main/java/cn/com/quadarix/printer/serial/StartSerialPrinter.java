/*
 * Plays the same serial printer role as SerialPrinter, but calls the static native methods of the
 * printer class, and their write, read and close calls take no descriptor. mFD only records the
 * result of nati_printer_open and gates the other I/O methods, so the native side holds the open
 * port itself. Port name and baud rate come from static fields, and the setters apply them to the
 * next open. Every open adds 8, 'N' and 1 as fixed arguments. Static helpers list serial devices
 * through SerialPortFinder.
 */
package cn.com.quadarix.printer.serial;

import android.content.Context;

import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.Printer;
import cn.com.quadarix.printer.PrinterListener;
import cn.com.quadarix.printer.PrinterStatusListener;
import cn.com.quadarix.printer.PrinterType;

import com.debby.printer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StartSerialPrinter extends Printer {

    private Context mContext;
    /**
     * Shared instance created lazily by getInstance; later Context arguments are ignored.
     */
    private  static StartSerialPrinter mSelf= null;
    protected PrinterListener mPrinterListener;

    private int				mFD;

    private    static String               gSerialId = "ttyS3";
    private    static int                gSerialBaudrate = 9600;

    static public StartSerialPrinter getInstance(Context context)
    {
        if (mSelf == null)
        {
            mSelf = new StartSerialPrinter(context);
        }
        return mSelf;
    }
    private StartSerialPrinter(Context context){
        if (context.getApplicationContext() != null)
            context = context.getApplicationContext();
        this.mContext = context;
        // -1 marks the port as closed until an open returns a non-negative value.
        mFD = -1;
    }
    /**
     * @brief 初始化读写方式
     */

    @Override
    public  boolean initDevice() {
        // Nothing to prepare, because every native call used here is static.
        return true;
    }

    /**
     * @brief 寻找设备
     * @return 一些需要人为处理的错误才会返回false,否则返回true
     */
    @Override
    public boolean findDevice()
    {
        return  true;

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
        // With the defaults this opens "/dev/ttyS3" at 9600, with the fixed arguments 8, 'N', 1.
        mFD = printer.nati_printer_open("/dev/" + gSerialId, gSerialBaudrate,8, 'N', 1);
    }

    void openDevice(String serialId,int serialBaudrate)
    {
        mFD = printer.nati_printer_open("/dev/" + serialId,serialBaudrate,8, 'N', 1);
    }


    /**
     * @brief 打開DeviceInfo设备
     * @param deviceInfo 设备信息类
     */
    @Override
    public void openDevice(DeviceInfo deviceInfo)
    {
        try {
            // Ignores deviceInfo. The listener receives 0 when the open gives a non-negative value
            // and -1 otherwise. If no listener was set, the exception is caught and printed.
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
            // Arrays.copyOf sends exactly length bytes. For example, a 100-byte buffer with length
            // 40 sends 40 bytes. A length larger than data pads with zero bytes, and a negative
            // length throws.
            writeLength = printer.nati_printer_write(Arrays.copyOf(data, length));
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
            List<Byte> byteList = new ArrayList<Byte>();
            int rChar;
            // Reads one value per call and casts each to a byte, stopping at the first value of
            // zero or less, so a zero byte also ends the read. The method returns null when the
            // port is not open.
            while ( (rChar = printer.nati_printer_read_data1()  ) > 0)
            {
                byteList.add((byte)rChar);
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
            // The native close takes no descriptor. Resetting mFD makes a second close a no-op and
            // makes IsConnect report false.
            printer.nati_printer_close();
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

        // Only reflects the open result, not the printer's actual presence.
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

    public static int getgSerialBaudrate() {
        return gSerialBaudrate;
    }

    public static void setgSerialBaudrate(int gSerialBaudrate) {
        StartSerialPrinter.gSerialBaudrate = gSerialBaudrate;
    }

    public static String getgSerialId() {

        return gSerialId;
    }

    public static void setgSerialId(String gSerialId) {
        // Applies at the next open only; openDevice prepends "/dev/" to this value.
        StartSerialPrinter.gSerialId = gSerialId;
    }


    /**
     * @brief 获取所有串口设备名称
     */
    public final static String[] getAllDevices() {
        // Creates a new finder on each call and returns its device names.
        SerialPortFinder serialPortFinder = new SerialPortFinder();
        return serialPortFinder.getAllDevices();
    }

    /**
     * @brief 获取所有串口设备地址
     */
    public final static String[] getAllDevicesPath() {
        // Returns the finder's device paths. openDevice itself prepends "/dev/" to whatever
        // gSerialId holds.
        SerialPortFinder serialPortFinder = new SerialPortFinder();
        return serialPortFinder.getAllDevicesPath();
    }
}
