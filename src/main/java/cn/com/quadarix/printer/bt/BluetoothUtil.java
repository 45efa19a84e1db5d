/*
 * Drives the default Bluetooth adapter for printer search and connection through one shared
 * instance. findDevice fills mDevices with bonded devices, then registers mFoundReceiver so that
 * discovery results arrive through addDevice, which drops duplicates and reports each new device
 * to the PrinterListener. openDevice runs on its own thread, bonds through reflection when needed,
 * opens a BluetoothDev and reports the result first to the BluetoothDevListener, then to the
 * PrinterListener.
 */
package cn.com.quadarix.printer.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.PrinterListener;
import cn.com.quadarix.printer.PrinterType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Singleton for the Bluetooth adapter: search (bonded devices and discovery), opening an RFCOMM
 * connection, and the bond helpers.
 */
class BluetoothUtil {
    private static final String TAG = "BluetoothUtil";

    /** Serial port profile, used for the RFCOMM socket. */
    public static final UUID gUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static BluetoothUtil gBluetoothUtil;

    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private List<DeviceInfo> mDevices = new ArrayList<>();
    private PrinterListener mPrinterListener;
    private BluetoothDevListener mBluetoothDevListener;
    /**
     * Android throws when a receiver that is not registered is unregistered, so this flag guards
     * both registerReceiver and unregisterReceiver.
     */
    private boolean mReceiverRegistered;

