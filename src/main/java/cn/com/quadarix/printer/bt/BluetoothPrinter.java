/*
 * Bluetooth implementation of Printer as one lazily created instance. Radio control, discovery,
 * the found-device list and pairing are delegated to the BluetoothUtil singleton, while data goes
 * through the BluetoothDev held in mBluetoothDev. openDevice registers a callback, drops any
 * current link, then asks BluetoothUtil to open the device with the PIN in
 * gStartBluetoothDevicePin; mBluetoothDev is set only when that callback delivers a device, which
 * also receives the status listener. Until then writes return -1, reads return null, IsConnect
 * returns false and getStatus returns -1.
 */
package cn.com.quadarix.printer.bt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.DeviceType;
import cn.com.quadarix.printer.Printer;
import cn.com.quadarix.printer.PrinterListener;
import cn.com.quadarix.printer.PrinterStatusListener;
import cn.com.quadarix.printer.verify.SVerify;
import cn.com.quadarix.printer.verify.SVerifyFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class BluetoothPrinter extends Printer {
    /**
     * Created by the first getInstance call; contexts passed on later calls are ignored.
     */
    protected static BluetoothPrinter mSelf;

    /**
     * Pairing PIN handed to BluetoothUtil on every openDevice; being public and static, it can be
     * changed before opening.
     */
    public static String gStartBluetoothDevicePin = "1234";
    private final static boolean verifyFlag = false;
    protected Context mContext;
    protected OutputStream outputStream;
    protected File mTestFile; // verify
    protected SVerify mSVerify; // verify

    /**
     * Null until BluetoothUtil delivers a device through the openDevice callback, and again after
     * openDevice drops the previous link or CloseBlueToothSocket runs.
     */
    protected BluetoothDev mBluetoothDev;

    protected PrinterListener mPrinterListener = null;
    /**
     * Only attached when a new BluetoothDev arrives, so setting it after a device opened does not
     * reach that device.
     */
    protected PrinterStatusListener mPrinterStatusListener = null;

    private BluetoothPrinter(final Context context) {
        // Keeps the application-wide context when one exists, whose lifetime is not tied to the
        // passed context; otherwise keeps the passed one.
        if (context.getApplicationContext() == null) {
            mContext = context;
        } else {
            mContext = context.getApplicationContext();
        }

        mSVerify = SVerifyFactory.producerVerify(context, DeviceType.Bluetooth);
    }

    public static BluetoothPrinter getInstance(final Context context) {
        if (mSelf == null) {
            mSelf = new BluetoothPrinter(context);
        }
        return mSelf;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public boolean initDevice() {
        return BluetoothUtil.getInstace(mContext).openBluetooth();
    }

    @Override
    public void setPrinterListener(PrinterListener printerListener) {
        mPrinterListener = printerListener;
        // Passed to the BluetoothUtil singleton too, so both objects hold the same listener.
        BluetoothUtil.getInstace(mContext).setPrinterListener(printerListener);
    }

    @Override
    public void setPrinterStatusListener(PrinterStatusListener printerStatusListener) {
        mPrinterStatusListener = printerStatusListener;
    }

    /**
     * Find devices around. <b>mPrinterListener</b> will hear the devices found
     *
     * @return Is searching started
     */
    @Override
    public boolean findDevice() {
        Log.d("StartWirelessPrint", "findDevice");
        return BluetoothUtil.getInstace(mContext).findDevice();
    }

    /**
     * stop the process of searching the devices.
     *
     * @return result
     */
    @Override
    public boolean stopfindDevice() {
        return BluetoothUtil.getInstace(mContext).stopfindDevice();
    }

    @Override
    public void openDevice(DeviceInfo deviceinfo) {
        // Registered before the open request so a device delivered while that request runs is
        // still captured.
        BluetoothUtil.getInstace(mContext).setBluetoothDevListener(new BluetoothDevListener() {
            @Override
            public void openDevice(BluetoothDev dev) {
                // A null device leaves the field unchanged, which after the close below means it
                // stays null.
                if (dev != null) {
                    mBluetoothDev = dev;
                    mBluetoothDev.setPrinterStatusListener(mPrinterStatusListener);
                }
            }
        });
        // The previous link is closed and dropped first, so I/O calls fail with -1 or null until
        // the new device arrives.
        if (mBluetoothDev != null) {
            mBluetoothDev.closeDevice();
            mBluetoothDev = null;
        }

        BluetoothUtil.getInstace(mContext).openDevice(deviceinfo, gStartBluetoothDevicePin);
    }

    /**
     * Is is connected. (if false, you are supposed to find printing device again first and
     * than start creating the socket!)
     *
     * @return connection status
     */
    @Override
    public boolean IsConnect() {
        if (mBluetoothDev == null) {
            return false;
        } else {
            return mBluetoothDev.IsConnect();
        }
    }

    /**
     * Get devices which are found by {@link BluetoothPrinter#findDevice()}
     *
     * @return Devices which are found.
     */
    @Override
    public List<DeviceInfo> getDevices() {
        return BluetoothUtil.getInstace(mContext).getDevices();
    }

    @Override
    public void addDevice(DeviceInfo deviceinfo) {
        BluetoothUtil.getInstace(mContext).addDevice(deviceinfo);
    }


    @Override
    public DeviceInfo getDevice(int position) {
        return BluetoothUtil.getInstace(mContext).getDevice(position);
    }

    /**
     * Close bluetooth socket.
     *
     * @throws IOException declared for callers
     */
    public void CloseBlueToothSocket() throws IOException {
        // Unlike closeDevice, also drops the BluetoothDev reference; nothing here actually throws
        // IOException, since BluetoothDev catches it.
        if (mBluetoothDev != null) {
            mBluetoothDev.closeDevice();
            mBluetoothDev = null;
        }
    }

    @Override
    public int writeDevice(byte[] data, int count) {
        // -1 means no opened device, the same value BluetoothDev returns for a failed write.
        if (mBluetoothDev == null) {
            return -1;
        } else {
            return mBluetoothDev.writeDevice(data, count);
        }
    }

    /**
     * Read data which are returned by printing device.
     * <b>It is a block method!</b>
     *
     * @return Data read
     */
    @Override
    public byte[] readDevice() {
        // Blocks for at most about 4 seconds in BluetoothDev's polling, and returns null when no
        // device is open or nothing arrives.
        if (mBluetoothDev == null) {
            return null;
        } else {
            return mBluetoothDev.readDevice();
        }
    }

    /**
     * Close the opened device.
     *
     * @return close status
     */
    @Override
    public boolean closeDevice() {
        // The BluetoothDev object is kept but its socket and device fields are now null, so
        // IsConnect then reports false.
        if (mBluetoothDev != null) {
            return mBluetoothDev.closeDevice();
        }
        // Having no opened device counts as already closed.
        return true;
    }

    @Override
    public boolean dinitDevice() {
        // Turns the radio off through BluetoothUtil without closing an opened device first.
        return BluetoothUtil.getInstace(mContext).closeBluetooth();
    }


    /**
     * Pair bluetooth device.
     *
     * @param btClass  bluetooth device class
     * @param btDevice device to pair
     * @param strPin   pairing pin
     * @return result
     * @throws Exception on failure
     */
    public static boolean autoBond(Class btClass, BluetoothDevice btDevice, String strPin)
            throws Exception {
        // These static pairing helpers forward unchanged to BluetoothUtil and pass on its
        // exceptions.
        return BluetoothUtil.autoBond(btClass, btDevice, strPin);
    }

    public static boolean createBond(Class btClass, BluetoothDevice bluetoothDevice)
            throws Exception {
        return BluetoothUtil.createBond(btClass, bluetoothDevice);
    }

    public static boolean removeBond(Class btClass, BluetoothDevice bluetoothDevice)
            throws Exception {
        return BluetoothUtil.removeBond(btClass, bluetoothDevice);
    }

    public static boolean cancelPairingUserInput(Class btClass, BluetoothDevice device)
            throws Exception {
        return BluetoothUtil.cancelPairingUserInput(btClass, device);
    }

    public static boolean cancelBondProcess(Class btClass, BluetoothDevice device)
            throws Exception {
        return BluetoothUtil.cancelBondProcess(btClass, device);
    }

    public static void printAllInform(Class clsShow) {
        BluetoothUtil.printAllInform(clsShow);
    }

    @Override
    public byte getStatus() {
        // Gives -1 when no device is open, the same value BluetoothDev.getStatus always returns.
        if (mBluetoothDev == null) {
            return -1;
        } else {
            return mBluetoothDev.getStatus();
        }
    }
}
