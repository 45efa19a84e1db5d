/*
 * Converts a bitmap into ESC * column-image bands in Java, for two narrow page sizes at 203×203.
 * RemixBmpIn first hands the bitmap to the base class. RemixBmpInLQ then stores it in mBitmap, and
 * InnerRemixBmpInLQ walks it 24 rows at a time, writing a header, the dot columns and a tail into
 * one buffer while mDwPos counts the bytes. A second path works from a thresholded pixel array
 * instead: analysisBitmap, then get8Rows or get24Rows, then the eightPointPerCol or
 * twentyfourPointPerCol writers. That path needs analysisBitmap first, so that mBWPixels, mwidth
 * and mheight agree.
 */
package cn.com.quadarix.driver;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TestM8Driver extends AbsDriver {
	/**
	 * Thresholded pixels in row-major order, mwidth per row; a value of 0 marks a dot to print.
	 */
	private int[] mBWPixels = null;
	private boolean[] mBlankRow = null;
	private int mwidth = 0;
	private int mheight = 0;
	/**
	 * setEscMByDPI sets this together with mPickPointPerCol: the ESC * mode byte, and how many
	 * vertical dots one column carries.
	 */
	private int mESCM = 0;//ESC * m
	private int mPickPointPerCol = 24;
	
	public static List<PageConfig> sPageConfigs = new ArrayList<PageConfig>();
	public static List<Point> sPrintDPI = new ArrayList<Point>();
	static {
		sPageConfigs.add(PageConfig.EWidePage);
		sPageConfigs.add(PageConfig.ENarrowPage);
		
		sPrintDPI.add(new Point(203, 203));

	}
	public TestM8Driver() {
		mPrintDPI = sPrintDPI.get(0);
		mPageConfig = sPageConfigs.get(0);
	}
	private Bitmap mBitmap = null;
	public byte[] RemixBmpInLQ(long lx, long ly, Bitmap bitmap) {
		Log.d("StartDebug", "进入RemixBmpInLQ");	

		byte[] printData = null;
		
		mBitmap = bitmap;
		// Each 24-row band takes 5 + 3*width + 4 bytes. For example, 384x48 needs
		// 2*(5+1152+4)=2322 bytes, which fits in outputSize's 392*96*2 = 75264.
		printData = new byte[outputSize(bitmap, ly)];
		
		// A conversion failure yields null rather than a partly filled buffer.
		if(!InnerRemixBmpInLQ(lx, ly, printData ))
			printData = null;
		
		Log.d("StartDebug", "退出RemixBmpInLQ");
		
		return printData;
	}
	@Override
	public byte[] RemixBmpIn(long lx, long ly, Bitmap bitmap, Point PrintDPI, PageConfig pageConfig) {
		
		// The base class sees the bitmap, DPI and page first; the conversion after that reads the
		// bitmap only through mBitmap.
		super.RemixBmpIn(lx, ly, bitmap, PrintDPI, pageConfig);
		
		return RemixBmpInLQ(lx, ly, bitmap);
	}
	
	@Override
	public byte[] RemixBmpIn(long lx, long ly, Bitmap bitmap, Point PrintDPI, PageConfig pageConfig, int thresold) {
		
		super.RemixBmpIn(lx, ly, bitmap, PrintDPI, pageConfig);
		
		return RemixBmpInLQ(lx, ly, bitmap);
	}
	
	protected void analysisBitmap(Bitmap bitmap) {

		// This must run before isBlankLine, get8Rows or get24Rows, which index mBWPixels and
		// mBlankRow using mwidth and mheight.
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

	/**
	 * 将位图转化为黑白数据
	 */
	public void convertToBlackWhite(Bitmap bitmap) {
		Log.d("StartDebug", "进入convertToBlackWhite");	
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		mBWPixels = DriverUtil.ConvertToBW(bitmap, mThreshold);

		mBlankRow = DriverUtil.getBlankInfo(mBWPixels,width,height);

		Log.d("StartDebug", "退出convertToBlackWhite");	
	}

	
	protected boolean isBlankLine(long row) {

		// Rows at or past the bitmap height count as blank, so a band that reaches below the image
		// needs no bounds check.
		if(row < mheight)
			return mBlankRow[(int) row];
		else
			return true;
	}
	
	/**
	 * Packs rows row through row+7 into one byte per column, with the top row in bit 7. It returns
	 * null when row is at or past the height, and a short final band leaves its low bits at 0.
	 */
	protected byte[][] get8Rows(long row){
		byte[][] byteTable = null;
		if(row < mheight){
			byteTable = new byte[mwidth][1];
			
			long rowIndexTmp = row+8;
			if(rowIndexTmp>mheight){
				rowIndexTmp = mheight;
			}
			byte tempByte;
			int h = 0;
			for(; row<rowIndexTmp; row++, h++){
				tempByte = (byte) (128>>(h&7));
				for(long i=0; i<mwidth; i++){
					if(mBWPixels[(int) (row*mwidth+i)]==0){
						byteTable[(int) i][0] |= tempByte;
					}
				}
			}
		}
		return byteTable;
	}
	protected byte[][] get24Rows(long row){
		byte[][] byteTable = null;
		if(row < mheight){
			byteTable = new byte[mwidth][3];
			
			long rowIndexTmp = row+24;
			if(rowIndexTmp>mheight){
				rowIndexTmp = mheight;
			}
			byte tempByte;
			int h = 0;
			for(; row<rowIndexTmp; row++, h++){
				tempByte = (byte) (128>>(h&7));
				for(long i=0; i<mwidth; i++){
					if(mBWPixels[(int) (row*mwidth+i)]==0){
						// Row offset h selects byte h/8 and bit 7-(h%8). For example, h=10 sets
						// byte 1 with mask 32, so each column's three bytes read from top to
						// bottom.
						byteTable[(int) i][h>>3] |= tempByte;
					}
				}
			}
		}
		return byteTable;
	}
	/**
	 * 获取位图数据转化为黑白色后的宽度
	 */
	protected int getMwidth() {
		return mwidth;
	}
	
	/**
	 * 获取位图数据转化为黑白色后的高度
	 */
	protected int getMheight() {
		return mheight;
	}

	protected boolean InnerRemixBmpInLQ(long lX, long lY, byte[]  szOutputData) {
		Log.d("StartDebug", "进入InnerRemixBmpInLQ");
		boolean bRet = false;
		mDwPos = 0;
		try {
			// Comparing against height/24.0f rounds the band count up. Height 50 gives j=0,1,2,
			// three bands, the last holding only 2 real rows.
			for(int j=0;j<mBitmap.getHeight()/24.0f;j++)//高度
			{
				//HEADER
				szOutputData[(int) mDwPos++] = 27;
				szOutputData[(int) mDwPos++] = 42;
				szOutputData[(int) mDwPos++] = 33;
				szOutputData[(int) mDwPos++] = (byte)(mBitmap.getWidth()%256);
				szOutputData[(int) mDwPos++] = (byte)(mBitmap.getWidth()/256);
				//DATA	
				for(int i=0;i<mBitmap.getWidth();i++)//宽度
				{       
					for(int m=0;m<3;m++)
					{
						// 每8个像素点拼成一个字节，高位在前
						for(int n=0;n<8;n++)
						{
							// Rows below the bitmap in the last band stay white.
							byte b = j*24+m*8+n < mBitmap.getHeight() ? px2Byte(i,j*24+m*8+n,mBitmap) : 0;
							// x += x + b leaves x*2+b, which shifts the earlier bits left, so bits
							// 1,0,1 give 1, 2, 5. This relies on the freshly allocated buffer
							// starting at 0.
							szOutputData[(int) mDwPos]+=(szOutputData[(int) mDwPos]+b);
						}
						mDwPos += 1;
					}
				}
				//TAIL
				szOutputData[(int) mDwPos++] = 27;
				szOutputData[(int) mDwPos++] = 51;
				szOutputData[(int) mDwPos++] = 0;
				szOutputData[(int) mDwPos++] = 10;
			}
		} catch (Exception e) {
			// If szOutputData overruns or a pixel read fails, the job ends here, and mDwPos keeps
			// the partial count.
			e.printStackTrace();
			return false;
		}
		catch (Throwable t) {
			t.printStackTrace();
			return false;
		}

	    bRet = true;

		Log.d("StartDebug", "退出InnerRemixBmpInLQ");
	    return bRet;
	}
	
	public static byte px2Byte(int x, int y,Bitmap bit){
	    byte b;     
	    int pixel = bit.getPixel(x, y);     
	    // Red, green and blue are weighted 0.3, 0.59 and 0.11, and alpha is masked off; a gray
	    // value below 128 prints a dot. Pure red (255,0,0) gives 76, so it prints.
	    int red = (pixel & 0x00ff0000) >> 16; // 取高两位     
	    int green = (pixel & 0x0000ff00) >> 8; // 取中两位     
	    int blue = pixel & 0x000000ff; // 取低两位     
	    int gray = (int) (red * 0.3 + green * 0.59 + blue * 0.11);     
	    if (gray < 128) {       
	    	b = 1; 
	    }else{       
	    	b = 0; 
	    }
	    return b;
	}

	@Override
	public long getDwPos() {
		return mDwPos;
	}
	
	protected void setEscMByDPI() {
		
	    // DPI pairs other than these four leave mESCM and mPickPointPerCol unchanged, at their
	    // starting values of 0 and 24 unless set earlier.
	    if((mPrintDPI.x==101)&&(mPrintDPI.y==68)){
	    	mESCM = 0;
	    	mPickPointPerCol = 8;
	    }else if((mPrintDPI.x==203)&&(mPrintDPI.y==68)){
	    	mESCM = 1;
	    	mPickPointPerCol = 8;
	    }else if((mPrintDPI.x==203)&&(mPrintDPI.y==101)){
	    	mESCM = 33;
	    	mPickPointPerCol = 24;
	    }else if((mPrintDPI.x==203)&&(mPrintDPI.y==203)){
	    	mESCM = 33;
	    	mPickPointPerCol = 24;
	    }
	}

	/**
	 * 以每列24点输出一行点阵数据
	 */
	private void twentyfourPointPerCol(byte[][] DataBlock, byte[] OutputData,float skipRowBlankLineFactor) {
	    // Writes 3 + 5 + 3*mwidth + 1 bytes at mDwPos and advances it. wt starts at 0, so the
	    // column index wt - iDataCols + m is just m; a width of 384 writes 1161 bytes.
	    long iDataCols = 0,wt = 0;
	    iDataCols = mwidth - wt;

	    //设置24点密度
	    OutputData[(int) mDwPos + 0] = 0x1b;//'设置行间隔
	    OutputData[(int) mDwPos + 1] = 0x33;//'设置行间隔
	    OutputData[(int) mDwPos + 2] = 0x00;
	    mDwPos = mDwPos + 3;

	    //  ESC * m nL nH d1...dk
	    OutputData[(int) mDwPos + 0] = 0x1b;
	    OutputData[(int) mDwPos + 1] = 0x2A;
	    OutputData[(int) mDwPos + 2] = (byte)mESCM;
	    OutputData[(int) mDwPos + 3] = (byte)(iDataCols % 256);
	    OutputData[(int) mDwPos + 4] = (byte)(iDataCols / 256);
	    mDwPos = mDwPos + 5;

	    wt = iDataCols;
	    for(long m=0;m<iDataCols;m++)//定义点阵数据源
	    {
	    	OutputData[(int) mDwPos + 0] = DataBlock[(int) (wt - iDataCols + m)][0];
	    	OutputData[(int) mDwPos + 1] = DataBlock[(int) (wt - iDataCols + m)][1];
	    	OutputData[(int) mDwPos + 2] = DataBlock[(int) (wt - iDataCols + m)][2];
	    	mDwPos = mDwPos + 3;
	    }

	    OutputData[(int) mDwPos + 0] = 0x0d;  //回车
	    mDwPos += 1;

	}

	/**
	 * 以每列8点输出一行点阵数据
	 */
	private void eightPointPerCol(byte[][] DataBlock, byte[] OutputData,float skipRowBlankLineFactor) {
	    // Same layout as the 24-dot writer but with one byte per column, 9 + mwidth bytes in all,
	    // matching the one-byte rows that get8Rows builds.
	    long iDataCols = 0,wt = 0;
	    iDataCols = mwidth - wt;

	    //设置8点密度
	    OutputData[(int) mDwPos + 0] = 0x1b;  //设置行间隔
	    OutputData[(int) mDwPos + 1] = 0x33;  //设置行间隔
	    OutputData[(int) mDwPos + 2] = 0x00;
	    mDwPos = mDwPos + 3;

	    //  ESC * m nL nH d1...dk
	    OutputData[(int) mDwPos + 0] = 0x1b;
	    OutputData[(int) mDwPos + 1] = 0x2A;
	    OutputData[(int) mDwPos + 2] = (byte)mESCM;
	    OutputData[(int) mDwPos + 3] = (byte)(iDataCols % 256);
	    OutputData[(int) mDwPos + 4] = (byte)(iDataCols / 256);
	    mDwPos = mDwPos + 5;

	    wt = iDataCols;
	    for(long m=0;m<iDataCols;m++)//定义点阵数据源
	    {
	    	OutputData[(int) mDwPos + 0] = DataBlock[(int) (wt - iDataCols + m)][0];
	    	mDwPos = mDwPos + 1;
	    }


	    OutputData[(int) mDwPos + 0] = 0x0d;  //回车
	    mDwPos += 1;

	}
}
