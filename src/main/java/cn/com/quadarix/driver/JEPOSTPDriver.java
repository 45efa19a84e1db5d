/*
 * Converts an Android bitmap into an ESC/POS byte stream made of raster bit images (GS v 0) at 203
 * x 203 dpi. RemixBmpIn stores the settings, and analysisBitmap thresholds the image and caches
 * its size, pixels and per-row blank flags. InnerRemixBmpInLQ feeds the top margin and blank runs
 * with ESC J and gathers 24-row strips column by column with get24Rows. twentyfourPointPerCol then
 * transposes each strip into row-major raster bytes. All writers advance the shared cursor mDwPos,
 * which each conversion resets to zero.
 */
package cn.com.quadarix.driver;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/*
 *
 * 需要关注的地方:
 * get8Rows()  :   如果是8点，则实现这个函数
 * get24Rows() :   如果是24点，则实现这个函数
 * InnerRemixBmpInLQ() :   这是主要是函数，需要修改一部分内容
 */

public class JEPOSTPDriver extends AbsDriver {

    /**
     * Shared by every instance and handed out as is by the getters; element 0 of each becomes the
     * constructor's default.
     */
    public static  List<PageConfig> sPageConfigs = new ArrayList<PageConfig>();
    public static  List<Point> sPrintDPI = new ArrayList<Point>(); //横向解析度 （intX)  * 纵向解析度 (intY)

    static {
        // 从大到小排，  宽行的，放在前面
        sPageConfigs.add(PageConfig.EWidePage);
        sPageConfigs.add(PageConfig.ENarrowPage);

        // 从大到小排
        sPrintDPI.add(new Point(203, 203));
    }

    /**
     * Row-major thresholded pixels, indexed width * row + column, where 0 becomes a dot; mBlankRow
     * holds one flag per row.
     */
    private int[] mBWPixels = null;
    private boolean[] mBlankRow = null;
    private int mwidth =0;
    private int mheight =0;

    /**
     * Only 24 leads to output here; for any other value InnerRemixBmpInLQ writes no band.
     */
    private int mPickPointPerCol = 24; //默认24点。
    public JEPOSTPDriver() {
        mPrintDPI = sPrintDPI.get(0);
        mPageConfig = sPageConfigs.get(0);
    }

    /**
     * Returns null on failure, otherwise the whole buffer, of which the first getDwPos() bytes are
     * meaningful.
     */
    public byte[] RemixBmpInLQ(long lx, long ly, Bitmap bitmap) {
        Log.d("StartDebug", "进入RemixBmpInLQ");

        byte[] printData = null;

        analysisBitmap(bitmap);
        // The buffer holds two bytes per pixel and a band to spare.
        printData = new byte[outputSize(bitmap, ly)];

        if (false == InnerRemixBmpInLQ(lx, ly, printData)) {
            printData = null;
        }

        Log.d("StartDebug", "退出RemixBmpInLQ");
        return printData;
    }

    @Override
    public byte[] RemixBmpIn(long lx, long ly, Bitmap bitmap, Point PrintDPI, PageConfig pageConfig) {
        super.RemixBmpIn(lx, ly, bitmap, PrintDPI, pageConfig);
        return RemixBmpInLQ(lx, ly, bitmap);
    }

    @Override
    public byte[] RemixBmpIn(long lx, long ly, Bitmap bitmap, Point PrintDPI, PageConfig pageConfig,int thresold) {
        super.RemixBmpIn(lx, ly, bitmap, PrintDPI, pageConfig);
        // Set before RemixBmpInLQ because convertToBlackWhite reads mThreshold.
        mThreshold = thresold;
        return RemixBmpInLQ(lx, ly, bitmap);
    }

    ///////////////// 主要需要修改的地方 /////////////////

    /**
     * 这里初始化相关变量的初始化
     * @param bitmap
     */
    protected void analysisBitmap(Bitmap bitmap) {
        convertToBlackWhite(bitmap);
        mwidth = bitmap.getWidth();
        mheight = bitmap.getHeight();
    }

