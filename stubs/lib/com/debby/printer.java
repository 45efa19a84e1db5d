/*
 * Stand-in for the native printer library com.debby.printer, which cannot be had here: one
 * serial port at a time, opened, written, read and closed through the JniNativeCallC stand-in.
 */
package com.debby;

import com.start.startlib.JniNativeCallC;

public class printer {
    private static final JniNativeCallC sPort = new JniNativeCallC();
    private static final int READ_TIMEOUT_US = 500 * 1000;
    private static int sFd = -1;

    /** The port is always set to 8 data bits, no parity and 1 stop bit. */
    public static int nati_printer_open(String path, int baudrate, int dataBits, int parity, int stopBits) {
        sFd = sPort.SerialPortOpen(path, baudrate);
        return sFd;
    }

    public static int nati_printer_write(byte[] data) {
        return sPort.SerialPortWrite(sFd, data, data.length);
    }

    /** One byte as 0..255, 0 also on time-out, -1 on error. */
    public static int nati_printer_read_data1() {
        byte[] one = new byte[1];
        int n = sPort.SerialPortRead(sFd, one, 1, READ_TIMEOUT_US);
        return n == 1 ? one[0] & 0xFF : n;
    }

    public static void nati_printer_close() {
        sPort.SerialPortClose(sFd);
        sFd = -1;
    }
}
