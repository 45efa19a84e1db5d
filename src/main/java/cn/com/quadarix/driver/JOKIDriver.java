/*
 * Converts an Android bitmap into a printer byte stream built from five-byte control sequences and
 * packed 24-dot columns. RemixBmpIn records DPI and page through the base class, then RemixBmpInLQ
 * thresholds the bitmap into black/white pixels and per-row blank flags and sizes an output
 * buffer. InnerRemixBmpInLQ then walks the rows: runs of blank rows become count sequences, and
 * each following 24-row band is packed by get24Rows and written by twentyfourPointPerCol as
 * alternating blank and data column runs. All writers share the mDwPos cursor and the pixel
 * fields, so analysisBitmap must run before any band is packed.
 */
package cn.com.quadarix.driver;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class JOKIDriver extends AbsDriver {

	/**
	 * Shared by every instance and returned as-is by getAllPageSize, so a caller that changes this
	 * list changes the choices for all drivers; the constructor takes index 1 as its default.
	 */
	public static List<PageConfig> sPageConfigs = new ArrayList<PageConfig>();
	public static List<Point> sPrintDPI = new ArrayList<Point>();

	/**
	 * One int per pixel in row-major order, index width*row+column; a value of 0 is treated as a
	 * printed dot.
	 */
	private int mBWPixels[] = null;
	/**
	 * One flag per bitmap row from DriverUtil, read by isBlankLine to find runs of empty rows.
	 */
	private boolean[] mBlankRow = null;
	private int mwidth = 0;
	private int mheight = 0;
	/**
	 * Rows packed per band; setEscMByDPI overwrites it before each conversion, and only 24 lets
	 * InnerRemixBmpInLQ produce data.
	 */
	private int mPickPointPerCol = 24;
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

	public JOKIDriver() {
		mPrintDPI = sPrintDPI.get(0);
		mPageConfig = sPageConfigs.get(1);
	}

	public byte[] RemixBmpInLQ(long lx, long ly, Bitmap bitmap) {
		byte[] b = null;
		Log.d("StartDebug", " 进入RemixBmpInLQ");
		// Must run before outputSize and InnerRemixBmpInLQ, which read the width, height and pixel
		// arrays it fills.
		analysisBitmap(bitmap);

		b = new byte[outputSize(bitmap, ly)];
		// On failure the partly written buffer is discarded and the caller gets null.
		if (InnerRemixBmpInLQ(lx, ly, b) == false) {
			b = null;
		}

		Log.d("StartDebug", " 退出RemixBmpInLQ");
		return b;
	}

	@Override
	public byte[] RemixBmpIn(long lx, long ly, Bitmap bitmap, Point PrintDPI,
			PageConfig pageConfig) {
		super.RemixBmpIn(lx, ly, bitmap, PrintDPI, pageConfig);
		return RemixBmpInLQ(lx, ly, bitmap);
	}
	
	@Override
	public byte[] RemixBmpIn(long lx, long ly, Bitmap bitmap, Point PrintDPI,
			PageConfig pageConfig,int thresold) {
		super.RemixBmpIn(lx, ly, bitmap, PrintDPI, pageConfig);
		// Set before conversion because convertToBlackWhite reads mThreshold when thresholding the
		// bitmap.
		mThreshold = thresold;
		return RemixBmpInLQ(lx, ly, bitmap);
	}

	protected void analysisBitmap(Bitmap bitmap) {
		convertToBlackWhite(bitmap);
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

	public void convertToBlackWhite(Bitmap bmp) {
		Log.d("StartDebug", "进入convertToBlackWhite");
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		mBWPixels = DriverUtil.ConvertToBW(bmp, mThreshold);
		mBlankRow = DriverUtil.getBlankInfo(mBWPixels, width, height);
		Log.d("StartDebug", "退出convertToBlackWhite");
	}

	/**
	 * Rows at or past the bitmap height count as blank, so the skip loop in InnerRemixBmpInLQ can
	 * step past the last row without indexing out of the array.
	 */
	protected boolean isBlankLine(long row) {
		if (row < mheight)
			return mBlankRow[(int) row];
		else
			return true;
	}

	/**
	 * Packs up to 8 rows into one byte per column, top row in bit 0x80; returns null when row is
	 * past the bitmap.
	 */
	protected byte[][] get8Rows(long row) {
		byte tempByte;
		byte tempH;
		long i;
		long offset;
		byte byteTable[][] = null;

		if (row < mheight) {
			byteTable = new byte[mwidth][1];
			offset = row + 0x8;
			if (offset > mheight)
				offset = mheight;
			tempH = 0;
			for (; row < offset; row++, tempH++) {
				tempByte = (byte) (0x80 >> (tempH & 0x7)); // 填充某一byte行
				for (i = 0; i < mwidth; i++) {
					// 黑点算法
					if (mBWPixels[(int) (mwidth * row + i)] == 0) {
						byteTable[(int) i][0] |= tempByte;
					}
				}
			}
		}
		return byteTable;
	}

	protected byte[][] get24Rows(long row) {
		byte tempByte;
		byte tempH;
		long i;
		long offset;
		byte byteTable[][] = null;

		if (row < mheight) {
			byteTable = new byte[mwidth][3];
			offset = row + 24;
			// The last band is clipped to the bitmap height, leaving the bits for the missing rows
			// zero.
			if (offset > mheight)
				offset = mheight;
			tempH = 0;
			for (; row < offset; row++, tempH++) {
				tempByte = (byte) (0x80 >> (tempH & 0x7)); // 填充某一byte行
				for (i = 0; i < mwidth; i++) {
					// 黑点算法
					if (mBWPixels[(int) (mwidth * row + i)] == 0) {
						// Row tempH of the band lands in byte tempH>>3 at bit 0x80>>(tempH&7); for
						// tempH 10 that is byte 1, bit 0x20.
						byteTable[(int) i][tempH >> 3] |= tempByte;
					}
				}
			}
		}
		return byteTable;
	}

	protected byte[][] get48Rows(long row) {
		byte tempByte;
		byte tempH;
		long i;
		long offset;
		byte byteTable[][] = null;

		if (row < mheight) {
			byteTable = new byte[mwidth][6];
			offset = row + 48;
			if (offset > mheight)
				offset = mheight;
			tempH = 0;
			for (; row < offset; row++, tempH++) {
				tempByte = (byte) (0x80 >> (tempH & 0x7)); // 填充某一byte行
				for (i = 0; i < mwidth; i++) {
					// 黑点算法
					if (mBWPixels[(int) (mwidth * row + i)] == 0) {
						byteTable[(int) i][tempH >> 3] |= tempByte;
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

	/**
	 * Returns false without a trailing byte when the band mode is not 24 or a band cannot be read;
	 * szOutputData must be large enough for every sequence written here, since no bounds are
	 * checked.
	 */
	protected boolean InnerRemixBmpInLQ(long lX, long lY, byte[] szOutputData) {
		Log.d("StartDebug", " 进入InnerRemixBmpInLQ");
		boolean bRet = false;
		long i = 0;
		long lYinPix = 0, lXinPix = 0;
		int icounts = 0;
		byte[][] DataBlock = null;
		float skipBlankLineFactor = 1.0f; // 如果要缩小图形到固定的大小 需要跳过空白行(取样点不是连续的)
		float skipBlankRowFactor = 1.0f; // 缩小

		mDwPos = 0;

		setEscMByDPI();
		// Fixed four-byte header written at the start of every output.
		szOutputData[(int) mDwPos + 0] = 0x18;
		szOutputData[(int) mDwPos + 1] = 0x0d;
		szOutputData[(int) mDwPos + 2] = 0x1b;
		szOutputData[(int) mDwPos + 3] = 0x36;
		mDwPos += 4;
		// Top offset in units of 120 per 254 input units, split into 255-sized steps; lY 600 gives
		// 283, so one step of 0xff and one of 28.
		lYinPix = (long) (Math.abs(lY) * 120.0 / 254.0);
		icounts = (int) lYinPix / 255;
		if (lY > 0) {
			for (i = 0; i < icounts; i++) {
				szOutputData[(int) mDwPos + 0] = 0x0d;
				szOutputData[(int) mDwPos + 1] = 0x1b;
				szOutputData[(int) mDwPos + 2] = 0x25;
				szOutputData[(int) mDwPos + 3] = 0x35;
				szOutputData[(int) mDwPos + 4] = (byte) 0xff;
				mDwPos = mDwPos + 5;
			}
			lYinPix = lYinPix % 255;
			if (lYinPix > 0 || lYinPix < 0) {
				szOutputData[(int) mDwPos + 0] = 0x0d;
				szOutputData[(int) mDwPos + 1] = 0x1b;
				szOutputData[(int) mDwPos + 2] = 0x25;
				szOutputData[(int) mDwPos + 3] = 0x35;
				szOutputData[(int) mDwPos + 4] = (byte) lYinPix;
				mDwPos = mDwPos + 5;
			}
		}

		long ht = 0;
		long height = getMheight();

		int bSkipLines = 0;
		DataBlock = null;

		// Left offset in units of 60 per 254 input units; lX 254 gives 60, written later as low
		// byte 60 then high byte 0.
		lXinPix = lX * 60l / 254;

		ht = 0;

		while (ht < height) {
			bSkipLines = 0;
			// Counts the run of consecutive blank rows starting at ht.
			while (isBlankLine(ht) && ht < height) // 计算空行
			{
				ht++;
				bSkipLines++;
			}

			if (bSkipLines > 0) {
				int iSkipYpos = (int) (bSkipLines * skipBlankLineFactor);

				// Rescales blank rows by 120/180 with truncation; 50 rows give 33, sent as a
				// single sequence since it is under 255.
				iSkipYpos = (int) (iSkipYpos / 180.0 * 120);
				int iSkipCounts = iSkipYpos / 255;

				for (i = 0; i < iSkipCounts; i++) {
					szOutputData[(int) mDwPos + 0] = 0x0d;
					szOutputData[(int) mDwPos + 1] = 0x1b;
					szOutputData[(int) mDwPos + 2] = 0x25;
					szOutputData[(int) mDwPos + 3] = 0x35;
					szOutputData[(int) mDwPos + 4] = (byte) 0xff;
					mDwPos = mDwPos + 5;
				}

				iSkipYpos = iSkipYpos % 255;
				if (iSkipYpos != 0) {
					szOutputData[(int) mDwPos + 0] = 0x0d;
					szOutputData[(int) mDwPos + 1] = 0x1b;
					szOutputData[(int) mDwPos + 2] = 0x25;
					szOutputData[(int) mDwPos + 3] = 0x35;
					szOutputData[(int) mDwPos + 4] = (byte) iSkipYpos;
					mDwPos = mDwPos + 5;
				}
			}

			// Blank rows reached the bottom, so no band follows.
			if (ht >= height)
				break;

			// Repeated before every band because each band starts from the left edge.
			if (lXinPix > 0) {
				szOutputData[(int) mDwPos + 0] = 0x1b;
				szOutputData[(int) mDwPos + 1] = 0x25;
				szOutputData[(int) mDwPos + 2] = 0x36;
				szOutputData[(int) mDwPos + 3] = (byte) (lXinPix % 0x100);
				szOutputData[(int) mDwPos + 4] = (byte) (lXinPix / 0x100);
				mDwPos = mDwPos + 5;
			}

			// Only the 24-dot column mode emits band data; any other mode cannot convert the bitmap.
			if (mPickPointPerCol == 24) {
				DataBlock = get24Rows(ht);
				if (DataBlock == null) {
					return false;
				}
				// Advances a full 24 rows even for a clipped last band, which ends the loop
				// because ht then reaches or passes height.
				ht = ht + 24;
				twentyfourPointPerCol(DataBlock, szOutputData,
						skipBlankRowFactor);
			} else {
				return false;
			}
		}

		// Single closing byte appended only after all bands succeed.
		szOutputData[(int) mDwPos + 0] = 0x0c;
		mDwPos = mDwPos + 1;

		bRet = true;

		Log.d("StartDebug", " 退出InnerRemixBmpInLQ");
		return bRet;
	}

	/**
	 * A DPI pair not listed leaves ESCM and mPickPointPerCol at their previous values.
	 */
	protected void setEscMByDPI() {
		if (mPrintDPI.x == 60 && mPrintDPI.y == 60) {
			ESCM = 0x0;
			mPickPointPerCol = 8;
		} else if (mPrintDPI.x == 120 && mPrintDPI.y == 60) {
			ESCM = 0x1;
			mPickPointPerCol = 8;
		} else if (mPrintDPI.x == 240 && mPrintDPI.y == 60) {
			ESCM = 0x3;
			mPickPointPerCol = 8;
		} else if (mPrintDPI.x == 80 && mPrintDPI.y == 60) {
			ESCM = 0x4;
			mPickPointPerCol = 8;
		} else if (mPrintDPI.x == 90 && mPrintDPI.y == 60) {
			ESCM = 0x6;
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

	/*************************************************************************************
	 * Function :bit image window (24 pins) Data : DataBlock OutputData
	 * skipRowBlankLineFactor: 对空列进行缩放
	 **************************************************************************************/
	private void twentyfourPointPerCol(byte[][] DataBlock, byte[] OutputData,
			float skipRowBlankLineFactor) {
		long ht;
		long iBlankCols = 0, iDataCols = 0;
		long width = mwidth;

		// Splits the band into runs of blank and non-blank columns so only non-blank columns carry
		// pixel bytes.
		for (ht = 0; ht < width;) {
			// A column is blank when all three of its packed bytes are zero, meaning no dot in any
			// of the 24 rows.
			while (ht < width
					&& (DataBlock[(int) ht][0] | DataBlock[(int) ht][1] | DataBlock[(int) ht][2]) == 0) {
				++ht;
				iBlankCols++;

			}

			// With the factor 1.0 passed in, the count is unchanged.
			iBlankCols = (int) (iBlankCols * skipRowBlankLineFactor);

			if (iBlankCols > 0) {
				OutputData[(int) mDwPos + 0] = 0x1b;
				OutputData[(int) mDwPos + 1] = 0x25;
				OutputData[(int) mDwPos + 2] = 0x33;
				// Count written high byte first; 300 blank columns give 1 then 44.
				OutputData[(int) mDwPos + 3] = (byte) (iBlankCols / 0x100);
				OutputData[(int) mDwPos + 4] = (byte) (iBlankCols % 0x100);
				mDwPos = mDwPos + 5;
			}

			iBlankCols = 0;

			if (ht >= width)
				break;

			while (ht < width
					&& (DataBlock[(int) ht][0] | DataBlock[(int) ht][1] | DataBlock[(int) ht][2]) != 0) {
				ht++;
				iDataCols++;
			}

			// Data run count uses the same high-then-low order as the blank count.
			OutputData[(int) mDwPos + 0] = 0x1b;
			OutputData[(int) mDwPos + 1] = 0x25;
			OutputData[(int) mDwPos + 2] = 0x31;
			OutputData[(int) mDwPos + 3] = (byte) (iDataCols / 0x100);
			OutputData[(int) mDwPos + 4] = (byte) (iDataCols % 0x100);
			mDwPos = mDwPos + 5;

			long m = 0;
			// ht already sits past the run, so ht-iDataCols+m walks the run from its first column,
			// copying three bytes per column.
			for (; m < iDataCols; m++) {
				OutputData[(int) mDwPos + 0] = DataBlock[(int) (ht - iDataCols
						+ m)][0];
				OutputData[(int) mDwPos + 1] = DataBlock[(int) (ht - iDataCols
						+ m)][1];
				OutputData[(int) mDwPos + 2] = DataBlock[(int) (ht - iDataCols
						+ m)][2];
				mDwPos = mDwPos + 3;
			}

			iDataCols = 0;
		}

		// Every band, including a clipped last one, ends with this sequence carrying 0x10.
		int bSkipLines = 0x10;
		OutputData[(int) mDwPos + 0] = 0x0d;
		OutputData[(int) mDwPos + 1] = 0x1b;
		OutputData[(int) mDwPos + 2] = 0x25;
		OutputData[(int) mDwPos + 3] = 0x35;
		OutputData[(int) mDwPos + 4] = (byte) bSkipLines;
		mDwPos = mDwPos + 5;
	}

}
