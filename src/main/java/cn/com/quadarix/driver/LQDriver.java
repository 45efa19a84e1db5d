/*
 * Converts an Android bitmap to printer output by handing its pixel data to native code in
 * NativeDriver, which fills the output buffer. RemixBmpInLQ copies the pixels into a heap byte
 * array, sizes the buffer with outputSize, and passes the row stride, image size, offsets, current
 * DPI and the page height from mPageConfig. The InnerRemixBmp overloads forward the same
 * arguments, taken either from a Bitmap or from raw bytes, with or without a threshold.
 */
package cn.com.quadarix.driver;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class LQDriver extends AbsNativeDriver {

	public static List<PageConfig> sPageConfigs = new ArrayList<PageConfig>();
	public static List<Point> sPrintDPI = new ArrayList<Point>();

	static {
		sPageConfigs.add(PageConfig.A3);
		sPageConfigs.add(PageConfig.A4);
		sPageConfigs.add(PageConfig.A5);
		sPageConfigs.add(PageConfig.Executive);
		sPageConfigs.add(PageConfig.Folio);
		sPageConfigs.add(PageConfig.Legal);
		sPageConfigs.add(PageConfig.Letter);
		sPageConfigs.add(PageConfig.Statement);
		sPageConfigs.add(PageConfig.Tabloid);
		sPageConfigs.add(PageConfig.Express9x5);
		sPrintDPI.add(new Point(180, 180));
		sPrintDPI.add(new Point(360, 360));
	}

	/**
	 * Defaults to 180x180, the first of the two offered DPIs, and to A4, the page at index 1.
	 */
	public LQDriver() {
		mPrintDPI = sPrintDPI.get(0);
		mPageConfig = sPageConfigs.get(1);
	}

	public byte[] RemixBmpInLQ(long lx, long ly, Bitmap bitmap) {
		Log.d("StartDebug", "进入RemixBmpInLQ");
		byte[] printData = null;
		int imageWidth = bitmap.getWidth();
		int imageHeight = bitmap.getHeight();
		// The row stride can exceed width times bytes per pixel, so the native code receives it
		// separately from the width.
		int imageRowBytes = bitmap.getRowBytes();
		// ByteBuffer.allocate is heap-backed, so array() returns the backing array holding the
		// copied pixels in the bitmap's own pixel format.
		ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
		bitmap.copyPixelsToBuffer(byteBuffer);//copy图片到内存中
		byte[] imageByte = byteBuffer.array();//从内存中获取字节数组
		printData = new byte[outputSize(bitmap, ly)];
		Log.d("StartDebug", "开始执行InnerRemixBmpInLQ");
		// The native return value is stored in mDwPos, while the whole buffer of outputSize bytes
		// is returned whatever that value is.
		mDwPos = NativeDriver.RemixBmpDataInLQ(imageByte, imageRowBytes, imageWidth, imageHeight, lx, ly, printData,
				mPrintDPI.x, mPrintDPI.y, mPageConfig.getPageSize().y);
		Log.d("StartDebug", "退出RemixBmpInLQ");
		return printData;
	}

	@Override
	public List<PageConfig> getAllPageSize() {
		return sPageConfigs;
	}

	@Override
	public List<Point> getAllPrintDPI() {
		return sPrintDPI;
	}

	@Override
	public int InnerRemixBmp(byte[] inputBytes,int imageRowBytes, int imageWidth,int imageHeight, long x, long y, byte[] outBytes, int DPIx, int DPIy,int pageHeight) {
		return NativeDriver.RemixBmpDataInLQ(inputBytes, imageRowBytes, imageWidth, imageHeight, x, y, outBytes, DPIx, DPIy, pageHeight);
	}

	@Override
	public int InnerRemixBmp(Bitmap bitmap, long x, long y, byte[] printData, int DPIx,int DPIy, int pageHeight, int thresold) {
		return NativeDriver.RemixBmpInLQ(bitmap,x,y,printData,DPIx,DPIy,pageHeight,thresold);
	}

	@Override
	public int InnerRemixBmp(byte[] inputBytes, int imageRowBytes, int imageWidth, int imageHeight, long x, long y, byte[] printData, int DPIx,int DPIy, int pageHeight,int thresold) {
		return NativeDriver.RemixBmpDataInLQ(inputBytes,imageRowBytes,imageWidth,imageHeight,x,y,printData,DPIx,DPIy,pageHeight,thresold);
	}

	@Override
	public int InnerRemixBmp(Bitmap bitmap, long x, long y, byte[] printData, int DPIx,int DPIy, int pageHeight) {
		return NativeDriver.RemixBmpInLQ(bitmap,x,y,printData,DPIx,DPIy,pageHeight);
	}


	/**
	 * The page height of the new config is the value RemixBmpInLQ passes to the native code.
	 */
	public void setPageConfig(PageConfig pageConfig) {
		mPageConfig = pageConfig;
	}

}
