package cn.com.quadarix.printer;

/**
 * The port type used for printing.
 *
 */
public enum PrinterType {
    /**
     * do not have port chose.
     */
    printTonull,
    /**
     * print through wifi port.
     */
    printToWifi,
    /**
     * print through bluetooth port.
     */
    printToBlueTooth,
    /**
     * print through usb port.
     */
    printToUsb,
    /**
     * print to a file.
     */
    printToFile,
    /**
     * print through serial port.
     */
    printToSerial,
}
