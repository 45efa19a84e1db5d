/*
 * Moves the print position with escape sequences built from the offsets, then prints a GB18030
 * string. Each PrintString first has calculateLQOffset fill a 1024-byte buffer with vertical and
 * horizontal positioning groups and writes only the filled part. The text and its line ending are
 * sent only if that first write returns a non-negative value. The result is that of the last write
 * made. A lazily created shared instance is reached through getInstance.
 */
package cn.com.quadarix.commonprint.printchars;

import cn.com.quadarix.printer.Printer;

import java.io.UnsupportedEncodingException;

public class LQPrinterString implements PrinterString {
	private static LQPrinterString mLQPrinterString = null;

	private LQPrinterString() {
	}

	/**
	 * The second null check inside the lock keeps racing threads from each creating an instance.
	 */
	public static LQPrinterString getInstance() {
		if (mLQPrinterString == null) {
			synchronized (LQPrinterString.class) {
				if (mLQPrinterString == null) {
					mLQPrinterString = new LQPrinterString();
				}
			}
		}
		return mLQPrinterString;
	}

	/* (non-Javadoc)
	 * @see cn.com.quadarix.commonprint.printchars.PrinterString#PrintString(cn.com.quadarix.printer.Printer, java.lang.String, int, int, boolean)
	 */
	@Override
	public int PrintString(Printer printer, String string, int offsetX, int offsetY, boolean addPageShiftCmd) {
		int iRet = 0;
		byte[] szOutputData = new byte[1024];
		long lYinPix = 0;
		int iCounts = 0;
		int dwPos = 0;

		// Only the size of the vertical move is kept here; calculateLQOffset picks the direction
		// from the sign of offsetY. For offsetY = 1000: 180000 / 254 = 708, and 708 / 255 gives 2
		// full steps.
		lYinPix = Math.abs(offsetY) * 180 / 254;
		iCounts = (int) lYinPix / 0xff;
		dwPos = calculateLQOffset(offsetX, offsetY, szOutputData, lYinPix, iCounts, dwPos);

		// Only dwPos bytes are sent; with zero offsets this is an empty write.
		iRet = printer.writeDevice(szOutputData, dwPos);

		// A negative result from the positioning write skips the text and is returned as is.
		if (iRet >= 0) {
			// Starting empty means a failed encoding still sends the ending bytes alone.
			byte[] buffSendData = new byte[0];
			try {
				buffSendData = string.getBytes("gb18030");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			byte[] buffData = new byte[buffSendData.length + 1];
			System.arraycopy(buffSendData, 0, buffData, 0, buffSendData.length);
			buffData[buffSendData.length] = 0x0a;

			if (addPageShiftCmd) {
				buffData = new byte[buffSendData.length + 3];
				System.arraycopy(buffSendData, 0, buffData, 0, buffSendData.length);
				buffData[buffSendData.length] = 0x0d;// Carriage Return
				buffData[buffSendData.length + 1] = 0X0A;// line feed
				buffData[buffSendData.length + 2] = 0x0c;// page turning
			}

			iRet = printer.writeDevice(buffData, buffData.length);
		}
		
		return iRet;
	}

	/**
	 * bPrint appends a line feed after the text
	 */
	public int PrintString(Printer printer, String string, int offsetX, int offsetY, boolean addPageShiftCmd,
			boolean bPrint) {
		int iRet = 0;
		byte[] szOutputData = new byte[1024];
		long lYinPix = 0;
		int iCounts = 0;
		int dwPos = 0;

		lYinPix = Math.abs(offsetY) * 180 / 254;
		iCounts = (int) lYinPix / 0xff;

		dwPos = calculateLQOffset(offsetX, offsetY, szOutputData, lYinPix, iCounts, dwPos);

		iRet = printer.writeDevice(szOutputData, dwPos);
		if (iRet >= 0) {
			byte[] buffSendData = new byte[0];
			try {
				buffSendData = string.getBytes("gb18030");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Unlike the five-argument form, the line feed is added only when bPrint is true, and
			// the text is otherwise sent bare. addPageShiftCmd still rebuilds the buffer with CR
			// LF FF whatever bPrint is.
			byte[] buffData = buffSendData;
			if (bPrint) {
				buffData = new byte[buffSendData.length + 1];
				System.arraycopy(buffSendData, 0, buffData, 0, buffSendData.length);
				buffData[buffSendData.length] = 0x0a;
			}
			if (addPageShiftCmd) {
				buffData = new byte[buffSendData.length + 3];
				System.arraycopy(buffSendData, 0, buffData, 0, buffSendData.length);
				buffData[buffSendData.length] = 0x0d;// Carriage Return
				buffData[buffSendData.length + 1] = 0X0A;// line feed
				buffData[buffSendData.length + 2] = 0x0c;// page turning
			}

			iRet = printer.writeDevice(buffData, buffData.length);
		}
		return iRet;
	}

	/**
	 * Writes four-byte groups into szOutputData from dwPos and returns the new end, which is the
	 * byte count to send. Vertical groups are CR, ESC, then 0x4A when offsetY is positive or 0x6A
	 * otherwise, then an amount: iCounts groups of 0xFF, then one for the remainder. A horizontal
	 * group ESC 0x24 follows with a low byte then a high byte.
	 */
	private static int calculateLQOffset(int offsetX, int offsetY, byte[] szOutputData, long lYinPix, int iCounts,
			int dwPos) {
		if(offsetY > 0){	
			for (int i = 0; i < iCounts; i++)
			{
				szOutputData[dwPos + 0] = (byte) 0x0D;   
				szOutputData[dwPos + 1] = (byte) 0x1B;   
				szOutputData[dwPos + 2] = (byte) 0x4A;      
				szOutputData[dwPos + 3] = (byte) 0xFF;		 
				dwPos = dwPos + 4;
			}
			// The remainder is sent only when non-zero; for 708 it is 198, giving 3 groups and 12
			// bytes. lYinPix comes from Math.abs, so it is never negative here.
			lYinPix = lYinPix % 0xFF;
			if (lYinPix > 0 || lYinPix < 0)
			{
				szOutputData[dwPos + 0] = (byte) 0x0D;   
				szOutputData[dwPos + 1] = (byte) 0x1B;   
				szOutputData[dwPos + 2] = (byte) 0x4A;   
				szOutputData[dwPos + 3] = (byte) lYinPix; 
				dwPos = dwPos + 4;
			}
		} else {
			// offsetY of zero also lands here, but then iCounts and the remainder are 0 and
			// nothing is written.
			for (int i = 0; i < iCounts; i++)
			{
				szOutputData[dwPos + 0] = (byte) 0x0D;   
				szOutputData[dwPos + 1] = (byte) 0x1B;   
				szOutputData[dwPos + 2] = (byte) 0x6A;      
				szOutputData[dwPos + 3] = (byte) 0xFF;		 
				dwPos = dwPos + 4;
			}
			lYinPix = lYinPix % 0xFF;
			if (lYinPix > 0 || lYinPix < 0)
			{
				szOutputData[dwPos + 0] = (byte) 0x0D;   
				szOutputData[dwPos + 1] = (byte) 0x1B;   
				szOutputData[dwPos + 2] = (byte) 0x6A;   
				szOutputData[dwPos + 3] = (byte) lYinPix; 
				dwPos = dwPos + 4;
			}
		}
		// For offsetX = 1000: 60000 / 254 = 236, sent as 0xEC then 0x00. Zero or negative offsets
		// write no horizontal group.
		long lXinPix = offsetX * 60 / 254;
		if (lXinPix > 0)
		{
			szOutputData[dwPos + 0] = (byte) 0x1B;
			szOutputData[dwPos + 1] = (byte) 0x24;                     
			szOutputData[dwPos + 2] = (byte) (lXinPix % 256);
			szOutputData[dwPos + 3] = (byte) (lXinPix / 256);
			dwPos = dwPos + 4;
		}
		return dwPos;
	}
}
