/*
 * Encodes a string as GB18030 and sends it to a Printer in one write, ending it with a line feed
 * or, on request, with carriage return, line feed and form feed. Before the write, the same bytes
 * are passed to StartPrintUtil.createFileWithByte. A lazily created shared instance is reached
 * through getInstance.
 */
package cn.com.quadarix.commonprint.printchars;

import cn.com.quadarix.printer.Printer;
import cn.com.quadarix.startprint.priv.StartPrintUtil;

import java.io.UnsupportedEncodingException;

public class DefaultPrinterString implements  PrinterString{
	private static DefaultPrinterString mDefaultPrinterString = null;

	private DefaultPrinterString() {
	}

	/**
	 * The second null check inside the class lock stops two threads that both saw null from each
	 * building an instance.
	 */
	public static DefaultPrinterString getInstance() {
		if (mDefaultPrinterString == null) {
			synchronized (DefaultPrinterString.class) {
				if (mDefaultPrinterString == null) {
					mDefaultPrinterString = new DefaultPrinterString();
				}
			}
		}
		return mDefaultPrinterString;
	}

	/* (non-Javadoc)
	 * @see cn.com.quadarix.commonprint.printchars.PrinterString#PrintString(cn.com.quadarix.printer.Printer, java.lang.String, int, int, boolean)
	 */
	@Override
	public int PrintString(Printer printer, String string, int offsetX, int offsetY, boolean addPageShiftCmd) {
		int iRet = 0;
		byte[] buffSendData = new byte[1024];
		try {
			buffSendData = string.getBytes("gb18030");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The default ending is one 0x0A byte, so "AB" becomes 3 bytes.
		byte[] buffData = new byte[buffSendData.length + 1];
		System.arraycopy(buffSendData, 0, buffData, 0, buffSendData.length);
		buffData[buffSendData.length] = 0x0a;

		// This replaces the buffer built above, so the text ends in CR LF FF instead of a lone LF;
		// "AB" becomes 5 bytes.
		if (addPageShiftCmd) {
			buffData = new byte[buffSendData.length + 3];
			System.arraycopy(buffSendData, 0, buffData, 0, buffSendData.length);
			buffData[buffSendData.length] = 0x0d;// Carriage Return
			buffData[buffSendData.length + 1] = 0X0A;// line feed
			buffData[buffSendData.length + 2] = 0x0c;// page turning
		}

		StartPrintUtil.createFileWithByte(buffData);
		// The device's return value is passed back unchanged.
		iRet = printer.writeDevice(buffData, buffData.length);
		return iRet;
	}
}
