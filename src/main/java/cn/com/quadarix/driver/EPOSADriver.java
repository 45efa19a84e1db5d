/*
 * Binds the abstract native driver to the EPOS-A routines of NativeDriver. Each InnerRemixBmp
 * overload forwards its arguments to one native call, and AbsNativeDriver's RemixBmpIn decides
 * which is used. The static lists hold the two page formats and the single 300x300 DPI this model
 * offers, and an instance starts on the first of each. RemixBmpInLQ is a separate path: it copies
 * the bitmap's raw pixels out itself and converts them with the instance's current DPI rather than
 * one passed in.
 */
package cn.com.quadarix.driver;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class EPOSADriver extends AbsNativeDriver {

    /**
     * These lists are static and getAllPageSize returns them directly. addPageSize therefore
     * appends to this one list, and the added pages are seen by every instance for the rest of the
     * process. The first entry serves as the default page.
     */
    public static List<PageConfig> sPageConfigs=new ArrayList<PageConfig>();//EPOS-A系列纸张格式
    public static List<Point> sPrintDPI=new ArrayList<Point>();
    static {
        sPageConfigs.add(PageConfig.EWidePage);
        sPageConfigs.add(PageConfig.ENarrowPage);
        sPrintDPI.add(new Point(300, 300));
    }

    /**
     * These defaults hold until RemixBmpIn replaces them with its arguments. RemixBmpInLQ uses
     * whatever DPI is current when it runs.
     */
    public EPOSADriver() {
        mPrintDPI=sPrintDPI.get(0);
        mPageConfig=sPageConfigs.get(0);
    }

    /**
     * 转换位图
     * 
     * @param bitmap
     *            要转换的位图
     * @return 转换后的打印数据
     */
    public byte[] RemixBmpInLQ(long lx, long ly, Bitmap bitmap) {
        Log.d("StartDebug", "进入RemixBmpInLQ");
        byte[] printData = null;
        int intBmpW; // 位图总宽度
        int intBmpH; // 位图总高度
        int rowBytes;
        ByteBuffer dst;

        intBmpW = bitmap.getWidth(); // 获取位图宽度
        intBmpH = bitmap.getHeight(); // 获取位图高度
        rowBytes = bitmap.getRowBytes(); // 获取位图每行占用的字节数

        // getByteCount is rowBytes times height, so the copy fills the buffer exactly. Rows keep
        // any end-of-row padding, which is why rowBytes goes to the native call alongside the
        // width.
        dst = ByteBuffer.allocate(bitmap.getByteCount()); // 按位图字节数分配缓冲区
        bitmap.copyPixelsToBuffer(dst); // 获得像素数据, copy到buffer中
        byte[] pixs = dst.array();

        // Two bytes per pixel with a band to spare, whatever the pixel format.
        printData = new byte[outputSize(bitmap, ly)];

        // The page height is passed as 0 here instead of being taken from mPageConfig. The result
        // is stored as the valid length of printData, and getDwPos returns it.
        mDwPos = NativeDriver.RemixBmpDataInEPOSA(pixs,
                                                      rowBytes,
                                                      intBmpW,
                                                      intBmpH,
                                                      lx,
                                                      ly,
                                                      printData,
                                                      mPrintDPI.x,
                                                      mPrintDPI.y,
                                                      0);

        Log.d("StartDebug", "退出RemixBmpInLQ");
        return printData;
    }

    /**
     * The byte-array overloads take pixels already copied out together with their row stride,
     * while the Bitmap overloads hand the bitmap itself to the native side. Both return the valid
     * length.
     */
    @Override
    public int InnerRemixBmp(byte[] pixels, int rowBytes, int width, int hight,long lx, long ly,
            byte[] printData, int xDPI, int yDPI, int pageHeight) {
        return NativeDriver.RemixBmpDataInEPOSA(pixels,
                                                rowBytes,
                                                width,
                                                hight,
                                                lx,
                                                ly,
                                                printData,
                                                xDPI,
                                                yDPI,
                                                pageHeight);
    }

    @Override
    public int InnerRemixBmp(Bitmap bitmap, long lx, long ly, byte[] printData, int xDPI, int yDPI, int pageHeight,int thresold) {
        return NativeDriver.RemixBmpInEPOSA(bitmap,
                                            lx,
                                            ly,
                                            printData,
                                            xDPI,
                                            yDPI,
                                            pageHeight,
                                            thresold);
    }

    @Override
    public int InnerRemixBmp(byte[] pixels, int rowBytes, int width, int hight, long lx, long ly, byte[] printData, int xDPI, int yDPI, int pageHeight,
            int thresold) {
        return NativeDriver.RemixBmpDataInEPOSA(pixels, rowBytes, width, hight, lx, ly, printData, xDPI, yDPI, pageHeight, thresold);
    }

    @Override
    public int InnerRemixBmp(Bitmap bitmap, long lx, long ly, byte[] printData, int xDPI, int yDPI, int pageHeight) {
        return NativeDriver.RemixBmpInEPOSA(bitmap, lx, ly, printData, xDPI, yDPI, pageHeight);
    }

    public PageConfig getPageConfig() {
        return mPageConfig;
    }

    /**
     * The page set here lasts only until the next RemixBmpIn call replaces it. RemixBmpInLQ in
     * this class does not read it.
     */
    public void setPageConfig(PageConfig pageConfig) {
        this.mPageConfig = pageConfig;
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
