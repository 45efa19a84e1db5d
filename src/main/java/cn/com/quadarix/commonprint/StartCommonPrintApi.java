package cn.com.quadarix.commonprint;

import android.graphics.Bitmap;
import android.graphics.Point;

import cn.com.quadarix.driver.PageConfig;

/**
 * Type codes are shared by every method here: 0 Bluetooth, 1 Wi-Fi, 2 USB, 3 serial. Results come
 * back as strings, status first and then the message. printString picks its text printer from the
 * emulation set by initPrinter, so call initPrinter before printing text.
 */
public interface StartCommonPrintApi {
	/**
	 * 查找打印机设备
	 * @param types -1:表示未知、未初始化;
	 *               0:表示蓝牙；
	 *               1:表示wifi；
	 *               2:表示usb；
	 *               3:表示Serial;
	 */
	void START_findPrinter(int types, FindDevCallBack findDevCallBack);

	/**
	 * 停止查找打印机设备
	 */
	void START_stopFindPrinter();

	/**
	 * 打印机是否处于连接状态
	 * @return true:已连接；false:未连接
	 */
	boolean START_isConnectting();

	/**
	 * 连接打印机
	 * @param printerObject 连接信息对象:MAC，IP，USB
	 * @param types -1:表示未知、未初始化;
	 *               0:表示蓝牙；
	 *               1:表示wifi；
	 *               2:表示usb；
	 *               3:表示Serial;
	 * @return 返回一个字符串数组；
	 *         其中数组的第1个元素为消息，0表示成功，-1表示失败；
	 *         其中数组的第2个元素为详细信息；
	 */
	String[] START_printerConnect(Object printerObject, int types);

	/**
	 * 初始化打印机
	 * @param emulationPrinter 打印机仿真类型：
	 *                         LQ，MP，OKI，OLI，EPOSA，EPOSTP，EPOSM8
	 * @param point 打印机纸张大小
	 */
	void START_initPrinter(String emulationPrinter, Point point);

	/**
	 * 初始化打印机
	 * @param emulationPrinter 打印机仿真类型：LQ，MP; OKI; OLI;EPOSA;EPOSTP;EPOSM8;
	 *                                       ZPL；ZPLC：EPOSGS8L;
	 * @param pageConfig 页面配置文件，必须包括纸宽和页宽
	 */
	void START_initPrinter(String emulationPrinter, PageConfig pageConfig);

	/**
	 * 断开打印机连接
	 * @return 返回一个字符串数组；
	 *         其中数组的第1个元素为消息，0表示成功，-1表示失败；
	 *         其中数组的第2个元素为详细信息；
	 */
	String[] START_printerDisconnect();

	/**
	 * 打印字符串
	 * @param str 文本字符串
	 * @param offsetWidth 打印偏移量：（默认为0，0）
	 * @param offsetHeight 打印偏移量：（默认为0，0）
	 * @return 返回一个字符串数组；
	 *         其中数组的第1个元素为消息，0表示成功，-1表示失败；
	 *         其中数组的第2个元素为详细信息；
	 */
	String[] START_printString(String str, int offsetWidth, int offsetHeight);
	/**
	 * Same as the three-argument form, with an extra flag. The flag is passed only to the LQ and
	 * OKI text printers; other emulations ignore it.
	 */
	String[] START_printString(String str, int offsetWidth, int offsetHeight, boolean bPrint);

	/**
	 * 打印二进制数据流
	 * @param bytesData 二进制数据流
	 * @return 返回一个字符串数组；
	 *         其中数组的第1个元素为消息，0表示成功，-1表示失败；
	 *         其中数组的第2个元素为详细信息；
	 */
	String[] START_writeData(byte[] bytesData);

	/**
	 * 打印图片
	 * @param bitmap 图片
	 * @param offsetWidth 打印偏移量：（默认为0，0）
	 * @param offsetHeight 打印偏移量：（默认为0，0）
	 * @return 返回一个字符串数组；
	 *         其中数组的第1个元素为消息，0表示成功，-1表示失败；
	 *         其中数组的第2个元素为详细信息；
	 */
	String[] START_printBitmap(Bitmap bitmap, int offsetWidth, int offsetHeight);

	/**
	 * 打印PdF
	 * @param filePath pdf的路径
	 * @return 返回一个字符串数组；
	 *         其中数组的第1个元素为消息，0表示成功，-1表示失败；
	 *         其中数组的第2个元素为详细信息；
	 */
	String[] START_printPDF(String filePath);

	/**
	 * 走纸
	 */
	void START_paperOut();
}
