package cn.com.quadarix.cpclprint;

import android.graphics.Bitmap;
import android.graphics.Point;

import cn.com.quadarix.commonprint.FindDevCallBack;

/**
 * Label printing interface. Numeric settings are passed as strings and spliced into
 * space-separated command lines as given. A space inside an argument shifts the following fields,
 * and a line break ends the command early. Commands between the PrintAreaSize header and Print
 * make up one label. The int results come from the device write, and a failed send gives -1.
 */
public interface StartCPCLPrintApi {

	/*
	 * 搜索设备
	 * 
	 * @param findDevCallBack 设备扫描结果回调函数
	 */
	public void START_findPrinter(FindDevCallBack findDevCallBack);

	/*
	 * 停止搜索设备
	 */
	public void START_stopFindPrinter();

	/*
	 * 连接设备
	 * 
	 * @param device 设备类
	 */
	public String[] START_printerConnect(Object device);

	/*
	 * 断开设备
	 */
	public String[] START_printerDisconnect();

	/*
	 * 纸张高度定义
	 * 
	 * @param offset 项目偏移量 
	 * @param Horizontal 水平分辨率
	 * @param Vertical 垂直分辨率
	 * @param height 纸张高度
	 * @param qty 打印份数
	 */
	public int PrintAreaSize(String offset, String Horizontal, String Vertical, String height, String qty);

	/*
	 * 打印一个标签
	 */
	public int Print();
	
	/*
	 * 退纸
	 */
	public int Form();
	
	/*
	 * 注释行
	 * 
	 * @param note 注释内容
	 */
	public int Note(String note);
	
	/*
	 * 中断打印
	 */
	public int Abort();
	
	/*
	 * 文本打印
	 * @param command 文本命令
	 * @param font 字体
	 * @param size 字体大小
	 * @param x x轴坐标
	 * @param y y轴坐标
	 * @param data 打印数据 
	 */
	public int Text(String command, String font, String size, String x, String y, String data);
	
	
	/*
	 * 文本字符放大
	 * 
	 * @param width 宽
	 * @param height 高
	 */
	public int SetMag(String width, String height);
	
	/*
	 * 对齐
	 * 
	 * @param align 对齐方式中心 
	 */
	public int Align(String align);
	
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
	public int Barcode(String command, String type, String width, String ratio, String height, String x, String y, 
			boolean undertext, String number, String size, String offset, String data);
	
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
	public int PrintQR(String command, String x, String y, String M, String U, String data);
	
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
	public int PrintPDF417(String command, String x, String y, String XD, String YD, String C, String S, String data);

	/*
	 * 方框打印
	 * 
	 * @param X0 左上角X坐标
	 * @param Y0 左上角Y坐标
	 * @param X1 右下角X坐标
	 * @param Y1 右下角Y坐标
	 * @param width 线的宽度
	 */
	public int Box(String X0, String Y0, String X1, String Y1, String width);
	
	/*
	 * 直线打印
	 * 
	 * @param X0 左边X坐标
	 * @param Y0 左边Y坐标
	 * @param X1 右边X坐标
	 * @param Y1 右边Y坐标
	 * @param width 线的宽度
	 */
	public int Line(String X0, String Y0, String X1, String Y1, String width);
	
	/*
	 * 图片打印
	 * 
	 * @param x x轴坐标
	 * @param y y轴坐标
	 * @param point 打印纸尺寸
	 * @param url 图片路径
	 */
	public int PrintImage(int x, int y, Point point, String url);
	
	/*
	 * 图片打印
	 * 
	 * @param x x轴坐标
	 * @param y y轴坐标
	 * @param point 打印纸尺寸
	 * @param bmap 图片数据
	 */
	public int PrintImage(int x, int y, Point point, Bitmap bmap);
	
	/*
	 * PDF打印
	 * 
	 * @param path pdf路径
	 * @param point 打印纸张尺寸
	 */
	public int PrintPdf(String path, Point point);
	
	
	/*
	 * 浓度调整
	 * 
	 * @param contrast 浓度
	 */
	public int Contrast(String contrast);
	
	
	/*
	 * 设置打印头冷却等待的时间
	 * 
	 * @param setsp 冷却时间
	 */
	public int SetSp(String setsp);
	
	/*
	 * 设定进入打印头之前的预进纸值
	 */
	public int Prefeed(String prefeed);
	
	/*
	 * 设定从打印位置退回到切刀位置的后退步进量
	 */
	public int Postfeed(String posfeed);
	
	/*
	 * 纸张宽定义
	 * 
	 * @param pw 纸张宽度
	 */
	public int PageWidth(String pw);
	
	/*
	 * 设置字体加粗
	 * 
	 * @param bold 加粗值
	 */
	public int SetBold(String bold);
	
	
	/*
	 * 写入数据
	 * @param bData 数据
	 */
	public int START_WriteData(byte[] bData);
	
	/*
	 * 读取数据
	 */
	public byte[] START_ReadData();

	/**
	 * The implementation does nothing here.
	 */
	public void setSelf();
	/**
	 * Sends the single line POPRINT.
	 */
	public int PoPrint();

	/*
	 * 打印机状态判断
	 */
	public int Power();
}
