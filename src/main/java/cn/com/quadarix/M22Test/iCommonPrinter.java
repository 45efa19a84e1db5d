/*
 * Declares the printer operations the app uses: connection, page setup and printing, status, and
 * drawing of lines, boxes, text, barcodes, QR codes and images; STARTPrinter implements them as
 * CPCL commands.
 */
package cn.com.quadarix.M22Test;

import android.graphics.Bitmap;

public interface iCommonPrinter {

	boolean bluetootOpen(String btAddress);

	void bluetoothClose();

	/**
	 * 打印设置
	 */

	void pageSetup(int PageWidth, int PageHeight);

	/**
	 * Call after pageSetup and the drawing calls to print the page.
	 */
	void pagePrint();

	// 0 正常  1 缺纸  2 开盖  3 电量过低  4 过热
	int getPrinterState();

	// 画直线
	void line(int start_x, int start_y, int end_x, int end_y, int lineWidth);

	// 普通文字打印
	void text(int x, int y, String text, int fontSize, int rotate, boolean bold, boolean reverse);

	// 画框
	void box(int left, int top, int right, int bottom, int lineWidth);

	// 一维条码
	void barcode1D(int start_x, int start_y, int barType, String text, int w_n, int h_n);

	// 二维条形码
	void QrCode(int x, int y, String text, int version, int level, int unit);

	// 图片打印
	void image(int x, int y, Bitmap bitmap);

	// 多行文本内容
	void putAreaText(int x, int y, String Text, int width, int fontSize, int rotate, boolean bold, boolean reverse);

	// 多行文本内容, 最后一位为行间距, 此函数仅作参考
	void textMulti(int x, int y, String text, int width, int fontSize, boolean bold, boolean reverse, int lineSpace);

	/**
	 * In STARTPrinter, blackness is raised by 3 and capped at 11, and any nonzero bold means bold.
	 */
	void prn_Canvas_DrawText(int x, int y, int width, String text, int blackness, int fontsize, int bold, int lineSpace);
}
