/*
 * Callback through which an asynchronous open hands over the WifiDev it created.
 */
package cn.com.quadarix.printer.wifi;

interface WifiDevListener {
    void openDevice(WifiDev wifiDev);
}
