package cn.com.quadarix.driver;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

/**
 * Gives each native driver a RemixBmpIn that hands the bitmap to its native routine. mDwPos holds
 * whatever that routine returns.
 */
public abstract class AbsNativeDriver extends AbsDriver {

    public abstract int InnerRemixBmp(byte[] pixels,int rowBytes,int width,int hight,long lx, long ly,
            byte[] printData, int xDPI, int yDPI, int pageHeight,int thresold);
  
    public abstract int InnerRemixBmp(byte[] pixels,int rowBytes,int width,int hight,long lx, long ly,
                byte[] printData, int xDPI, int yDPI, int pageHeight);
    
    public abstract int InnerRemixBmp(Bitmap bitmap,long lx, long ly,
            byte[] printData, int xDPI, int yDPI, int pageHeight);
    
    public abstract int InnerRemixBmp(Bitmap bitmap,long lx, long ly,
            byte[] printData, int xDPI, int yDPI, int pageHeight,int thresold);
    
    @Override
    public byte[] RemixBmpIn(long lx, long ly, Bitmap bitmap, Point PrintDPI,
            PageConfig pageConfig) {
        // Must run first: the call below reads mPrintDPI and mPageConfig, and this sets them from
        // the arguments. A null PrintDPI or pageConfig throws there.
        super.RemixBmpIn(lx, ly, bitmap, PrintDPI, pageConfig);
        Log.d("StartDebug", " 进入RemixBmpIn");
        
        // Twice the bitmap's byte count. For example, a 100x50 ARGB_8888 bitmap has 20000 bytes,
        // so 40000 are allocated.
        byte[] printData = new byte[bitmap.getByteCount() * 2];
        
        // The result becomes getDwPos(), which DriverLayer reports as the valid data length.
        mDwPos = InnerRemixBmp(bitmap,
                                                lx,
                                                ly,
                                                printData,
                                                mPrintDPI.x,
                                                mPrintDPI.y,
                                                mPageConfig.getPageSize().y);

        Log.d("StartDebug", " 退出RemixBmpIn");
        return printData;
    }
    
    @Override
    public byte[] RemixBmpIn(long lx, long ly, Bitmap bitmap, Point PrintDPI, PageConfig pageConfig,int thresold){
        // Same order as above: the settings are stored before the native call reads them.
        super.RemixBmpIn(lx, ly, bitmap, PrintDPI, pageConfig);
        Log.d("StartDebug", " 进入RemixBmpIn");
        
        byte[] printData = new byte[bitmap.getByteCount() * 2];
        
        mDwPos = InnerRemixBmp(bitmap,
                                        lx,
                                        ly,
                                        printData,
                                        mPrintDPI.x,
                                        mPrintDPI.y,
                                        mPageConfig.getPageSize().y,
                                        thresold);

        Log.d("StartDebug", " 退出RemixBmpIn");
        return printData;
    }

}
