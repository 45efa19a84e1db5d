package cn.com.quadarix.driver;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.List;

/**
 * DriverLayer creates implementations by class name through a public no-argument constructor.
 * getDwPos reports the length from the last RemixBmpIn call.
 */
public interface DriverProtocol {
    /**
     * 转换位图
     * @param lx 打印的X坐标
     * @param ly 打印的Y坐标
     * @param bitmap 要转换的位图
     * @param PrintDPI 打印机的打印DPI数量
     * @param pageConfig 纸张格式
     * @return 驱动支持的固定格式数据
     */
    public byte [] RemixBmpIn(long lx, long ly, Bitmap bitmap,Point PrintDPI,PageConfig pageConfig);
    
    /**
     * 转换位图
     * @param lx 打印的X坐标
     * @param ly 打印的Y坐标
     * @param bitmap 要转换的位图
     * @param PrintDPI 打印机的打印DPI数量
     * @param pageConfig 纸张格式
     * @param thresold 位图二值化阈值
     * @return 驱动支持的固定格式数据
     */
    public byte [] RemixBmpIn(long lx, long ly, Bitmap bitmap,Point PrintDPI,PageConfig pageConfig, int thresold);
    
    /**
     * 增加纸张尺寸
     * @param pageList 需要添加的纸张尺寸
     */
    public void addPageSize(List<PageConfig> pageList);
    
    /**
     * 获取该驱动支持的所有纸张格式
     * @return 纸张格式列表
     */
    public List<PageConfig> getAllPageSize();
    
    /**
     * 获取该驱动支持的所有DPI
     * @return DPI列表
     */
    public List<Point> getAllPrintDPI();
    
    /**
     * 获取数据有效长度
     * @return 数据有效长度
     */
    public long getDwPos();
    
}
