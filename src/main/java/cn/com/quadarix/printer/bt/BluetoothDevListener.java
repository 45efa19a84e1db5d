/*
 * Callback that hands a newly opened BluetoothDev to its owner.
 */
package cn.com.quadarix.printer.bt;

interface BluetoothDevListener {
    void openDevice(BluetoothDev dev);
}
