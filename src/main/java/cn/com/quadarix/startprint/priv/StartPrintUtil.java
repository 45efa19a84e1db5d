/*
 * Turns print jobs and device queries into raw byte commands and pushes them through a Printer's
 * writeDevice and readDevice. Text jobs get a positioning prefix of paper-feed and
 * horizontal-offset escape sequences, chosen by the model string, followed by the GB18030-encoded
 * text. Image jobs render each page of a Parse object to a bitmap, convert it through DriverLayer
 * and send the valid part of the result. Page size, DPI, copy count, page range and page config
 * are all read from the PrinterTarget singleton, so it must be set up before any printParse or
 * sendPrintParse call. The remaining helpers send single commands, match fixed replies, format
 * bytes as hex and dump bytes to a file.
 */
package cn.com.quadarix.startprint.priv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Environment;
import android.util.Log;

import cn.com.quadarix.corelib.Printer.PrinterTarget;
import cn.com.quadarix.driver.DriverLayer;
import cn.com.quadarix.driver.PageConfig;
import cn.com.quadarix.parse.Parse;
import cn.com.quadarix.printer.Printer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;

public class StartPrintUtil {
	/**
	 * Delegates with isPageShift set to true, so the text always ends with CR, LF and form feed.
	 */
	public static int PrintString(Printer printer, String Prn, String szPrintData, int iXOffset, int iYOffset) throws UnsupportedEncodingException {
		return PrintString(printer,Prn,szPrintData,iXOffset,iYOffset,true);
	}
	/**
	 * 打印字符串 
	 * @param printer
	 * @param Prn            打印机机型
	 * @param szPrintData  打印字符串
	 * @param iXOffset		打印水平偏移 单位0.1MM，仅正数生效
	 * @param iYOffset		打印垂直偏移 单位0.1MM，正负决定走纸方向
	 * @param isPageShift	是否在末尾追加回车、换行、换页
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static int PrintString(Printer printer, String Prn, String szPrintData, int iXOffset, int iYOffset,boolean isPageShift) throws UnsupportedEncodingException {
		int iRet = 0;
		// Holds only the positioning prefix; dwPos counts the bytes filled so far and is the
		// length sent later.
		byte[] szOutputData = new byte[1024];
		long lYinPix = 0;
		long lXinPix = 0;
		int iCounts = 0;
		int dwPos = 0;

		// 24pin打印针效与180点/英寸，黑标为0.1毫米
		lYinPix = (Math.abs(iYOffset) * 180) / 254;
		// The offset in 0.1 mm becomes dots at 180 per inch. For iYOffset = 500, 500*180/254 = 354
		// dots, so iCounts = 354/255 = 1 full feed of 255, and a remainder of 99 is sent
		// afterwards. The sign is dropped here and used only to choose the command.
		iCounts = (int)lYinPix/255; // 换行量大于255/180英寸时
		// LQ打印机 iYOffset正数用1B 4A走纸，负数用1B 6A走纸
		if (Prn.indexOf("LQ") != -1) {
			// -->移纸
			if (iYOffset > 0) // 正，走纸为黑标移纸
			{
				// [0Dh][1Bh][4Ah][n]
				for (int i = 0; i < iCounts; i++) {
					// Each full step is CR then ESC J 255. With the example above, LQ emits 0D 1B
					// 4A FF and then 0D 1B 4A 63.
					szOutputData[dwPos + 0] = 0x0D;
					szOutputData[dwPos + 1] = 0x1B;
					szOutputData[dwPos + 2] = 0x4A;
					szOutputData[dwPos + 3] = (byte) 255;
					dwPos += 4;
				}
				// 剩余的走纸量
				lYinPix = lYinPix % 255;
				// This test passes only for a nonzero remainder, so an exact multiple of 255 adds
				// no extra command.
				if ((lYinPix > 0) || (lYinPix < 0)) {
					szOutputData[dwPos + 0] = 0x0D;
					szOutputData[dwPos + 1] = 0x1B;
					szOutputData[dwPos + 2] = 0x4A;
					szOutputData[dwPos + 3] = (byte) lYinPix;
					dwPos += 4;
				}
			} else {
				// [0Dh][1Bh][6ah][n]
				for (int i = 0; i < iCounts; i++) {
					// Zero and negative offsets take this branch with ESC j. For zero, both
					// iCounts and the remainder are 0, so nothing is added.
					szOutputData[dwPos + 0] = 0x0D;
					szOutputData[dwPos + 1] = 0x1B;
					szOutputData[dwPos + 2] = 0x6A;
					szOutputData[dwPos + 3] = (byte) 255;
					dwPos += 4;
				}
				// 剩余的走纸量
				lYinPix = lYinPix % 255;
				if ((lYinPix > 0) || (lYinPix < 0)) {
					szOutputData[dwPos + 0] = 0x0D;
					szOutputData[dwPos + 1] = 0x1B;
					szOutputData[dwPos + 2] = 0x6A;
					szOutputData[dwPos + 3] = (byte) lYinPix;
					dwPos += 4;
				}
			}

			// 水平偏移，单位0.1mm，按60点/英寸换算
			lXinPix = (iXOffset * 60) / 254;

			// The horizontal shift uses 60 dots per inch and puts the low byte first. iXOffset =
			// 300 gives 300*60/254 = 70, sent as 1B 24 46 00. Zero or negative offsets give no
			// command.
			if (lXinPix > 0) {
				// [1Bh][24h][n1][n2],表示该打印命令左边偏移几个点个单位进行打印
				szOutputData[dwPos + 0] = 0x1B;
				szOutputData[dwPos + 1] = 0x24;
				szOutputData[dwPos + 2] = (byte) (lXinPix % 256);
				szOutputData[dwPos + 3] = (byte) (lXinPix / 256);
				dwPos += 4;
			} 

		}else if(Prn.indexOf("OKI") != -1){
			// OKI feeds only for a positive offset; a zero or negative vertical offset adds no
			// feed at all. Each step is five bytes: CR ESC % 5 n.
			if (iYOffset > 0) // 正，走纸为黑标移纸
			{
				// [0Dh][1Bh][25h][35H][n]
				for (int i = 0; i < iCounts; i++) {
					szOutputData[dwPos + 0] = 0x0D;
					szOutputData[dwPos + 1] = 0x1B;
					szOutputData[dwPos + 2] = 0x25;
					szOutputData[dwPos + 3] = 0x35;
					szOutputData[dwPos + 4] = (byte) 255;     // OKI 一次可走255个点
					dwPos += 5;
				}
				// 剩余的走纸量
				lYinPix = lYinPix % 255;
				if ((lYinPix > 0) || (lYinPix < 0)) {
					szOutputData[dwPos + 0] = 0x0D;
					szOutputData[dwPos + 1] = 0x1B;
					szOutputData[dwPos + 2] = 0x25;
					szOutputData[dwPos + 3] = 0x35;
					szOutputData[dwPos + 4] = (byte) lYinPix;
					dwPos += 5;
				}
			}
			// Unlike the LQ path, OKI uses 180 dots per inch and puts the high byte first.
			// iXOffset = 300 gives 54000/254 = 212, sent as 1B 25 33 00 D4.
			lXinPix = (iXOffset * 180) / 254; // OKI 按180点/英寸换算
			if (lXinPix > 0) {
				// [1Bh][25h][33h][n1][n2],表示该打印命令左边偏移几个点个单位进行打印
				szOutputData[dwPos + 0] = 0x1B;
				szOutputData[dwPos + 1] = 0x25;
				szOutputData[dwPos + 2] = 0x33;
				szOutputData[dwPos + 3] = (byte) (lXinPix / 256);
				szOutputData[dwPos + 4] = (byte) (lXinPix  % 256);
				dwPos += 5;
			} 
		}
		// This write is issued even when the model matched neither brand; dwPos is then 0, so the
		// write has zero length.
		iRet = printer.writeDevice(szOutputData, dwPos);

		// A negative result from the prefix write skips the text and is returned as is.
		if (iRet >= 0) {
			// The text goes out as GB18030 bytes with LF appended. When isPageShift is set, the
			// array is rebuilt ending in CR, LF and form feed, and the LF-only buffer is
			// discarded.
			byte[] buffSendData = szPrintData.getBytes("gb18030"); 
			byte[] buffData = new byte[buffSendData.length + 1];
			System.arraycopy(buffSendData,0, buffData,0, buffSendData .length);
			buffData[buffSendData.length] = 0x0a;// "\n"
			if (isPageShift){
				buffData = new byte[buffSendData.length + 3];
				System.arraycopy(buffSendData,0, buffData,0, buffSendData .length);
				buffData[buffSendData.length] = 0x0d;// "\r"
				buffData[buffSendData.length + 1] = 0x0a;// "\n"
				buffData[buffSendData.length + 2] = 0x0c;// "\f"
			}
			// The method returns the result of this second write.
			iRet = printer.writeDevice(buffData, buffData.length);
		}
		return iRet;
	}
	/**
	 * 打印driver图片
	 * @param context
	 * @param printer 
	 * @param parseObj
	 * @param iXOffset 水平偏移 
	 * @param iYOffset 垂直偏移
	 * @return
	 */
	public static int printParse(Context context, Printer printer ,Parse parseObj ,int iXOffset ,int iYOffset) {
		// Pages are counted before any page bitmap is requested.
		parseObj.countPages();
		int iRet = 0;
		DriverLayer driver = new DriverLayer();
		Point printDPI = PrinterTarget.getInstance().getmPrinterDPI();
		Point pageSize = PrinterTarget.getInstance().getSelPageSize();
		// Page size in millimetres is turned into pixels. For example, 210 mm at 180 dpi gives
		// 210/25.4*180 = 1488 after truncation.
		Point pageSizePixel = new Point((int) (pageSize.x / 25.4 * printDPI.x),
				(int) (pageSize.y / 25.4 * printDPI.y));
		int iCopy = PrinterTarget.getInstance().getPrintPart();
		Point printRange = PrinterTarget.getInstance().getPrintRange();
		PageConfig pageCfg = PrinterTarget.getInstance().getSelPageConfig();
		
 		// The whole range repeats once per copy. printRange holds 1-based first and last pages,
 		// inclusive, so x = 1 and y = 3 render indices 0, 1 and 2. A copy count of zero or an
 		// empty range returns 0 without writing.
 		while (iCopy-- > 0) {
			for (int pageIdx = printRange.x - 1; pageIdx < printRange.y; pageIdx++) {
				Bitmap printBitmap = parseObj.getPageBitmap(pageIdx, pageSizePixel);
				byte[] driverContent = driver.RemixBmp(iXOffset,iYOffset,printBitmap, printDPI, pageCfg, PrinterTarget.getInstance().getPrintSimulate()); 
				Log.d("StartDebug", String.valueOf(driver.getValidDataLength()));
 				// Only the first getValidDataLength bytes of the converted buffer are sent, so
 				// they are copied out before sending.
 				byte[] s = subBytes(driverContent, 0, (int) driver.getValidDataLength());
	 			// Pages are still rendered and converted when printer is null. Nothing is
	 			// written, and iRet stays 0.
	 			if (printer!=null)
	 			{
	 				iRet = printer.writeDevice(s,(int) driver.getValidDataLength());
	 				Log.e("StartDebug", "iRet = " +iRet );
	 			}
			}
		}
		// iRet holds the result of the last write only; earlier failures do not stop the loops.
		return iRet;
	}

