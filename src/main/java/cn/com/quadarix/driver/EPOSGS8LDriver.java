/*
 * Binds the abstract native driver to NativeDriver's GS8L routines. Each InnerRemixBmp overload
 * forwards to a single native call, and AbsNativeDriver's RemixBmpIn picks which one. The model
 * offers a long and a short paper format and one DPI, 203x203, and starts on the long paper.
 * RemixBmpInLQ copies the bitmap's raw pixels itself and converts them with the DPI and page
 * height held in the fields.
 */
package cn.com.quadarix.driver;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class EPOSGS8LDriver extends AbsNativeDriver {

    /**
     * Order matters here: index 0, the long paper, is the constructor's default. This shared
     * static list also receives whatever addPageSize appends.
     */
    public static List<PageConfig> sPageConfigs = new ArrayList<PageConfig>();// GS8L纸张格式
    public static List<Point> sPrintDPI = new ArrayList<Point>();

    static {// 区分长图和短图两种纸张
        sPageConfigs.add(PageConfig.GS8LLongPaper);
        sPageConfigs.add(PageConfig.GS8LShortPaper);

        sPrintDPI.add(new Point(203, 203));
    }

    public EPOSGS8LDriver() {
        mPrintDPI = sPrintDPI.get(0);
        mPageConfig = sPageConfigs.get(0);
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

        // getByteCount equals rowBytes times height, so copyPixelsToBuffer fits every row with its
        // padding.
        dst = ByteBuffer.allocate(bitmap.getByteCount()); // 按位图字节数分配缓冲区
        bitmap.copyPixelsToBuffer(dst); // 获得像素数据, copy到buffer中
        byte[] pixs = dst.array();

        printData = new byte[outputSize(bitmap, ly)];

        // The page height comes from mPageConfig, so calling setPageConfig with the short paper
        // first changes the height handed to the native routine. The DPI stays 203x203 unless a
        // RemixBmpIn call set another value.
        mDwPos = NativeDriver.RemixBmpDataInGS8L(pixs,
                                                       rowBytes,
                                                       intBmpW,
                                                       intBmpH,
                                                       lx,
                                                       ly,
                                                       printData,
                                                       mPrintDPI.x,
                                                       mPrintDPI.y,
                                                       mPageConfig.getPageSize().y);
        Log.d("StartDebug", "退出RemixBmpInLQ");
        return printData;
    }

    @Override
    public int InnerRemixBmp(byte[] pixels, int rowBytes, int width, int hight, long lx, long ly, byte[] printData, int xDPI, int yDPI, int pageHeight) {
        return NativeDriver.RemixBmpDataInGS8L(pixels, rowBytes, width, hight, lx, ly, printData, xDPI, yDPI, pageHeight);
    }

    /**
     * The threshold variants use the EPOSGS8L-named natives, while the plain variants use the
     * GS8L-named ones.
     */
    @Override
    public int InnerRemixBmp(Bitmap bitmap, long lx, long ly, byte[] printData, int xDPI, int yDPI, int pageHeight, int thresold) {
        return NativeDriver.RemixBmpInEPOSGS8L(bitmap, lx, ly, printData, xDPI, yDPI, pageHeight, thresold);
    }

    @Override
    public int InnerRemixBmp(byte[] pixels, int rowBytes, int width, int hight, long lx, long ly, byte[] printData, int xDPI, int yDPI, int pageHeight,
            int thresold) {
        return NativeDriver.RemixBmpDataInEPOSGS8L(pixels, rowBytes, width, hight, lx, ly, printData, xDPI, yDPI, pageHeight, thresold);
    }

    @Override
    public int InnerRemixBmp(Bitmap bitmap, long lx, long ly, byte[] printData, int xDPI, int yDPI, int pageHeight) {
        return NativeDriver.RemixBmpInGS8L(bitmap, lx, ly, printData, xDPI, yDPI, pageHeight);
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

    /**
     * RemixBmpInLQ reads this page. RemixBmpIn replaces it with its own argument before reading
     * it.
     */
    public void setPageConfig(PageConfig pageConfig) {
        this.mPageConfig = pageConfig;
    }

}
