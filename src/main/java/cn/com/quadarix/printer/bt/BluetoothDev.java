/*
 * Wraps one Bluetooth device and its RFCOMM socket as a printing device. TryBlueToothSocket builds
 * and connects a socket from mBluetoothDevice whenever IsConnect finds no live link; writeDevice
 * and readDevice then stream through that socket. When an I/O failure leaves the link down, the
 * status listener is told. IsConnect and closeDevice both null the socket, so every method depends
 * on the shared socket and device fields, and mBluetoothDevice must be assigned before connecting.
 */
package cn.com.quadarix.printer.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import cn.com.quadarix.printer.PrinterDev;
import cn.com.quadarix.printer.PrinterStatusListener;
import cn.com.quadarix.printer.PrinterType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class BluetoothDev implements PrinterDev {
    /**
     * Nulled by IsConnect whenever the link is found down, and by closeDevice.
     */
    public BluetoothSocket mDevSocket;
    /**
     * Must be set before TryBlueToothSocket, which otherwise returns false; closeDevice clears it,
     * so reconnecting needs it assigned again.
     */
    public BluetoothDevice mBluetoothDevice;
    /**
     * Number of 250 ms polls readDevice makes: 16 polls give roughly 4 seconds.
     */
    private int maxTimeout = 16;

    private Context mContext;
    private PrinterStatusListener mPrinterStatusListener;

    public BluetoothDev(Context context) {
        mContext = context;
    }

    @Override
    protected void finalize() throws Throwable {
        closeDevice();
        super.finalize();
    }

    public boolean closeDevice() {
        if (mDevSocket != null) {
            try {
                // A socket that is not connected is already closed and nulled inside IsConnect, so
                // only a live socket is closed here.
                if (IsConnect()) {
                    mDevSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Cleared whatever the outcome, so even a failed close leaves the object
                // disconnected.
                mDevSocket = null;
                mBluetoothDevice = null;
            }
        }

        // Reports success even when closing threw.
        return true;
    }

    public boolean IsConnect() {
        boolean isConnect = true;
        try {
            if (mBluetoothDevice == null) {
                throw new Exception();
            }

            // A present but unconnected socket is closed before failing; a null socket fails
            // through the exception from calling close on it, caught by the same handler.
            if (mDevSocket == null || !mDevSocket.isConnected()) {
                mDevSocket.close();
                throw new Exception();
            }
        } catch (Exception e) {
            e.printStackTrace();
            isConnect = false;
            mDevSocket = null;
        }

        return isConnect;
    }

    public void setPrinterStatusListener(PrinterStatusListener printerStatusListener) {
        mPrinterStatusListener = printerStatusListener;
    }

    public boolean TryBlueToothSocket() {
        boolean bRet = true;

        // A live socket is kept; otherwise a new socket to the service UUID in BluetoothUtil.gUUID
        // is created and connect blocks until it succeeds or fails.
        try {
            if (!IsConnect()) {
                mDevSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(BluetoothUtil.gUUID);
                mDevSocket.connect();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            bRet = false;
        } finally {
            // Returning from finally gives true unless an IOException or RuntimeException was
            // caught.
            return bRet;
        }
    }

    /**
     * Write data to open device (can only write with bluetooth device)
     *
     * @param data  data
     * @param count length of data
     * @return write number
     */
    @Override
    public int writeDevice(byte[] data, int count) {
        // Success reports the full requested count; a failure after some chunks were sent still
        // yields -1.
        int writeSize = count;
        try {
            OutputStream outputStream = mDevSocket.getOutputStream();
            // Larger data goes in 4096-byte chunks: count 10000 gives writes of 4096 at offset 0
            // and 4096, then 1808 at offset 8192.
            if (count <= 4096) {
                outputStream.write(data, 0, count);
            } else {
                int iTimes = count / 4096;
                int iRemain = count % 4096;
                for (int i = 0; i < iTimes; i++) {
                    outputStream.write(data, i * 4096, 4096);
                }
                outputStream.write(data, iTimes * 4096, iRemain);
            }
        } catch (Exception e) {
            e.printStackTrace();
            writeSize = -1;
            // The listener hears code 0 only when the failure also leaves the link down.
            if (!IsConnect() && mPrinterStatusListener != null) {
                mPrinterStatusListener.disconnect(PrinterType.printToBlueTooth, 0);
            }
        }

        return writeSize;
    }

    /**
     * Read data returned from printer (can only read with bluetooth device)
     *
     * @return Returned data
     */
    @Override
    public byte[] readDevice() {
        byte[] buff = null;
        int available = 0;
        int k = 0;
        int length = 0;

        try {
            InputStream inputStream = mDevSocket.getInputStream();

            // Wait up to maxTimeout * 250 ms for data to arrive
            while (((available = inputStream.available()) == 0) && (k < maxTimeout)) {
                k++;
                Thread.sleep(250);
            }

            if (available > 0) {
                // The buffer holds only the bytes available once waiting ends, so a reply arriving
                // in pieces needs further calls; nothing arriving yields null.
                buff = new byte[available];
                inputStream.read(buff);
            }
        } catch (Exception e) {
            e.printStackTrace();
            buff = null;
            if (!IsConnect() && mPrinterStatusListener != null) {
                mPrinterStatusListener.disconnect(PrinterType.printToBlueTooth, 0);
            }
        }

        return buff;
    }

    public byte getStatus() {
        // No status is queried from the device.
        return (byte) -1;
    }
}
