/*
 * Byte-level write and read contract for an opened printing device.
 */
package cn.com.quadarix.printer;

public interface PrinterDev {
    int writeDevice(byte[] data, int count);

    byte[] readDevice();
}
