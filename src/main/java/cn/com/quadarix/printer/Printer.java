package cn.com.quadarix.printer;

import java.util.List;

/**
 * Printer API that does not depend on the port. Each subclass handles one port type. Search and
 * open results reach the PrinterListener set here.
 */
public abstract class Printer {
    /**
     * Prepares the transport; dinitDevice undoes it.
     */
    public abstract boolean initDevice();

    /**
     * Find printing devices. Found devices are reported through
     * {@link PrinterListener}.
     *
     * @return result
     */
    public abstract boolean findDevice();

    /**
     * Stop finding devices.
     *
     * @return result
     */
    public abstract boolean stopfindDevice();

    /**
     * Add one device
     *
     * @param deviceinfo Device information
     */
    public abstract void addDevice(DeviceInfo deviceinfo);

    /**
     * Get found devices.
     *
     * @return Devices
     */
    public abstract List<DeviceInfo> getDevices();

    /**
     * Get one found device.
     *
     * @param position position
     * @return One device
     */

    public abstract DeviceInfo getDevice(int position);

    /**
     * Open one device.
     *
     * @param deviceinfo deviceinfo which you want open
     */

    public abstract void openDevice(DeviceInfo deviceinfo);

    /**
     * Send data to the opened printing device.
     *
     * @param data  data
     * @param count count
     * @return write status
     */
    public abstract int writeDevice(byte[] data, int count);

    /**
     * Returns bytes sent back by the printer, or null when nothing could be read.
     */
    public abstract byte[] readDevice();

    /**
     * Close the opened device.
     *
     * @return close status
     */
    public abstract boolean closeDevice();

    /**
     * Counterpart of initDevice.
     */
    public abstract boolean dinitDevice();


    /**
     * Status byte of the device. The Bluetooth implementation always returns -1.
     */
    public abstract byte getStatus();

    /**
     * Whether the device is connected.
     *
     * @return IsConnected
     */
    public abstract boolean IsConnect();


    /**
     * set printer listener.
     *
     * @param printerListener listener
     */
    public abstract void setPrinterListener(PrinterListener printerListener);

    /**
     * set status listener.
     *
     * @param printerStatusListener status listener
     */
    public abstract void setPrinterStatusListener(PrinterStatusListener printerStatusListener);
}
