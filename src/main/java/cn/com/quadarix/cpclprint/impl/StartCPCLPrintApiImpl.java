package cn.com.quadarix.cpclprint.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;

import cn.com.quadarix.commonprint.FindDevCallBack;
import cn.com.quadarix.corelib.Printer.PrinterTarget;
import cn.com.quadarix.cpclprint.StartCPCLPrintApi;
import cn.com.quadarix.driver.PageConfig;
import cn.com.quadarix.driver.PrintSimulate;
import cn.com.quadarix.parse.Parse;
import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.Printer;
import cn.com.quadarix.printer.PrinterListener;
import cn.com.quadarix.printer.PrinterType;
import cn.com.quadarix.printer.bt.BluetoothPrinter;
import cn.com.quadarix.startprint.priv.StartPrintUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Process-wide singleton that drives one Bluetooth printer and receives its discovery and open
 * callbacks. Command methods need a printer set by START_findPrinter or START_printerConnect.
 * sendCommand turns a missing one into -1, but START_WriteData, START_ReadData and Power call it
 * without a catch.
 */
public class StartCPCLPrintApiImpl implements StartCPCLPrintApi,PrinterListener{
	private Context mContext = null;
	private Printer mPrinter;
	private static volatile StartCPCLPrintApiImpl mStartCPCLPrintApiImpl = null;
	private FindDevCallBack findDevCallBack;
	/**
	 * Connection state shared with the openPrinter callback: -1 means waiting, 0 means opened, -2
	 * means the open failed.
	 */
	private volatile int flag = -1;

	private StartCPCLPrintApiImpl(Context context) {
		mContext = context;
	}

	/*
	 * 获取StartCPCLPrintApi
	 * 
	 * @param context 使用的Context对象
	 */
	public static StartCPCLPrintApiImpl getInstance(Context context) {
		// Double-checked creation. Only the application context is kept, and the context argument
		// of later calls is ignored.
		if (mStartCPCLPrintApiImpl == null) {
			synchronized (StartCPCLPrintApiImpl.class) {
				if (mStartCPCLPrintApiImpl == null) {
					mStartCPCLPrintApiImpl = new StartCPCLPrintApiImpl(
							context.getApplicationContext());
				}
			}
		}
		return mStartCPCLPrintApiImpl;
	}

	@Override
	public void findPrinter(PrinterType printerType, int resultCode, DeviceInfo deviceInfo) {
		// Only Bluetooth discovery results are forwarded, always with 0 as the first argument.
		switch(printerType){
			case printToBlueTooth:
				if(null != findDevCallBack){
					findDevCallBack.findDev(0, resultCode, deviceInfo);
				}
				break;
		}
	}

	@Override
	public void openPrinter(PrinterType printerType, int resultCode) {
		// A negative result code marks the open as failed.
		if(resultCode < 0){
			flag = -2;
		}else{
			flag = 0;
		}
	}
	
	/*
	 * 搜索设备
	 * 
	 * @param findDevCallBack 设备扫描结果回调函数
	 */
	@Override
	public void START_findPrinter(FindDevCallBack findDevCallBack) {
		// The listener is registered before findDevice so that discovery results reach
		// findDevCallBack.
		mPrinter = BluetoothPrinter.getInstance(mContext);
		this.findDevCallBack = findDevCallBack;
		mPrinter.setPrinterListener(this);
		mPrinter.initDevice();
		mPrinter.findDevice();
	}
	/*
	 * 停止搜索设备
	 */
	@Override
	public void START_stopFindPrinter() {
		if(mPrinter != null) {
			mPrinter.stopfindDevice();
		}
	}