    /**
     * Runs on the main thread, so for discovered devices addDevice and the findPrinter callback
     * run there.
     */
    private final BroadcastReceiver mFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    addDevice(toDeviceInfo(device));
                }
            }
        }
    };

    private BluetoothUtil(Context context) {
        // Keeps the application context so that the long-lived singleton does not hold on to
        // whatever Activity first asked for it.
        mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        // Null on hardware with no Bluetooth; openBluetooth, closeBluetooth, findDevice and
        // stopfindDevice then return false.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static BluetoothUtil getInstace(Context context) {
        if (gBluetoothUtil == null) {
            gBluetoothUtil = new BluetoothUtil(context);
        }
        return gBluetoothUtil;
    }

    public void setPrinterListener(PrinterListener printerListener) {
        mPrinterListener = printerListener;
    }

    public void setBluetoothDevListener(BluetoothDevListener bluetoothDevListener) {
        mBluetoothDevListener = bluetoothDevListener;
    }

    public boolean openBluetooth() {
        if (mBluetoothAdapter == null) return false;
        if (!mBluetoothAdapter.isEnabled()) {
            // enable() only starts turning the adapter on, so the isEnabled check below can still
            // be false right after this call.
            mBluetoothAdapter.enable();
        }
        return mBluetoothAdapter.isEnabled();
    }

    public boolean closeBluetooth() {
        if (mBluetoothAdapter == null) return false;
        stopfindDevice();
        return mBluetoothAdapter.disable();
    }

    /**
     * Reports the bonded devices at once and those discovery finds as they come.
     */
    public boolean findDevice() {
        if (mBluetoothAdapter == null) return false;
        // Each new search starts from an empty list, so devices found earlier are reported again.
        mDevices.clear();
        for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
            addDevice(toDeviceInfo(device));
        }
        if (!mReceiverRegistered) {
            mContext.registerReceiver(mFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            mReceiverRegistered = true;
        }
        // A running discovery is cancelled so that the new one starts fresh; the bonded devices
        // above are reported even if startDiscovery then fails.
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        return mBluetoothAdapter.startDiscovery();
    }

    public boolean stopfindDevice() {
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(mFoundReceiver);
            mReceiverRegistered = false;
        }
        return mBluetoothAdapter != null && mBluetoothAdapter.cancelDiscovery();
    }

    private DeviceInfo toDeviceInfo(BluetoothDevice device) {
        DeviceInfo deviceInfo = new DeviceInfo();
        // Devices whose name is not known yet are listed under their MAC address.
        deviceInfo.setDeviceName(device.getName() == null ? device.getAddress() : device.getName());
        deviceInfo.setDeviceObject(device);
        return deviceInfo;
    }

    public void addDevice(DeviceInfo deviceInfo) {
        // Duplicates are judged by DeviceInfo.equals; a repeat is neither stored nor reported.
        if (mDevices.contains(deviceInfo)) return;
        mDevices.add(deviceInfo);
        if (mPrinterListener != null) {
            // Every found device is reported with code 0.
            mPrinterListener.findPrinter(PrinterType.printToBlueTooth, 0, deviceInfo);
        }
    }

    public List<DeviceInfo> getDevices() {
        // Returns the live list, so a later search or discovery result changes what the caller
        // holds.
        return mDevices;
    }

    public DeviceInfo getDevice(int position) {
        if (position < 0 || position >= mDevices.size()) return null;
        return mDevices.get(position);
    }

    /**
     * Off the calling thread: bonds with the PIN when not bonded, connects the RFCOMM socket, hands
     * the connection to the BluetoothDevListener and reports openPrinter 0, or -1 on failure. The
     * device object may be a BluetoothDevice or a MAC address string.
     */
    public void openDevice(final DeviceInfo deviceInfo, final String pin) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothDev dev = null;
                try {
                    Object object = deviceInfo.getDeviceObject();
                    BluetoothDevice device = object instanceof BluetoothDevice
                            ? (BluetoothDevice) object : mBluetoothAdapter.getRemoteDevice((String) object);
                    // Discovery is stopped before connecting, because a running discovery slows
                    // down connections.
                    mBluetoothAdapter.cancelDiscovery();
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                        // The bond result is not checked; a null pin throws a NullPointerException
                        // here, which the catch below turns into -1.
                        autoBond(device.getClass(), device, pin);
                    }
                    dev = new BluetoothDev(mContext);
                    dev.mBluetoothDevice = device;
                    if (!dev.TryBlueToothSocket()) {
                        dev = null;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "openDevice", e);
                    dev = null;
                }
                // The BluetoothDevListener gets the connection before openPrinter is reported, and
                // both callbacks run on this worker thread.
                if (dev != null && mBluetoothDevListener != null) {
                    mBluetoothDevListener.openDevice(dev);
                }
                if (mPrinterListener != null) {
                    mPrinterListener.openPrinter(PrinterType.printToBlueTooth, dev != null ? 0 : -1);
                }
            }
        }).start();
    }

    /** Sets the PIN, then starts bonding. */
    public static boolean autoBond(Class btClass, BluetoothDevice btDevice, String strPin) throws Exception {
        Method setPin = btClass.getMethod("setPin", byte[].class);
        // setPin and the bond calls are looked up by reflection on the runtime device class; the
        // PIN bytes use the platform default charset.
        setPin.invoke(btDevice, strPin.getBytes());
        return createBond(btClass, btDevice);
    }

    public static boolean createBond(Class btClass, BluetoothDevice btDevice) throws Exception {
        return invoke(btClass, btDevice, "createBond");
    }

    public static boolean removeBond(Class btClass, BluetoothDevice btDevice) throws Exception {
        return invoke(btClass, btDevice, "removeBond");
    }

    public static boolean cancelPairingUserInput(Class btClass, BluetoothDevice device) throws Exception {
        return invoke(btClass, device, "cancelPairingUserInput");
    }

    public static boolean cancelBondProcess(Class btClass, BluetoothDevice device) throws Exception {
        return invoke(btClass, device, "cancelBondProcess");
    }

    private static boolean invoke(Class btClass, BluetoothDevice device, String name) throws Exception {
        Method method = btClass.getMethod(name);
        // Only public no-argument methods are found, and the result must be a Boolean or the cast
        // throws.
        return (Boolean) method.invoke(device);
    }

    /** Logs the class's methods and fields. */
    public static void printAllInform(Class clsShow) {
        // Lists public methods and fields only, inherited ones included.
        for (Method method : clsShow.getMethods()) {
            Log.i(TAG, "method name: " + method.getName());
        }
        for (Field field : clsShow.getFields()) {
            Log.i(TAG, "field name: " + field.getName());
        }
    }
}
