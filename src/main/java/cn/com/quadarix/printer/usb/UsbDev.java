/*
 * Reads and writes an opened USB printer over the bulk endpoints of its claimed interface. The
 * caller supplies the device, connection, interface and endpoints and sets mIsConnect. IsConnect
 * needs both the flag and a connection, and every transfer method checks it first. closeDevice
 * releases the interface and drops the connection, so later writes return -1 and later reads
 * return empty.
 */
package cn.com.quadarix.printer.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import cn.com.quadarix.printer.PrinterDev;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * One opened USB printer: the claimed interface and its bulk IN and OUT endpoints.
 */
class UsbDev implements PrinterDev {
    private static final int TIMEOUT = 3000;
    /** Largest block handed to one bulk transfer. */
    private static final int MAX_TRANSFER = 16384;

    public UsbEndpoint mUsbInputPoint;
    public UsbEndpoint mUsbOutputpoint;
    public boolean mIsConnect;

    private UsbDevice mUsbDevice;
    private UsbDeviceConnection mUsbDeviceConnection;
    private UsbInterface mUsbInterface;

    public void setUsbDevice(UsbDevice usbDevice) {
        mUsbDevice = usbDevice;
    }

    public void setUsbDeviceConnection(UsbDeviceConnection usbDeviceConnection) {
        mUsbDeviceConnection = usbDeviceConnection;
    }

    public void setUsbInterface(UsbInterface usbInterface) {
        mUsbInterface = usbInterface;
    }

    public boolean IsConnect() {
        return mIsConnect && mUsbDeviceConnection != null;
    }

    /** Releases the claimed interface and closes the connection. */
    public void closeDevice() {
        if (mUsbDeviceConnection != null) {
            mUsbDeviceConnection.releaseInterface(mUsbInterface);
            mUsbDeviceConnection.close();
            mUsbDeviceConnection = null;
        }
        mIsConnect = false;
    }

    /** The name UsbPrinterUtil lists the device under. */
    public String getUsbPrinterName() {
        if (mUsbDevice == null) return "";
        // This one vendor and product id pair gets a fixed display name; any other device is shown
        // by its system device name.
        if (mUsbDevice.getVendorId() == 0x1BC3 && mUsbDevice.getProductId() == 0x03) {
            return "实达打印设备";
        }
        return mUsbDevice.getDeviceName();
    }

    /** The printer class GET_PORT_STATUS byte, -1 when it cannot be read. */
    public byte getStatus() {
        if (!IsConnect()) return -1;
        byte[] status = new byte[1];
        // Class-specific IN request to the interface: request 1, index set to the interface id,
        // reading one byte. Any transfer length other than 1 yields -1.
        int ret = mUsbDeviceConnection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_CLASS | 0x01,
                1, 0, mUsbInterface.getId(), status, 1, TIMEOUT);
        return ret == 1 ? status[0] : -1;
    }

    @Override
    public int writeDevice(byte[] data, int count) {
        if (!IsConnect() || mUsbOutputpoint == null) return -1;
        // Sends in blocks of at most MAX_TRANSFER and advances by what was actually sent; if each
        // transfer sends in full, 40000 bytes go out as 16384, 16384 and 7232.
        for (int offset = 0; offset < count; ) {
            int length = Math.min(MAX_TRANSFER, count - offset);
            // The array is used as is only when one block covers all of it; otherwise the block is
            // copied, because bulkTransfer here starts at index 0.
            byte[] block = offset == 0 && length == data.length ? data : Arrays.copyOfRange(data, offset, offset + length);
            int sent = mUsbDeviceConnection.bulkTransfer(mUsbOutputpoint, block, length, TIMEOUT);
            // Any failed or empty transfer returns -1, even after earlier blocks have gone out.
            if (sent <= 0) return -1;
            offset += sent;
        }
        return count;
    }

    /** The bytes the printer sent on the IN endpoint, empty when none. */
    @Override
    public byte[] readDevice() {
        if (!IsConnect() || mUsbInputPoint == null) return new byte[0];
        UsbRequest request = new UsbRequest();
        try {
            if (!request.initialize(mUsbDeviceConnection, mUsbInputPoint)) return new byte[0];
            ByteBuffer buffer = ByteBuffer.allocate(mUsbInputPoint.getMaxPacketSize());
            if (!request.queue(buffer)) return new byte[0];
            // From Android O the wait ends after TIMEOUT; on earlier versions it blocks until some
            // request on the connection completes.
            UsbRequest done = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? mUsbDeviceConnection.requestWait(TIMEOUT) : mUsbDeviceConnection.requestWait();
            // If another request on the connection completed instead, nothing is returned.
            if (done != request) return new byte[0];
            // position() is the number of bytes that arrived, at most one max-size packet.
            return Arrays.copyOf(buffer.array(), buffer.position());
        } catch (Exception e) {
            Log.e("UsbDev", "readDevice", e);
            return new byte[0];
        } finally {
            request.close();
        }
    }
}