	/*
	 * 连接设备
	 * 
	 * @param device 设备类
	 */
	@Override
	public String[] START_printerConnect(Object device) {
		String[] arrStr = new String[2];
		// Reset before opening so that a result left over from an earlier connection is not read
		// as this one.
		flag = -1;
		int count = 0;
		mPrinter = BluetoothPrinter.getInstance(mContext);
		mPrinter.setPrinterListener(this);
		mPrinter.initDevice();
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.setDeviceObject(device);
		mPrinter.openDevice(deviceInfo);
		// 等待openPrinter回调，最多轮询60次
		do{
			if(flag == 0){
				arrStr[0] = String.valueOf(0);
				arrStr[1] = "连接成功！";
				// On success the page size and simulation are set for CPCL, and image and PDF
				// printing rely on these. PrintImage and PrintPdf later replace the page size with
				// their own Point.
				PrinterTarget.getInstance().setSelPageSize(PageConfig.CPCLPaper);
				PrinterTarget.getInstance().setPrintSimulate(PrintSimulate.EPOSCPCLCG);
				return arrStr;
			}else{
				count++;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}while(count < 60 && flag != -2);
		// Reached on timeout (flag -1) or a reported failure (-2), and that value is returned in
		// arrStr[0]. Closes whatever was half opened first.
		START_printerDisconnect();
		arrStr[0] = String.valueOf(flag);
		arrStr[1] = "连接失败！";
		return arrStr;
	}

	/*
	 * 断开设备
	 */
	@Override
	public String[] START_printerDisconnect() {
		String[] arrStr = new String[2];
		if (mPrinter != null) {
			boolean b = mPrinter.closeDevice();
			if (b) {
				arrStr[0] = String.valueOf(0);
				arrStr[1] = "关闭设备成功！";
				// The reference is cleared only after a successful close, so a failed close can be
				// retried.
				mPrinter = null;
			} else {
				arrStr[0] = String.valueOf(-1);
				arrStr[1] = "关闭设备失败";
			}
		} else {
			// -2 when no printer was ever set or it was already closed.
			arrStr[0] = String.valueOf(-2);
			arrStr[1] = "设备已断开";
		}
		return arrStr;
	}

	/*
	 * 纸张高度定义
	 * 
	 * @param offset 项目偏移量 
	 * @param Horizontal 水平分辨率
	 * @param Vertical 垂直分辨率
	 * @param height 纸张高度
	 * @param qty 打印份数
	 */
	@Override
	public int PrintAreaSize(String offset, String Horizontal,
			String Vertical, String height, String qty) {
		// Label header. For example, PrintAreaSize("0","200","200","400","1") sends "! 0 200 200
		// 400 1\r\n".
		String str = "! " + offset + " " + Horizontal + " " + Vertical + " " + height + " " + qty + "\r\n";
		return sendCommand(str);
	}

	/*
	 * 打印一个标签
	 */
	@Override
	public int Print() {
		String str = "PRINT\r\n";
		return sendCommand(str);
	}
	/*
	 * 退纸
	 */
	@Override
	public int Form() {
		String str = "FORM\r\n";
		return sendCommand(str);
	}
	

	/*
	 * 注释行
	 * 
	 * @param note 注释内容
	 */
	@Override
	public int Note(String note) {
		String str = "; " + note + "\r\n";
		return sendCommand(str);
	}
	
	/*
	 * 中断打印
	 */
	@Override
	public int Abort() {
		String str = "END\r\n";
		return sendCommand(str);
	}

	/*
	 * 文本打印
	 * @param command 文本命令
	 * @param font 字体
	 * @param size 字体大小
	 * @param x x轴坐标
	 * @param y y轴坐标
	 * @param data 打印数据 
	 */
	@Override
	public int Text(String command, String font, String size,
			String x, String y, String data) {
		String str = command + " " + font + " " + size + " " + x + " " + y + " " + data + "\r\n";
		return sendCommand(str);
	}

	/*
	 * 文本字符放大
	 * 
	 * @param width 宽
	 * @param height 高
	 */
	@Override
	public int SetMag(String width, String height) {
		String str = "SETMAG " + width + " " + height + "\r\n";
		return sendCommand(str);
	}

	/*
	 * 对齐
	 * 
	 * @param align 对齐方式中心 
	 */
	@Override
	public int Align(String align) {
		String str = align + "\r\n";
		return sendCommand(str);
	}

	/*
	 * 条码打印
	 * 
	 * @param command 条码命令
	 * @param type 码类型
	 * @param width 宽度
	 * @param ratio 密度
	 * @param height 长
	 * @param x x轴坐标
	 * @param y y轴坐标
	 * @param undertext 是否加下边文本,true为加下边文本
	 * @param number 下边文本字体
	 * @param size 下边文本大小
	 * @param offset 下边文本偏移量
	 * @param data 条码内容
	 */
	@Override
	public int Barcode(String command, String type, String width, String ratio, String height, String x, String y, 
			boolean undertext, String number, String size, String offset, String data) {
		String str = command + " " + type + " " + width + " " + ratio + " " + height + " " + x + " " + y + " " + data + "\r\n";
		if(undertext){
			// Brackets the barcode with BARCODE-TEXT and BARCODE-TEXT OFF so the caption setting
			// does not carry over to later barcodes.
			str = "BARCODE-TEXT " + number + " " + size + " " + offset + "\r\n" + str +"BARCODE-TEXT OFF\r\n";
		}
		return sendCommand(str);
	}

	/*
	 * 二维条码打印
	 * 
	 * @param command 命令
	 * @param x x轴坐标
	 * @param y y轴坐标
	 * @param M M
	 * @param U 尺寸
	 * @param data 打印数据
	 */
	@Override
	public int PrintQR(String command, String x, String y, String M, String U, String data) {
		// The header, the data line with its "MA," prefix and ENDQR each end with CRLF. Data
		// containing a line break would split the block.
		String str = command + " QR " + x + " " + y + " M " + M + " U " + U + "\r\nMA," + data + "\r\nENDQR\r\n";
		return sendCommand(str);
	}
	/*
	 * 二维条码打印
	 * 
	 * @param command 命令
	 * @param x x轴坐标
	 * @param y y轴坐标
	 * @param XD 横向宽度
	 * @param YD 纵向高度
	 * @param C 偏差
	 * @param S 宽高比
	 * @param data 打印数据
	 */
	@Override
	public int PrintPDF417(String command, String x, String y, String XD, String YD, String C, String S, String data) {
		// The data sits on its own line and the block is closed by ENDPDF.
		String str = command + " PDF-417 " + x + " " + y + " XD " + XD + " YD " + YD + " C " + C + " S " + S + "\r\n" + data + "\r\nENDPDF\r\n";
		return sendCommand(str);
	}

	/*
	 * 方框打印
	 * 
	 * @param X0 左上角X坐标
	 * @param Y0 左上角Y坐标
	 * @param X1 右下角X坐标
	 * @param Y1 右下角Y坐标
	 * @param width 线的宽度
	 */
	@Override
	public int Box(String X0, String Y0, String X1, String Y1, String width) {
		String str = "BOX " + X0 + " " + Y0 + " " + X1 + " " + Y1 + " " + width + "\r\n";
		return sendCommand(str);
	}
	
	/*
	 * 直线打印
	 * 
	 * @param X0 左边X坐标
	 * @param Y0 左边Y坐标
	 * @param X1 右边X坐标
	 * @param Y1 右边Y坐标
	 * @param width 线的宽度
	 */
	@Override
	public int Line(String X0, String Y0, String X1, String Y1, String width) {
		String str = "LINE " + X0 + " " + Y0 + " " + X1 + " " + Y1 + " " + width + "\r\n";
		return sendCommand(str);
	}

	/*
	 * 图片打印
	 * 
	 * @param x x轴坐标
	 * @param y y轴坐标
	 * @param point 打印纸尺寸
	 * @param url 图片路径
	 */
	@Override
	public int PrintImage(int x, int y, Point point, String url) {
		Bitmap bitmap;
		int ret = -1;
		try (FileInputStream fis = new FileInputStream(new File(url))) {
			bitmap = BitmapFactory.decodeStream(fis);
			ret = PrintImage(x, y , point , bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// -1 when the file cannot be opened.
		return ret;
	}

	/*
	 * 图片打印
	 * 
	 * @param x x轴坐标
	 * @param y y轴坐标
	 * @param point 打印纸尺寸
	 * @param bmap 图片数据
	 */
	@Override
	public int PrintImage(int x, int y, Point point, Bitmap bmap) {
		int ret = -1;
		try {
			// The page size is global state and stays at this Point for later prints.
			PrinterTarget.getInstance().setSelPageSize(point);
			Parse parse = new Parse(mContext, bmap);
			ret = StartPrintUtil.printParse(mContext, mPrinter, parse, x, y);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/*
	 * PDF打印
	 * 
	 * @param path pdf路径
	 * @param point 打印纸张尺寸
	 */
	@Override
	public int PrintPdf(String path, Point point) {
		int ret = -1;
		try {
			PrinterTarget.getInstance().setSelPageSize(point);
			Parse parse = new Parse(mContext, path);
			ret = StartPrintUtil.printParse(mContext, mPrinter, parse, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/*
	 * 浓度调整
	 * 
	 * @param contrast 浓度
	 */
	@Override
	public int Contrast(String contrast) {
		String str = "CONTRAST " + contrast + "\r\n";
		return sendCommand(str);
	}
	
	/*
	 * 设置打印头冷却等待的时间
	 * 
	 * @param setsp 冷却时间
	 */
	@Override
	public int SetSp(String setsp) {
		String str = "SETSP " + setsp + "\r\n";
		return sendCommand(str);
	}
	
	/*
	 * 设定进入打印头之前的预进纸值
	 */
	@Override
	public int Prefeed(String prefeed) {
		String str = "PREFEED " + prefeed + "\r\n";
		return sendCommand(str);
	}
	
	/*
	 * 设定从打印位置退回到切刀位置的后退步进量
	 */
	@Override
	public int Postfeed(String posfeed) {
		String str = "POSTFEED " + posfeed + "\r\n";
		return sendCommand(str);
	}
	
	/*
	 * 纸张宽定义
	 * 
	 * @param pw 纸张宽度
	 */
	@Override
	public int PageWidth(String pw) {
		String str = "PW " + pw + "\r\n";
		return sendCommand(str);
	}

	/*
	 * 写入数据
	 * @param bData 数据
	 */
	@Override
	public int START_WriteData(byte[] bData) {
		return mPrinter.writeDevice(bData, bData.length);
	}

	/*
	 * 读取数据
	 */
	@Override
	public byte[] START_ReadData() {
		return mPrinter.readDevice();
	}

	/*
	 * 设置字体加粗
	 * 
	 * @param bold 加粗值
	 */
	@Override
	public int SetBold(String bold) {
		String str = "SETBOLD " + bold + "\r\n";
		return sendCommand(str);
	}
	
	@Override
	public void setSelf() {
		

	}
	/**
	 * 发送POPRINT命令
	 */
	@Override
	public int PoPrint() {
		return sendCommand("POPRINT\r\n"); 
	}

	/*
	 * 打印机状态判断
	 */
	@Override
	public int Power() {
		int ret = 0;
		byte[] recvData = null;
		// Status query. The first reply byte is returned as the status, or -1 when the write fails
		// or nothing is read. Bytes are signed, so reply values above 127 come back negative.
		byte[] cmd = {27,124,0,0x04,0,86,-87,0x2b,0x05};
		ret = mPrinter.writeDevice(cmd, cmd.length);
		if(ret > 0){
			recvData = START_ReadData();
		}
		return (recvData == null) ? -1 : recvData[0];
	}

	private int sendCommand(String command){
		Log.e("START", command);
		int ret = -1;
		try {
			// Commands are encoded as GB18030 so that Chinese text in Text, Note or barcode data
			// reaches the printer in that encoding. Any encoding or write exception yields -1.
			byte[] sendData = command.getBytes("gb18030");
			ret = mPrinter.writeDevice(sendData, sendData.length);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return ret;
	}
}
