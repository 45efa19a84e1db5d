/*
 * Checks a Bluetooth printer with a time-based handshake. getSrcData builds a command from a fixed
 * header plus the current time, and stores the reply it expects in Verify_key. sendData and
 * readData move bytes through PrinterDev, and checkData compares the reply with that key. verify
 * in SVerify calls these in that order, so checkData always sees the key from the getSrcData call
 * just before it.
 */
package cn.com.quadarix.printer.verify;

import android.util.Log;

import cn.com.quadarix.printer.PrinterDev;

import java.util.Date;

public class SBTVerify extends SVerify<PrinterDev> {

    private static final String TAG = SBTVerify.class.getSimpleName();
    /**
     * Expected reply, rebuilt on each getSrcData call; null until the first one.
     */
    private byte[] Verify_key;
    private static final byte[] SEND_DATA = new byte[]{27, '|', 0, 7, 0, -1, 0, 127};

    @Override
    protected int sendData(PrinterDev printerDev, byte[] srcData) {
        int wLength = 0;
        // Returns the device's write result as is; verify treats a negative value as a failed
        // send.
        wLength = printerDev.writeDevice(srcData, srcData.length);
        Log.d(TAG, "wLength = " + wLength);
        return wLength;
    }

    @Override
    protected byte[] readData(PrinterDev printerDev) {
        int length = 0;
        byte[] recvData = null;
        // Up to five reads, 200 ms apart; returns the first non-null one, or null after five null
        // reads and about one second of sleeping.
        while (length < 5) {
            recvData = printerDev.readDevice();
            if (recvData != null) break;
            length++;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return recvData;
    }

    @Override
    protected boolean checkData(byte[] recvData) {
        // A length mismatch, including an empty reply, fails before any byte is compared.
        if (recvData == null || Verify_key.length != recvData.length) {
            return false;
        }
        int length = Verify_key.length;
        for (int i = 0; i < length; i++) {
            if (Verify_key[i] != recvData[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected byte[] getSrcData() {
        String strDate;
        int iDate;
        String hexDate;

        int count;
        byte[] time_data;

        Date date = new Date();
        // Ten decimal digits in hour, day, month, two-digit year, century order; e.g. a value of
        // 1234567890 is 499602d2 in hex, giving key bytes 0x49, 0x96, 0x02, 0xd2.
        strDate = String.format("%tH%td%tm%ty%tC", date, date, date, date, date);
        Long ikeyDate = Long.parseLong(strDate);
        String keyHexDate = String.format("%x", ikeyDate);

        // Only whole hex pairs are converted, read from the left.
        count = keyHexDate.length() / 2;
        Verify_key = new byte[count];
        for (int i = 0; i < count; i++) {
            Verify_key[i] = (byte) (Integer.valueOf(keyHexDate.substring(i * 2, (i + 1) * 2).replace("\r\n\t", ""), 16).intValue());
        }

        // The same fields in reverse order form the timestamp sent to the printer.
        strDate = String.format("%tC%ty%tm%td%tH", date, date, date, date, date);
        iDate = Integer.parseInt(strDate);
        hexDate = String.format("%x", iDate);
        count = hexDate.length() / 2;
        time_data = new byte[count];
        for (int i = 0; i < count; i++) {
            time_data[i] = (byte) (Integer.valueOf(hexDate.substring(i * 2, (i + 1) * 2).replace("\r\n\r", ""), 16).intValue());
        }
        // The command is the eight header bytes followed by the timestamp bytes, e.g. 8 + 4 = 12
        // bytes for an eight-digit hex timestamp.
        count = SEND_DATA.length  + time_data.length;
        byte[] srcData = new byte[count];
        for (int i = 0; i < SEND_DATA.length ; i++) {
            srcData[i] = SEND_DATA[i];
        }
        for (int i = 0; i < time_data.length; i++) {
            srcData[i + SEND_DATA.length] = time_data[i];
        }
        return srcData;
    }
}
