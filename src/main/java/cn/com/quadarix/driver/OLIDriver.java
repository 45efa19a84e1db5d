/*
 * Turns a bitmap into printer data by passing its raw pixels to NativeDriver's OLI routines, and
 * lists the page sizes and the single 180×180 resolution this driver offers. The static lists are
 * filled once at class load and shared by every instance, and the constructor picks its defaults
 * from them by index. RemixBmpInLQ copies the pixels, sizes a buffer and keeps the native result
 * in mDwPos. The InnerRemixBmp overloads forward directly to the native layer for callers that
 * supply their own buffer.
 */
package cn.com.quadarix.driver;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class OLIDriver extends AbsNativeDriver{
	
	/**
	 * Entry 1, A4, is the constructor's default, so inserting a size ahead of it changes that
	 * default.
	 */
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
	
	}

	public OLIDriver(){
		mPrintDPI = sPrintDPI.get(0);
		mPageConfig = sPageConfigs.get(1);
	}

	public byte[] RemixBmpInLQ(long lx, long ly, Bitmap bitmap) {
		Log.d("StartDebug", " 进入RemixBmpInLQ");	
		
		byte[] printData = null;
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int rowBytes = bitmap.getRowBytes();
		byte[] pixels = null;
		
		// getByteCount is rowBytes times height, so every row fits, padding included; rowBytes
		// lets the native side step from one row to the next.
		ByteBuffer buf = ByteBuffer.allocate(bitmap.getByteCount());
		bitmap.copyPixelsToBuffer(buf);
		pixels =  buf.array();
		
		// The output is sized two bytes per pixel with a band to spare, and the native result has
		// to fit in it.
		printData = new byte[outputSize(bitmap, ly)];
		
		// Resolution is fixed at 180×180 and page height at 0 here, instead of coming from
		// mPrintDPI or mPageConfig; the whole buffer is returned whatever count the native call
		// reports.
		mDwPos = NativeDriver.RemixBmpDataInOLI(pixels, rowBytes, width, height, lx, ly, printData, 180, 180,0);
		Log.d("StartDebug", " 退出RemixBmpInLQ");
		return printData;

	}
	
	@Override
	public int InnerRemixBmp(byte[] pixels,int rowBytes, int width, int height, long lx, long ly, byte[] printData, int xDPI, int yDPI,
			int pageHeight) {
		
		return NativeDriver.RemixBmpDataInOLI(pixels, rowBytes, width, height, lx, ly, printData, xDPI, yDPI, pageHeight);
		
	}
	@Override
	public int InnerRemixBmp(Bitmap bitmap, long lx, long ly, byte[] printData, int xDPI, int yDPI, int pageHeight,
			int thresold) {
		
		return NativeDriver.RemixBmpInOLI(bitmap, lx, ly, printData, xDPI, yDPI, pageHeight,thresold);
	
	}

	@Override
	public int InnerRemixBmp(byte[] pixels, int rowBytes, int width, int height, long lx, long ly, byte[] printData, int xDPI, int yDPI,
			int pageHeight, int thresold) {
		
		return NativeDriver.RemixBmpDataInOLI(pixels, rowBytes, width, height, lx, ly, printData, xDPI, yDPI, pageHeight, thresold);
		
	}
	
	@Override
	public int InnerRemixBmp(Bitmap bitmap, long lx, long ly, byte[] printData, int xDPI, int yDPI, int pageHeight) {
		
		return NativeDriver.RemixBmpInOLI(bitmap, lx, ly, printData, xDPI, yDPI, pageHeight);
	
	}

	@Override
	public List<PageConfig> getAllPageSize() {
		return sPageConfigs;
	}

	@Override
	public List<Point> getAllPrintDPI() {
		return sPrintDPI;
	}
	
	
}
