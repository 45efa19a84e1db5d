/*
 * Converts a bitmap into printer data through NativeDriver's ZPL routines, taking the resolution
 * and page height from instance state. Defaults come from the shared static lists: the last DPI
 * entry and the single page size. RemixBmpInZPL copies the pixels, sizes a buffer, calls native
 * code with mPrintDPI and the current page's height, and keeps the result in mDwPos. The
 * InnerRemixBmp overloads pass their own buffer and settings straight through to the native layer.
 */
package cn.com.quadarix.driver;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ZPLDriver extends AbsNativeDriver{
	
	public static List<PageConfig> sPageConfigs = new ArrayList<PageConfig>();
	public static List<Point> sPrintDPI = new ArrayList<Point>();
	static {
		sPageConfigs.add(PageConfig.ZPLPaper);
		
		sPrintDPI.add(new Point(203, 203));
		sPrintDPI.add(new Point(300, 300));
		sPrintDPI.add(new Point(200, 200));
	}
	
	public ZPLDriver(){
		// The last entry, 200×200, becomes the default, so the list order decides it.
		mPrintDPI = sPrintDPI.get(sPrintDPI.size()-1);
		mPageConfig = sPageConfigs.get(0);		
	}

	
	public byte[] RemixBmpInZPL(long lx, long ly, Bitmap bitmap) {
		Log.d("StartDebug", "进入RemixBmpInZPL");
		byte[] printData = null;
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int rowBytes = bitmap.getRowBytes();
		byte[] pixels = null;
		
		// getByteCount is rowBytes times height, so the copy holds every row including padding,
		// and rowBytes is passed along so the native side can step between rows.
		ByteBuffer buf = ByteBuffer.allocate(bitmap.getByteCount());
		bitmap.copyPixelsToBuffer(buf);
		pixels =  buf.array();
		
		// The output holds two bytes per pixel with a band to spare.
		printData = new byte[outputSize(bitmap, ly)];
		
		// Uses the current mPageConfig's height, so the page has to be set, and not null, before
		// this call; the whole buffer is returned, and only mDwPos records the native count.
		mDwPos = NativeDriver.RemixBmpDataInZPL(pixels, rowBytes, width, height, lx, ly, printData, mPrintDPI.x, mPrintDPI.y,mPageConfig.getPageSize().y);
			
		Log.d("StartDebug", "退出RemixBmpInZPL");
		return printData;
	}

	@Override
	public int InnerRemixBmp(byte[] pixels,int rowBytes, int width, int height, long lx, long ly, byte[] printData, int xDPI, int yDPI,
			int pageHeight) {
		
		return NativeDriver.RemixBmpDataInZPL(pixels, rowBytes, width, height, lx, ly, printData, xDPI, yDPI, pageHeight);
		
	}
	@Override
	public int InnerRemixBmp(Bitmap bitmap, long lx, long ly, byte[] printData, int xDPI, int yDPI, int pageHeight,
			int thresold) {
		
		return NativeDriver.RemixBmpInZPL(bitmap, lx, ly, printData, xDPI, yDPI, pageHeight,thresold);
	
	}

	@Override
	public int InnerRemixBmp(byte[] pixels, int rowBytes, int width, int height, long lx, long ly, byte[] printData, int xDPI, int yDPI,
			int pageHeight, int thresold) {
		
		return NativeDriver.RemixBmpDataInZPL(pixels, rowBytes, width, height, lx, ly, printData, xDPI, yDPI, pageHeight, thresold);
		
	}
	
	
	@Override
	public int InnerRemixBmp(Bitmap bitmap, long lx, long ly, byte[] printData, int xDPI, int yDPI, int pageHeight) {
		
		return NativeDriver.RemixBmpInZPL(bitmap, lx, ly, printData, xDPI, yDPI, pageHeight);
	
	}
	
	@Override
	public List<PageConfig> getAllPageSize() {
		return sPageConfigs;
	}

	@Override
	public List<Point> getAllPrintDPI() {
		return sPrintDPI;
	}

	public  void setPageConfig(PageConfig pageConfig){
		// Any PageConfig is accepted, including one not in sPageConfigs, and it takes effect on
		// the next RemixBmpInZPL call.
		mPageConfig = pageConfig;
	}
	
	public  PageConfig getPageConfig(){
		
		return mPageConfig ;
	}

}
