/*
 * Callback for a dropped printer connection of the given type.
 */
package cn.com.quadarix.printer;

public interface PrinterStatusListener {
    void disconnect(PrinterType printerType, int code);
}