    /**
     *
     * 获取所有支持的纸张尺寸
     * @return
     */
    @Override
    public List<PageConfig> getAllPageSize() {
        return sPageConfigs;
    }

    @Override
    public List<Point> getAllPrintDPI() {
        return sPrintDPI;
    }

    // 如果需要修改里面的变量, 记得在这里初始化变量
    public void convertToBlackWhite(Bitmap bmp) {
        Log.d("StartDebug", "进入convertToBlackWhite");
        int   width   =   bmp.getWidth();
        int   height   =   bmp.getHeight();

        mBWPixels = DriverUtil.ConvertToBW(bmp, mThreshold);
        mBlankRow = DriverUtil.getBlankInfo(mBWPixels, width, height);

        Log.d("StartDebug", "退出convertToBlackWhite");
    }

    //// 如果需要修改这个函数，也记得在 analysisBitmap 初始图片相关变量
    // 默认函数，不用覆盖
    protected boolean isBlankLine(long row) {
        // Rows past the bottom read as blank, so the skip loop never indexes outside mBlankRow.
        if (row < mheight) {
            return mBlankRow[(int)row];
        }
        return true;
    }

    // 默认函数，不用覆盖
    protected byte[][] get8Rows(long row) {

        // One byte per column holding up to 8 rows, top row in 0x80; null when row is past the
        // last row.
        byte[][] byteTable = null;
        if (row < mheight) {
            byteTable = new byte[mwidth][1];

            //取连续8行组成一个byte, 从行号row确定8行数据
            long offset = row+8;

            if (offset > mheight) {
                offset = mheight;
            }

            byte tempByte, tempH;
            for (tempH = 0; row < offset; row++, tempH++) {
                tempByte = (byte)(0x80 >> (tempH & 0x07));
                for (long i = 0; i < mwidth; i++) {
                    if (0 == mBWPixels[(int) (mwidth*row+i)]) {
                        byteTable[(int)i][0] |= tempByte;
                    }
                }
            }
        }

        return byteTable;
    }

    // 默认不用覆盖
    protected byte[][] get24Rows(long row) {

        byte[][] byteTable = null;
        if (row < mheight) {

            // Three bytes per column: row tempH goes to byte tempH >> 3, bit 0x80 >> (tempH & 7).
            // Rows missing at the image bottom stay clear.
            byteTable = new byte[mwidth][3];

            long offset = row+24;
            if (offset > mheight) {
                offset = mheight;
            }
            byte tempByte, tempH;
            for (tempH = 0; row < offset; row++, tempH++) {
                tempByte = (byte)(0x80 >> (tempH & 0x07));
                for (long i = 0; i < mwidth; i++) {
                    if (0 == mBWPixels[(int)(mwidth * row + i)]) {
                        byteTable[(int)i][tempH>>3] |= tempByte;
                    }
                }
            }
        }
        return byteTable;
    }

    protected byte[][] get48Rows(long row) {

        // Six bytes per column on the same scheme. For example, tempH 40 lands in byte 5 as 0x80.
        byte[][] byteTable = null;
        if (row < mheight) {

            byteTable = new byte[mwidth][6];

            long offset = row+48;
            if (offset > mheight) {
                offset = mheight;
            }
            byte tempByte, tempH;
            for (tempH = 0; row < offset; row++, tempH++) {
                tempByte = (byte)(0x80 >> (tempH & 0x07));
                for (long i = 0; i < mwidth; i++) {
                    if (0 == mBWPixels[(int)(mwidth * row + i)]) {
                        byteTable[(int)i][tempH>>3] |= tempByte;
                    }
                }
            }
        }
        return byteTable;
    }

    protected int getMwidth() {
        return mwidth;
    }

    protected int getMheight() {
        return mheight;
    }

