/*
 * Verification that does nothing: sendData reports 0 bytes, which is not negative, so verify goes
 * on to readData, and checkData accepts anything, so verify always returns true.
 */
package cn.com.quadarix.printer.verify;

import cn.com.quadarix.printer.PrinterDev;

public class SPrinterVerify extends SVerify<PrinterDev> {

    @Override
    protected int sendData(PrinterDev printerDev, byte[] srcData) {
        return 0;
    }

    @Override
    protected byte[] readData(PrinterDev printerDev) {
        return new byte[0];
    }

    @Override
    protected boolean checkData(byte[] recvData) {
        return true;
    }

    @Override
    protected byte[] getSrcData() {
        return new byte[0];
    }
}
