/*
 * Moves the print position with escape sequences built from the offsets, then prints a GB18030
 * string. Each PrintString has calculateOKIOffset fill a 1024-byte buffer with five-byte
 * positioning groups and writes only the filled part. The text follows only if that write returns
 * a non-negative value. The method returns the result of the last write. A lazily created shared
 * instance is reached through getInstance.
 */
package cn.com.quadarix.commonprint.printchars;

import cn.com.quadarix.printer.Printer;

import java.io.UnsupportedEncodingException;

public class OKIPrinterString implements PrinterString {
	private static OKIPrinterString mOKIPrinterString = null;

	private OKIPrinterString() {
	}

	/**
	 * The second null check inside the lock keeps racing threads from each creating an instance.
	 */
	public static OKIPrinterString getInstance() {
		if (mOKIPrinterString == null) {
			synchronized (OKIPrinterString.class) {
				if (mOKIPrinterString == null) {
					mOKIPrinterString = new OKIPrinterString();
				}
			}
		}
		return mOKIPrinterString;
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

		// For offsetY = 1000: 180000 / 254 = 708, so iCounts is 708 / 255 = 2.
		lYinPix = Math.abs(offsetY) * 180 / 254;
		iCounts = (int) lYinPix / 0xff;

		dwPos = calculateOKIOffset(offsetX, offsetY, szOutputData, lYinPix, iCounts, dwPos);

		iRet = printer.writeDevice(szOutputData, dwPos);
		// A negative positioning result skips the text and is returned unchanged.
		if (iRet >= 0) {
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

		dwPos = calculateOKIOffset(offsetX, offsetY, szOutputData, lYinPix, iCounts, dwPos);

		iRet = printer.writeDevice(szOutputData, dwPos);
		if (iRet >= 0) {
			byte[] buffSendData = new byte[0];
			try {
				buffSendData = string.getBytes("gb18030");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// The line feed is added only when bPrint is true. addPageShiftCmd then rebuilds the
			// buffer from the encoded text with CR LF FF regardless of bPrint.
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
	 * Vertical groups are CR, ESC, 0x25, 0x35 and an amount. They are written only for a positive
	 * offsetY, so a zero or negative offsetY moves nothing vertically.
	 */
	private static int calculateOKIOffset(int offsetX, int offsetY, byte[] szOutputData, long lYinPix, int iCounts,
			int dwPos) {
		if(offsetY > 0){	
			for (int i = 0; i < iCounts; i++)
			{
				szOutputData[dwPos + 0] = (byte) 0x0D;   
				szOutputData[dwPos + 1] = (byte) 0x1B;   
				szOutputData[dwPos + 2] = (byte) 0x25;      
				szOutputData[dwPos + 3] = (byte) 0x35;      
				szOutputData[dwPos + 4] = (byte) 0xFF;		 
				dwPos = dwPos + 5;
			}
			// For 708 the remainder is 198, so offsetY = 1000 yields two 0xFF groups and one 198
			// group, 15 bytes.
			lYinPix = lYinPix % 0xFF;
			if (lYinPix > 0 || lYinPix < 0)
			{
				szOutputData[dwPos + 0] = (byte) 0x0D;   
				szOutputData[dwPos + 1] = (byte) 0x1B;   
				szOutputData[dwPos + 2] = (byte) 0x25;   
				szOutputData[dwPos + 3] = (byte) 0x35;      
				szOutputData[dwPos + 4] = (byte) lYinPix; 
				dwPos = dwPos + 5;
			}
		}
		// Horizontal scaling here is 180/254, and the two bytes go high first, the reverse of the
		// LQ form. offsetX = 1000 gives 708, sent as 0x02 then 0xC4. Results of zero or below
		// write nothing.
		long lXinPix = offsetX * 180 / 254;
		if (lXinPix > 0)
		{
			szOutputData[dwPos + 0] = (byte) 0x1B;
			szOutputData[dwPos + 1] = (byte) 0x25;                     
			szOutputData[dwPos + 2] = (byte) 0x33;
			szOutputData[dwPos + 3] = (byte) (lXinPix / 256);
			szOutputData[dwPos + 4] = (byte) (lXinPix % 256);
			dwPos = dwPos + 5;
		}
		return dwPos;
	}
}
