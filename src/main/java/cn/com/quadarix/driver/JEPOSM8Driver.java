/*
 * Converts an Android bitmap into an ESC/POS byte stream made of column-format bit images (ESC *).
 * RemixBmpIn stores the resolution and page settings through the base class. analysisBitmap then
 * thresholds the image and caches its size, pixels and per-row blank flags. InnerRemixBmpInLQ
 * walks the rows from top to bottom, feeding paper for the top margin and for runs of blank rows,
 * and writes one bit-image band for each 8- or 24-row strip. Every writer shares the cursor
 * mDwPos, which is reset at the start of each conversion, and band packing reads the cached
 * pixels, so analysisBitmap must run first.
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
 * setEscMByDPI()：  在这里设置的ESCM， 不用修改
 * get8Rows()  :   如果是8点，则实现这个函数
 * get24Rows() :   如果是24点，则实现这个函数
 * InnerRemixBmpInLQ() :   这是主要是函数，需要修改一部分内容
 */

public class JEPOSM8Driver extends AbsDriver {

    /**
     * Shared by every instance and returned as is by getAllPageSize and getAllPrintDPI; the
     * constructor takes element 0 of each as the default, so order decides the default.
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
     * Thresholded pixels in row-major order, indexed width * row + column; a value of 0 is what
     * get8Rows and get24Rows turn into a printed dot.
     */
    private int[] mBWPixels = null;
    /**
     * One flag per bitmap row, read through isBlankLine.
     */
    private boolean[] mBlankRow = null;
    private int mwidth =0;
    private int mheight =0;

    /**
     * The m byte written after ESC * in every band; set by setEscMByDPI.
     */
    private int mESCM = 0;

    /**
     * Rows per band, 8 or 24; it picks get8Rows and eightPointPerCol or get24Rows and
     * twentyfourPointPerCol in InnerRemixBmpInLQ.
     */
    private int mPickPointPerCol = 24; //默认24点。
    public JEPOSM8Driver() {
        mPrintDPI = sPrintDPI.get(0);
        mPageConfig = sPageConfigs.get(0);
    }

