/*
 * Holds the print settings in one lazily created shared instance and turns content into data that
 * goes to a Wi-Fi, Bluetooth or USB printer or into a file. Setters change the emulation, page
 * size, DPI, page range and copy count, and the settings can be saved to and restored from
 * SharedPreferences. The static PrintContent methods read these settings through getInstance().
 * For each copy and each page in the range, they convert the page size from millimetres to pixels,
 * get a bitmap from Parse, convert it with DriverLayer and write the valid bytes. Page size and
 * DPI setters raise flags that the getModify methods report once.
 */
package cn.com.quadarix.corelib.Printer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.Log;

import cn.com.quadarix.driver.DriverLayer;
import cn.com.quadarix.driver.DriverProtocol;
import cn.com.quadarix.driver.PageConfig;
import cn.com.quadarix.driver.PrintSimulate;
import cn.com.quadarix.parse.Parse;
import cn.com.quadarix.printer.Printer;
import cn.com.quadarix.printer.PrinterType;
import cn.com.quadarix.printer.bt.BluetoothPrinter;
import cn.com.quadarix.printer.usb.UsbPrinter;
import cn.com.quadarix.printer.wifi.WifiPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PrinterTarget {
	/**
	 * Default page list, which setPrintSimulate replaces with the driver's list;
	 * setSelPageSize(String) searches this list by name.
	 */
	public static List<PageConfig> mPageSize = new ArrayList<PageConfig>() {
		private static final long serialVersionUID = 1L;

		{
			add(PageConfig.A4);
		}
	};
	public static List<Point> mlistPageSize = new ArrayList<Point>() {

		private static final long serialVersionUID = 1L;

		{
			add(new Point(210, 297));
		}
	};
	/**
	 * Default DPI list, which setPrintSimulate replaces; its first entry becomes the selected DPI.
	 */
	public static List<Point> mPrintDPI = new ArrayList<Point>() {
		private static final long serialVersionUID = 1L;

		{
			add(new Point(180, 180));
		}
	};

	/**
	 * Chunk size in bytes used when PrintContent streams a file with printType 1.
	 */
	public final static int PackageSize = 4096;// 打印包大小

	public final static int REQUESTSAVEPATH = 1000001;
	public final static int REQUESTBLUETOOTH = 1000002;
	public final static int REQUESTUSB = 1000003;

	public static final String PrintToFilePath = "/storage/sdcard0/Test007.prn";

	/**
	 * Shared instance; the static print methods read every setting from it through getInstance().
	 */
	protected static PrinterTarget printerTarget = null;

	/**
	 * printTonull matches no case in the print methods, so they return without output.
	 */
	protected PrinterType mprinterType = PrinterType.printTonull;

	protected Point mPrinterDPI = new Point(180, 180);

	protected PageConfig mSelPageSize = PageConfig.A4;
	protected Point mSelPageSizePoint = new Point(210, 297);// 选择的可打印纸张大小，单位毫米
	protected String mSelPageName = "A4";
	protected String mPrintToFilePath = PrintToFilePath;// 打印要存放的路径
	/**
	 * x is the first page and y the last, both 1-based and inclusive; the print loops use indexes
	 * x-1 to y-1, so (2,4) renders indexes 1, 2 and 3.
	 */
	protected Point mPrintRange = new Point(1, 1);// 选择打印的页范围，从1开始
	protected int mMaxPrintRange = 1;
	protected int mPrintPart = 1;// 打印份数

	/**
	 * Raised by the setters and cleared when getModifyPageSize or getModifyPrintDPI reads them.
	 */
	protected boolean mModifyPageSize = false;
	protected boolean mModifyPrintDPI = false;

	private PrintSimulate mSimulate = PrintSimulate.LQ;

	private static final String printerTargetSP = "printerTarget";

	private PrinterTarget() {
	}

	/**
	 * The first call creates the instance and every later call returns that same object.
	 */
	public static PrinterTarget getInstance() {
		if (printerTarget == null) {
			printerTarget = new PrinterTarget();
		}

		return printerTarget;
	}

	/** 保存设置信息 */
	public void savePrinterSettings(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				printerTargetSP, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Enums are stored by ordinal, so reordering PrintSimulate or PrinterType constants
		// changes what loadPrinterSettings restores.
		editor.putInt("Simulate", mSimulate.ordinal());
		editor.putString("PageName", mSelPageName);
		editor.putInt("PrinterDPIX", mPrinterDPI.x);
		editor.putInt("PrinterDPIY", mPrinterDPI.y);
		editor.putInt("PrinterType", mprinterType.ordinal());

		editor.commit();
	}

	/** 读取设置信息 */
	public void loadPrinterSettings(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				printerTargetSP, Context.MODE_PRIVATE);
		// Order matters: setPrintSimulate replaces the page and DPI lists and selects their first
		// entries, then the saved page name and DPI override those defaults. If the saved name is
		// not in the new list, the driver's first page stays selected.
		setPrintSimulate(PrintSimulate.values()[preferences.getInt("Simulate",
				0)]);
		setSelPageSize(preferences.getString("PageName", "A4"));
		// Assigned directly, so this restore does not raise the DPI flag itself; setPrintSimulate
		// above has already raised it.
		mPrinterDPI = new Point(preferences.getInt("PrinterDPIX", 180),
				preferences.getInt("PrinterDPIY", 180));
		mprinterType = PrinterType.values()[preferences.getInt("PrinterType", 0)];
	}

	public void setPrintSimulate(PrintSimulate simulate) {
		mSimulate = simulate;
		try {
			// The driver class name is built from the enum name, for example LQ gives
			// cn.com.quadarix.driver.LQDriver. If loading fails, the stack trace is printed and the
			// previous lists stay in use.
			String strDriver = "cn.com.quadarix.driver." + simulate.toString()
					+ "Driver";
			DriverProtocol driver = (DriverProtocol) Class.forName(strDriver)
					.newInstance();
			mPageSize = driver.getAllPageSize();
			mPrintDPI = driver.getAllPrintDPI();
		} catch (Exception cnfe) {
			cnfe.printStackTrace();
		}
		// Runs even when driver loading failed, using whichever lists are current; an empty list
		// would throw IndexOutOfBoundsException here.
		setSelPageSize(mPageSize.get(0));
		setmPrinterDPI(mPrintDPI.get(0));
	}

	public PrintSimulate getPrintSimulate() {
		return mSimulate;
	}

	public PrinterType getPrinterType() {
		return mprinterType;
	}

	public void setPrinterType(PrinterType mprinterType) {
		this.mprinterType = mprinterType;
	}

	public Point getmPrinterDPI() {
		return mPrinterDPI;
	}

	public void setmPrinterDPI(Point mPrinterDPI) {
		this.mPrinterDPI = mPrinterDPI;
		// Marks the DPI as changed so the next getModifyPrintDPI call returns true.
		mModifyPrintDPI = true;
	}

	public String getPrintToFilePath() {
		return mPrintToFilePath;
	}

	public void setPrintToFilePath(String mPrintToFilePath) {
		this.mPrintToFilePath = mPrintToFilePath;
	}

	public Point getPrintRange() {
		return mPrintRange;
	}

	public void setPrintRange(Point mPrintRange) {
		// A range whose first page is after its last is ignored and the old range kept; no other
		// bound is checked.
		if (mPrintRange.x <= mPrintRange.y) {
			this.mPrintRange = mPrintRange;
		}
	}

	public Point getSelPageSize() {
		return mSelPageSizePoint;
	}

	public PageConfig getSelPageConfig() {
		return mSelPageSize;
	}

	/**获取纸张是否修改*/
	public boolean getModifyPageSize() {
		// Returns true only once per change: reading clears the flag, so a second call returns
		// false until a setter raises it again.
		if (mModifyPageSize) {
			mModifyPageSize = false;
			return true;
		} else {
			return false;
		}
	}
	/**获取打印DPI是否修改*/
	public boolean getModifyPrintDPI() {
		if (mModifyPrintDPI) {
			mModifyPrintDPI = false;
			return true;
		} else {
			return false;
		}
	}

	public void setSelPageSize(PageConfig selPageSize) {
		mSelPageSize = selPageSize;
		// Size and name both come from the config, keeping the three selection fields consistent.
		mSelPageSizePoint = mSelPageSize.getPrintSize();
		mSelPageName = mSelPageSize.getName();
		mModifyPageSize = true;
	}

	public void setSelPageSize(Point selPageSize) {
		// Changes only the size; the selected PageConfig and its name stay as they were.
		mSelPageSizePoint = selPageSize;
		mModifyPageSize = true;
	}

	public void setSelPageSize(String pageName) {
		for (PageConfig pageConfig : mPageSize) {
			// The first config whose name matches wins; with no match nothing changes and no flag
			// is raised.
			if (pageConfig.getName().equals(pageName)) {
				mSelPageSize = pageConfig;
				mModifyPageSize = true;
				mSelPageName = mSelPageSize.getName();
				// Goes through the Point overload, which stores the size and raises the flag
				// again.
				setSelPageSize(mSelPageSize.getPrintSize());
				break;
			}
		}
	}

	public String getSelPageName() {
		return mSelPageName;
	}

	public int getPrintPart() {
		return mPrintPart;
	}

	public void setPrintPart(int mPrintPart) {
		// Zero or negative copy counts are ignored.
		if (mPrintPart > 0) {
			this.mPrintPart = mPrintPart;
		}
	}

	public int getMaxPrintRange() {
		return mMaxPrintRange;
	}

	public void setMaxPrintRange(int mMaxPrintRange) {
		if (mMaxPrintRange > 0) {
			this.mMaxPrintRange = mMaxPrintRange;
		}
	}

	/**
	 * 推送打印内容
	 * 
	 * @param context
	 * @param printerType
	 * @param printType
	 * @param isHexData
	 * @param content
	 */
	public static void PrintContent(Context context, PrinterType printerType,
			byte printType, byte isHexData, String content)
			throws NumberFormatException, IOException, InterruptedException {

		Log.d("StartIPrint", String.valueOf(printType));
		Printer printer = null;
		// Only Wi-Fi, Bluetooth and USB are handled; every other type, including file output,
		// returns without sending.
		switch (printerType) {
		case printToWifi:
			printer = WifiPrinter.getInstance(context);
			break;
		case printToBlueTooth:
			printer = BluetoothPrinter.getInstance(context);
			break;
		case printToUsb:
			printer = UsbPrinter.getInstance(context);
			break;
		default:
			return;
		}

		int i;
		String sendData = content;

		byte[] SendBuffer = null;
		// printType 0 sends the content string itself, 1 treats it as a file path; other values,
		// or an isHexData other than 0 or 1, send nothing.
		if (printType == 0) {
			if (isHexData == 1)// 16进制命令
			{
				// Tokens are split on single spaces and each is parsed as base 16 after removing
				// CR, LF and tab, so "1B 40" gives bytes 0x1B and 0x40. The cast keeps only the
				// low byte, so "1FF" becomes 0xFF; an empty token from a double space throws
				// NumberFormatException.
				String[] HexData = sendData.split(" ");
				SendBuffer = new byte[HexData.length];
				for (i = 0; i < HexData.length; i++) {
					SendBuffer[i] = (byte) (Integer.parseInt(
							HexData[i].replaceAll("\r|\n|\t", ""), 16));
				}

				if (SendBuffer != null) {
					printer.writeDevice(SendBuffer, SendBuffer.length);
				}
			} else if (isHexData == 0)// 文本内容
			{

				// The text is encoded as GB18030 and followed by CR, LF and form feed (0x0D 0x0A
				// 0x0C).
				byte[] buffsenddata = sendData.getBytes("gb18030");
				byte[] buffdata = new byte[buffsenddata.length + 3];
				for (int j = 0; j < buffsenddata.length; ++j) {
					buffdata[j] = buffsenddata[j];
				}
				buffdata[buffsenddata.length] = 0x0d;
				buffdata[buffsenddata.length + 1] = 0x0a;
				buffdata[buffsenddata.length + 2] = 0x0c;
				printer.writeDevice(buffdata, buffdata.length);

			}
		} else if (printType == 1) {
			String filePath = sendData;
			File file = new File(filePath);

			// A path that does not exist returns silently.
			if (!file.exists())
				return;
			FileInputStream fileInputStream = new FileInputStream(filePath);

			int sumByte = 0;

			// Size is passed in KB. A 16 KB file gives k = 4.6*16/8 = 9.2 and velocity
			// (int)(9.2*1024)/4 = 9420/4 = 2355; files of 8 KB or less give k = -1 and velocity
			// -256. The value is only written to the log.
			final float k = getDownloadVelocity(file.length() / 1024.0);
			int velocity = (int) (k * 1024) / 4;

			Log.d("StartIPrint", "velocity = " + String.valueOf(velocity));
			byte[] buff = new byte[PackageSize];
			// Each read returns up to 4096 bytes and exactly that count is written, so the last
			// partial chunk is not padded.
			while ((sumByte = fileInputStream.read(buff)) != -1) {
				printer.writeDevice(buff, sumByte);
				Log.d("StartIPrint", "n = " + String.valueOf(sumByte));
			}
			fileInputStream.close();

		}
	}

	/**
	 * 推送打印内容
	 * 
	 * @param context
	 * @param printerType
	 * @param driverLayer
	 * @param parse
	 */
	public static void PrintContent(Context context, PrinterType printerType,
			DriverLayer driverLayer, Parse parse) throws FileNotFoundException,
			IOException, InterruptedException {
		Printer printer = null;
		java.io.File fileprinter = null;
		FileOutputStream fileOutputStream = null;

		switch (printerType) {
		case printToWifi:
			printer = WifiPrinter.getInstance(context);
			break;
		case printToBlueTooth:
			printer = BluetoothPrinter.getInstance(context);
			break;
		case printToUsb:
			printer = UsbPrinter.getInstance(context);
			break;
		case printToFile:
			// The file at the configured path is opened for writing, replacing any existing
			// content.
			fileprinter = new java.io.File(getInstance().getPrintToFilePath());
			fileOutputStream = new FileOutputStream(fileprinter);
			break;
		default:
			return;
		}
		Point PrintDPI = new Point(getInstance().getmPrinterDPI().x,
				getInstance().getmPrinterDPI().y);

		// For LQ emulation a vertical DPI of 360 is halved to 180 for the pixel size only;
		// RemixBmp still receives the unmodified DPI.
		if (getInstance().getPrintSimulate() == PrintSimulate.LQ) {
			if (PrintDPI.y == 360)
				PrintDPI.y = 180;
		}

		Point PageSize = getInstance().getSelPageSize();
		// Millimetres to pixels is mm / 25.4 * dpi: A4 at 180x180 gives 210/25.4*180 = 1488.19 ->
		// 1488 and 297/25.4*180 = 2104.72 -> 2104.
		Point PageSizePixel = new Point((int) (PageSize.x / 25.4 * PrintDPI.x),
				(int) (PageSize.y / 25.4 * PrintDPI.y));
		int printPart = getInstance().getPrintPart();

		Point PrintRange = getInstance().getPrintRange();

		// The whole range is rendered once per copy, so two copies of pages 1 to 3 come out as 1,
		// 2, 3, 1, 2, 3.
		while (printPart-- > 0) {
			for (int i = PrintRange.x - 1; i < PrintRange.y; i++) {
				Bitmap bitmap = parse.getPageBitmap(i, PageSizePixel);
				byte[] printData = driverLayer.RemixBmp(bitmap,
						getInstance().getmPrinterDPI(),
						getInstance().getPrintSimulate());
				Log.d("StartDebug", String.valueOf(driverLayer.getValidDataLength()));
				// Only one destination is non-null; the write length is the driver's valid data
				// length, not the array length.
				if (printer != null) {
					printer.writeDevice(printData,
							(int) driverLayer.getValidDataLength());
				} else if (fileOutputStream != null) {
					fileOutputStream.write(printData, 0,
							(int) driverLayer.getValidDataLength());
					fileOutputStream.flush();
				}
			}
		}

		// Closed once after all copies; the printer objects are not closed here.
		if (fileOutputStream != null) {
			fileOutputStream.close();
		}
	}

	public static void PrintContent(Context context, PrinterType printerType,
			DriverLayer driverLayer, Parse parse, RectF RelaPosPercent)
			throws FileNotFoundException, IOException, InterruptedException {
		Printer printer = null;
		java.io.File fileprinter = null;
		FileOutputStream fileOutputStream = null;
		// Requests a garbage collection before allocating page bitmaps.
		System.gc();
		switch (printerType) {
		case printToWifi:
			printer = WifiPrinter.getInstance(context);
			break;
		case printToBlueTooth:
			printer = BluetoothPrinter.getInstance(context);
			break;
		case printToUsb:
			printer = UsbPrinter.getInstance(context);
			break;
		case printToFile:
			fileprinter = new java.io.File(getInstance().getPrintToFilePath());
			fileOutputStream = new FileOutputStream(fileprinter);
			break;
		default:
			return;
		}
		Point PrintDPI = new Point(getInstance().getmPrinterDPI().x,
				getInstance().getmPrinterDPI().y);

		if (getInstance().getPrintSimulate() == PrintSimulate.LQ) {
			if (PrintDPI.y == 360)
				PrintDPI.y = 180;
		}

		// Copies the selected size instead of holding the shared Point.
		Point PageSize = new Point(getInstance().getSelPageSize().x,
				getInstance().getSelPageSize().y);
		Point PageSizePixel = new Point((int) (PageSize.x / 25.4 * PrintDPI.x),
				(int) (PageSize.y / 25.4 * PrintDPI.y));
		int printPart = getInstance().getPrintPart();

		Point PrintRange = getInstance().getPrintRange();

		while (printPart-- > 0) {
			for (int i = PrintRange.x - 1; i < PrintRange.y; i++) {
				Bitmap bitmap = null;
				// EPOSTP, EPOSM8 and MP emulations render a long bitmap; every other emulation
				// renders a page bitmap, both placed with RelaPosPercent.
				if ((getInstance().getPrintSimulate() == PrintSimulate.EPOSTP)
						|| (getInstance().getPrintSimulate() == PrintSimulate.EPOSM8)
						|| (getInstance().getPrintSimulate() == PrintSimulate.MP)) {
					bitmap = parse.getPrintLongBitmap(i, PageSizePixel,
							RelaPosPercent);
				} else {
					bitmap = parse.getPrintBitmap(i, PageSizePixel,
							RelaPosPercent);
				}

				byte[] printData = driverLayer.RemixBmp(bitmap,
						getInstance().getmPrinterDPI(),
						getInstance().getPrintSimulate());
				Log.d("StartDebug", String.valueOf(driverLayer.getValidDataLength()));
				// 清除bitmap占用的内存
				bitmap.recycle();
				if (printer != null) {
					printer.writeDevice(printData,
							(int) driverLayer.getValidDataLength());
				} else if (fileOutputStream != null) {
					fileOutputStream.write(printData, 0,
							(int) driverLayer.getValidDataLength());
					fileOutputStream.flush();
				}

			}
		}

		if (fileOutputStream != null) {
			fileOutputStream.close();
		}
	}

	/**
	 * Like the overload above, but every emulation uses the long bitmap and no position rectangle
	 * is passed.
	 */
	public static void PrintContentLong(Context context,
			PrinterType printerType, DriverLayer driverLayer, Parse parse)
			throws FileNotFoundException, IOException, InterruptedException {
		Printer printer = null;
		java.io.File fileprinter = null;
		FileOutputStream fileOutputStream = null;
		System.gc();
		switch (printerType) {
		case printToWifi:
			printer = WifiPrinter.getInstance(context);
			break;
		case printToBlueTooth:
			printer = BluetoothPrinter.getInstance(context);
			break;
		case printToUsb:
			printer = UsbPrinter.getInstance(context);
			break;
		case printToFile:
			fileprinter = new java.io.File(getInstance().getPrintToFilePath());
			fileOutputStream = new FileOutputStream(fileprinter);
			break;
		default:
			return;
		}
		Point PrintDPI = new Point(getInstance().getmPrinterDPI().x,
				getInstance().getmPrinterDPI().y);

		if (getInstance().getPrintSimulate() == PrintSimulate.LQ) {
			if (PrintDPI.y == 360)
				PrintDPI.y = 180;
		}

		Point PageSize = new Point(getInstance().getSelPageSize().x,
				getInstance().getSelPageSize().y);
		Point PageSizePixel = new Point((int) (PageSize.x / 25.4 * PrintDPI.x),
				(int) (PageSize.y / 25.4 * PrintDPI.y));
		int printPart = getInstance().getPrintPart();

		Point PrintRange = getInstance().getPrintRange();

		while (printPart-- > 0) {
			for (int i = PrintRange.x - 1; i < PrintRange.y; i++) {
				// The same PageSizePixel is passed for every page; how much of it the long bitmap
				// uses is up to Parse.
				Bitmap bitmap = parse.getPrintLongBitmap(i, PageSizePixel);

				byte[] printData = driverLayer.RemixBmp(bitmap,
						getInstance().getmPrinterDPI(),
						getInstance().getPrintSimulate());
				Log.d("StartDebug", String.valueOf(driverLayer.getValidDataLength()));
				// 清除bitmap占用的内存
				bitmap.recycle();
				if (printer != null) {
					printer.writeDevice(printData,
							(int) driverLayer.getValidDataLength());
				} else if (fileOutputStream != null) {
					fileOutputStream.write(printData, 0,
							(int) driverLayer.getValidDataLength());
					fileOutputStream.flush();

				}

			}
		}

		if (fileOutputStream != null) {
			fileOutputStream.close();
		}
	}

	/**
	 * 获取下载速度的计算公式
	 * 
	 * @param contentSize
	 *            内容的大小,Size of downloading data. Unit: KB
	 * @return -1 when the size is 8 KB or less
	 */
	public static float getDownloadVelocity(double contentSize) {
		// Guards the division by contentSize - 8: at 8 or less it would divide by zero or go
		// negative.
		if (contentSize <= 8)
			return -1.0f;

		final double k = 4.6;// empirical constant
		// Falls toward 4.6 as the size grows and rises sharply near 8: 9 KB gives 4.6*9/1 = 41.4,
		// 16 KB gives 9.2.
		final float result = (float) (k * contentSize / (contentSize - 8));

		return result;
	}

}
