/*
 * Renders an Android Bitmap into output bytes through the OKI routines of NativeDriver. It offers
 * ten page configurations with A4 as the default, and a single 180x180 resolution. RemixBmpInOKI
 * copies the pixels in Java, while the InnerRemixBmp overloads pass their arguments to the native
 * side unchanged.
 */
package cn.com.quadarix.driver;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class OKIDriver extends AbsNativeDriver {
    
    /**
     * 支持A3, A4, A5, Executive, Folio, Legal, Letter, Statement and Tabloid， Express9x5
     */
    public static List<PageConfig> sPageConfigs = new ArrayList<PageConfig>();
    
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
    }
    
    public static List<Point>sPrintDPI=new ArrayList<Point>();
    
    static {
        sPrintDPI.add(new Point(180,180));
    }

    public OKIDriver() {
        super();
        // This is the list's own Point object, so a change to its x or y through mPrintDPI also
        // changes what getAllPrintDPI reports.
        mPrintDPI=OKIDriver.sPrintDPI.get(0);
        // Index 1 of the list filled above, which is A4.
        mPageConfig=OKIDriver.sPageConfigs.get(1);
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


    
    public byte[] RemixBmpInOKI(long lLeft,long lTop, Bitmap bmp) {
    	 Log.d("StartDebug"," 进入RemixBmpInLQ");
	     byte[] data=null;
	     
	     int sWidth=bmp.getWidth();
	     int sHeight=bmp.getHeight();
	     int stride=bmp.getRowBytes();
	     // The copy keeps getRowBytes spacing between rows, so it is stride, not width times pixel
	     // size, that tells the native side where each row starts.
	     ByteBuffer bb = ByteBuffer.allocate(bmp.getByteCount());
	      bmp.copyPixelsToBuffer(bb);
	     byte[] buffer = bb.array();
		 // Two bytes per pixel and a band to spare.
		 data=new byte[outputSize(bmp, lTop)];
	     // Resolution is fixed at 180 by 180 and page height at 0 here, so neither mPrintDPI nor a
	     // page set by setPageConfig affects this path. The int result is kept in mDwPos.
	     mDwPos=NativeDriver.RemixBmpDataInOKI(buffer,stride, sWidth, sHeight,lLeft,lTop, data,180,180, 0);
	     Log.d("StartDebug"," 退出RemixBmpInLQ");
	    return data;
    }

	@Override
	public int InnerRemixBmp(byte[] bmp, int stride, int sWidth, int sHeight, long lLeft,long lTop, byte[] data, int sNeedDPIx, int sNeedDPIY, int sPageHeight) {
		return NativeDriver.RemixBmpDataInOKI(bmp,stride, sWidth, sHeight,lLeft,lTop, data,sNeedDPIx,sNeedDPIY, sPageHeight);
	}

	/**
	 * The Bitmap overloads hand over the Bitmap object itself and skip the Java-side pixel copy
	 * that RemixBmpInOKI makes.
	 */
	@Override
	public int InnerRemixBmp(Bitmap bmp, long lLeft, long lTop, byte[] data, int sNeedDPIx, int sNeedDPIY, int sPageHeight, int thresold) {
		return NativeDriver.RemixBmpInOKI(bmp,lLeft,lTop, data,sNeedDPIx,sNeedDPIY, sPageHeight,thresold);
	}

	@Override
	public int InnerRemixBmp(byte[] bmp, int stride, int sWidth, int sHeight, long lLeft, long lTop, byte[] data, int sNeedDPIx, int sNeedDPIY, int sPageHeight, int thresold) {
		return NativeDriver.RemixBmpDataInOKI(bmp,stride, sWidth, sHeight,lLeft,lTop, data,sNeedDPIx,sNeedDPIY, sPageHeight,thresold);
	}

	@Override
	public int InnerRemixBmp(Bitmap bmp, long lLeft,long lTop, byte[] data, int sNeedDPIx, int sNeedDPIY, int sPageHeight) {
		return NativeDriver.RemixBmpInOKI(bmp,lLeft,lTop, data,sNeedDPIx,sNeedDPIY, sPageHeight);
	}
}
