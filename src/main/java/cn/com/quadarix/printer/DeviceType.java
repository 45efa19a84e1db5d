/*
 * Lists the connection kinds a device can be reached through.
 */
package cn.com.quadarix.printer;

public enum  DeviceType {
    Null,
    Bluetooth,
    Wifi,
    Usb
}
