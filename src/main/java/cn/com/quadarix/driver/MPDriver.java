/*
 * Converts an Android Bitmap into output bytes for one page format by copying its pixels into a
 * byte array and passing them, with a print resolution and a page height, to the MP routines of
 * NativeDriver. A new instance starts at 84x72 DPI on its single page configuration. The four
 * InnerRemixBmp overloads pass their arguments to the matching native call unchanged.
 */
package cn.com.quadarix.driver;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MPDriver extends AbsNativeDriver {
	
	/**
	 * Static and mutable, and getAllPageSize hands out this same list, so a change made through it
	 * is seen by every instance.
	 */
	public static List<PageConfig> sPageConfigs = new ArrayList<PageConfig>();
	
	static {
		sPageConfigs.add(PageConfig.MWidePage);
	}

public static List<Point>sPrintDPI=new ArrayList<Point>();
	
	static {
		sPrintDPI.add(new Point(84,72));
		sPrintDPI.add(new Point(168,144));
	}
	
	public MPDriver() {
		// A new Point equal to the first entry of sPrintDPI, not that entry itself, so changing
		// this field leaves the list as it is.
		mPrintDPI=new Point(84,72);
		mPageConfig=MPDriver.sPageConfigs.get(0);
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

	    public void setPageConfig(PageConfig pageSize){
	        mPageConfig=pageSize;
	    }
	
	
	    public byte[] RemixBmpInLQ(long lLeft,long lTop, Bitmap bmp) {
		  Log.d("StartDebug","进入RemixBmpInLQ");
	        byte[] data=null;

	        int sWidth=bmp.getWidth();
	        int sHeight=bmp.getHeight();
	        int stride=bmp.getRowBytes();
            // getByteCount equals getRowBytes times getHeight, so copyPixelsToBuffer fills the
            // buffer exactly and each row starts stride bytes after the one before.
            ByteBuffer bb = ByteBuffer.allocate(bmp.getByteCount());
            bmp.copyPixelsToBuffer(bb);
            byte[] buffer = bb.array();
            // Two output bytes per source pixel and a band to spare, for the native side to fill.
            data=new byte[outputSize(bmp, lTop)];
		      // With no threshold argument, the NativeDriver wrapper supplies 0. The int the
		      // native call returns is kept in mDwPos, not in data.
		      mDwPos=NativeDriver.RemixBmpDataInMP(buffer,stride, sWidth, sHeight,lLeft,lTop, data,mPrintDPI.x,mPrintDPI.y, mPageConfig.getPageSize().y);
	     

	        Log.d("StartDebug","退出RemixBmpInLQ");

	        return data;
	    }


	@Override
	public int InnerRemixBmp(byte[] bmp, int stride, int sWidth, int sHeight, long lLeft,long lTop, byte[] data, int sNeedDPIx, int sNeedDPIY, int sPageHeight) {
		return NativeDriver.RemixBmpDataInMP(bmp,stride, sWidth, sHeight,lLeft,lTop, data,sNeedDPIx,sNeedDPIY, sPageHeight);
	}

	@Override
	public int InnerRemixBmp(Bitmap bmp, long lLeft, long lTop, byte[] data, int sNeedDPIx, int sNeedDPIY, int sPageHeight, int thresold) {
		return NativeDriver.RemixBmpInMP(bmp,lLeft,lTop, data,sNeedDPIx,sNeedDPIY, sPageHeight,thresold);
	}

	@Override
	public int InnerRemixBmp(byte[] bmp, int stride, int sWidth, int sHeight, long lLeft, long lTop, byte[] data, int sNeedDPIx, int sNeedDPIY, int sPageHeight, int thresold) {
		return NativeDriver.RemixBmpDataInMP(bmp,stride, sWidth, sHeight,lLeft,lTop, data,sNeedDPIx,sNeedDPIY, sPageHeight,thresold);
	}

	@Override
	public int InnerRemixBmp(Bitmap bmp, long lLeft,long lTop, byte[] data, int sNeedDPIx, int sNeedDPIY, int sPageHeight) {
		return NativeDriver.RemixBmpInMP(bmp,lLeft,lTop, data,sNeedDPIx,sNeedDPIY, sPageHeight);
	}
}