    // 这是主要的函数实现，  需要覆盖的地方, 里面有注释
    protected boolean InnerRemixBmpInLQ(long lX, long lY, byte[] szOutputData) {
        Log.d("StartDebug", "进入InnerRemixBmpInLQ");
        boolean bRet = false;

        // Reset so the buffer is written from the start and getDwPos gives this run's length.
        mDwPos = 0;
        long lYinPix = 0;
        int icounts = 0;
        int i;  //注意：C语言是C99标准才支持for循环内定义i变量，
        setEscMByDPI();

        szOutputData[(int)mDwPos + 0] = 0x1B;
        szOutputData[(int)mDwPos + 1] = '@';
        mDwPos += 2;

        // Integer arithmetic, truncating. For example, lY 600 gives 479 dots, sent as ESC J 255
        // and then ESC J 224.
        lYinPix = Math.abs(lY) * 203 / 254;
        icounts = (int)lYinPix / 255;
        // The feed is written only for a positive lY; zero or negative adds none.
        if (lY > 0) {
            for (i = 0; i < icounts; i++) {
                szOutputData[(int) mDwPos + 0] = 0x1B;
                szOutputData[(int) mDwPos + 1] = 0x4A;
                szOutputData[(int) mDwPos + 2] = (byte) 0xFF; //无符号char类型，最大字节值255
                mDwPos += 3;
            }
            lYinPix %= 255;

            if (lYinPix > 0 || lYinPix < 0) {
                szOutputData[(int) mDwPos + 0] = 0x1B;
                szOutputData[(int) mDwPos + 1] = 0x4A;
                szOutputData[(int) mDwPos + 2] = (byte) lYinPix;
                mDwPos += 3;
            }
        }

        long height = mheight;

        int bSkipLines = 0;  //任意换行标志

        byte[][] DataBlock = null;

        long ht = 0;

        // Left margin in dots, sent with ESC $ as low and high bytes before each band.
        long lXinPix = lX * 203 / 254;

        float skipBlankLineFactor = 1.0f;
        float skipBlankRowFactor = 1.0f;

        for (; ht < height;) {
            int iSkipYpos = 0;

            //跳过空白的部分,  任意换行的宏
            bSkipLines = 0;
            // isBlankLine guards its own index; ht < height ends a blank run at the bottom.
            while (isBlankLine(ht) && ht < height) {
                ht++;
                bSkipLines++;
            }

            if (bSkipLines > 0) {
                // One dot per blank row. For example, 300 rows become ESC J 255 and ESC J 45.
                iSkipYpos = (int)(bSkipLines * skipBlankLineFactor);
                icounts = iSkipYpos / 255;
                for (i = 0; i < icounts; i++) {
                    szOutputData[(int)mDwPos + 0] = 0x1B;
                    szOutputData[(int)mDwPos + 1] = 0x4A;
                    szOutputData[(int)mDwPos + 2] = (byte)0xFF;
                    mDwPos += 3;
                }
                iSkipYpos %= 255;

                if (iSkipYpos > 0 || iSkipYpos < 0) {
                    szOutputData[(int)mDwPos + 0] = 0x1B;
                    szOutputData[(int)mDwPos + 1] = 0x4A;
                    szOutputData[(int)mDwPos + 2] = (byte)iSkipYpos;
                    mDwPos += 3;
                }
            }

            // An image ending in blank rows stops here without writing an empty band.
            if (ht >= height) {
                break;
            }

            if (lXinPix > 0) {
                szOutputData[(int)mDwPos + 0] = 0x1B;
                szOutputData[(int)mDwPos + 1] = '$';
                szOutputData[(int)mDwPos + 2] = (byte)(lXinPix % 256);
                szOutputData[(int)mDwPos + 3] = (byte)(lXinPix / 256);
                mDwPos += 4;
            }

            if (mPickPointPerCol == 24){ //这里设计为可扩展，具备检测扩展条件

            //收集了连续的24行，组成3*n的bit数组
                DataBlock = get24Rows(ht);

                // Null only when ht is at or past the height.
                if (DataBlock == null) {
                    return false; //这里有个问题，也就是说，这一行返回了false之后，后面应该输出什么呢？还是直接返回？
                }

                // Jumps past the whole strip; a short last strip ends the loop.
                ht += 24;
                //实现这个函数，计算出打印内容，填充到数组
                // 参数设计比较合理， 如果需要增加其他参数，可酌情修改
                twentyfourPointPerCol(DataBlock, szOutputData, skipBlankRowFactor);
            }
        }

        // A single zero byte closes the data; no spacing command needs undoing here.
        szOutputData[(int)mDwPos + 0] = 0;
        mDwPos += 1;

        bRet = true;

        Log.d("StartDebug", "退出InnerRemixBmpInLQ");
        return bRet;
    }

