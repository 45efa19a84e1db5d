/*
 * Turns an Android bitmap into a byte stream of ESC-style dot-matrix printer commands for one
 * page. A RemixBmpIn call first runs the base-class setup. RemixBmpInLQ then thresholds the bitmap
 * into mBWPixels and per-row blank flags and sizes the output with outputSize. InnerRemixBmpInLQ
 * walks the image in 24-row bands, packing each column into three bytes and replacing blank rows
 * and blank column runs with positioning commands, all written at the shared cursor mDwPos. The
 * instance fields hold the state of the current bitmap, so one instance handles one bitmap at a
 * time.
 */
package cn.com.quadarix.driver;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class JOLIDriver extends AbsDriver {

	/**
	 * Shared by every instance and returned as-is by getAllPageSize, so changes made through that
	 * list reach all drivers of this class; the order matters because the constructor picks index
	 * 1.
	 */
	public static List<PageConfig> sPageConfigs = new ArrayList<PageConfig>();
	/**
	 * Only 180x180 is offered, which setEscMByDPI maps to 24 dots per column.
	 */
	public static List<Point> sPrintDPI = new ArrayList<Point>();

	private int[] mBWPixels = null;// 将数据转化为黑白像素点
	/**
	 * One flag per bitmap row, filled from mBWPixels by DriverUtil.getBlankInfo and read through
	 * isBlankLine.
	 */
	private boolean[] mBlankRow = null;
	private int mwidth = 0;
	private int mheight = 0;
	/**
	 * Dots per printed band, set by setEscMByDPI to 8, 24 or 48 from the vertical DPI; a DPI that
	 * matches no case keeps the previous value.
	 */
	private int mPickPointPerCol = 24;

	/**
	 * Density code chosen by setEscMByDPI; the initial 0x27 is the value that method assigns for
	 * 180x180.
	 */
	private byte ESCM = 0x27;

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

	/**
	 * Defaults to the first DPI (180x180) and to the second page entry, A4, in the order the
	 * static block adds them.
	 */
	public JOLIDriver() {
		mPrintDPI = sPrintDPI.get(0);
		mPageConfig = sPageConfigs.get(1);
	}

	/**
	 * Order matters: analysisBitmap must run first because InnerRemixBmpInLQ reads mBWPixels,
	 * mBlankRow, mwidth and mheight, and the buffer is sized by outputSize with the same ly
	 * offset.
	 */
	public byte[] RemixBmpInLQ(long lx, long ly, Bitmap bitmap) {
		Log.d("StartDebug", " 进入RemixBmpInLQ");
		byte[] printData = null;
		analysisBitmap(bitmap);
		printData = new byte[outputSize(bitmap, ly)];
		if (!InnerRemixBmpInLQ(lx, ly, printData)) {
			printData = null;
		}
		Log.d("StartDebug", " 退出RemixBmpInLQ");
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
		// mThreshold is set before RemixBmpInLQ runs, because convertToBlackWhite passes it to
		// DriverUtil.ConvertToBW.
		mThreshold = thresold;
		return RemixBmpInLQ(lx, ly, bitmap);
	}

	protected void analysisBitmap(Bitmap bitmap) {
		convertToBlackWhite(bitmap);
		// Conversion reads the bitmap size itself; mwidth and mheight are cached afterwards for
		// the row-packing helpers and isBlankLine.
		mwidth = bitmap.getWidth();
		mheight = bitmap.getHeight();
	}

	// 转黑白色，0 表示黑色
	public void convertToBlackWhite(Bitmap bmp) {
		Log.d("StartDebug", "进入convertToBlackWhite");
		int width = bmp.getWidth(); // 获取位图的宽
		int height = bmp.getHeight(); // 获取位图的高
		// The result is read row-major by the get*Rows helpers (index = row * width + column),
		// with 0 treated as a black dot.
		mBWPixels = DriverUtil.ConvertToBW(bmp, mThreshold);
		mBlankRow = DriverUtil.getBlankInfo(mBWPixels, width, height);
		Log.d("StartDebug", "退出convertToBlackWhite");
	}

	@Override
	public List<PageConfig> getAllPageSize() {
		return sPageConfigs;
	}

	@Override
	public List<Point> getAllPrintDPI() {
		return sPrintDPI;
	}

	protected boolean isBlankLine(long row) {
		// Rows at or past the bitmap height count as blank, so callers may ask beyond the image
		// without an index error.
		if (row < mheight)
			return mBlankRow[(int) row];
		else
			return true;
	}

	/**
	 * Packs up to 8 rows starting at row into one byte per column, with the top row in the most
	 * significant bit (0x80). A short final band leaves the low bits zero, and the method returns
	 * null when row is at or past the height.
	 */
	protected byte[][] get8Rows(long row) {
		byte[][] byteTable = null;
		if (row < mheight) {
			byteTable = new byte[mwidth][1];
			long index = 0;
			long ht = row + 8;
			if (ht > mheight)
				ht = mheight;

			byte tempH = 0;
			while (row < ht) {
				byte tempByte = (byte) (0x80 >> (tempH & 0x07));
				index = mwidth * row;
				for (long i = 0; i < mwidth; i++) {
					if (mBWPixels[(int) (index + i)] == 0) {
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
	 * Packs up to 24 rows into three bytes per column. Row k of the band goes to byte k >> 3 with
	 * bit 0x01 << (k & 7), so the lowest bit comes first: k = 10 sets 0x04 in byte 1. Rows past
	 * the image stay zero, and the method returns null when row is out of range.
	 */
	protected byte[][] get24Rows(long row) {
		byte[][] byteTable = null;
		if (row < mheight) {
			byteTable = new byte[mwidth][3];
			long index = 0;
			long ht = row + 24;
			if (ht > mheight)
				ht = mheight;

			byte tempH = 0;
			while (row < ht) {
				byte tempByte = (byte) (0x01 << (tempH & 0x07));
				index = mwidth * row;
				for (long i = 0; i < mwidth; i++) {
					if (mBWPixels[(int) (index + i)] == 0) {
						byteTable[(int) i][tempH >> 3] |= tempByte;
					}
				}
				row++;
				tempH++;
			}
		}
		return byteTable;
	}

	/**
	 * Works like get24Rows over 48 rows and six bytes per column, but with the most significant
	 * bit first: k = 10 sets 0x20 in byte 1.
	 */
	protected byte[][] get48Rows(long row) {
		byte[][] byteTable = null;
		if (row < mheight) {
			byteTable = new byte[mwidth][6];
			long index = 0;
			long ht = row + 48;
			if (ht > mheight)
				ht = mheight;

			byte tempH = 0;
			while (row < ht) {
				byte tempByte = (byte) (0x80 >> (tempH & 0x07));
				index = mwidth * row;

				for (long i = 0; i < mwidth; i++) {
					if (mBWPixels[(int) (index + i)] == 0) {
						byteTable[(int) i][tempH >> 3] |= tempByte;
					}
				}
				row++;
				tempH++;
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

	// 24-pin
	protected boolean InnerRemixBmpInLQ(long lX, long lY, byte[] szOutputData) {
		Log.d("StartDebug", " 进入InnerRemixBmpInLQ");
		boolean bRet = false;
		// mDwPos is the shared write cursor and restarts at zero for each page. szOutputData must
		// already be large enough, because none of the writes here check its length.
		mDwPos = 0;

		long lYinPix = 0;// 当前打印行的纵向位置
		int icounts = 0;

		setEscMByDPI();

		// Scaled by 240/254, so lY = 254 gives 240; results under 70 are raised to 70, so lY = 50
		// (which scales to 47) starts at 70.
		lYinPix = lY * 240 / 254;

		if (lYinPix < 70)
			lYinPix = 70;

		// 回车并设置起始纵向位置，位置按十进制各位数字发送
		szOutputData[(int) mDwPos + 0] = (byte) 0xd;
		szOutputData[(int) mDwPos + 1] = 0x1b;
		szOutputData[(int) mDwPos + 2] = 0x2f;
		szOutputData[(int) mDwPos + 3] = (byte) '1';
		// Each digit is sent as a raw value from 0 to 9, not as an ASCII character: 70 becomes 0,
		// 0, 7, 0.
		szOutputData[(int) mDwPos + 4] = (byte) (lYinPix / 1000);
		szOutputData[(int) mDwPos + 5] = (byte) (lYinPix / 100 % 10);
		szOutputData[(int) mDwPos + 6] = (byte) (lYinPix / 10 % 10);
		szOutputData[(int) mDwPos + 7] = (byte) (lYinPix % 10);
		mDwPos += 8;

		long height = mheight;
		int bSkipLines = 0;
		byte[][] b3DataBlock = null;
		long lTemp = 0;

		// Scaled by 120/254, so lX = 254 gives 120, which is sent as the raw digits 1, 2, 0 before
		// every band when positive.
		long lXinPix = lX * 120 / 254;

		float skipBlankLineFactor = 1;
		float skipBlankRowFactor = 1;
		boolean bSetImageModel = false;
		// Each pass skips a run of blank rows and then prints one 24-row band starting at the
		// first non-blank row.
		while (lTemp < height) {
			bSkipLines = 0;
			// 跳过空白行，找到第一行非空白行
			while (isBlankLine(lTemp) == true && lTemp < height) {
				lTemp++;
				bSkipLines++;
			}

			// Skipped rows convert to vertical units at 240/180 per run, truncated: 9 blank rows
			// add 12. The skip loop above stops at the image end only through its lTemp < height
			// test, since isBlankLine reports rows past the end as blank.
			if (bSkipLines > 0) {
				int iSkipYpos = bSkipLines * 240 / 180;
				lYinPix += iSkipYpos;

				// 回车并设置新的纵向位置
				szOutputData[(int) mDwPos + 0] = 13;
				szOutputData[(int) mDwPos + 1] = 0x1b;
				szOutputData[(int) mDwPos + 2] = 0x2f;
				szOutputData[(int) mDwPos + 3] = (byte) '1';
				szOutputData[(int) mDwPos + 4] = (byte) (lYinPix / 1000);
				szOutputData[(int) mDwPos + 5] = (byte) (lYinPix / 100 % 10);
				szOutputData[(int) mDwPos + 6] = (byte) (lYinPix / 10 % 10);
				szOutputData[(int) mDwPos + 7] = (byte) (lYinPix % 10);
				mDwPos += 8;
			}

			// The remaining rows were all blank, so no band is printed and the page trailer
			// follows.
			if (lTemp >= height)
				break;

			// 设置图片左边距
			if (lXinPix > 0) {
				szOutputData[(int) mDwPos + 0] = 0x1b;
				szOutputData[(int) mDwPos + 1] = 0x7c;
				szOutputData[(int) mDwPos + 2] = (byte) 'A';
				szOutputData[(int) mDwPos + 3] = (byte) (lXinPix / 100);
				szOutputData[(int) mDwPos + 4] = (byte) (lXinPix / 10 % 10);
				szOutputData[(int) mDwPos + 5] = (byte) (lXinPix % 10);
				mDwPos += 6;
			}

			// ESC '!' 71 '1' is sent once per page, before the first band.
			if (bSetImageModel == false) {
				// 设置点密度
				szOutputData[(int) mDwPos + 0] = 0x1B;
				szOutputData[(int) mDwPos + 1] = '!';
				szOutputData[(int) mDwPos + 2] = 71;
				szOutputData[(int) mDwPos + 3] = (byte) '1';
				mDwPos += 4;
				bSetImageModel = true;
			}

			if (mPickPointPerCol == 24) {
			}
			if (mPickPointPerCol == 24) {
				// The band may reach past the image; get24Rows leaves those rows zero, and lTemp
				// can then exceed height, which ends the outer loop.
				b3DataBlock = get24Rows(lTemp);
				lTemp += 24;

				// Each band opens with the same six bytes: ESC '1' 'A' '0' '0' '0'.
				szOutputData[(int) mDwPos + 0] = 0x1B;
				szOutputData[(int) mDwPos + 1] = '1';
				szOutputData[(int) mDwPos + 2] = 0x41;
				szOutputData[(int) mDwPos + 3] = '0';
				szOutputData[(int) mDwPos + 4] = '0';
				szOutputData[(int) mDwPos + 5] = '0';
				mDwPos += 6;

				int iBlankPos = 0;// 连续空白列数
				int iDataSize = 0;// 待发送的连续数据列数
				// A column counts as blank when all three of its bytes are zero; the inner loop
				// clears this flag at the first nonzero byte.
				boolean bBlankBlock = true;
				for (int x = 0; x < mwidth; x++) {
					for (int y = 0; y < 3; y++) {
						if (b3DataBlock[x][y] == 0) {
							bBlankBlock = true;
							continue;
						}
						// 遇到数据列：多个空白列用跳列指令，单个空白列按数据发送
						if (iBlankPos > 1) {
							// Example: five blank columns before data give ESC 'X' 0, 0, 5, with
							// the count sent as three raw digits.
							szOutputData[(int) mDwPos + 0] = 0x1B;
							szOutputData[(int) mDwPos + 1] = 'X';
							szOutputData[(int) mDwPos + 2] = (byte) (iBlankPos / 100);
							szOutputData[(int) mDwPos + 3] = (byte) (iBlankPos / 10 % 10);
							szOutputData[(int) mDwPos + 4] = (byte) (iBlankPos % 10);
							mDwPos += 5;
							iBlankPos = 0;
						} else if (iBlankPos == 1) {
							// A lone blank column is folded into the data run and later sent as
							// three zero bytes, because the run is read back as one contiguous
							// slice ending before the next blank column.
							iDataSize++;
							iBlankPos = 0;
						}
						iDataSize++;
						bBlankBlock = false;
						break;
					}

					if (bBlankBlock) {
						// 遇到空白列时发送之前累计的数据列，0x1B 需要重复一次
						if (iDataSize > 0) {
							// The run covers columns x - iDataSize through x - 1, including any
							// folded single blank column.
							for (int m = 0; m < iDataSize; m++) {
								for (int n = 0; n < 3; n++) {
									szOutputData[(int) mDwPos] = b3DataBlock[x - iDataSize + m][n];
									mDwPos += 1;
									if (b3DataBlock[x - iDataSize + m][n] == 0x1B) {
										szOutputData[(int) mDwPos] = 0x1B;
										mDwPos += 1;
									}
								}
							}
							iDataSize = 0;
							iBlankPos = 0;
						}
						// Blank columns at the end of a band are only counted and never sent.
						iBlankPos++;
					}
				}

				// 发送行末剩余的数据列
				if (iDataSize > 0) {
					// The last data run ends at the final column, so it starts at mwidth -
					// iDataSize.
					for (int m = 0; m < iDataSize; m++) {
						for (int n = 0; n < 3; n++) {
							szOutputData[(int) mDwPos] = b3DataBlock[mwidth - iDataSize + m][n];
							mDwPos += 1;
							if (b3DataBlock[mwidth - iDataSize + m][n] == 0x1B) {
								szOutputData[(int) mDwPos] = 0x1B;
								mDwPos += 1;
							}
						}
					}
				}

				// After each band ESC '2' is sent and the position advances by 32, which equals 24
				// rows at the same 240/180 scale used for skipped rows.
				szOutputData[(int) mDwPos + 0] = 27;
				szOutputData[(int) mDwPos + 1] = 0x32;
				mDwPos += 2;
				lYinPix += 32;
				// 回车并设置下一个block的纵向位置
				szOutputData[(int) mDwPos + 0] = 13;
				szOutputData[(int) mDwPos + 1] = 0x1b;
				szOutputData[(int) mDwPos + 2] = 0x2f;
				szOutputData[(int) mDwPos + 3] = '1';
				szOutputData[(int) mDwPos + 4] = (byte) (lYinPix / 1000);
				szOutputData[(int) mDwPos + 5] = (byte) (lYinPix / 100 % 10);
				szOutputData[(int) mDwPos + 6] = (byte) (lYinPix / 10 % 10);
				szOutputData[(int) mDwPos + 7] = (byte) (lYinPix % 10);
				mDwPos += 8;
			}
		}

		// Page trailer: ESC '|' 'A' followed by the ASCII characters '000', then a form feed (12).
		szOutputData[(int) mDwPos + 0] = 27;
		szOutputData[(int) mDwPos + 1] = 124;
		szOutputData[(int) mDwPos + 2] = 65;
		szOutputData[(int) mDwPos + 3] = 48;
		szOutputData[(int) mDwPos + 4] = 48;
		szOutputData[(int) mDwPos + 5] = 48;
		mDwPos += 6;

		// 换页
		szOutputData[(int) mDwPos + 0] = 12;
		mDwPos += 1;

		bRet = true;
		Log.d("StartDebug", " 退出InnerRemixBmpInLQ");
		return bRet;
	}

	/**
	 * Maps the DPI pair to a density code and band height: a vertical DPI of 60 gives 8 dots, 180
	 * gives 24 and 360 gives 48. For example, 180x180 gives 0x27 and 24. Pairs not listed leave
	 * ESCM and mPickPointPerCol unchanged.
	 */
	protected void setEscMByDPI() {
		if (mPrintDPI.x == 60 && mPrintDPI.y == 60) {
			ESCM = 0;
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

	/**
	 * Writes one 24-dot band as alternating runs of blank and data columns, doubling each 0x1B
	 * data byte. Blank runs are scaled by skipRowBlankLineFactor and truncated, so 5 columns at
	 * 0.5 become 2. A run of exactly 1 is merged into the next data run, and a blank run at the
	 * end of the band is still sent as ESC 'X'.
	 */
	private void twentyfourPointPerCol(byte[][] DataBlock, byte[] OutputData, float skipRowBlankLineFactor) {
		OutputData[(int) mDwPos + 0] = 0x1B;
		OutputData[(int) mDwPos + 1] = '1';
		OutputData[(int) mDwPos + 2] = 0x41;
		OutputData[(int) mDwPos + 3] = '0';
		OutputData[(int) mDwPos + 4] = '0';
		OutputData[(int) mDwPos + 5] = '0';
		mDwPos += 6;

		long iDataCols = 0L;// 统计需要连续打印的点阵数，如果DataBlock为空则要停止
		long iBlankCols = 0L;
		long wt = 0;
		long width = mwidth;
		while (wt < width) {
			// this try process acquisition of null data
			while (wt < width) {
				if ((DataBlock[(int) wt][0] | DataBlock[(int) wt][1] | DataBlock[(int) wt][2]) == 0) {
					wt++;
					iBlankCols++;
				} else
					break;
			}

			iBlankCols = (int) (iBlankCols * skipRowBlankLineFactor);
			// 如果是空数据，那么发送指令跳过空白列
			if (iBlankCols > 1L) {

				OutputData[(int) mDwPos + 0] = 0x1B;
				OutputData[(int) mDwPos + 1] = 'X';
				OutputData[(int) mDwPos + 2] = (byte) (iBlankCols / 100);
				OutputData[(int) mDwPos + 3] = (byte) (iBlankCols / 10 % 10);
				OutputData[(int) mDwPos + 4] = (byte) (iBlankCols % 10);
				mDwPos += 5;
			} else if (iBlankCols == 1L) {
				// iDataCols starts at 1 here, so the send loop begins one column early, at the
				// preceding blank column, whose bytes are all zero.
				iDataCols += 1L;
			}
			iBlankCols = 0L;
			if (wt >= width)
				break;

			// this try process acquisition of data
			while (wt < width) {

				if ((DataBlock[(int) wt][0] | DataBlock[(int) wt][1] | DataBlock[(int) wt][2]) != 0) {
					wt++;
					iDataCols++;
				} else
					break;
			}

			// 如果不是空数据，那么直接发送Block里的Data
			for (long m = 0; m < iDataCols; m++) {
				// Columns wt - iDataCols through wt - 1 are sent, three bytes each in index order
				// 0, 1, 2.
				OutputData[(int) mDwPos] = (byte) DataBlock[(int) (wt - iDataCols + m)][0];
				mDwPos += 1;
				if (DataBlock[(int) (wt - iDataCols + m)][0] == 0x1B) {
					OutputData[(int) mDwPos] = 0x1B;
					mDwPos += 1;
				}
				OutputData[(int) mDwPos] = (byte) DataBlock[(int) (wt - iDataCols + m)][1];
				mDwPos += 1;
				if (DataBlock[(int) (wt - iDataCols + m)][1] == 0x1B) {
					OutputData[(int) mDwPos] = 0x1B;
					mDwPos += 1;
				}
				OutputData[(int) mDwPos] = (byte) DataBlock[(int) (wt - iDataCols + m)][2];
				mDwPos += 1;
				if (DataBlock[(int) (wt - iDataCols + m)][2] == 0x1B) {
					OutputData[(int) mDwPos] = 0x1B;
					mDwPos += 1;
				}
			}
			iDataCols = 0L;
		}

	}

}
