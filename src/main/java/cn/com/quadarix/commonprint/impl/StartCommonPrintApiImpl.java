/*
 * Drives one printer transport (Bluetooth, Wi-Fi, USB or serial), chosen by an integer type code,
 * as a single shared instance that also serves as that transport's PrinterListener. Discovery and
 * connection each replace the shared mPrinter, register this object as its listener and initialise
 * the device. Search results return through findPrinter and are forwarded to the stored
 * FindDevCallBack. Open results return through openPrinter, which writes the volatile flag that
 * START_printerConnect polls. START_initPrinter stores the emulation type and page size in the
 * PrinterTarget singleton, where START_printString later reads them. Every print call uses
 * whatever transport mPrinter holds at that moment.
 */
package cn.com.quadarix.commonprint.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import cn.com.quadarix.commonprint.FindDevCallBack;
import cn.com.quadarix.commonprint.StartCommonPrintApi;
import cn.com.quadarix.commonprint.printchars.DefaultPrinterString;
import cn.com.quadarix.commonprint.printchars.LQPrinterString;
import cn.com.quadarix.commonprint.printchars.OKIPrinterString;
import cn.com.quadarix.corelib.Printer.PrinterTarget;
import cn.com.quadarix.driver.PageConfig;
import cn.com.quadarix.driver.PrintSimulate;
import cn.com.quadarix.parse.Parse;
import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.Printer;
import cn.com.quadarix.printer.PrinterListener;
import cn.com.quadarix.printer.PrinterType;
import cn.com.quadarix.printer.bt.BluetoothPrinter;
import cn.com.quadarix.printer.serial.StartSerialPrinter;
import cn.com.quadarix.printer.usb.UsbPrinter;
import cn.com.quadarix.printer.wifi.WifiPrinter;
import cn.com.quadarix.startprint.priv.StartPrintUtil;

public class StartCommonPrintApiImpl implements StartCommonPrintApi, PrinterListener {

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed instance.
     */
    private static volatile StartCommonPrintApiImpl mStartCommonPrintApiImpl = null;
    /**
     * Replaced by every find or connect call with a known type, and set to null only by a
     * successful disconnect.
     */
    private Printer mPrinter; //打印机实体对象实现多种接口方式（UBS；Wifi;BT）
    private Context mContext = null;
    /**
     * Connection state shared with the listener callback: -1 means no result yet, 0 means opened
     * and -2 means the open failed. It is volatile because openPrinter writes it on another thread
     * while START_printerConnect is polling it.
     */
    private volatile int flag = -1;
    /**
     * Set by START_findPrinter and used by findPrinter for every discovered device.
     */
    private FindDevCallBack findDevCallBack;
    private StartCommonPrintApiImpl(Context context) {
        this.mContext = context;
    }

    /**
     * Only the first call creates the instance, and it keeps the application context rather than
     * the caller's. Later calls ignore their context argument.
     */
    public static StartCommonPrintApiImpl getInstance(Context context) {
        if (mStartCommonPrintApiImpl == null) {
            synchronized (StartCommonPrintApiImpl.class) {
                if (mStartCommonPrintApiImpl == null) {
                    mStartCommonPrintApiImpl = new StartCommonPrintApiImpl(context.getApplicationContext());
                }
            }
        }
        return mStartCommonPrintApiImpl;
    }

    @Override
    public void START_stopFindPrinter() {
        if (mPrinter != null) mPrinter.stopfindDevice();
    }

    @Override
    public boolean START_isConnectting() {
        // Returns true as soon as find or connect has chosen a transport, whether or not the
        // device actually opened.
        return mPrinter != null;
    }