    // 这是公共函数, 不用知道具体怎么实现的, 当前游标的位置
    @Override
    public long getDwPos() {
        return mDwPos;
    }

    protected void setEscMByDPI() {

        // Only this pair is recognised; any other keeps the previous value, at first 24.
        if ((mPrintDPI.x == 203) && (mPrintDPI.y == 203)) {
            mPickPointPerCol = 24;
        }
    }

    /**
     * Writes one GS v 0 band in mode 0: the width in bytes as low and high bytes, a height of 24,
     * then 24 rows of lineBytes each. It always writes 24 rows, so a short last strip adds clear
     * rows. For example, width 384 gives 48 bytes per row and 8 + 24 * 48 = 1160 bytes.
     */
    private void twentyfourPointPerCol(byte[][] DataBlock, byte[] OutputData, float skipRowBlankLineFactor) {
        long iDataCols = 0;
        long iBlankCols = 0;
        long wt = 0;

        long width = mwidth;
        iDataCols = width - wt;

        // 每行字节数，宽度不能被8整除时补一个字节
        int lineBytes = (int)(iDataCols / 8) + ((iDataCols % 8 == 0) ? 0:1);
        // GS v 0: 光栅位图, 24行
        OutputData[(int)mDwPos + 0] = 0x1D;
        // Example: width 100 gives 12 + 1 = 13 bytes per row, the last byte holding 4 columns.
        OutputData[(int)mDwPos + 1] = 0x76;
        OutputData[(int)mDwPos + 2] = 0x30;
        OutputData[(int)mDwPos + 3] = 0x0;
        OutputData[(int)mDwPos + 4] = (byte)(lineBytes % 256);
        OutputData[(int)mDwPos + 5] = (byte)(lineBytes / 256);
        OutputData[(int)mDwPos + 6] = 24;
        OutputData[(int)mDwPos + 7] = 0;
        mDwPos += 8;

        int irow;
        byte tempH;
        // Transposes the strip: each pass builds one raster row by taking this row's bit from
        // every column.
        for (irow = 0, tempH = 0; irow < 24; irow++, tempH++) {
            byte tempByte = (byte)(0x80 >> (tempH & 0x07));
            byte data = 0;
            int j = 0;
            for (long i = wt; i < mwidth; i++) {
                // The mask picks this row's bit and & 0xFF drops the sign of the byte. The left
                // shift moves the bit to 0x80, and >> j places the column at bit 0x80 >> j. For
                // example, row 10 at the fourth column of a group gives 0x20, then 0x80, then
                // 0x10.
                data |= ((DataBlock[(int)i][tempH>>3] & tempByte) & 0xFF) << (tempH&0x07) >> j;
                j++;
                if (j == 8) {
                    OutputData[(int) mDwPos++] = data;
                    j = 0; data = 0;
                }
            }

            // Flushes a partial last byte, left-aligned with its unused low bits clear.
            if (j>0) {
                OutputData[(int) mDwPos++] = data;
            }

        }
        iDataCols = 0;
    }
}