	/**
	 * 打印driver图片
	 * @param context
	 * @param printer
	 * @param parseObj
	 * @param iXOffset 水平偏移
	 * @param iYOffset 垂直偏移
	 * @param degrees 角度
	 * @return
	 */
	public static int printParse(Context context, Printer printer ,Parse parseObj ,int iXOffset ,int iYOffset,int degrees) {
		parseObj.countPages();
		int iRet = 0;
		DriverLayer driver = new DriverLayer();
		Point printDPI = PrinterTarget.getInstance().getmPrinterDPI();
		// The Point is copied, so adding 20 to the height does not change the one held by
		// PrinterTarget. The taller size is used only for the pixel size here.
		Point pageSize = new Point(PrinterTarget.getInstance().getSelPageSize());
		pageSize.y += 20;
		Point pageSizePixel = new Point((int) (pageSize.x / 25.4 * printDPI.x),
				(int) (pageSize.y / 25.4 * printDPI.y));
		int iCopy = PrinterTarget.getInstance().getPrintPart();
		Point printRange = PrinterTarget.getInstance().getPrintRange();
		PageConfig pageCfg = PrinterTarget.getInstance().getSelPageConfig();

 		while (iCopy-- > 0) {
			for (int pageIdx = printRange.x - 1; pageIdx < printRange.y; pageIdx++) {
				// Bitmaps come from getPrintBitmap with a fixed rectangle and the rotation in
				// degrees. Otherwise the loop matches the overload above.
				Bitmap printBitmap = parseObj.getPrintBitmap(pageIdx, pageSizePixel,new RectF(0, 0, 1F, 0.9F),degrees);
				byte[] driverContent = driver.RemixBmp(iXOffset,iYOffset,printBitmap, printDPI, pageCfg, PrinterTarget.getInstance().getPrintSimulate()); 
				Log.d("StartDebug", String.valueOf(driver.getValidDataLength()));
				if (printer!=null)
	 			{
	 				// The full converted buffer is passed, with the valid length as the count,
	 				// instead of a trimmed copy.
	 				iRet = printer.writeDevice(driverContent,(int) driver.getValidDataLength());
	 			}
			}
		}
		return iRet;
	}
	/**
	 * 分片调用writeDevice发送drive图片数据
	 * @param context
	 * @param printer
	 * @param parseObj
	 * @param iXOffset
	 * @param iYOffset
	 * @param sendLength
	 * @return
	 */
	public static int sendPrintParse(Context context, Printer printer ,Parse parseObj ,int iXOffset ,int iYOffset,int sendLength) {
		parseObj.countPages();
		int iRet = 0;
		DriverLayer driver = new DriverLayer();
		Point printDPI = PrinterTarget.getInstance().getmPrinterDPI();
		Point pageSize = PrinterTarget.getInstance().getSelPageSize();
		Point pageSizePixel = new Point((int) (pageSize.x / 25.4 * printDPI.x),
				(int) (pageSize.y / 25.4 * printDPI.y));
		int iCopy = PrinterTarget.getInstance().getPrintPart();
		Point printRange = PrinterTarget.getInstance().getPrintRange();
		PageConfig pageCfg = PrinterTarget.getInstance().getSelPageConfig();
 		while (iCopy-- > 0) {
			for (int pageIdx = printRange.x - 1; pageIdx < printRange.y; pageIdx++) {
				Bitmap printBitmap = parseObj.getPageBitmap(pageIdx, pageSizePixel);
				byte[] driverContent = driver.RemixBmp(iXOffset,iYOffset,printBitmap, printDPI, pageCfg, PrinterTarget.getInstance().getPrintSimulate()); 
 				byte[] s = subBytes(driverContent, 0, (int) driver.getValidDataLength());
 					 
	 			if (printer!=null)
	 			{
	 				// A positive sendLength splits the data into chunks. For 10000 bytes with
	 				// sendLength 4096, iCount is 2 and iLast is 1808, giving writes of 4096 bytes
	 				// at offsets 0 and 4096, then 1808 bytes at 8192. Zero or negative sends the
	 				// whole block in one write.
	 				if (sendLength>0)
	 				{
	 				int iCount = s.length / sendLength;
	 				int iLast = s.length % sendLength;

	 				Log.e("StartDebug","count: "+ iCount + " bufSize:"+iLast);
	 				for (int j = 0; j < iCount; j++) {
	 					byte[] buf = subBytes(s, j * sendLength, sendLength);
	 					// Each chunk is written whatever the previous result was, so iRet ends as
	 					// the result of the last chunk of the last page.
	 					iRet = printer.writeDevice(buf,buf.length);
	 					Log.e("StartDebug:j="+j, "iRet = " +iRet );
	 				}
	 				if (iLast > 0) {
	 					byte[] buf = subBytes(s, sendLength * iCount,iLast);
	 					iRet = printer.writeDevice(buf,buf.length);
	 					Log.e("StartDebug:count="+iCount, "iRet = " +iRet );
	 				}
	 			}
	 			else
	 			{
	 				iRet = printer.writeDevice(s,(int) driver.getValidDataLength());
	 				Log.e("StartDebug", "iRet = " +iRet );
	 			}			
	 				
	 			}
			}
		}
		return iRet;
	}

