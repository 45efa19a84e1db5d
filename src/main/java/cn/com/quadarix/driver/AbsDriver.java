package cn.com.quadarix.driver;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the DPI, paper and valid length of the last conversion. The thresholded RemixBmpIn is left
 * for subclasses to implement.
 */
public abstract class AbsDriver implements DriverProtocol {
    
    protected Point mPrintDPI = null;//单位是dpi
    protected PageConfig mPageConfig = null;
    protected long mDwPos = 0L;
    /** Gray below this prints; RemixBmpIn resets it and the thresholded overloads set it. */
    protected int mThreshold = 128;
    @Override
    public void addPageSize(List<PageConfig> pageList) {
        List<PageConfig> tempPageList=new ArrayList<PageConfig>();
        List<PageConfig> driverPageList=getAllPageSize();
        for(PageConfig pageConfig:pageList){
            String pageName=pageConfig.getName();
            boolean hasFound=false;
            for(PageConfig sConfig:driverPageList){
                String dName=sConfig.getName();
                if(dName.equals(pageName)){
                    hasFound=true;
                    break;
                }
            }
            if(!hasFound){
                tempPageList.add(pageConfig);
            }
        }
        driverPageList.addAll(tempPageList);
    }
    
    
    @Override
    public byte[] RemixBmpIn(long lx, long ly, Bitmap bitmap, Point PrintDPI,
            PageConfig pageConfig) {
        // Only records the settings; subclasses call this first and then produce the data
        // themselves.
        mPrintDPI = PrintDPI;
        mPageConfig = pageConfig;
        mThreshold = 128;
        return new byte[0];
    }

    /**
     * Room for a command stream: two bytes a pixel with 8 columns and a 48-row band to spare, so
     * that a bitmap a few rows high still fits its first band, plus a byte for each unit of the
     * top offset, which is more than its feeds take.
     */
    protected static int outputSize(Bitmap bitmap, long ly) {
        return (bitmap.getWidth() + 8) * (bitmap.getHeight() + 48) * 2 + (int) Math.abs(ly);
    }
    
    @Override
    public long getDwPos(){
        return mDwPos;
    }
    
    /**
     * Big-endian: 0x01020304 gives {1, 2, 3, 4}.
     */
    public byte[] intToByteArray(int res) {		        
        byte[] targets = new byte[4];
    
        targets[0] = (byte)((res >> 24) & 0xff);
        targets[1] = (byte)((res >> 16) & 0xff); 
        targets[2] = (byte)((res >> 8) & 0xff);
        targets[3] = (byte)(res & 0xff);
    
        return targets;
    }
    
    public int byteArrayToInt(byte[] b){
        return ((b[0]&0xff) << 24) | ((b[1]&0xff) << 16) | ((b[2]&0xff) << 8) | (b[3]&0xff);
    }

}
