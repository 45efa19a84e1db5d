/*
 * Callbacks reporting discovery results and device-open outcomes, each with a code.
 */
package cn.com.quadarix.printer;

public interface PrinterListener {
    void findPrinter(PrinterType devTypet, int code, DeviceInfo dev);

    void openPrinter(PrinterType devType, int code);

}
