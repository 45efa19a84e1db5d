package cn.com.quadarix.driver;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.List;

/**
 * Picks a driver class by printer model through reflection. Every call creates a new driver
 * instance. getValidDataLength reports the length from the last conversion that returned.
 */
public class DriverLayer {

    private long mValidLength = 0L;

    /**
     打印一张位图
 
     @param lx         略微调整起始X坐标使得画面整体左移或者右移
     @param ly         略微调整起始Y坐标使得画面整体上移或者下移
     @param bitmap     传入需要打印的图像位图数据，未经数据转换
     @param PrintDPI   打印机的DPI数据
     @param simulate   打印机具体型号
     
     @return      转换后的图像数据
     */
    public byte[] RemixBmp(long lx, long ly,
                           Bitmap bitmap, Point PrintDPI,
                           PrintSimulate simulate) {

        byte[] printData = null;

        // If simulate.toString() yields "EPOSA", this names cn.com.quadarix.driver.EPOSADriver. The
        // class needs a public no-argument constructor and must implement DriverProtocol.
        String strDriver = DRIVER_BASE_LOCATION + simulate.toString() + DRIVER_CLASS_NAME;

        try {

            Class<?> clss = Class.forName(strDriver);
            DriverProtocol driver = (DriverProtocol) clss.newInstance();
            List<PageConfig> pageConfigs = driver.getAllPageSize();
            // Uses the driver's first paper size, for example EWidePage for EPOSADriver. An empty
            // list throws, which is caught here, and null is returned.
            printData = RemixBmp(lx, ly, bitmap, PrintDPI, pageConfigs.get(0), simulate);

        } catch (Exception e) {

            // On any load, cast or conversion failure, null is returned and mValidLength keeps its
            // earlier value.
            e.printStackTrace();

        } catch (Throwable t) {
            // 其他错误静默忽略，返回已有结果
        }

        return printData;
    }

    /**
     打印一张位图

     @param lx          略微调整起始X坐标使得画面整体左移或者右移
     @param ly          略微调整起始Y坐标使得画面整体上移或者下移
     @param bitmap      传入需要打印的图像位图数据，未经数据转换
     @param PrintDPI    打印机的DPI数据
     @param pageConfig  打印机纸张尺寸信息
     @param simulate    打印机具体型号

     @return 转换后的图像数据
     */
    public byte[] RemixBmp(long lx, long ly,
                           Bitmap bitmap, Point PrintDPI, PageConfig pageConfig,
                           PrintSimulate simulate) {

        byte[] printData = null;

        String strDriver = DRIVER_BASE_LOCATION + simulate.toString() + DRIVER_CLASS_NAME;

        try {

            Class<?> clss = Class.forName(strDriver);
            DriverProtocol driver = (DriverProtocol) clss.newInstance();

            printData = driver.RemixBmpIn(lx, ly, bitmap, PrintDPI, pageConfig);

            // Reached only if RemixBmpIn returned, so a failed call leaves the previous length in
            // place.
            mValidLength = driver.getDwPos();

        } catch (Exception e) {

            e.printStackTrace();

        } catch (Throwable t) {
            // 其他错误静默忽略，返回已有结果
        }

        return printData;
    }
    
    /**
     *打印位图
     *
     * @param lx             略微调整起始X坐标使得画面整体左移或者右移
     * @param ly             略微调整起始Y坐标使得画面整体上移或者下移
     * @param bitmap         传入需要打印的图像位图数据，未经数据转换
     * @param PrintDPI       打印机的DPI数据
     * @param pageConfig     打印机纸张尺寸信息
     * @param simulate       打印机具体型号
     * @param threshold      二值化阈值
     */
    public byte[] RemixBmp(long lx, long ly,
                           Bitmap bitmap, Point PrintDPI, PageConfig pageConfig,
                           PrintSimulate simulate, int threshold) {

        byte[] bitmapData = null;

        String strDriver = DRIVER_BASE_LOCATION + simulate.toString() + DRIVER_CLASS_NAME;

        try {

            Class<?> clss = Class.forName(strDriver);
            DriverProtocol driver = (DriverProtocol) clss.newInstance();

            // Drivers built on AbsNativeDriver pass the threshold on to their native routine
            // unchanged.
            bitmapData = driver.RemixBmpIn(lx, ly, bitmap, PrintDPI, pageConfig, threshold);
            
            mValidLength = driver.getDwPos();

        } catch (Exception e) {

            e.printStackTrace();

        } catch (Throwable t) {
            // 其他错误静默忽略，返回已有结果
        }

        return bitmapData;
    }
    
    /**
     *打印位图
     *
     * @param bitmap         传入需要打印的图像位图数据，未经数据转换
     * @param PrintDPI       打印机的DPI数据
     * @param simulate       打印机具体型号
     */
    public byte[] RemixBmp( Bitmap bitmap, Point PrintDPI,
                            PrintSimulate simulate) {

        byte[] printData = null;
        String strDriver = DRIVER_BASE_LOCATION + simulate.toString() + DRIVER_CLASS_NAME;

        try {

            Class<?> clss = Class.forName(strDriver);
            DriverProtocol driver = (DriverProtocol) clss.newInstance();
            List<PageConfig> pageConfigs = driver.getAllPageSize();
            // Same as the first overload with lx and ly both 0.
            printData = RemixBmp(0, 0, bitmap, PrintDPI, pageConfigs.get(0), simulate);

        } catch (Exception e) {

            e.printStackTrace();

        } catch(Throwable t){
            
            // Unlike the overloads that take offsets, other errors are printed here instead of
            // being ignored.
            t.printStackTrace();
            
        }

        return printData;
    }
    
    /**
     *打印位图
     *
     * @param bitmap         传入需要打印的图像位图数据，未经数据转换
     * @param printDPI       打印机的DPI数据
     * @param simulate       打印机具体型号
     * @param threshold      二值化阈值
     */
    public byte[] RemixBmp(Bitmap bitmap, Point printDPI,
                           PrintSimulate simulate, int threshold) {

        byte[] bitmapData = null;
        String strDriver = DRIVER_BASE_LOCATION + simulate.toString() + DRIVER_CLASS_NAME;

        try {

            Class<?> clss = Class.forName(strDriver);
            DriverProtocol driver = (DriverProtocol) clss.newInstance();
            List<PageConfig> pageConfigs = driver.getAllPageSize();
            bitmapData = RemixBmp(0, 0, bitmap, printDPI, pageConfigs.get(0), simulate, threshold);

        } catch (Exception e) {

            e.printStackTrace();

        } catch(Throwable t){
            
            t.printStackTrace();
            
        }

        return bitmapData;
    }

    /**
     获取按照打印机驱动接口定义的打印数据的有效长度

     @return 位图数据有效长度
     */
    public long getValidDataLength() {
        // Zero until a conversion on this instance has returned.
        return mValidLength;
    }

    private static final String DRIVER_CLASS_NAME = "Driver";
    private static final String DRIVER_BASE_LOCATION = "cn.com.quadarix.driver.";

}
