/*
 * Turns an Android bitmap into a dot-matrix printer byte stream made of ESC-style commands for one
 * page. RemixBmpIn leads to RemixBmpInLQ, which first runs analysisBitmap to build a black/white
 * pixel matrix and per-row blank flags. It then allocates the output buffer with outputSize and
 * passes it to InnerRemixBmpInLQ. That method writes reset, spacing, page-length and offset
 * commands, then walks the image in bands of 8, 24 or 48 rows. Blank rows become paper feeds and
 * each band is written by one of the per-column writers. All of them share the pixel arrays, image
 * size, ESCM, mPickPointPerCol and the write position mDwPos, so analysisBitmap must run before
 * encoding and setEscMByDPI before the first band.
 */
package cn.com.quadarix.driver;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class JLQDriver extends AbsDriver {

    /**
     * Page sizes offered by every instance. The list is static and shared, and the constructor
     * takes index 1 (A4) as the default, so reordering these adds changes that default.
     */
    public static List<PageConfig> sPageConfigs = new ArrayList<PageConfig>();
    /**
     * Only 180 x 180 is offered here, although setEscMByDPI also maps other resolution pairs.
     */
    public static List<Point> sPrintDPI = new ArrayList<Point>();

    static {
        sPageConfigs.add(PageConfig.A3);
        sPageConfigs.add(PageConfig.A4);
        sPageConfigs.add(PageConfig.A5);
        sPageConfigs.add(PageConfig.Executive);
        sPageConfigs.add(PageConfig.Folio);
        sPageConfigs.add(PageConfig.Legal);
        sPageConfigs.add(PageConfig.Letter);
        sPageConfigs.add(PageConfig.Statement);
        sPageConfigs.add(PageConfig.Tabloid);
        sPageConfigs.add(PageConfig.Express9x5);

        sPrintDPI.add(new Point(180, 180));
    }

    // 图片数据
    private int[] mBWPixels = null;
    /**
     * Row-major pixel data precedes this; mBlankRow holds one flag per image row, and
     * InnerRemixBmpInLQ turns runs of blank rows into paper feeds instead of dot data.
     */
    private boolean[] mBlankRow = null;
    /**
     * Copied from the last analysed bitmap; the row extractors index mBWPixels as mwidth * row +
     * column, so these must match the arrays.
     */
    private int mwidth = 0;
    private int mheight = 0;

    /**
     * Image rows packed into each printed column. setEscMByDPI overwrites it, and it fixes the
     * band height, the bytes per column and the blank-row feed factor.
     */
    private int mPickPointPerCol = 24;

    // ESC * m命令参数
    private byte ESCM = 0x27;

    public JLQDriver() {
        super();

        // Defaults are the first resolution (180 x 180) and the second page size (A4).
        mPrintDPI = sPrintDPI.get(0);
        mPageConfig = sPageConfigs.get(1);
    }

    /**
     * 实现具体的针打打印。
     * 用于打印BITMAP，每个打印纸张尺寸以及DPI支持的它均支持，具体支持的尺寸和DPI参考驱动
     */
    public byte[] RemixBmpInLQ(
            long lX,
            long lY,
            Bitmap bitmap) {

        Log.d("StartDebug", "进入RemixBmpInLQ");

        byte[] printData = null;

        // Must come first: InnerRemixBmpInLQ reads mBWPixels, mBlankRow, mwidth and mheight set
        // here.
        analysisBitmap(bitmap);

        do {
            // InnerRemixBmpInLQ writes at mDwPos with no bounds checks, so this length must cover
            // every command it emits; a false return yields null.
            printData = new byte[outputSize(bitmap, lY)];
            if (!InnerRemixBmpInLQ(lX, lY, printData)) {
                printData = null;
            }
        } while (false);

        Log.d("StartDebug", "退出RemixBmpInLQ");

        return printData;
    }

    @Override
    public byte[] RemixBmpIn(long lX, long lY, Bitmap bitmap, Point PrintDPI, PageConfig pageConfig) {
        // The base call runs first; the bitmap is then encoded with whatever threshold is current.
        super.RemixBmpIn(lX, lY, bitmap, PrintDPI, pageConfig);

        return RemixBmpInLQ(lX, lY, bitmap);
    }


    @Override
    public byte[] RemixBmpIn(long lX, long lY, Bitmap bitmap, Point PrintDPI, PageConfig pageConfig, int thresold) {
        super.RemixBmpIn(lX, lY, bitmap, PrintDPI, pageConfig);
        // Stored after the base call and before RemixBmpInLQ, so convertToBlackWhite uses this
        // threshold.
        mThreshold = thresold;

        return RemixBmpInLQ(lX, lY, bitmap);
    }


    /***
     * 预处理图像，
     * 1. 将图像预处理成黑白图像；
     * 2. 记录每行是否为白的信息；
     * @param bitmap
     */
    protected void analysisBitmap(Bitmap bitmap) {
        // The size is read after conversion, but conversion itself takes dimensions from the
        // bitmap directly.
        convertToBlackWhite(bitmap);
        mwidth = bitmap.getWidth();
        mheight = bitmap.getHeight();
    }

    /**
     * 返回当前支持的所有纸张类型
     *
     * @return
     */
    @Override
    public List<PageConfig> getAllPageSize() {
        // Returns the static list itself, so a caller that edits it changes the sizes for every
        // instance.
        return sPageConfigs;
    }

    /**
     * 返回当前支持的所有打印精度
     *
     * @return
     */
    @Override
    public List<Point> getAllPrintDPI() {
        return sPrintDPI;
    }

    /***
     * 将图片的数据按顺序转化为黑白对象数组。它本质上就是一个黑白矩阵，
     * 矩阵的宽度等于图像的宽度
     * @param bmp
     */
    public void convertToBlackWhite(Bitmap bmp) {

        Log.d("StartDebug", "进入convertToBlackWhite");

        int width = bmp.getWidth();
        int height = bmp.getHeight();

        // Row-major, width * height entries; the row extractors treat a value of 0 as a dot to
        // print.
        mBWPixels = DriverUtil.ConvertToBW(bmp, mThreshold);
        mBlankRow = DriverUtil.getBlankInfo(mBWPixels, width, height);

        Log.d("StartDebug", "退出convertToBlackWhite");
    }

    /**
     * 判断row是否为空行
     *
     * @param row
     * @return 空行返回true，有内容返回false。这里不做检测类型，只检查在图片范围内的，其他则按空行处理
     */
    protected boolean isBlankLine(long row) {
        // Rows at or past the height count as blank, which lets the blank-skip loop run off the
        // bottom and stop on its height check.
        if (row < mheight) {
            return mBlankRow[(int) row];
        }
        return true;
    }



    /***
     * 用于二进制数据的打印
     * @param row 从图片的第几行开始提取8行数据
     * @return 返回的二维数组，每列一个字节，表示从上至下8个点的数据，最高位为最上面的点；
     *         row超出图片高度时返回null
     */
    protected byte[][] get8Rows(long row) {
        byte[][] byteTable = null;
        // Null only when row is at or past the image height.
        if (row < mheight) {
            // One byte per image column, holding 8 stacked pixels.
            byteTable = new byte[mwidth][1];
            long offset = row + 8;
            // Clamped to the image bottom; in a short final band the unfilled low bits stay 0.
            if (offset > mheight) {
                offset = mheight;
            }
            byte tempH = 0;
            while (row < offset) {
                // The band's top row maps to bit 7; e.g. the third row (tempH 2) gives 0x80 >> 2 =
                // 0x20.
                byte tempByte = (byte) (0x80 >> (tempH & 0x7));
                for (long i = 0; i < mwidth; i++) {
                    // A pixel value of 0 sets the bit, so it prints as a dot.
                    if (mBWPixels[(int) (mwidth * row + i)] == 0x00) {
                        byteTable[(int) i][0] |= tempByte;
                    }
                }
                row++;
                tempH++;
            }
        }
        return byteTable;
    }

    /**
     * 用于二进制数据的打印
     *
     * @param row 从图片的第几行开始提取24排数据  1排代表从上至下24个点的数据
     * @return 返回的二维数组,依次为0,1,2.
     * 0000000...:  表示从上至下24个点的数据。其中的每一行的数据代表某一个点的 7,6,5,4,3,2,1,0
     */
    protected byte[][] get24Rows(long row) {
        byte[][] byteTable = null;
        if (row < mheight) {
            // Three bytes per column, 24 stacked pixels, top rows in byte 0.
            byteTable = new byte[mwidth][3];
            long offset = row + 24;
            if (offset > mheight) {
                offset = mheight;
            }
            byte tempH = 0;
            while (row < offset) {
                byte tempByte = (byte) (0x80 >> (tempH & 0x7));
                for (long i = 0; i < mwidth; i++) {
                    if (mBWPixels[(int) (mwidth * row + i)] == 0x00) {
                        // tempH >> 3 picks the byte and tempH & 7 the bit; e.g. band row 10 sets
                        // 0x20 in byte 1.
                        byteTable[(int) i][(tempH >> 3)] |= tempByte;
                    }
                }
                row++;
                tempH++;
            }
        }
        return byteTable;
    }

    /**
     * 用于二进制数据的打印
     *
     * @param row 从图片的第几行开始提取48排数据  1排代表从上至下48个点的数据
     * @return 返回的二维数组,依次为0,1,2,3,4,5。
     * <p/>
     * 0000000...:  表示从上至下48个点的数据。其中的每一行的数据代表某一个点的 7,6,5,4,3,2,1,0
     */
    protected byte[][] get48Rows(long row) {
        byte[][] byteTable = null;
        if (row < mheight) {
            // Six bytes per column; e.g. band row 47 sets 0x01 in byte 5.
            byteTable = new byte[mwidth][6];
            long offset = row + 48;
            if (offset > mheight) {
                offset = mheight;
            }
            byte tempH = 0;
            while (row < offset) {
                byte tempByte = (byte) (0x80 >> (tempH & 0x7));
                for (long i = 0; i < mwidth; i++) {
                    if (mBWPixels[(int) (mwidth * row + i)] == 0x00) {
                        byteTable[(int) i][(tempH >> 3)] |= tempByte;
                    }
                }
                row++;
                tempH++;
            }
        }
        return byteTable;
    }

    /***
     * 获取图片宽度
     * @return
     */
    protected int getMwidth() {
        return mwidth;
    }

    /***
     * 获取图片高度
     * @return
     */
    protected int getMheight() {
        return mheight;
    }

    protected boolean InnerRemixBmpInLQ(
            long lX,
            long lY,
            byte[] szOutputData) {

        Log.d("StartDebug", "进入InnerRemixBmpInLQ");

        boolean bRet = false;

        long lXinPix = 0;
        long lYinPix = 0;

        // Every writer below advances this shared position, so it must start at 0 for each page.
        mDwPos = 0;
        do {
            lYinPix = 0;
            int icounts = 0;

            // Must run before the band loop: it fixes mPickPointPerCol and ESCM from the current
            // resolution.
            setEscMByDPI();

            // 复位打印机，防止出现乱码
            szOutputData[(int) mDwPos + 0] = 0x1B; //ESC
            szOutputData[(int) mDwPos + 1] = 0x40; //@
            mDwPos += 2; //到现在为止。一共就2各字节   

            // 设置行间距 (ESC 2)
            szOutputData[(int) mDwPos + 0] = 0x1B;// ESC
            szOutputData[(int) mDwPos + 1] = 0x32;// 2
            mDwPos += 2;

            // 设置页长（行数）
            szOutputData[(int) mDwPos + 0] = 0x1B; //ESC
            szOutputData[(int) mDwPos + 1] = 0x43; //C
            // The page height is handled as millimetres: /25.4 gives inches, *6 gives lines at 6
            // per inch; e.g. 297 gives 70.15, stored as 70.
            long lPageHeight = mPageConfig.getPageSize().y;
            byte bLines = (byte) (lPageHeight / 25.4 * 6);
            szOutputData[(int) mDwPos + 2] = bLines; // 页高
            mDwPos += 3; //此时，szOutputData中有7个字节

            // 向下走的步长,以180dpi为分辨率步进
            lYinPix = Math.abs(lY) * 180 / 254;//以vDPI作为y轴
            // |lY| * 180 / 254 converts tenths of a millimetre to 1/180-inch steps, and one feed
            // command carries at most 255. E.g. lY = 1000 gives 708, so two feeds of 255 and one
            // of 198.
            icounts = (int) (lYinPix) / 255;
            // A positive lY feeds forward with ESC J; a negative lY feeds in reverse with ESC j,
            // chunked the same way.
            if (lY > 0) {

                for (int i = 0; i < icounts; i++) {
                    szOutputData[(int) mDwPos + 0] = 0x0D; //换行
                    szOutputData[(int) mDwPos + 1] = 0x1B; //ESC
                    szOutputData[(int) mDwPos + 2] = 0x4A; //J
                    szOutputData[(int) mDwPos + 3] = (byte) 0xFF; //255
                    mDwPos += 4;
                }

                // Remainder after the full 255 chunks; a zero remainder emits nothing.
                lYinPix = lYinPix % 255;
                if ((lYinPix > 0) || (lYinPix < 0)) {
                    szOutputData[(int) mDwPos + 0] = 0x0D; //换行
                    szOutputData[(int) mDwPos + 1] = 0x1B; //ESC
                    szOutputData[(int) mDwPos + 2] = 0x4A; //J
                    szOutputData[(int) mDwPos + 3] = (byte) lYinPix; //最后再设置一下
                    mDwPos += 4;
                }
            } else {
                for (int i = 0; i < icounts; i++) {
                    szOutputData[(int) mDwPos + 0] = 0x0D; //换行
                    szOutputData[(int) mDwPos + 1] = 0x1B; //ESC
                    szOutputData[(int) mDwPos + 2] = 0x6A; //j
                    szOutputData[(int) mDwPos + 3] = (byte) 0xFF;
                    mDwPos += 4;
                }
                lYinPix = lYinPix % 255;
                if ((lYinPix > 0) || (lYinPix < 0)) {
                    szOutputData[(int) mDwPos + 0] = 0x0D; //换行
                    szOutputData[(int) mDwPos + 1] = 0x1B; //ESC
                    szOutputData[(int) mDwPos + 2] = 0x6A; //j
                    szOutputData[(int) mDwPos + 3] = (byte) lYinPix; //最后再设置一下
                    mDwPos += 4;
                }
            }
            //====================以上是初始化操作=====================

            long height = getMheight();
            // lXinPix below is lX at 60 per inch for ESC $; e.g. lX = 100 gives 6000 / 254 = 23,
            // so nL 23 and nH 0.
            int bSkipLines = 0;
            byte[][] DataBlock = null;
            long ht = 0;

            // 横向移动步长 - 以1/60英寸为单位
            lXinPix = (lX * 60 / 254);

            // Turns a count of blank image rows into 1/180-inch feed steps: 8 rows per column
            // means 60 dpi vertically (3 steps a row), and 48 means 360 dpi (half a step).
            float skipBlankLineFactor = 1;
            switch (mPickPointPerCol) {
                case 8:
                    skipBlankLineFactor = 3;
                    break;
                case 48:
                    skipBlankLineFactor = 0.5f;
                    break;
                case 24:
                default:
                    break;
            }

            // 根据横向精度计算空白列的缩放系数
            float skipBlankRowFactor = 1;
            // Equals 180 divided by the horizontal dpi, scaling blank columns to 180 per inch;
            // e.g. 120 dpi with 10 blank columns gives 15. An unlisted dpi keeps 1.
            switch (mPrintDPI.x) {
                case 60:
                    skipBlankRowFactor = 3;
                    break;
                case 80:
                    skipBlankRowFactor = 2.25f;
                    break;
                case 90:
                    skipBlankRowFactor = 2;
                    break;
                case 120:
                    skipBlankRowFactor = 1.5f;
                    break;
                case 180:
                    skipBlankRowFactor = 1;
                    break;
                case 240:
                    skipBlankRowFactor = 0.75f;
                    break;
                case 360:
                    skipBlankRowFactor = 0.5f;
                    break;
                default:
                    break;
            }

            // Each pass feeds past a run of blank rows, then prints one band from the first
            // non-blank row. Bands are therefore not aligned to band-height multiples and may
            // contain blank rows.
            while (ht < height) {
                bSkipLines = 0;

                // isBlankLine returns true past the bottom, so the ht < height test is what stops
                // this loop there.
                while (isBlankLine(ht) && (ht < height)) {
                    ht++;
                    bSkipLines++;
                }

                if (bSkipLines > 0) {
                    // E.g. in 8-row mode, 100 blank rows give 300 steps: one ESC J 255 and one ESC
                    // J 45.
                    int iSkipYpos = (int) (bSkipLines * skipBlankLineFactor);
                    int iSkipCounts = iSkipYpos / 255;
                    for (int i = 0; i < iSkipCounts; i++) {
                        szOutputData[(int) mDwPos + 0] = 0x0D; //换行
                        szOutputData[(int) mDwPos + 1] = 0x1B; //ESC
                        szOutputData[(int) mDwPos + 2] = 0x4A; //J
                        szOutputData[(int) mDwPos + 3] = (byte) 0xFF;
                        mDwPos += 4;
                    }
                    iSkipYpos = iSkipYpos % 255;
                    if ((iSkipYpos > 0) || (iSkipYpos < 0)) {
                        szOutputData[(int) mDwPos + 0] = 0x0D; //换行
                        szOutputData[(int) mDwPos + 1] = 0x1B; //ESC
                        szOutputData[(int) mDwPos + 2] = 0x4A; //J
                        szOutputData[(int) mDwPos + 3] = (byte) iSkipYpos; //最后再设置一下
                        mDwPos += 4;
                    }
                }
                // Only blank rows remained, so the page ends without another band.
                if (ht >= height) break;

                // 如果当前行有数据，打印之
                if (lXinPix > 0) {
                    szOutputData[(int) mDwPos + 0] = 0x1B; //ESC
                    szOutputData[(int) mDwPos + 1] = 0x24; //$
                    szOutputData[(int) mDwPos + 2] = (byte) (lXinPix % 256); // nL,nH
                    szOutputData[(int) mDwPos + 3] = (byte) (lXinPix / 256);
                    mDwPos += 4;
                }

                // 按每列点数提取并输出图像数据
                if (mPickPointPerCol == 8) {
                    DataBlock = get8Rows(ht);
                    // Null happens only when ht is at or past the image height; returning false
                    // makes RemixBmpInLQ return null.
                    if (DataBlock == null) return false;
                    // Advances a full band even when the band was clamped at the bottom; the loop
                    // condition then ends encoding.
                    ht += 8;
                    eightPointPerCol(DataBlock,
                            szOutputData,
                            skipBlankRowFactor);

                } else if (mPickPointPerCol == 24) {
                    DataBlock = get24Rows(ht);
                    if (DataBlock == null) return false;
                    ht += 24;
                    twentyfourPointPerCol(DataBlock,
                            szOutputData,
                            skipBlankRowFactor);
                } else if (mPickPointPerCol == 48) {
                    DataBlock = get48Rows(ht);
                    if (DataBlock == null) return false;
                    ht += 48;
                    fortyeightPointPerCol(DataBlock,
                            szOutputData,
                            skipBlankRowFactor);
                }
            }
            // 换页符
            szOutputData[(int) mDwPos + 0] = 0x0C;
            // Form feed ejects the page. Buffer bytes beyond mDwPos stay zero as allocated and are
            // still returned.
            mDwPos += 1;

            bRet = true;
        } while (false);

        Log.d("StartDebug", "退出InnerRemixBmpInLQ");

        return bRet;
    }

    /***
     * 根据支持的打印精度输出不同的CMD。
     */
    protected void setEscMByDPI() {

        // Maps each resolution pair to the ESC * m value and the rows per column: vertical 60 uses
        // 8, 180 uses 24 and 360 uses 48. An unmatched pair keeps the previous values, which start
        // as 0x27 and 24.
        if (mPrintDPI.x == 60 && mPrintDPI.y == 60) {
            ESCM = 0x00;
            mPickPointPerCol = 8;

        } else if (mPrintDPI.x == 120 && mPrintDPI.y == 60) {
            ESCM = 0x01;
            mPickPointPerCol = 8;

        } else if (mPrintDPI.x == 240 && mPrintDPI.y == 60) {
            ESCM = 0x03;
            mPickPointPerCol = 8;

        } else if (mPrintDPI.x == 80 && mPrintDPI.y == 60) {
            ESCM = 0x04;
            mPickPointPerCol = 8;

        } else if (mPrintDPI.x == 90 && mPrintDPI.y == 60) {
            ESCM = 0x06;
            mPickPointPerCol = 8;

        } else if (mPrintDPI.x == 60 && mPrintDPI.y == 180) {
            ESCM = 0x20;
            mPickPointPerCol = 24;

        } else if (mPrintDPI.x == 120 && mPrintDPI.y == 180) {
            ESCM = 0x21;
            mPickPointPerCol = 24;

        } else if (mPrintDPI.x == 90 && mPrintDPI.y == 180) {
            ESCM = 0x26;
            mPickPointPerCol = 24;

        } else if (mPrintDPI.x == 180 && mPrintDPI.y == 180) {
            ESCM = 0x27;
            mPickPointPerCol = 24;

        } else if (mPrintDPI.x == 360 && mPrintDPI.y == 180) {
            ESCM = 0x28;
            mPickPointPerCol = 24;
        } else if (mPrintDPI.x == 180 && mPrintDPI.y == 360) {
            ESCM = 0x47;
            mPickPointPerCol = 48;

        } else if (mPrintDPI.x == 360 && mPrintDPI.y == 360) {
            ESCM = 0x48;
            mPickPointPerCol = 48;
        }
    }


    /***
     * 每一列为8个点的位图数据。每次循环处理一个数据段，一个数据段指一个连续的无空白段。
     * @param szDataBlock   - 需要打印的位图数据
     * @param szOutputData -  输出数据
     */
    private void eightPointPerCol(
            byte[][] szDataBlock,
            byte[] szOutputData,
            float skipRowBlankLineFactor) {
        long iDataCols = 0;
        long iBlankCols = 0;

        long wt = 0;													//当前宽度
        long width = getMwidth();

        //开始提取数据，向打印机输出数据
        while (wt < width) {										//宽度是横向扫描的宽度，就是图片的横向宽度
            //执行这个循环用来计算空白宽度，
            while (wt < width && szDataBlock[(int) wt][0] == 0) {
                wt++;
                iBlankCols++;
            }

            // The blank run is scaled and truncated to an int; e.g. at 80 dpi, 3 blank columns
            // give 6.75, sent as 6.
            iBlankCols = (int) (iBlankCols * skipRowBlankLineFactor);
            // 在开始进行打印前，先进行一次空格移动,修改iBlankCols的值
            if (iBlankCols > 0) {
                // ESC \ moves the head by nL + 256 * nH; e.g. 300 gives nL 44 and nH 1.
                szOutputData[(int) mDwPos + 0] = 0x1B; //ESC
                szOutputData[(int) mDwPos + 1] = 0x5C; //\
                szOutputData[(int) mDwPos + 2] = (byte) (iBlankCols % 256);   //iBlankCols计算空白长度。
                szOutputData[(int) mDwPos + 3] = (byte) (iBlankCols / 256);
                mDwPos += 4;
            }
            iBlankCols = 0; 	//为后续变量复用做准备


            // Trailing blank columns still emit their move before this exit.
            if (wt >= width) {
                break;
            }

            // 统计连续有数据的列数
            while (wt < width && szDataBlock[(int) wt][0] != 0) {
                wt++;
                iDataCols++;
            }

			/**
			 * 打印数据命令
			 *  ESC * m nl nh [d1...dk]
			 *  m  : ESCM，由打印精度决定
			 *  nl : 数据列数 % 256
			 *  nh : 数据列数 / 256
			 *  每列一个字节，每个字节有八个像素
			 */

            szOutputData[(int) mDwPos + 0] = 0x1B; //ESC
            // The column count is split low/high; e.g. 300 columns give nL 44 and nH 1, followed
            // by 300 data bytes.
            szOutputData[(int) mDwPos + 1] = 0x2A; //*
            //mm
            szOutputData[(int) mDwPos + 2] = ESCM;
            //nl                                 //打印的数据个数 
            szOutputData[(int) mDwPos + 3] = (byte) (iDataCols % 256);
            //nh
            szOutputData[(int) mDwPos + 4] = (byte) (iDataCols / 256);
            mDwPos += 5;

			/* 需要打印矩形点阵图片，因此，这里依次将数据送入到打印机*/
            for (int m = 0; m < iDataCols; m++) {
                // 依次填输出缓冲
                szOutputData[(int) mDwPos + 0] = szDataBlock[(int) (wt - iDataCols + m)][0];
                // wt is already past the run, so wt - iDataCols is the run's first column.
                mDwPos++;
            }

            iDataCols = 0; //重复利用前面的变量，进行下一个数据段操作；
        }

        // Each band spans 24/180 inch in every mode: 8 rows at 60 dpi, 24 at 180 or 48 at 360. The
        // same feed of 24 ends all three writers.
        int bSkipLines = 24;
        // 脱离连续矩阵区域
        szOutputData[(int) mDwPos + 0] = 0x0D; //换行
        szOutputData[(int) mDwPos + 1] = 0x1B; //ESC
        szOutputData[(int) mDwPos + 2] = 0x4A; //J
        szOutputData[(int) mDwPos + 3] = (byte) bSkipLines; //最后再设置一下
        mDwPos += 4;
    }

    /**
     * Works like eightPointPerCol, but each column carries three bytes and counts as blank only
     * when all three are 0.
     */
    private void twentyfourPointPerCol(
            byte[][] szDataBlock,
            byte[] szOutputData,
            float skipRowBlankLineFactor) {
        long iDataCols = 0;
        long iBlankCols = 0;

        long wt = 0;											//当前宽度
        long width = getMwidth();

        while (wt < width) {
            // OR-ing the three bytes tests whether any of the 24 pixels in the column is set.
            while (wt < width && (szDataBlock[(int) wt][0] | szDataBlock[(int) wt][1] | szDataBlock[(int) wt][2]) == 0) {
                wt++;
                iBlankCols++;
            }

            iBlankCols = (int) (iBlankCols * skipRowBlankLineFactor);
            // 在开始进行打印前，先进行一次空格移动
            if (iBlankCols > 0) {
                szOutputData[(int) mDwPos + 0] = 0x1B; //ESC
                szOutputData[(int) mDwPos + 1] = 0x5C; //\
                szOutputData[(int) mDwPos + 2] = (byte) (iBlankCols % 256);
                szOutputData[(int) mDwPos + 3] = (byte) (iBlankCols / 256);
                mDwPos += 4;
            }
            iBlankCols = 0;

            if (wt >= width) {
                break;
            }
            while (wt < width && (szDataBlock[(int) wt][0] | szDataBlock[(int) wt][1] | szDataBlock[(int) wt][2]) != 0) {
                wt++;
                iDataCols++;
            }


			/* ESC * m nl nh [d1...dk] 
			 * 输出一段连续的数据列，每列3个字节，每个字节有八个像素
			*/
            szOutputData[(int) mDwPos + 0] = 0x1B; //ESC
            szOutputData[(int) mDwPos + 1] = 0x2A; //*
            //mm
            szOutputData[(int) mDwPos + 2] = ESCM;
            //nl
            szOutputData[(int) mDwPos + 3] = (byte) (iDataCols % 256);
            //nh
            szOutputData[(int) mDwPos + 4] = (byte) (iDataCols / 256);
            mDwPos += 5;

            // [d1...dk] 重要数据
            for (int m = 0; m < iDataCols; m++) {
                // The top 8 rows go first, then the middle and bottom bytes, matching the order
                // from get24Rows.
                szOutputData[(int) mDwPos + 0] = szDataBlock[(int) (wt - iDataCols + m)][0];
                szOutputData[(int) mDwPos + 1] = szDataBlock[(int) (wt - iDataCols + m)][1];
                szOutputData[(int) mDwPos + 2] = szDataBlock[(int) (wt - iDataCols + m)][2];
                mDwPos += 3;
            }
            iDataCols = 0;
        }

        // 24 rows at 180 dpi are exactly 24/180 inch, so the feed lands on the next unprinted row.
        int bSkipLines = 24;
        // 脱离连续矩阵区域
        szOutputData[(int) mDwPos + 0] = 0x0D; //换行
        szOutputData[(int) mDwPos + 1] = 0x1B; //ESC
        szOutputData[(int) mDwPos + 2] = 0x4A; //J
        szOutputData[(int) mDwPos + 3] = (byte) bSkipLines; //最后再设置一下
        mDwPos += 4;
    }

    /**
     * Same scheme with six bytes per column for 48-row bands.
     */
    private void fortyeightPointPerCol(
            byte[][] szDataBlock,
            byte[] szOutputData,
            float skipRowBlankLineFactor) {

        long iDataCols = 0;
        long iBlankCols = 0;

        long wt = 0;												// 当前宽度
        long width = getMwidth();

        while (wt < width) {
            // A column is blank only when all six bytes are 0.
            while (wt < width && (szDataBlock[(int) wt][0] | szDataBlock[(int) wt][1] | szDataBlock[(int) wt][2] | szDataBlock[(int) wt][3] | szDataBlock[(int) wt][4] | szDataBlock[(int) wt][5]) == 0) {
                wt++;
                iBlankCols++;
            }

            iBlankCols = (int) (iBlankCols * skipRowBlankLineFactor);
            // 在开始进行打印前，先进行一次空格移动,修改iBlankCols的值
            if (iBlankCols > 0) {
                szOutputData[(int) mDwPos + 0] = 0x1B; //ESC
                szOutputData[(int) mDwPos + 1] = 0x5C; //\
                szOutputData[(int) mDwPos + 2] = (byte) (iBlankCols % 256);
                szOutputData[(int) mDwPos + 3] = (byte) (iBlankCols / 256);
                mDwPos += 4;
            }
            iBlankCols = 0;

            if (wt >= width) {
                break;
            }
            while (wt < width && (szDataBlock[(int) wt][0] | szDataBlock[(int) wt][1] | szDataBlock[(int) wt][2] | szDataBlock[(int) wt][3] | szDataBlock[(int) wt][4] | szDataBlock[(int) wt][5]) != 0) {
                wt++;
                iDataCols++;
            }

			/* ESC * m nl nh [d1...dk] 
			 * 输出一段连续的数据列，每列6个字节，每个字节有八个像素
			*/
            szOutputData[(int) mDwPos + 0] = 0x1B; //ESC
            szOutputData[(int) mDwPos + 1] = 0x2A; //*
            //mm
            szOutputData[(int) mDwPos + 2] = ESCM;
            //nl
            szOutputData[(int) mDwPos + 3] = (byte) (iDataCols % 256);
            //nh
            szOutputData[(int) mDwPos + 4] = (byte) (iDataCols / 256);
            mDwPos += 5;

            // 重要数据，输出缓冲
            for (int m = 0; m < iDataCols; m++) {
                // Bytes are sent top to bottom, six per column, in get48Rows order.
                szOutputData[(int) mDwPos + 0] = szDataBlock[(int) (wt - iDataCols + m)][0];
                szOutputData[(int) mDwPos + 1] = szDataBlock[(int) (wt - iDataCols + m)][1];
                szOutputData[(int) mDwPos + 2] = szDataBlock[(int) (wt - iDataCols + m)][2];
                szOutputData[(int) mDwPos + 3] = szDataBlock[(int) (wt - iDataCols + m)][3];
                szOutputData[(int) mDwPos + 4] = szDataBlock[(int) (wt - iDataCols + m)][4];
                szOutputData[(int) mDwPos + 5] = szDataBlock[(int) (wt - iDataCols + m)][5];
                mDwPos += 6;
            }
            iDataCols = 0;
        }

        int bSkipLines = 24;
        // 脱离连续矩阵区域
        szOutputData[(int) mDwPos + 0] = 0x0D; //换行
        szOutputData[(int) mDwPos + 1] = 0x1B; //ESC
        szOutputData[(int) mDwPos + 2] = 0x4A; //J
        // 48 rows at 360 dpi also equal 24/180 inch.
        szOutputData[(int) mDwPos + 3] = (byte) bSkipLines; //最后再设置一下
        mDwPos += 4;
    }
}
