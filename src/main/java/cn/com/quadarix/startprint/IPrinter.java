/*
 * Public entry point that maps an integer transport type onto a USB, Bluetooth or Wi-Fi backend
 * taken from that backend's getInstance. It then forwards device discovery, opening, reading,
 * writing, status and listener calls to that backend. Text, bitmaps, PDFs and Parse objects are
 * printed by passing the backend to StartPrintUtil. The USB permission helpers act only when the
 * backend is a UsbPrinter. getPrinter builds a new wrapper on each call, and the backend chosen in
 * the constructor never changes.
 */
package cn.com.quadarix.startprint;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.support.annotation.Keep;
import android.util.Log;

import cn.com.quadarix.parse.Parse;
import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.Printer;
import cn.com.quadarix.printer.PrinterListener;
import cn.com.quadarix.printer.PrinterStatusListener;
import cn.com.quadarix.printer.PrinterType;
import cn.com.quadarix.printer.bt.BluetoothPrinter;
import cn.com.quadarix.printer.usb.UsbPrinter;
import cn.com.quadarix.printer.usb.UsbPrinterUtil;
import cn.com.quadarix.printer.wifi.WifiPrinter;
import cn.com.quadarix.startprint.priv.StartPrintUtil;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;

public class IPrinter {
    /**
     * 参考{@link #getPrinter(Context, int)}
     */
    @Keep
    public final static int PRINTER_TYPE_USB = 1;
    /**
     * 参考{@link #getPrinter(Context, int)}
     */
    @Keep
    public final static int PRINTER_TYPE_BLUETOOTH = 2;
    /**
     * 参考{@link #getPrinter(Context, int)}
     */
    @Keep
    public final static int PRINTER_TYPE_WIFI = 3;

    @Keep
    private static final int WHICH_OPEN = 1;
    @Keep
    private static final int WHICH_DIS_CONNECT = 2;

    private final PrinterType mPrinterType;
    private final Printer mCorePrinter;
    private final Context mContext;

    private IPrinter(Context pContext, int pPrinterType) {
        // Only the application context is kept, and it is also the context that Parse and
        // StartPrintUtil receive when printing.
        mContext = pContext.getApplicationContext();
        Printer tPrinter;
        switch (pPrinterType) {
            case PRINTER_TYPE_USB:
                mPrinterType = PrinterType.printToUsb;
                tPrinter = UsbPrinter.getInstance(mContext);
                break;
            case PRINTER_TYPE_BLUETOOTH:
                mPrinterType = PrinterType.printToBlueTooth;
                tPrinter = BluetoothPrinter.getInstance(mContext);
                break;
            case PRINTER_TYPE_WIFI:
                mPrinterType = PrinterType.printToWifi;
                tPrinter = WifiPrinter.getInstance(mContext);
                break;
            default:
                // Any other value, for example 0 or 4, fails construction, so getPrinter never
                // returns a wrapper without a backend.
                throw new IllegalStateException("printer type must be usb/bluetooth/wifi");
        }
        mCorePrinter = tPrinter;
    }

    /**
     * 获取 打印机实例
     * 本类会自动 getApplicationContext
     *
     * @param pContext     应用实例
     * @param pPrinterType 使用何种传输手段来 进行打印 {@link #PRINTER_TYPE_USB ...}
     * @return IPrinter 打印操作的实例，供使用者用于打印操作，设置回调等等。
     */
    @Keep
    public static IPrinter getPrinter(Context pContext, int pPrinterType) {
        return new IPrinter(pContext, pPrinterType);
    }

    /**
     * 初始化 设备
     *
     * @return 是否 初始化成功
     */
    @Keep
    public boolean initDevice() {
        return mCorePrinter.initDevice();
    }


    @Keep
    public boolean findDevice() {
        return mCorePrinter.findDevice();
    }

    @Keep
    public boolean stopFindDevice() {
        return mCorePrinter.stopfindDevice();
    }

    /**
     * 添加 设备
     *
     * @param pDeviceInfo 设备信息
     */
    @Keep
    public void addDeviceInfo(DeviceInfo pDeviceInfo) {
        mCorePrinter.addDevice(pDeviceInfo);
    }

    /**
     * 获取 设备列表信息
     *
     * @return 不可修改的 {@link DeviceInfo} 列表
     */
    @Keep
    public List<DeviceInfo> getDeviceInfos() {
        // A read-only view of the backend's list: later scans show through it, but callers cannot
        // add or remove entries through it and must use addDeviceInfo instead.
        return Collections.unmodifiableList(mCorePrinter.getDevices());
    }

    @Keep
    public DeviceInfo getDeviceInfo(int pPosition) {
        return mCorePrinter.getDevice(pPosition);
    }

    /**
     * 打开设备  一般打印前调用
     *
     * @param pDeviceInfo 设备信息 一般需要所打印目标 打印机信息
     */
    @Keep
    public void openDevice(DeviceInfo pDeviceInfo) {
        mCorePrinter.openDevice(pDeviceInfo);
    }

    /**
     * 向设备写数据
     *
     * @param pBytes  要写入的数据
     * @param pLength 要写入的长度
     * @return 底层打印机写入的返回值
     */
    @Keep
    public int writeToDevice(byte[] pBytes, int pLength) {
        return mCorePrinter.writeDevice(pBytes, pLength);
    }