    @Override
    public void START_findPrinter(int types, FindDevCallBack findDevCallBack) {
        // Accepts codes 0, 1 and 2 only; serial (3) can be connected but not searched for here.
        switch (types) {
            //蓝牙
            case 0:
                mPrinter = BluetoothPrinter.getInstance(mContext);
                break;
            //Wifi
            case 1:
                mPrinter = WifiPrinter.getInstance(mContext);
                break;
            //usb
            case 2:
                mPrinter = UsbPrinter.getInstance(mContext);
                break;
            default:
                // The exception is thrown and caught at once, so it only prints a stack trace. If
                // an earlier call left a transport in mPrinter, the search carries on with that
                // transport; otherwise the method returns without storing the callback.
                try {
                    throw new Exception("未知设备类型!");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (mPrinter == null) {
                    return;
                }
        }
        // The callback is stored and the listener set before findDevice, so results produced
        // during the search reach findPrinter and then the caller.
        this.findDevCallBack = findDevCallBack;
        // 给打印机设置设备状态监听器
        mPrinter.setPrinterListener(this);
        //初始化打印机
        mPrinter.initDevice();
        //查找打印机设备
        mPrinter.findDevice();
    }

    @Override
    public String[] START_printerConnect(Object device, int types) {
        String[] arrStr = new String[2];
        // Resetting to -1 stops a result left over from an earlier connection from ending this
        // wait at once.
        flag = -1;
        int count = 0;
        // 下一步，连接打印机设备
        switch (types) {
            //蓝牙
            case 0:
                mPrinter = BluetoothPrinter.getInstance(mContext);
                break;
            //Wifi
            case 1:
                mPrinter = WifiPrinter.getInstance(mContext);
                break;
            //usb
            case 2:
                mPrinter = UsbPrinter.getInstance(mContext);
                break;
            //串口
            case 3:
                mPrinter = StartSerialPrinter.getInstance(mContext);
                break;
            // An unsupported type returns "-1" and leaves mPrinter unchanged.
            default:
                flag = -1;
                arrStr[0] = String.valueOf(-1);
                arrStr[1] = "暂时不支持该类型连接，请联系厂商";
                return arrStr;
        }
        // 给打印机设置设备状态监听器
        mPrinter.setPrinterListener(this);
        //初始化打印机
        mPrinter.initDevice();
        // The caller's MAC, IP or USB object is wrapped in a DeviceInfo, which is the form
        // openDevice takes.
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceObject(device);
        mPrinter.openDevice(deviceInfo);
        // Blocks the calling thread while polling flag every 500 ms. Success is checked before
        // each sleep. After the 10th sleep (about 5 s) without success, the array returns flag's
        // value: "-1" if no callback arrived, or "-2" if openPrinter reported failure. A -2 ends
        // the wait right after the current sleep. If flag turns 0 during the 10th sleep, the
        // failure test is skipped and the next pass reports success.
        while (true) {
            if (flag == 0) {
                arrStr[0] = String.valueOf(0);
                arrStr[1] = "连接成功！";
                break;
            }
            count++;
            try {
                // An interrupt only cuts this sleep short; polling continues with the same count.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if ((count >= 10 && flag != 0) || flag == -2) {
                arrStr[0] = String.valueOf(flag);
                arrStr[1] = "连接失败！";
                break; //超时跳出循环
            }
        }
        return arrStr;
    }


    /**
     * 初始化
     * @param emulationPrinter 打印机仿真类型：LQ，MP;OKI;OLI;EPOSA;EPOSTP;EPOSM8;ZPL;ZPLC;EPOSGS8L
     * @param point 打印机纸张大小
     */
    @Override
    public void START_initPrinter(String emulationPrinter, Point point) {
        // A null emulation string throws NullPointerException here, and any unrecognised string
        // falls back to LQ.
        switch (emulationPrinter) {
            case "LQ":
                PrinterTarget.getInstance().setPrintSimulate(PrintSimulate.LQ);
                break;
            case "MP":
                PrinterTarget.getInstance().setPrintSimulate(PrintSimulate.MP);
                break;
            case "OKI":
                PrinterTarget.getInstance().setPrintSimulate(PrintSimulate.OKI);
                break;
            case "OLI":
                PrinterTarget.getInstance().setPrintSimulate(PrintSimulate.OLI);
                break;
            case "EPOSA":
                PrinterTarget.getInstance().setPrintSimulate(PrintSimulate.EPOSA);
                break;
            case "EPOSTP":
                PrinterTarget.getInstance().setPrintSimulate(PrintSimulate.EPOSTP);
                break;
            case "EPOSM8":
                PrinterTarget.getInstance().setPrintSimulate(PrintSimulate.EPOSM8);
                break;
            case "ZPL":
                PrinterTarget.getInstance().setPrintSimulate(PrintSimulate.ZPL);
                break;
            case "ZPLC":
                PrinterTarget.getInstance().setPrintSimulate(PrintSimulate.ZPLC);
                break;
            case "EPOSGS8L":
                PrinterTarget.getInstance().setPrintSimulate(PrintSimulate.EPOSGS8L);
                break;
            default:
                PrinterTarget.getInstance().setPrintSimulate(PrintSimulate.LQ);
        }
        // The same Point is passed as both size arguments of the custom PageConfig. A null point
        // selects PageConfig.A4.
        if (point!=null) {
            PrinterTarget.getInstance().setSelPageSize(new PageConfig("自定义纸型", point, point));
        } else {
            PrinterTarget.getInstance().setSelPageSize(PageConfig.A4);
        }
    }

    /**
     * 初始化
     * @param emulationPrinter 打印机仿真类型：LQ，MP;OKI;OLI;EPOSA;EPOSTP;EPOSM8;ZPL;ZPLC;EPOSGS8L
     * @param pc               纸张配置对象;点阵打印机，鸿蒙标签机：为PageConfig.A4。
     *                         热敏打印机：自定义纸张大小，如果直接设置A4会导致模糊或者出血，
     *                         ：如58mm：new PageConfig("58mm",new Point(29,0),new
     *                         Point(29,0)),80mm：new PageConfig("80mm",new
     *                         Point(40,0),new Point(40,0))
     *                         为null时使用PageConfig.A4
     */
    @Override
    public void START_initPrinter(String emulationPrinter, PageConfig pc) {
        // Uses the same mapping and LQ fallback as the Point overload; only the page configuration
        // is taken as given.
        switch (emulationPrinter) {
            case "LQ":
                PrinterTarget.getInstance().setPrintSimulate(PrintSimulate.LQ);
                break;
            case "MP":
                PrinterTarget.getInstance().setPrintSimulate(PrintSimulate.MP);
                break;
            case "OKI":
                PrinterTarget.getInstance().setPrintSimulate(PrintSimulate.OKI);
                break;
            case "OLI":
                PrinterTarget.getInstance().setPrintSimulate(PrintSimulate.OLI);
                break;
            case "EPOSA":
                PrinterTarget.getInstance().setPrintSimulate(PrintSimulate.EPOSA);
                break;
            case "EPOSTP":
                PrinterTarget.getInstance().setPrintSimulate(PrintSimulate.EPOSTP);
                break;
            case "EPOSM8":
                PrinterTarget.getInstance().setPrintSimulate(PrintSimulate.EPOSM8);
                break;
            case "ZPL":
                PrinterTarget.getInstance().setPrintSimulate(PrintSimulate.ZPL);
                break;
            case "ZPLC":
                PrinterTarget.getInstance().setPrintSimulate(PrintSimulate.ZPLC);
                break;
            case "EPOSGS8L":
                PrinterTarget.getInstance().setPrintSimulate(PrintSimulate.EPOSGS8L);
                break;
            default:
                PrinterTarget.getInstance().setPrintSimulate(PrintSimulate.LQ);
        }
        if (pc!=null) {
           PrinterTarget.getInstance().setSelPageSize(pc);
        } else {
            PrinterTarget.getInstance().setSelPageSize(PageConfig.A4);
        }
    }

    @Override
    public String[] START_printerDisconnect() {
        String[] arrStr = new String[2];
        // A successful close clears mPrinter, so START_isConnectting becomes false. A failed close
        // keeps the transport.
        if (mPrinter != null) {
            boolean b = mPrinter.closeDevice(); //关闭设备
            if (b) {
                arrStr[0] = String.valueOf(0);
                arrStr[1] = "关闭设备成功！";
                mPrinter = null;
            } else {
                arrStr[0] = String.valueOf(-1);
                arrStr[1] = "关闭设备失败";
            }
            return arrStr;
        }
        // With no transport held, the result is an empty array, not the usual two elements.
        return new String[0];
    }

    @Override
    public String[] START_printString(String str, int offsetWidth, int offsetHeight) {
        String[] arrStr = new String[2];
        // The renderer is chosen by the emulation that START_initPrinter stored. LQ and OKI have
        // their own renderers and every other emulation uses the default one. The fifth argument
        // is always false, and a return above zero counts as success.
        PrintSimulate printSimulate = PrinterTarget.getInstance().getPrintSimulate();
        try {
            switch (printSimulate) {
                case LQ:
                    int ret = LQPrinterString.getInstance().PrintString(mPrinter, str, offsetWidth, offsetHeight, false);
                    arrStr[0] = ret > 0 ? String.valueOf(0) : String.valueOf(-1);
                    arrStr[1] = ret > 0 ? "打印成功!" : "打印失败!";
                    break;
                case OKI:
                    int retOKI = OKIPrinterString.getInstance().PrintString(mPrinter, str, offsetWidth, offsetHeight, false);
                    arrStr[0] = retOKI > 0 ? String.valueOf(0) : String.valueOf(-1);
                    arrStr[1] = retOKI > 0 ? "打印成功!" : "打印失败!";
                    break;
                default:
                    int retDefault = DefaultPrinterString.getInstance().PrintString(mPrinter, str, offsetWidth, offsetHeight, false);
                    arrStr[0] = retDefault > 0 ? String.valueOf(0) : String.valueOf(-1);
                    arrStr[1] = retDefault > 0 ? "打印成功!" : "打印失败!";
            }
        } catch (Exception e) {
            e.printStackTrace();
            arrStr[0] = String.valueOf(-1);
            arrStr[1] = e.getMessage();
        }
        return arrStr;
    }

    /**
     * bPrint is passed on only to the LQ and OKI renderers. For other emulations this behaves the
     * same as the three-argument overload.
     */
    @Override
    public String[] START_printString(String str, int offsetWidth, int offsetHeight,boolean bPrint) {
        String[] arrStr = new String[2];
        PrintSimulate printSimulate = PrinterTarget.getInstance().getPrintSimulate();
        try {
            switch (printSimulate) {
                case LQ:
                    int ret = LQPrinterString.getInstance().PrintString(mPrinter, str, offsetWidth, offsetHeight, false,bPrint);
                    arrStr[0] = ret > 0 ? String.valueOf(0) : String.valueOf(-1);
                    arrStr[1] = ret > 0 ? "打印成功!" : "打印失败!";
                    break;
                case OKI:
                    int retOKI = OKIPrinterString.getInstance().PrintString(mPrinter, str, offsetWidth, offsetHeight, false,bPrint);
                    arrStr[0] = retOKI > 0 ? String.valueOf(0) : String.valueOf(-1);
                    arrStr[1] = retOKI > 0 ? "打印成功!" : "打印失败!";
                    break;
                default:
                    int retDefault = DefaultPrinterString.getInstance().PrintString(mPrinter, str, offsetWidth, offsetHeight, false);
                    arrStr[0] = retDefault > 0 ? String.valueOf(0) : String.valueOf(-1);
                    arrStr[1] = retDefault > 0 ? "打印成功!" : "打印失败!";
            }
        } catch (Exception e) {
            e.printStackTrace();
            arrStr[0] = String.valueOf(-1);
            arrStr[1] = e.getMessage();
        }
        return arrStr;
    }

    @Override
    public String[] START_writeData(byte[] bytesData) {
        int ret = -1;
        String[] arrStr = new String[2];
        // Null data, or no printer connected, is reported as a failure without touching the
        // printer.
        if (bytesData != null && mPrinter != null) {
            ret = mPrinter.writeDevice(bytesData, bytesData.length);
        }
        arrStr[0] = ret > 0 ? String.valueOf(0) : String.valueOf(-1);
        arrStr[1] = ret > 0 ? "打印成功!" : "打印失败!";
        return arrStr;
    }


    @Override
    public String[] START_printBitmap(Bitmap bitmap, int offsetWidth, int offsetHeight) {
        String[] arrStr = new String[2];
        try {
            // The bitmap is wrapped in a Parse, and StartPrintUtil prints it on the current
            // transport at the given offsets. A return above zero counts as success.
            Parse parse = new Parse(mContext, bitmap);
            int ret = StartPrintUtil.printParse(mContext, mPrinter, parse, offsetWidth, offsetHeight);
            arrStr[0] = ret > 0 ? String.valueOf(0) : String.valueOf(-1);
            arrStr[1] = ret > 0 ? "打印成功！" : "打印失败！";
        } catch (Exception e) {
            e.printStackTrace();
            arrStr[0] = String.valueOf(-1);
            arrStr[1] = e.getMessage();
        }
        return arrStr;
    }

    @Override
    public String[] START_printPDF(String filePath) {
        String[] arrStr = new String[2];
        try {
            // The file at filePath is wrapped in a Parse and printed with zero offsets.
            // Construction and printing errors both end in the catch below.
            Parse parse = new Parse(mContext, filePath);
            int ret = StartPrintUtil.printParse(mContext, mPrinter, parse, 0, 0);
            arrStr[0] = ret > 0 ? String.valueOf(0) : String.valueOf(-1);
            arrStr[1] = ret > 0 ? "打印成功！" : "打印失败！";
        } catch (Exception e) {
            e.printStackTrace();
            arrStr[0] = String.valueOf(-1);
            arrStr[1] = e.getMessage();
        }
        return arrStr;
    }

    @Override
    public void START_paperOut() {
        // Uses whichever transport mPrinter currently holds.
        StartPrintUtil.paperOut(mPrinter);
    }

    @Override
    public void findPrinter(PrinterType printerType, int resultCode, DeviceInfo deviceInfo) {
        // Maps the transport type back to the integer codes of FindDevCallBack (Bluetooth 0, Wi-Fi
        // 1, USB 2). Results for any other PrinterType are dropped.
        switch (printerType) {
            case printToBlueTooth:
                findDevCallBack.findDev(0, resultCode, deviceInfo);
                break;
            case printToWifi:
                findDevCallBack.findDev(1, resultCode, deviceInfo);
                break;
            case printToUsb:
                findDevCallBack.findDev(2, resultCode, deviceInfo);
                break;
        }
    }

    @Override
    public void openPrinter(PrinterType printerType, int resultCode) {
        // The transport type is ignored. A negative resultCode sets -2, which ends the connect
        // wait early. Zero or any positive code sets 0, which the polling loop reports as success.
        if (resultCode < 0) {
            flag = -2;
        }else{
            flag = 0;
        }
    }
}
