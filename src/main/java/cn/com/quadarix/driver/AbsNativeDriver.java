/*
 * Turns a bitmap into printer command bytes through a subclass's InnerRemixBmp, which picks the
 * native routine. Each RemixBmpIn first lets the base class record the DPI and page. It then sizes
 * an output buffer with outputSize and calls the Bitmap overload of InnerRemixBmp. The int result
 * is kept in mDwPos as the count of valid leading bytes, and the returned buffer is usually longer
 * than that.
 */
package cn.com.quadarix.driver;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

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
        // This must run first because it overwrites the constructor's default DPI and page with
        // the arguments. A null PrintDPI or pageConfig therefore makes the reads of mPrintDPI.x or
        // getPageSize() below throw NullPointerException.
        super.RemixBmpIn(lx, ly, bitmap, PrintDPI, pageConfig);
        Log.d("StartDebug", " 进入RemixBmpIn");
        
        // Two bytes per pixel with a band to spare, as outputSize gives.
        byte[] printData = new byte[outputSize(bitmap, ly)];
        
        // Only the page's height (getPageSize().y) reaches the native side. The returned int is
        // widened into mDwPos, and getDwPos then reports how many bytes of printData hold data.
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
        super.RemixBmpIn(lx, ly, bitmap, PrintDPI, pageConfig);
        Log.d("StartDebug", " 进入RemixBmpIn");
        
        byte[] printData = new byte[outputSize(bitmap, ly)];
        
        // Same flow as above, but routed to the Bitmap overload that also takes the caller's
        // thresold unchanged.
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
