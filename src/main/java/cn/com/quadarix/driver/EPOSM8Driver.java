/*
 * Hands bitmap conversion for this printer to native code: each InnerRemixBmp overload passes its
 * arguments unchanged to the NativeDriver routine with EPOSM8 in its name. The page configurations
 * (wide, then narrow) and the single 203 by 203 resolution sit in class-wide lists filled once at
 * class load, and each new instance starts on the first entry of each. RemixBmpInLQ reads the
 * instance's current resolution and page height, so a page chosen with setPageConfig must be set
 * before that call to reach the native routine.
 */
package cn.com.quadarix.driver;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class EPOSM8Driver extends AbsNativeDriver{

	/**
	 * Shared by every instance and returned as-is by getAllPageSize, so a caller that edits this
	 * list changes the choices for all instances.
	 */
	public static List<PageConfig> sPageConfigs = new ArrayList<PageConfig>();
	public static List<Point> sPrintDPI = new ArrayList<Point>();
	static {
		sPageConfigs.add(PageConfig.EWidePage);
		sPageConfigs.add(PageConfig.ENarrowPage);
		
		sPrintDPI.add(new Point(203, 203));
	}
	public EPOSM8Driver(){
		mPrintDPI = sPrintDPI.get(0);
		mPageConfig = sPageConfigs.get(0);
	}

	public byte[] RemixBmpInLQ(long lX, long lY, Bitmap bitmap ) {
		Log.d("StartDebug","进入RemixBmpInLQ");
		byte[] byteOut = null;
		int iBmpWidth = bitmap.getWidth();
		int iBmpHeight = bitmap.getHeight();
		int iRowBytes = bitmap.getRowBytes();
		// Sized to getByteCount so copyPixelsToBuffer fits the whole bitmap; the backing array
		// then holds raw pixels in the bitmap's own format with rows iRowBytes apart, which is why
		// the row stride is passed along with width and height.
		ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
		bitmap.copyPixelsToBuffer(byteBuffer);
		byte[] pixelsData = byteBuffer.array();
		
		// Output capacity of two bytes per pixel, with a band to spare.
		byteOut = new byte[outputSize(bitmap, lY)];

		// The native return value replaces mDwPos, and the page height comes from the current page
		// configuration's size.
		mDwPos = NativeDriver.RemixBmpDataInEPOSM8(pixelsData, iRowBytes,iBmpWidth,
				iBmpHeight, lX, lY, byteOut, mPrintDPI.x, mPrintDPI.y, mPageConfig.getPageSize().y);

		Log.d("StartDebug","退出RemixBmpInLQ");
		return byteOut;
	}
	@Override
	public int InnerRemixBmp(byte[] pixelsData, int iRowBytes,int iBmpWidth,
			int iBmpHeight, long lX, long lY, byte[] byteOut, int printDpiX,
                                int printDpiY, int pageHeight) {
		return NativeDriver.RemixBmpDataInEPOSM8(pixelsData, iRowBytes,iBmpWidth,
				iBmpHeight, lX, lY, byteOut, printDpiX, printDpiY, pageHeight);
	}
	@Override
	public int InnerRemixBmp(Bitmap bitmap, long lx, long ly, byte[] byteOut,
                                int printDpiX, int printDpiY, int pageHeight, int thresold) {
		return NativeDriver.RemixBmpInEPOSM8(bitmap, lx, ly, byteOut, printDpiX, printDpiY, pageHeight, thresold);
	}
	@Override
	public int InnerRemixBmp(byte[] pixelsData, int iRowBytes, int iBmpWidth,
                                int iBmpHeight, long lX, long lY, byte[] byteOut, int printDpiX,
                                int printDpiY, int pageHeight,
                                int thresold) {
		
		return NativeDriver.RemixBmpDataInEPOSM8(pixelsData, iRowBytes,iBmpWidth,
				iBmpHeight, lX, lY, byteOut, printDpiX, printDpiY, pageHeight,thresold);
	}
	@Override
	public int InnerRemixBmp(Bitmap bitmap, long lx, long ly, byte[] byteOut, int printDpiX,
			int printDpiY, int pageHeight) {
		return NativeDriver.RemixBmpInEPOSM8(bitmap, lx, ly, byteOut, printDpiX, printDpiY, pageHeight);
	}
	@Override
	public List<PageConfig> getAllPageSize() {
		return sPageConfigs;
	}

	@Override
	public List<Point> getAllPrintDPI() {
		return sPrintDPI;
	}
	public PageConfig getPageConfig() {
		return mPageConfig;
	}

	public void setPageConfig(PageConfig pageConfig) {
		this.mPageConfig = pageConfig;
	}
	
}
