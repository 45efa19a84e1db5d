/*
 * Converts an Android Bitmap into a printer byte stream of escape commands for a 9-pin style
 * dot-matrix mode. The image is thresholded to a black/white pixel array with per-row blank flags,
 * then cut into horizontal bands of 8 or 16 pixel rows, depending on the selected DPI. Each band
 * is packed column by column into bytes and written into a caller-sized buffer at the shared write
 * offset mDwPos. Runs of blank rows become paper feeds instead of image data, and the stream opens
 * with an initialize command and closes with a form feed.
 */
package cn.com.quadarix.driver;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class JMPDriver extends AbsDriver{
	/**
	 * Shared, mutable lists exposed to every instance; the getters below return these same list
	 * objects, so any change a caller makes is seen by all drivers.
	 */
	public static List<PageConfig> sPageConfigs = new ArrayList<PageConfig>();
	public static List<Point> sPrintDPI = new ArrayList<Point>();

	static
	{
		sPageConfigs.add(PageConfig.MWidePage);

		sPrintDPI.add(new Point(84, 72));
		sPrintDPI.add(new Point(168, 144));
	}
	/**
	 * Defaults to the first DPI entry (84x72), which makes setEscMByDPI pick 8 rows per band.
	 */
	public JMPDriver()
	{
		mPrintDPI = new Point(84, 72);
		mPageConfig = sPageConfigs.get(0);
	}

	@Override
	public List<PageConfig> getAllPageSize() {
		return sPageConfigs;
	}

	@Override
	public List<Point> getAllPrintDPI() {
		return sPrintDPI;
	}

	/**
	 * Conversion must run before outputSize and rendering, because it fills mwidth, mheight and
	 * the pixel arrays they read. No bounds are checked while writing, so the buffer from
	 * outputSize must hold every byte InnerRemixBmpInLQ emits, or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public byte[] RemixBmpInLQ(long lx, long ly, Bitmap bitmap) {
		Log.d("StartDebug", "进入RemixBmpInLQ");
		byte[] printData = null;

		analysisBitmap(bitmap);

		printData = new byte[outputSize(bitmap, ly)];

		if (!InnerRemixBmpInLQ(lx, ly, printData)) {
			printData = null;
		}
		Log.d("StartDebug", "退出RemixBmpInLQ");

		return printData;
	}

	@Override
	public byte[] RemixBmpIn(long lx, long ly, Bitmap bitmap, Point PrintDPI, PageConfig pageConfig) {
		// Calls the superclass version first; its return value is discarded and only the local
		// rendering result is returned.
		super.RemixBmpIn(lx, ly, bitmap, PrintDPI, pageConfig);
		return RemixBmpInLQ(lx, ly, bitmap);
	}

	@Override
	public byte[] RemixBmpIn(long lx, long ly, Bitmap bitmap, Point PrintDPI, PageConfig pageConfig, int thresold) {
		super.RemixBmpIn(lx, ly, bitmap, PrintDPI, pageConfig);
		// Must be set before RemixBmpInLQ, because convertToBlackWhite passes mThreshold to
		// DriverUtil.ConvertToBW.
		mThreshold = thresold;
		return RemixBmpInLQ(lx, ly, bitmap);
	}
	
	protected void analysisBitmap(Bitmap bitmap){
		//真正需要获取的是转换成黑白之后的点阵的获取
		convertToBlackWhite(bitmap);

		mwidth = bitmap.getWidth();
		mheight = bitmap.getHeight();
	}
	//pixels数组用于存放bitmap的像素矩阵
	private int []mBWPixels = null;

	/**
	 * One flag per pixel row, from DriverUtil.getBlankInfo; read only through isBlankLine.
	 */
	private boolean[]mBlankRow = null;

	private int mwidth = 0;
	private int mheight = 0;

	
	public void convertToBlackWhite(Bitmap bmp) {
		Log.d("StartDebug", "进入convertToBlackWhite");
		int width = bmp.getWidth(); 
		int height = bmp.getHeight(); 
		
		// Produces a row-major array of width*height values; pixel (x, y) sits at index width*y +
		// x, the layout the getNRows methods index.
		mBWPixels = DriverUtil.ConvertToBW(bmp, mThreshold);

		mBlankRow = DriverUtil.getBlankInfo(mBWPixels, width, height);
		Log.d("StartDebug", "退出convertToBlackWhite");
	}
	/**
	 * Rows at or past the image height count as blank, so callers can probe past the bottom
	 * without indexing outside mBlankRow.
	 */
	protected boolean isBlankLine(long row){
		if(row < mheight){
			return mBlankRow[(int) row];
		}
		return true;
	}
	/**
	 * Packs up to 8 rows starting at row into one byte per column, with the first row in bit 0x80.
	 * A pixel value of 0 sets the dot. Near the bottom the band is cut at mheight and the missing
	 * rows stay 0 bits. Returns null only when row is already past the image.
	 */
	protected byte[][] get8Rows(long row){
		byte[][]byteTable = null;
		if(row< mheight)
		{
			long i = 0;
			byteTable = new byte[mwidth][1];
			long offset = row + 8;
			if(offset>mheight)
				offset = mheight;
			byte tempH = 0;
			while(row<offset)
			{
				byte tempByte = (byte) (0x80 >> (tempH & 0x7));
				for (i = 0; i < mwidth; i++) {
					if(mBWPixels[(int) ((mwidth *row + i))] == 0)
					{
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
	 * Same packing as get8Rows, but with two bytes per column: tempH>>3 picks the byte and tempH&7
	 * the bit. For example, band row 10 sets byte 1, bit 0x80>>2 = 0x20.
	 */
	protected byte[][] get16Rows(long row){
		byte[][]byteTable = null;
		if(row< mheight)
		{
			long i = 0;
			byteTable = new byte[mwidth][2];
			long offset = row + 16;
			if(offset>mheight)
				offset = mheight;
			byte tempH = 0;
			while(row<offset)
			{
				byte tempByte = (byte) (0x80 >> (tempH & 0x7));

				for (i = 0; i < mwidth; i++) {
					if(mBWPixels[(int) (mwidth *row + i)] == 0)
					{
						byteTable[(int) i][tempH>>3] |= tempByte;
					}
				}
				row++;
				tempH++;
			}
		}

		return byteTable;
	}
	/**
	 * Six bytes per column for a 48-row band, using the same byte and bit selection as get16Rows.
	 */
	protected byte[][] get48Rows(long row){
		byte[][]byteTable = null;
		if(row < mheight)
		{
			long i = 0;
			byteTable = new byte[mwidth][6];
			long offset = row + 48;
			if(offset>mheight)
				offset = mheight;
			byte tempH = 0;
			while(row<offset)
			{
				byte tempByte = (byte) (0x80 >> (tempH & 0x7));

				for (i = 0; i < mwidth; i++) {
					if(mBWPixels[(int) (mwidth *row + i)] == 0)
					{
						byteTable[(int) i][tempH>>3] |= tempByte;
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
	/**
	 * Writes the whole job into szOutputData, starting at offset 0: initialize, an optional
	 * starting vertical feed, then bands interleaved with blank-row feeds, then a form feed. It
	 * returns false only if a band fetch returns null.
	 */
	protected boolean InnerRemixBmpInLQ(long lX, long lY, byte[]szOutputData){ 
		Log.d("StartDebug", "进入InnerRemixBmpInLQ");
		boolean bRet = false;
		mDwPos = 0;
		long lYinPix = 0;
		int icounts = 0;
		// Selects 8 or 16 rows per band from mPrintDPI. Any other DPI keeps the previous
		// mPickPointPerCol value.
		setEscMByDPI();

		szOutputData[(int) mDwPos + 0] = 27;//初始化
		szOutputData[(int) mDwPos + 1] = '@';
		mDwPos += 2;
		
		// Scales the vertical offset by 144/254 and splits it into 255-unit feeds. For example,
		// lY=500 gives 72000/254 = 283, which is one feed of 255 and one of 28. A negative lY uses
		// the lowercase 'j' command with the same magnitude, and lY=0 emits nothing.
		lYinPix = Math.abs(lY) * 144 / 254;
		icounts = (int) lYinPix / 255;
		if(lY>0){
			for (int i = 0; i < icounts; i++) {
				szOutputData[(int) mDwPos + 0] = 0x0D;// 0x0D carriage return;
				szOutputData[(int) mDwPos + 1] = 0x1b;
				szOutputData[(int) mDwPos + 2] = 'J';
				szOutputData[(int) mDwPos + 3] = (byte)0xFF;
				mDwPos += 4;
			}
			lYinPix %= 255;
			if (lYinPix > 0 || lYinPix < 0) {
				szOutputData[(int) mDwPos + 0] = 0x0D;// 0x0D carriage return;
				szOutputData[(int) mDwPos + 1] = 0x1b;
				szOutputData[(int) mDwPos + 2] = 'J';
				szOutputData[(int) mDwPos + 3] = (byte) (lYinPix);
				mDwPos += 4;
			}
		}else{
			for (int i = 0; i < icounts; i++) {
				szOutputData[(int) mDwPos + 0] = 0x0D;// 0x0D carriage return;
				szOutputData[(int) mDwPos + 1] = 0x1b;
				szOutputData[(int) mDwPos + 2] = 'j';
				szOutputData[(int) mDwPos + 3] = (byte)0xFF;
				mDwPos += 4;
			}
			lYinPix %= 255;
			if (lYinPix > 0 || lYinPix < 0) {
				szOutputData[(int) mDwPos + 0] = 0x0D;// 0x0D carriage return;
				szOutputData[(int) mDwPos + 1] = 0x1b;
				szOutputData[(int) mDwPos + 2] = 'j';
				szOutputData[(int) mDwPos + 3] = (byte) (lYinPix);
				mDwPos += 4;
			}
		}
		long height = mheight;
		int bSkipLines = 0;
		byte [][]DataBlock = null;
		long ht = 0;
		// Horizontal start scaled by 168/254, e.g. lX=100 gives 66. It is sent before every band
		// as a low/high byte pair, and only when positive.
		long lXinPix = lX * 168 / 254;
		float skipBlankLineFactor = 1.0f;
		// At 72 vertical DPI each pixel row is worth two feed units, so blank-row skips and band
		// feeds are doubled.
		switch(mPrintDPI.y)
		{
		case 72:
			skipBlankLineFactor = 2.0f;
			break;
		}
		float skipBlankRowFactor = 1.0f;
		switch(mPrintDPI.x)
		{
		case 84:
			skipBlankRowFactor = 2.0f;
			break;
		}
		
		while (ht < height) {
			bSkipLines = 0;
			int iSkipYpos = 0;
			// isBlankLine is true past the bottom, so the ht < height test is what ends this loop
			// on a blank tail.
			while (isBlankLine(ht) && ht < height) {
				ht++;
				bSkipLines++;
			}
			if (bSkipLines > 0) {
				// For example, 300 blank rows at 72 DPI give 600 units, sent as feeds of 255, 255
				// and 90.
				iSkipYpos = (int) (bSkipLines * skipBlankLineFactor);
				int iSkipCounts = iSkipYpos / 255;
				for (int i = 0; i < iSkipCounts; i++) {
					szOutputData[(int) mDwPos + 0] = 0x0D;// 0x0D carriage return;
					szOutputData[(int) mDwPos + 1] = 0x1b;
					szOutputData[(int) mDwPos + 2] = 'J';
					szOutputData[(int) mDwPos + 3] = (byte)0xFF;
					mDwPos += 4;
				}
				iSkipYpos %= 255;
				if (iSkipYpos > 0 || iSkipYpos < 0) {
					szOutputData[(int) mDwPos + 0] = 0x0D;// 0x0D carriage return;
					szOutputData[(int) mDwPos + 1] = 0x1b;
					szOutputData[(int) mDwPos + 2] = 'J';
					szOutputData[(int) mDwPos + 3] = (byte) (iSkipYpos);
					mDwPos += 4;
				}
			}

			// A blank tail needs no band, so the loop stops after its feed and goes straight to
			// the form feed.
			if (ht >= height) {
				break;
			}
			if (lXinPix > 0) {
				szOutputData[(int) mDwPos + 0] = 0x1b;
				szOutputData[(int) mDwPos + 1] = 0x24;
				szOutputData[(int) mDwPos + 2] = (byte) (lXinPix % 256);
				szOutputData[(int) mDwPos + 3] = (byte) (lXinPix / 256);
				mDwPos += 4;
			}

			if (mPickPointPerCol == 8) {
				DataBlock = get8Rows(ht);
				if(DataBlock == null)
				{
					return false;
				}
				// ht may step past height on the last, partial band; the outer while then ends.
				ht += 8;
				eightPointPerCol(DataBlock, szOutputData,skipBlankLineFactor);
			} else if (mPickPointPerCol == 16) {
				DataBlock = get16Rows(ht);
				if(DataBlock == null)
				{
					return false;
				}
				ht += 16;
				sixteenPointPerCol(DataBlock, szOutputData,skipBlankLineFactor);
			}
		}

		szOutputData[(int) mDwPos + 0] = 0x0C;// 0x0C page form;
		mDwPos += 1;
		bRet = true;
		Log.d("StartDebug", "退出InnerRemixBmpInLQ");
		return bRet;
	}
	
	protected void setEscMByDPI(){
		if(mPrintDPI.x == 84 && mPrintDPI.y ==72){
			mPickPointPerCol = 8;
		}else if(mPrintDPI.x == 168 && mPrintDPI.y ==144){
			mPickPointPerCol = 16;
		}
	}
	private byte ESCM = (byte) '\'';
	/**
	 * Instance state set by setEscMByDPI and read by InnerRemixBmpInLQ.
	 */
	private int mPickPointPerCol = 8;
	/**
	 * Emits every column of the band as one 8-dot graphics command (mode 0): the count is the full
	 * width as low/high bytes, e.g. 600 gives 88, 2. It then emits a carriage return and a feed of
	 * 8 rows times the integer factor, 16 when the factor is 2. Index wt - iDataCols + m equals m,
	 * since both start at width.
	 */
	private void eightPointPerCol(byte[][] DataBlock, byte[] OutputData,float skipRowBlankLineFactor) {
		long iDataCols = 0;
		long iBlankCols = 0;
		long wt = 0;
		long width = mwidth;

		wt = width;
		iDataCols = width;
		
		
		OutputData[(int) mDwPos + 0] = 0x1b;
		OutputData[(int) mDwPos + 1] = '*';
		OutputData[(int) mDwPos + 2] = 0x0;
		OutputData[(int) mDwPos + 3] = (byte) (iDataCols % 256);
		OutputData[(int) mDwPos + 4] = (byte) (iDataCols / 256);
		mDwPos += 5;
		for (long m = 0; m < iDataCols; m++) {
			OutputData[(int) mDwPos + 0] = DataBlock[(int) (wt - iDataCols + m)][0];
			mDwPos += 1;
		}
		
		// insert change line instruction
		int bSkipLines = 8 * (int) skipRowBlankLineFactor; 
		

		OutputData[(int) mDwPos + 0] = 0x0d;// 0x0D carriage return;
		OutputData[(int) mDwPos + 1] = 0x1b;
		OutputData[(int) mDwPos + 2] = 'J';
		OutputData[(int) mDwPos + 3] = (byte) (bSkipLines);
		mDwPos += 4;
	}

	/**
	 * Like eightPointPerCol, but uses mode 3 with two bytes per column. The count field holds
	 * 2*width, e.g. 600 gives 1200, sent as 176, 4. At 168x144 the factor is 1, so the feed after
	 * the band is 16.
	 */
	private void sixteenPointPerCol(byte[][] DataBlock, byte[] OutputData,float skipRowBlankLineFactor) {
		long iDataCols = 0;
		long iBlankCols = 0;
		long wt = 0;
		long width = mwidth;

		wt = width;
		iDataCols = width;
		
		
		OutputData[(int) mDwPos + 0] = 0x1b;
		OutputData[(int) mDwPos + 1] = '*';
		OutputData[(int) mDwPos + 2] = 0x3;
		OutputData[(int) mDwPos + 3] = (byte) (2 * iDataCols % 256);
		OutputData[(int) mDwPos + 4] = (byte) (2 * iDataCols / 256);
		mDwPos += 5;
		for (long m = 0; m < iDataCols; m++) {
			OutputData[(int) mDwPos + 0] = DataBlock[(int) (wt - iDataCols + m)][0];
			OutputData[(int) mDwPos + 1] = DataBlock[(int) (wt - iDataCols + m)][1];
			mDwPos += 2;
		}
		
		// insert change line instruction
		Log.d("StartIPrint", "MPDriver skipRowBlankLineFactor=" + skipRowBlankLineFactor);
		int bSkipLines = 16 * (int) skipRowBlankLineFactor;
		

		OutputData[(int) mDwPos + 0] = 0x0d;// 0x0D carriage return;
		OutputData[(int) mDwPos + 1] = 0x1b;
		OutputData[(int) mDwPos + 2] = 'J';
		OutputData[(int) mDwPos + 3] = (byte) (bSkipLines);
		mDwPos += 4;
	}
	/**
	 * Splits a 48-row band into runs of columns. A run whose six bytes are all zero becomes a
	 * horizontal move command (ESC backslash) with its length scaled by the factor. A run with any
	 * dot set becomes a graphics command using ESCM as the mode, followed by six bytes per column.
	 * The band ends with a carriage return and a fixed feed of 24.
	 */
	private void fortyeightPointPerCol(byte[][] DataBlock, byte[] OutputData,float skipRowBlankLineFactor) {
		long iDataCols = 0;
		long iBlankCols = 0;
		// find first not null from left
		long wt = 0;
		long width = mwidth;

		while (wt < width) {
			while (wt < width
					&& (DataBlock[(int) wt][0] | DataBlock[(int) wt][1]
							| DataBlock[(int) wt][2] | DataBlock[(int) wt][3]
							| DataBlock[(int) wt][4] | DataBlock[(int) wt][5]) == 0) {
				wt++;
				iBlankCols++;
			}
			// Scaled before the zero test, so a fractional factor can round a short blank run down
			// to no move at all.
			iBlankCols = (int) (iBlankCols * skipRowBlankLineFactor);
			if (iBlankCols > 0) {
				OutputData[(int) mDwPos + 0] = 0x1b;
				OutputData[(int) mDwPos + 1] = '\\';
				OutputData[(int) mDwPos + 2] = (byte) (iBlankCols % 256);
				OutputData[(int) mDwPos + 3] = (byte) (iBlankCols / 256);
				mDwPos += 4;
			}
			iBlankCols = 0;
			if (wt >= width) {
				break;
			}
			while (wt < width
					&& (DataBlock[(int) wt][0] | DataBlock[(int) wt][1]
							| DataBlock[(int) wt][2] | DataBlock[(int) wt][3]
							| DataBlock[(int) wt][4] | DataBlock[(int) wt][5]) != 0) {
				wt++;
				iDataCols++;
			}
			// iDataCols counts only the current non-blank run; it is reset after each run, so wt -
			// iDataCols addresses that run's first column.
			OutputData[(int) mDwPos + 0] = 0x1b;
			OutputData[(int) mDwPos + 1] = '*';
			OutputData[(int) mDwPos + 2] = ESCM;
			OutputData[(int) mDwPos + 3] = (byte) (iDataCols % 256);
			OutputData[(int) mDwPos + 4] = (byte) (iDataCols / 256);
			mDwPos += 5;
			for (long m = 0; m < iDataCols; m++) {
				OutputData[(int) mDwPos + 0] = DataBlock[(int) (wt - iDataCols + m)][0];
				OutputData[(int) mDwPos + 1] = DataBlock[(int) (wt - iDataCols + m)][1];
				OutputData[(int) mDwPos + 2] = DataBlock[(int) (wt - iDataCols + m)][2];
				OutputData[(int) mDwPos + 3] = DataBlock[(int) (wt - iDataCols + m)][3];
				OutputData[(int) mDwPos + 4] = DataBlock[(int) (wt - iDataCols + m)][4];
				OutputData[(int) mDwPos + 5] = DataBlock[(int) (wt - iDataCols + m)][5];
				mDwPos += 6;
			}
			iDataCols = 0;
		}
		// insert change line instruction
		int bSkipLines = 3 * 8;
		OutputData[(int) mDwPos + 0] = 0x0d;// 0x0D carriage return;
		OutputData[(int) mDwPos + 1] = 0x1b;
		OutputData[(int) mDwPos + 2] = 'J';
		OutputData[(int) mDwPos + 3] = (byte) (bSkipLines);
		mDwPos += 4;
	}
}