    /**
     * Uses whatever mThreshold, mPrintDPI and page settings are current, returns null when
     * InnerRemixBmpInLQ reports failure, and otherwise returns the whole buffer, of which only the
     * first getDwPos() bytes hold commands.
     */
    public byte[] RemixBmpInLQ(long lx, long ly, Bitmap bitmap) {
        Log.d("StartDebug", "进入RemixBmpInLQ");

        byte[] printData = null;

        analysisBitmap(bitmap);
        // The buffer holds two bytes per pixel and a band to spare. Example: a 384 x 240 bitmap's
        // ten 24-dot bands need 384 x 3 x 10 = 11520 image bytes plus a few command bytes per band.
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
        // Stored before RemixBmpInLQ runs because convertToBlackWhite reads mThreshold when it
        // builds the pixel array.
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
        // Size comes from the same bitmap as the pixel array, so mwidth and mheight line up with
        // mBWPixels and mBlankRow.
        mwidth = bitmap.getWidth();
        mheight = bitmap.getHeight();
    }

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
        // Rows at or past the bottom count as blank, so callers need no bounds check of their own.
        if (row < mheight) {
            return mBlankRow[(int)row];
        }
        return true;
    }

    // 默认函数，不用覆盖
    protected byte[][] get8Rows(long row) {

        // Packs up to 8 rows starting at row into one byte per column, top row in bit 0x80, and
        // returns null when row is past the last row. For example, the fourth row of a strip
        // (tempH 3) sets 0x80 >> 3 = 0x10.
        byte[][] byteTable = null;
        if (row < mheight) {
            byteTable = new byte[mwidth][1];

            //取连续8行组成一个byte, 从行号row确定8行数据
            long offset = row+8;

            // Clamping keeps the last strip inside the pixel array; the rows it lacks stay as
            // clear low bits.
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

        // Same packing with three bytes per column: byte tempH >> 3, bit 0x80 >> (tempH & 7). For
        // example, tempH 10 lands in byte 1 as 0x20, and tempH 23 lands in byte 2 as 0x01.
        byte[][] byteTable = null;
        if (row < mheight) {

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

        // Resetting here makes every call overwrite the buffer from the start, so afterwards
        // getDwPos equals the bytes written.
        mDwPos = 0;
        long lYinPix = 0;
        int icounts = 0;
        int i;  //注意：C语言是C99标准才支持for循环内定义i变量，
        // Must run before any band is written, since it decides the band height and the ESC * mode
        // byte.
        setEscMByDPI();

        // ESC @ resets the printer before any feed or image.
        szOutputData[(int)mDwPos + 0] = 0x1B;
        szOutputData[(int)mDwPos + 1] = '@';
        mDwPos += 2;

        // Top margin in dots at 203 per 254 units, truncated. For example, lY 600 gives 479 dots,
        // sent as one ESC J 255 followed by ESC J 224.
        lYinPix = (long) (Math.abs(lY) * 203.0f / 254.0f);
        icounts = (int)(lYinPix / 255L);
        if (lYinPix > 0) {
            for (i = 0; i < icounts; i++) {
                szOutputData[(int) mDwPos + 0] = 0x1B;
                szOutputData[(int) mDwPos + 1] = 0x4A;
                szOutputData[(int) mDwPos + 2] = (byte) 0xFF; //无符号char类型，最大字节值255
                mDwPos += 3;
            }
            // The remainder is below 255, so it fits one ESC J byte; a zero remainder writes
            // nothing.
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

        // Left margin on the same scale, resent with ESC $ before every band as a low byte then a
        // high byte. For example, lX 800 gives 639 dots, sent as 127 and 2.
        long lXinPix = lX * 203 / 254;

        float skipBlankLineFactor = 1.0f;
        float skipBlankRowFactor = 1.0f;

        for (; ht < height;) {
            int iSkipYpos = 0;

            //跳过空白的部分,  任意换行的宏
            bSkipLines = 0;
            // isBlankLine is tested first but guards its own index; ht < height ends the run at
            // the bottom.
            while (isBlankLine(ht) && ht < height) {
                ht++;
                bSkipLines++;
            }

            // skip blank lines
            if (bSkipLines > 0) {
                // One feed dot per blank row at factor 1.0. For example, 300 blank rows become ESC
                // J 255 and then ESC J 45.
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

            // Breaking here keeps an image that ends in blank rows from producing an empty band.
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

                // get24Rows returns null only when ht is at or past the height.
                if (DataBlock == null) {
                    return false; //这里有个问题，也就是说，这一行返回了false之后，后面应该输出什么呢？还是直接返回？
                }

                // Steps over the whole strip even when the image ends inside it; the loop test
                // then stops.
                ht += 24;
                //实现这个函数，计算出打印内容，填充到数组
                // 参数设计比较合理， 如果需要增加其他参数，可酌情修改
                twentyfourPointPerCol(DataBlock, szOutputData, skipBlankRowFactor);
            } else if (mPickPointPerCol == 8) { //这里设计为可扩展，具备检测扩展条件

                // 收集连续的8行数据, 组成1*n的bit数组, n是宽度
                DataBlock = get8Rows(ht);

                if (DataBlock == null) {
                    return false; //这里有个问题，也就是说，这一行返回了false之后，后面应该输出什么呢？还是直接返回？
                }

                ht += 8;
                //实现这个函数，计算出打印内容，填充到数组
                // 参数设计比较合理， 如果需要增加其他参数，可酌情修改
                eightPointPerCol(DataBlock, szOutputData, skipBlankRowFactor);
            }
        }

        // ESC 2 restores the default line spacing that each band set to zero with ESC 3 0, and a
        // zero byte closes the data.
        szOutputData[(int)mDwPos + 0] = 0x1B;
        mDwPos += 1;
        szOutputData[(int)mDwPos + 0] = '2';
        mDwPos += 1;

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

    /**
     * Maps the resolution pair to an ESC * mode and band height. In ESC/POS, mode 0 is 8-dot
     * single density, mode 1 is 8-dot double density and mode 33 is 24-dot double density. Any
     * other pair leaves both fields as they were, which at first is 0 and 24.
     */
    protected void setEscMByDPI() {
        if ((mPrintDPI.x == 101) && (mPrintDPI.y == 68)) {
            mESCM = 0;
            mPickPointPerCol = 8;
        } else if ((mPrintDPI.x == 203) && (mPrintDPI.y == 68)) {
            mESCM = 1;
            mPickPointPerCol = 8;
        } else if ((mPrintDPI.x == 203) && (mPrintDPI.y == 101)) {
            mESCM = 33; // 0x21
            mPickPointPerCol = 24;
        } else if ((mPrintDPI.x == 203) && (mPrintDPI.y == 203)) {
            mESCM = 33; // 0x21
            mPickPointPerCol = 24;
        }
    }

    /**
     * Writes one 24-dot band: ESC 3 0 for zero line spacing, then ESC * with the mode and the
     * column count as low and high bytes, then three bytes per column from top to bottom, then a
     * CR. For example, width 384 gives count bytes 128 and 1, and 3 + 5 + 1152 + 1 = 1161 bytes.
     */
    private void twentyfourPointPerCol(byte[][] DataBlock, byte[] OutputData, float skipRowBlankLineFactor) {
        long iDataCols = 0;
        long wt = 0;

        long width = mwidth;

        iDataCols = width - wt;

        OutputData[(int)mDwPos + 0] = 0x1B;
        OutputData[(int)mDwPos + 1] = '3';
        OutputData[(int)mDwPos + 2] = 0;
        mDwPos += 3;

        OutputData[(int)mDwPos + 0] = 0x1B;
        OutputData[(int)mDwPos + 1] = '*';
        OutputData[(int)mDwPos + 2] = (byte) mESCM;
        OutputData[(int)mDwPos + 3] = (byte)(iDataCols % 256);
        OutputData[(int)mDwPos + 4] = (byte)(iDataCols / 256);
        mDwPos += 5;

        long m;
        for (m = wt; m < iDataCols; ++m) {
            OutputData[(int)mDwPos + 0] = DataBlock[(int)(m - wt)][0];
            OutputData[(int)mDwPos + 1] = DataBlock[(int)(m - wt)][1];
            OutputData[(int)mDwPos + 2] = DataBlock[(int)(m - wt)][2];
            mDwPos += 3;
        }

        OutputData[(int)mDwPos + 0] = 0x0D;
        mDwPos += 1;

  }

    /**
     * Same framing with one byte per column. For example, width 384 gives 3 + 5 + 384 + 1 = 393
     * bytes.
     */
    private void eightPointPerCol(byte[][] DataBlock, byte[] OutputData, float skipRowBlankLineFactor) {
        long iDataCols = 0;
        long wt = 0;

        long width = mwidth;

        iDataCols = width - wt;

        OutputData[(int)mDwPos + 0] = 0x1B;
        OutputData[(int)mDwPos + 1] = '3';
        OutputData[(int)mDwPos + 2] = 0;
        mDwPos += 3;

        OutputData[(int)mDwPos + 0] = 0x1B;
        OutputData[(int)mDwPos + 1] = '*';
        OutputData[(int)mDwPos + 2] = (byte) mESCM;
        OutputData[(int)mDwPos + 3] = (byte)(iDataCols % 256);
        OutputData[(int)mDwPos + 4] = (byte)(iDataCols / 256);
        mDwPos += 5;

        for (long m = wt; m < iDataCols; ++m) {
            OutputData[(int)mDwPos + 0] = DataBlock[(int)(m - wt)][0];
            mDwPos += 1;
        }

        OutputData[(int)mDwPos + 0] = 0x0D;
        mDwPos += 1;
    }
}