	/**
	 * Returns null for null input. The angle is in degrees, and the new bitmap is sized to hold
	 * the rotated image, so 90 degrees swaps width and height. Filtering is on for smoother
	 * output.
	 */
	public static Bitmap rotateBitmap(Bitmap origin,float alpha) {
		if (origin == null) {
			return null;
		}
		int width = origin.getWidth();
		int height = origin.getHeight();
		Matrix matrix = new Matrix();
		matrix.setRotate(alpha);
		// 围绕原地进行旋转
		return Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
	}
	

	/**
	 * 查询介质状态 ----1B 20 42 16进制串口指令 
	 * @return 0表示应答为1B 42 35 42 1B 5A，1表示应答为1B 42 35 40 1B 5A，
	 *         2表示应答为1B 42 35 43 1B 5A，3表示其他应答.
	 */
	
	public static int queryMediumState( Printer printerObj ) {
		int iRet =1;
		byte[] bRet = null;
		byte[] exist = { 0x1b, 0x42, 0x35, 0x42, 0x1b, 0x5A };// 有纸
		byte[] existNO = { 0x1b, 0x42, 0x35, 0x40, 0x1b, 0x5A };// 无纸
		byte[] insert = { 0x1b, 0x42, 0x35, 0x43, 0x1b, 0x5A };// 插入有纸

		byte[] askOK = { 0x1b, 0x20, 0x42 };
		
		Date startRead = new Date();
		Date endRead = new Date();
		
		// The method sends the query and reads one reply. The reply must equal one of the three
		// six-byte patterns exactly, so a longer, shorter or split reply counts as other and gives
		// 3.
		printerObj.writeDevice(askOK, askOK.length);
		
		Date endWrite = new Date();

		bRet = printerObj.readDevice();
		
		Date endRead2 = new Date();
		// These intervals are only logged and have no effect on the result.
		long read1 = (endRead.getTime() - startRead.getTime());
		long write = (endWrite.getTime() - endRead.getTime());
		long read2 = (endRead2.getTime() - endWrite.getTime());
		Log.d("interval", "queryMediumState:  firstRead"  + read1);
		Log.d("interval", "queryMediumState:  write"  + write);
		Log.d("interval", "queryMediumState:  second Read"  + read2);
		
		// A null reply matches none of the arrays and also yields 3.
		if (Arrays.equals(exist, bRet)) {
			iRet = 0;
			//有纸
		} else if (Arrays.equals(existNO, bRet)) {
			iRet = 1;
			//无纸
		} else if (Arrays.equals(insert, bRet)) {
			iRet = 2;
		} else {
			iRet = 3;
			// 其他应答
		}

		return iRet;
	}

	
	/*****
	 * 退纸 串口指令 16进制 0C
	 * 
	 * @return
	 */
	public static int paperOut(Printer printerObj ) {
		// Returns the writeDevice result for the single form-feed byte.
		return printerObj.writeDevice(new byte[] { 0x0C }, 1);
	}

