/*
 * Binds the abstract native driver to NativeDriver's CPCL routines for this model. Each
 * InnerRemixBmp overload forwards to one native call, and AbsNativeDriver's RemixBmpIn chooses
 * which. The driver offers one page format, CPCLPaper, and two DPIs, 200 and 300, starting on 200.
 * RemixBmpInLQ copies the bitmap's raw pixels itself and converts them with the instance's current
 * DPI and page height.
 */
package cn.com.quadarix.driver;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class EPOSCPCLCGDriver extends AbsNativeDriver{

    /**
     * This list is shared by all instances and getAllPageSize returns it directly, so pages
     * appended by addPageSize stay for the whole process.
     */
    public static List<PageConfig> sPageConfigs=new ArrayList<PageConfig>();//CPCL纸张格式
    public static List<Point> sPrintDPI=new ArrayList<Point>();
    static {
        sPageConfigs.add(PageConfig.CPCLPaper);
        
        sPrintDPI.add(new Point(200, 200));
        sPrintDPI.add(new Point(300, 300));
    }
    
    /**
     * Index 0 picks the 200x200 entry. The 300x300 entry reaches a conversion only when a caller
     * passes it to RemixBmpIn.
     */
    public EPOSCPCLCGDriver(){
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

        // getByteCount equals rowBytes times height, so copyPixelsToBuffer has room for every row,
        // including its padding.
        dst = ByteBuffer.allocate(bitmap.getByteCount()); // 按位图字节数分配缓冲区
        bitmap.copyPixelsToBuffer(dst); // 获得像素数据, copy到buffer中
        byte[] pixs = dst.array();

        printData = new byte[outputSize(bitmap, ly)];

        // Unlike the Bitmap path, the DPI and page come from fields. They are the constructor's
        // defaults or whatever the last RemixBmpIn or setPageConfig left behind. A null page set
        // through setPageConfig throws NullPointerException here.
        mDwPos = NativeDriver.RemixBmpDataInCPCLCG(pixs,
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
    public int InnerRemixBmp(byte[] pixels, int rowBytes, int width, int hight,long lx, long ly,
            byte[] printData, int xDPI, int yDPI, int pageHeight) {
        return NativeDriver.RemixBmpDataInCPCLCG(pixels, rowBytes, width, hight, lx, ly, printData, xDPI, yDPI, pageHeight);
    }

    /**
     * The threshold variants call the EPOSCPCLCG-named natives, while the plain variants call the
     * CPCLCG-named ones.
     */
    @Override
    public int InnerRemixBmp(Bitmap bitmap, long lx, long ly, byte[] printData, int xDPI, int yDPI, int pageHeight, int thresold) {
        return NativeDriver.RemixBmpInEPOSCPCLCG(bitmap, lx, ly, printData, xDPI, yDPI, pageHeight, thresold);
    }

    @Override
    public int InnerRemixBmp(byte[] pixels, int rowBytes, int width, int hight, long lx, long ly, byte[] printData, int xDPI, int yDPI, int pageHeight,
            int thresold) {
        return NativeDriver.RemixBmpDataInEPOSCPCLCG(pixels, rowBytes, width, hight, lx, ly, printData, xDPI, yDPI, pageHeight, thresold);
    }

    @Override
    public int InnerRemixBmp(Bitmap bitmap, long lx, long ly, byte[] printData, int xDPI, int yDPI, int pageHeight) {
        return NativeDriver.RemixBmpInCPCLCG(bitmap, lx, ly, printData, xDPI, yDPI, pageHeight);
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