    /**
     * 从打印机返回读取数据
     * @return 当前接受到的打印机 返回的数据
     */
    @Keep
    public byte[] readFromDevice() {
        return mCorePrinter.readDevice();
    }

    /**
     * 关闭 设备
     *
     * @return 是否关闭成功
     */
    @Keep
    public boolean closeDevice() {
        return mCorePrinter.closeDevice();
    }

    @Keep
    public byte getStatus() {
        return mCorePrinter.getStatus();
    }

    @Deprecated
    @Keep
    public void setPrinterDiscoveryListener(PrinterDiscoveryListener pPrinterDiscoveryListener) {
        // The argument is discarded, so no callbacks are ever delivered to it; the call only
        // writes a debug log.
        Log.d("IPrinter", "setPrinterDiscoveryListener is deprecated now,consider use setPrinterListener");
    }

    /**
     * 打印 字符串
     *
     * @param pFontType 字体类型
     * @param pText     要打印的字符串
     * @param pAlignX   X 方向偏移
     * @param pAlignY   Y 方向偏移
     * @return 打印结果
     */
    @Keep
    public int printString(String pFontType, String pText, int pAlignX, int pAlignY) throws UnsupportedEncodingException {
        // The encoding exception is passed on to the caller here, while the overload below catches
        // it.
        return StartPrintUtil.PrintString(mCorePrinter, pFontType, pText, pAlignX, pAlignY);
    }

    @Keep
    public int printString(String pFontType, String pText, int pAlignX, int pAlignY, boolean printPageShift) {
        Log.d("printlog", "printString: ");
        // Stays 0 when the text cannot be encoded, because the exception is caught and only
        // printed; otherwise it holds the value from StartPrintUtil.
        int ret = 0;
        try {
            ret = StartPrintUtil.PrintString(mCorePrinter, pFontType, pText, pAlignX, pAlignY, printPageShift);
        } catch (UnsupportedEncodingException pE) {
            pE.printStackTrace();
        }
        Log.d("printlog", "ret = " + ret);
        return ret;
    }


    @Keep
    public int printBitmap(Bitmap pBitmap, int pAlignX, int pAlignY) throws Exception {
        // Exceptions from building the Parse or from printing reach the caller, unlike printPDF,
        // which swallows them.
        Parse parse = new Parse(mContext, pBitmap);
        return StartPrintUtil.printParse(mContext, mCorePrinter, parse, pAlignX, pAlignY);
    }


    @Keep
    public void printPDF(String pPath, int pAlignX, int pAlignY) {
        try {
            Parse parse = new Parse(mContext, pPath);
            // Pages are counted before the Parse is handed on. Any failure, from opening the file
            // to printing, is caught and only printed, so the caller gets no result and no error.
            parse.countPages();
            StartPrintUtil.printParse(mContext, mCorePrinter, parse, pAlignX, pAlignY);
        } catch (Exception pE) {
            pE.printStackTrace();
        }
    }

    /**
     * Same as the overload above, with degrees passed through to printParse.
     */
    @Keep
    public void printPDF(String pPath, int pAlignX, int pAlignY, int degrees) {
        try {
            Parse parse = new Parse(mContext, pPath);
            parse.countPages();
            StartPrintUtil.printParse(mContext, mCorePrinter, parse, pAlignX, pAlignY, degrees);
        } catch (Exception pE) {
            pE.printStackTrace();
        }
    }

    /**
     * 打印 Parse 承载的数据
     *
     * @param pParse 要打印的数据，其余参数与pAlignX ,pAlignY 同上说明
     */
    @Keep
    public void printParse(Parse pParse, int pAlignX, int pAlignY) {
        // Uses the Parse as given, without the countPages call that printPDF makes and without
        // catching exceptions.
        StartPrintUtil.printParse(mContext, mCorePrinter, pParse, pAlignX, pAlignY);
    }

    @Keep
    public boolean hasUSBPermission(DeviceInfo pDeviceInfo) {
        // Also returns false when the backend is not USB or the device object is not a UsbDevice,
        // so false does not by itself mean permission was refused.
        if (mCorePrinter instanceof UsbPrinter && pDeviceInfo.getDeviceObject() instanceof UsbDevice) {
            return UsbPrinterUtil.getInstance(mContext).hasPermission((UsbDevice) pDeviceInfo.getDeviceObject());
        }
        return false;
    }

    @Keep
    public void requestUSBPermission(DeviceInfo pDeviceInfo, PendingIntent pPendingIntent) {
        // For a non-USB backend or another kind of device object, the request is silently skipped
        // and the PendingIntent is never passed on.
        if (mCorePrinter instanceof UsbPrinter && pDeviceInfo.getDeviceObject() instanceof UsbDevice) {
            UsbPrinterUtil.getInstance(mContext).requestPermission((UsbDevice) pDeviceInfo.getDeviceObject(), pPendingIntent);
        }
    }

    @Keep
    public void setPrinterStatusListener(PrinterStatusListener pPrinterStatusListener) {
        // The listener is handed to the backend rather than kept in this wrapper.
        mCorePrinter.setPrinterStatusListener(pPrinterStatusListener);
    }

    @Keep
    public void setPrinterListener(PrinterListener pPrinterListener) {
        mCorePrinter.setPrinterListener(pPrinterListener);
    }

    @Keep
    public Printer getCorePrinter() {
        // Exposes the backend itself, so calls made on it bypass this wrapper.
        return mCorePrinter;
    }


}