	/*****
	 * 展纸 ----1B 4F 16进制串口指令
	 */
	public static void unRollPaper(Printer printerObj) {
		byte[] sendM = { 0x1b, 0x4F };
		// The write result is discarded.
		printerObj.writeDevice(sendM, sendM.length);
	}

	/*****
	 * 自动送纸开关 ----1B 7F n 16进制串口指令
	 */
	public static void allowPaperFeed(Printer printerObj ,Boolean b) {
		byte[] sendByte = null;
		// b is unboxed here, so a null Boolean throws NullPointerException.
		if (b) {
			sendByte = new byte[] { 0x1b, 0x7f,0x01 };
		} else{
			sendByte = new byte[] { 0x1b, 0x7f,0x00 };
		}
		printerObj.writeDevice(sendByte, sendByte.length);

	}

	/*****
	 * 发指令读磁条 ----1B 5D 16进制串口指令(返回16进制字符串)
	 */
	public static String readMagnetic(Printer printerObj) {
		byte[] byteReturn = null;
		byte[] sendMessage = { 0x1b, 0x5D };
		String strReturn = null;
		printerObj.writeDevice(sendMessage, sendMessage.length);
		
		Date startRead = new Date();
		// The reply goes through byte2hex, which throws IllegalArgumentException if readDevice
		// returned null.
		byteReturn = printerObj.readDevice();

		Date endRead = new Date();
		Log.d("interval", "readMagnetic: interval " + (endRead.getTime() - startRead.getTime()));
		strReturn = byte2hex(byteReturn);

		return strReturn;
	}
	
