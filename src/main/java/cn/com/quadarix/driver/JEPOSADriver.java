/*
 * Builds a printer command stream from a bitmap in Java: the image is thresholded to black and
 * white, cut into bands of 24 rows, and each band becomes a raster image command, with paper feeds
 * for the top margin and blank rows, position commands for left margins and a form feed at the
 * end. RemixBmpIn stores settings through the base class, then RemixBmpInLQ runs analysisBitmap
 * before InnerRemixBmpInLQ, because the latter reads the pixel array, blank-row flags and
 * dimensions the former leaves in fields. mDwPos is the write cursor: reset to 0, it ends as the
 * count of bytes written, while the returned array keeps its full allocated length.
 */
package cn.com.quadarix.driver;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class JEPOSADriver extends AbsDriver {
	public static List<PageConfig> sPageConfigs = new ArrayList<PageConfig>();
	public static List<Point> sPrintDPI = new ArrayList<Point>();
	static {
		sPageConfigs.add(PageConfig.EWidePage);
		sPageConfigs.add(PageConfig.ENarrowPage);
		
		sPrintDPI.add(new Point(300, 300));
	}
    /**
     * One int per pixel, row-major with mwidth per row; get24Rows treats a value of 0 as a printed
     * dot.
     */
    private int[] mBWPixels = null;
    private boolean[] mBlankRow = null;
    private int mwidth = 0;
    private int mheight = 0;
    /**
     * Starts at 24 and setEscMByDPI writes only 24, so every band takes the 24-row path in
     * InnerRemixBmpInLQ.
     */
    private int mPickPointPerCol = 24;

    public JEPOSADriver() {
		mPrintDPI = sPrintDPI.get(0);
		mPageConfig = sPageConfigs.get(0);
	}

	public byte[] RemixBmpInLQ(long lX, long lY, Bitmap bitmap ) {
		Log.d("StartDebug","进入RemixBmpInLQ");
        byte[] byteOut = null;

        analysisBitmap( bitmap );

        // Capacity for the whole command stream: two bytes per pixel, with a band to spare.
        byteOut = new byte[outputSize(bitmap, lY)];
        // A false result turns the whole output into null rather than a partial stream.
        boolean bRet = InnerRemixBmpInLQ( lX, lY, byteOut );
        if( !bRet ){
            byteOut = null;
		}

		Log.d("StartDebug","退出RemixBmpInLQ");
		return byteOut;
	}
	
	@Override
	public byte[] RemixBmpIn(long lx, long ly, Bitmap bitmap, Point printDpi, PageConfig pageConfig){
		super.RemixBmpIn(lx, ly, bitmap, printDpi, pageConfig);
		return RemixBmpInLQ(lx, ly, bitmap);
	}
	
	@Override
	public byte[] RemixBmpIn(long lx, long ly, Bitmap bitmap, Point printDpi, PageConfig pageConfig,int thresold) {
		super.RemixBmpIn(lx, ly, bitmap, printDpi, pageConfig);
		// Set after the base call and before RemixBmpInLQ because convertToBlackWhite reads
		// mThreshold; the other RemixBmpIn overload keeps whatever threshold is already stored.
		mThreshold = thresold;
		return RemixBmpInLQ( lx, ly, bitmap );
	}
    protected void analysisBitmap( Bitmap bitmap ){
        convertToBlackWhite( bitmap );

        mwidth = bitmap.getWidth();
        mheight = bitmap.getHeight();
    }

    public void convertToBlackWhite( final Bitmap bmp  ) {
    	Log.d("StartDebug","进入convertToBlackWhite");
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        
        mBWPixels = DriverUtil.ConvertToBW(bmp, mThreshold);
        mBlankRow = DriverUtil.getBlankInfo(mBWPixels, width, height);
        
        Log.d("StartDebug","退出convertToBlackWhite");
    }

    /**
     * Rows at or past mheight count as blank, so the blank-skipping loop can call this before its
     * own bounds test without indexing past mBlankRow.
     */
    protected boolean isBlankLine( long row ){
        if( row < mheight ){
            return mBlankRow[ (int)row ];
        }
        return true;
    }

    /**
     * Packs up to 24 rows from row into three bytes per column: band row k goes to byte k/8 at bit
     * 7-(k%8), so row 0 is the top bit of byte 0. A short final band leaves its lower bits 0, and
     * row advances only locally.
     */
    protected byte[][] get24Rows( long row ){
        byte[][] byteTable = null;
        if( row < mheight ) {
            byteTable = new byte[mwidth][3];

            long offset = row + 24;
            if (offset > mheight)
                offset = mheight;

            for (int tempH = 0; row < offset; ++row, ++tempH)
            {
                byte tempByte = (byte) (0x0080 >> (tempH & 0X7));

                for (long i = 0; i < mwidth; ++i)
                {
                    if (mBWPixels[(int) (mwidth * row + i)] == 0)
                    {
                        byteTable[(int) i][tempH >> 3] |= tempByte;
                    }
                }
            }
        }

        return byteTable;
    }

    protected int getMwidth(){
        return mwidth;
    }

    protected int getMheight(){
        return mheight;
    }

    protected boolean InnerRemixBmpInLQ(long lX, long lY, byte[] szOutputData ) {
    	Log.d("StartDebug","进入InnerRemixBmpInLQ");
        boolean bRet = false;

        // Every command below is written at mDwPos and the cursor advanced by its length, so the
        // buffer passed in must hold the whole stream.
        mDwPos = 0;
        long lYinPix = 0;
        int icounts = 0;
        setEscMByDPI();

        // 1B 40  Initialize printer
        szOutputData[(int)mDwPos +0] = 0x1B;
        szOutputData[(int)mDwPos +1] = 0x40;
        mDwPos += 2;

        // 顶部空白的处理
        lYinPix = Math.abs( lY ) * 300 / 254;
        if(  lY > 0 )
        {
        	icounts = (int) lYinPix / 255;
        	for( int i = 0; i < icounts; i++ )
        	{
        		// 1B 4A nL  Print and feed paper 
        		szOutputData[(int)mDwPos +0] = 0x1B;
        		szOutputData[(int)mDwPos +1] = 0x4A;
        		szOutputData[(int)mDwPos +2] = (byte)(0xFF);
        		mDwPos += 3;
        	}
        	
        	lYinPix %= 255;
        	if( ( lYinPix > 0 ) || ( lYinPix < 0 ) )
        	{
        	
	        	// 1B 4A nL  Print and feed paper 
	        	szOutputData[(int)mDwPos +0] = 0x1B;
	        	szOutputData[(int)mDwPos +1] = 0x4A;
	        	szOutputData[(int)mDwPos +2] = (byte)lYinPix;
	        	mDwPos += 3;
        	}
        }
        
        long height = mheight;
        int bSkipLines = 0;
        byte[][] DataBlock = null;

        long ht = 0;
        long lXinPix = lX * 300 / 254; // 左侧空白列的处理

        float skipBlankLineFactor = 1;
        float skipBlankRowFactor = 1;
        
        while( ht < height ) {

            bSkipLines = 0;
            // Counts the blank run from ht; each blank row feeds one unit with a factor of 1,
            // split into chunks of 255, so 600 blank rows become feeds of 255, 255 and 90.
            while ( ( isBlankLine( ht ) ) && ( ht < height ) ) {
                ht += 1;
                bSkipLines += 1; 		
            }
            if ( bSkipLines > 0 ){
            	int iSkipYpos = (int)( bSkipLines * skipBlankLineFactor );
				int iSkipCounts = iSkipYpos / 255;
            	for( int i = 0; i< iSkipCounts; i++ )
            	{
            		// 1B 4A nL  Print and feed paper 
            		szOutputData[(int)mDwPos +0] = 0x1B;
            		szOutputData[(int)mDwPos +1] = 0x4A;
            		szOutputData[(int)mDwPos +2] = (byte)(0xFF);
            		mDwPos += 3;
            	}
            	
            	iSkipYpos %=255;
            	if( ( iSkipYpos > 0 ) || ( iSkipYpos < 0 ) )
            	{
	            	// 1B 4A nL  Print and feed paper 
	            	szOutputData[(int)mDwPos +0] = 0x1B;
	            	szOutputData[(int)mDwPos +1] = 0x4A;
	            	szOutputData[(int)mDwPos +2] = (byte)iSkipYpos;
	            	mDwPos += 3;
            	}
            }

			// Trailing blank rows are fed before leaving, so no empty band follows the last
			// content.
			if( ht >= height ) 
			{
				break;
			}
            // Only positive offsets are sent, low byte first: 300 is written as 44 then 1.
            if( lXinPix > 0 ) {
            	// 1B 24 nL nH Set absolute position
            	szOutputData[(int)mDwPos + 0] = 0x1B;
            	szOutputData[(int)mDwPos + 1] = 0x24;
            	szOutputData[(int)mDwPos + 2] = (byte)( lXinPix % 256 );
            	szOutputData[(int)mDwPos + 3] = (byte)( lXinPix / 256 );
            	mDwPos += 4;
            }

 			if (mPickPointPerCol == 24) {
				DataBlock = get24Rows(ht);
				if( DataBlock == null ){
						return false;
				}
				
				// Steps a full 24 even for a shorter final band, which ends the loop since ht then
				// reaches or passes height.
				ht += 24;
				twentyfourPointPerCol(DataBlock, szOutputData ,skipBlankRowFactor, lXinPix);
			}
        }

        // 0C 末尾换页
        szOutputData[(int)mDwPos + 0] = 0x0C;
        mDwPos += 1;

        bRet = true;
        Log.d("StartDebug","退出InnerRemixBmpInLQ");
        return bRet;
    }

    protected void setEscMByDPI() {
        if( mPrintDPI.x == 203 && mPrintDPI.y == 203 )
        {
            mPickPointPerCol = 24;
        }
    }

    /**
     * Emits one band: an absolute position past the band's blank leading columns, a raster header,
     * 24 rows of packed bits, then a paper feed.
     */
    private void twentyfourPointPerCol(byte[][] DataBlock, byte[] OutputData ,float skipRowBlankLineFactor, long lXinPix)
    {
        long iBlankCols = 0;
        long iDataCols = 0;

        long wt = 0;
        long width = mwidth;
       
        // 跳过左侧空白列
        while ((wt < width) && ((DataBlock[(int) wt][0] | DataBlock[(int) wt][1] | DataBlock[(int) wt][2]) == 0)) {
                ++wt;
            }
            // wt is the first column with any set bit in the band, or mwidth when the band is
            // blank. The factor is 1 here, so the position is that column past the left offset.
            iBlankCols = (int)(wt*skipRowBlankLineFactor);
            if (iBlankCols > 0) {
                // 1B 24 nL nH  Set absolute position
                OutputData[(int)mDwPos + 0] = 0x1B;
                OutputData[(int)mDwPos + 1] = 0x24;
                OutputData[(int)mDwPos + 2] = (byte)((lXinPix + iBlankCols) % 256);
                OutputData[(int)mDwPos + 3] = (byte)((lXinPix + iBlankCols) / 256);
                mDwPos += 4;
            }

            iDataCols = width - wt;

            // Bytes per raster row, rounded up: with mwidth 576 and wt 16, 560 columns give 70
            // bytes, written as xL 70 and xH 0.
            iDataCols = (iDataCols + 7) / 8;
            
            // 1D 76 30 m xL xH yL yH  Print raster bit image, 24 rows
            OutputData[ (int)mDwPos + 0] = 0x1D;
            OutputData[ (int)mDwPos + 1] = 0x76;
            OutputData[ (int)mDwPos + 2] = 0x30;
            OutputData[ (int)mDwPos + 3] = 0;
            OutputData[ (int)mDwPos + 4] = (byte)(iDataCols % 256);
            OutputData[ (int)mDwPos + 5] = (byte)(iDataCols / 256);
            OutputData[ (int)mDwPos + 6] = 24;
            OutputData[ (int)mDwPos + 7] = 0;
 
            byte tempByte = 0;
            int irow = 0;
            int j = 0;
            byte data = 0;
            
            mDwPos += 8;
            for( irow = 0; irow < 24; irow++ ){
            	tempByte = (byte)(0x0080 >> (irow & 0x7));
            	data = 0;
            	long i = wt;
            	for( j = 0; i < width; i++ ){
            		// Lifts this row's bit from the band byte to bit 7, then shifts it down by j,
            		// so column wt lands in the top bit and eight columns fill one byte; each row
            		// yields exactly iDataCols bytes, matching the header.
            		data |= ((DataBlock[(int) i][irow >> 3] & tempByte) & 0xFF) << (irow & 0x7) >> j;
            		
                    if( ++j == 8 )
                    {
                    	OutputData[ (int)mDwPos++ ] = data;
                    	j =0;
                    	data = 0;
                    }
            	}
            	// Flushes a partly filled last byte, whose unused low bits stay 0.
            	if( j > 0 )
            	{
                	OutputData[ (int)mDwPos++ ] = data;
            	}
            }
            
            iDataCols = 0; 
            // Scales 24 by 203 over the vertical resolution: 24 at 203, and 24.0/300*203 = 16.24,
            // truncated to 16, at the default 300.
            int bSkipLines = (int)(24.0F / mPrintDPI.y * 203);
            // 1B 4A nL  Print and feed paper 
            OutputData[(int)mDwPos + 0] = 0x1B;
            OutputData[(int)mDwPos + 1] = 0x4A;
            OutputData[(int)mDwPos + 2] = (byte)bSkipLines;
            mDwPos += 3;
    }
	@Override
	public List<PageConfig> getAllPageSize() {
		return sPageConfigs;
	}

	@Override
	public List<Point> getAllPrintDPI() {
		return sPrintDPI;
	}

}