	/**
	 * 将字节数组转换为大写16进制字符串
	 * @param b 字节数组
	 * @return  16进制字符串
	 * */
	public final static String byte2hex(byte[] b) { // 二进制转字符串(打印日志用)
		if (b == null) {
			throw new IllegalArgumentException("Argument b ( byte array ) is null! ");
		}
		String hs = "";
		String stmp = "";
		for (int n = 0; n < b.length; n++) {
			// Masking with 0xFF maps negative bytes to 0 to 255 before formatting, and single
			// digits get a leading zero. Each byte is followed by a space, so {0x1B, (byte) 0xA5}
			// becomes "1B A5 ", and an empty array gives an empty string.
			stmp = (java.lang.Integer.toHexString(b[n] & 0XFF));
			if (stmp.length() == 1) {
				hs = hs + "0" + stmp + " ";
			} else {
				hs = hs + stmp + " ";
			}
		}
		return hs.toUpperCase();
	}	
			
	

	public static void createFileWithByte(byte[] bytes) {
		// 创建File对象，其中包含文件所在的目录以及文件的命名
		  Log.d("FileDump", "path: " + Environment.getExternalStorageDirectory());
		// Always writes test.prn in the external storage root, replacing any existing file. Errors
		// are printed and swallowed, so callers get no signal of failure.
		File file = new File(Environment.getExternalStorageDirectory(),
				"test.prn");
		// 创建FileOutputStream对象
		FileOutputStream outputStream = null;
		// 创建BufferedOutputStream对象
		BufferedOutputStream bufferedOutputStream = null;
		try {
			// 如果文件存在则删除
			if (file.exists()) {
				file.delete();
			}
			// 在文件系统中根据路径创建一个新的空文件
			file.createNewFile();
			// 获取FileOutputStream对象
			outputStream = new FileOutputStream(file);
			// 获取BufferedOutputStream对象
			bufferedOutputStream = new BufferedOutputStream(outputStream);
			// 往文件所在的缓冲输出流中写byte数据
			bufferedOutputStream.write(bytes);
			// 刷出缓冲输出流，该步很关键，要是不执行flush()方法，那么文件的内容是空的。
			bufferedOutputStream.flush();
		} catch (Exception e) {
			// 打印异常信息
			e.printStackTrace();
		} finally {
			// 关闭创建的流对象
			if (outputStream != null) {
				// Each stream is closed in its own try, so one failing close does not skip the
				// other.
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bufferedOutputStream != null) {
				try {
					bufferedOutputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	public static byte[] subBytes(byte[] src, int begin, int count) {
		// Copies count bytes starting at begin. arraycopy throws IndexOutOfBoundsException if
		// begin plus count exceeds the source length, and a negative count fails when the array is
		// allocated.
		byte[] bs = new byte[count];
		System.arraycopy(src, begin, bs, 0, count);
		return bs;
	}


}
