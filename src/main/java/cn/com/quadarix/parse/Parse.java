/*
 * Loads a print job from a PDF file or byte buffer through MuPDFCore, or from an image file or
 * Bitmap, and renders its pages into bitmaps at requested pixel sizes. ParseFile first calls
 * IsAcceptFile, which sets mType from the extension, then opens the source that type calls for.
 * The count, size and rendering methods check muPDFCore before mParseImage, so a loaded PDF wins
 * over a loaded image, and no load method clears the other source. A Word file is accepted but
 * nothing is loaded, so it reports -1 pages and a null size.
 */
package cn.com.quadarix.parse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import cn.com.quadarix.corelib.BitmapUtil;
import cn.com.quadarix.startprint.priv.StartPrintUtil;

import com.artifex.mupdflib.MuPDFCore;

/**
 * 作业文件解析
 */
public class Parse {
    /**
     * Extensions are matched against the lowercased text after the last dot of a path.
     */
    private static final String mAcceptPDF = "pdf";
    private static final String[] mAcceptImage = {"bmp", "jpg", "jpeg", "png"};
    private static final String[] mAcceptWord = {"doc"};

    private ParseType mType;
    private MuPDFCore muPDFCore;
    /**
     * Starts true and is set false only by an unaccepted path or a PDF that fails to open; an
     * image that BitmapFactory cannot decode leaves it true with mParseImage null.
     */
    private boolean mParseSucceed = true;
    private Bitmap mParseImage;
    private String mPath;
    private Context mContext;
    private int maxImagePixel = 3686400;

    /**
     * Builds an empty parser; IsAcceptFileType passes a null context because only the extension
     * check runs.
     */
    public Parse(Context context){
        mContext = context;
    }

    public Parse(Context context, String path) throws Exception {
        mContext = context;
        ParseFile(path);
    }

    public Parse(Context context, Bitmap bitmap) throws Exception {
        mContext = context;
        ParseBitmap(bitmap);
    }

    /**
     * 加载PDF文件
     *
     * @param buffer PDF的二进制流
     */
    public void ParsePdfBiny(byte[] buffer) throws Exception {
        mType = ParseType.PDF;
        muPDFCore = new MuPDFCore(mContext, buffer, null);
    }

    /**
     * 加载一张图片作为作业
     *
     * @param bitmap 作业图片
     */
    public void ParseBitmap(Bitmap bitmap) throws Exception {
        mType = ParseType.Image;
        mParseImage = bitmap;
    }

    /**
     * 加载一个作业文件
     *
     * @param path 作业文件的绝对路径
     */
    public void ParseFile(String path) throws Exception{
        // IsAcceptFile must run first, since the switch reads the mType it sets; on rejection
        // mPath and mType keep their earlier values.
        if (IsAcceptFile(path)) {
            mPath = path;
            switch (mType) {
                case PDF:
                    // A PDF that fails to open leaves muPDFCore null and mParseSucceed false;
                    // countPages then reports -1.
                    try {
                        muPDFCore = new MuPDFCore(mContext, mPath);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        mParseSucceed = false;
                    }
                    break;
                case Image:
                    mParseImage = BitmapFactory.decodeFile(mPath);
                    break;
                case Word:

                default:
                    break;
            }
        } else {
            mParseSucceed = false;
        }
    }

    public boolean getParseSucceed(){
        return mParseSucceed;
    }

    /**
     * An open PDF gives its own page count, an image counts as one page, and -1 means nothing is
     * loaded.
     */
    public int countPages(){
        if (null != muPDFCore) {
            return muPDFCore.countPages();
        } else if (null != mParseImage) {
            return 1;
        }
        return -1;
    }

    /**
     * A PDF page size comes from MuPDFCore for that page; an image gives its pixel width and
     * height for any pageNumber.
     */
    public PointF getPageSize(int pageNumber){
        if (null != muPDFCore) {
            return muPDFCore.getPageSize(pageNumber);
        } else if (null != mParseImage) {
            return new PointF(mParseImage.getWidth(), mParseImage.getHeight());
        }
        return null;
    }

    /**
     * Fills the whole PageSizePixel area: a PDF page is rendered at that size, and an image is
     * stretched to it without keeping its aspect ratio, so a 1000x500 image on an 800x800 page
     * shrinks horizontally and stretches vertically.
     */
    public synchronized Bitmap getPageBitmap(int pageNumber, Point PageSizePixel){
        Log.d("StartIPrint", "Parse getPageBitmap Begin");

        Bitmap bitmap = BitmapUtil.createBlankBitmap(PageSizePixel.x, PageSizePixel.y);
        if (null != muPDFCore) {
            muPDFCore.drawSinglePage(pageNumber, bitmap, PageSizePixel.x, PageSizePixel.y);
        } else if (null != mParseImage) {
            Rect srcRect = new Rect(0 , 0, mParseImage.getWidth(), mParseImage.getHeight());
            Rect dstRect = new Rect(0 , 0, PageSizePixel.x, PageSizePixel.y);
            //缩放源图片到指定大小
            Canvas canvas = new Canvas (bitmap);
            canvas.drawBitmap(mParseImage, srcRect, dstRect, null);
        }

        // The drawn bitmap is copied one to one into a fresh ARGB_8888 bitmap of the same size, so
        // callers get that config whatever createBlankBitmap makes.
        Rect srcRect = new Rect(0 , 0, bitmap.getWidth(), bitmap.getHeight());
        Bitmap scalebitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas scaleCanvas = new Canvas (scalebitmap);
        scaleCanvas.drawBitmap(bitmap, srcRect, srcRect, null);
        //内存泄露
        bitmap.recycle();
        bitmap = null;

        Log.d("StartIPrint", "Parse getPageBitmap End");

        return scalebitmap;
    }

    /**
     * 获取用来输出到打印机的bitmap
     */
    public synchronized Bitmap getPrintBitmap(int pageNumber, Point PageSizePixel, RectF relaPosPercent) {
        Log.d("StartIPrint", "Parse getPageBitmap Begin");

        Bitmap bitmap = BitmapUtil.createBlankBitmap(PageSizePixel.x, PageSizePixel.y);

        Rect relaPos = new Rect();
        relaPos.left = (int) (PageSizePixel.x * relaPosPercent.left);
        relaPos.right = (int) (PageSizePixel.x * relaPosPercent.right);
        relaPos.top = (int) (PageSizePixel.y * relaPosPercent.top);
        relaPos.bottom = (int) (PageSizePixel.y * relaPosPercent.bottom);

        if (null != muPDFCore) {
            Bitmap pdfBitmap = BitmapUtil.createBlankBitmap(relaPos.width(), relaPos.height());
            muPDFCore.drawSinglePage(pageNumber, pdfBitmap, relaPos.width(), relaPos.height());
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(pdfBitmap, new Rect(0 , 0, pdfBitmap.getWidth(), pdfBitmap.getHeight()), relaPos, null);
        } else if (null != mParseImage) {
            Rect srcRect = new Rect(0 , 0, mParseImage.getWidth(), mParseImage.getHeight());
            //缩放源图片到指定大小

            Canvas canvas = new Canvas (bitmap);
            canvas.drawBitmap(mParseImage, srcRect, relaPos, new Paint(Paint.FILTER_BITMAP_FLAG));
        }

        Log.d("StartIPrint", "Parse getPageBitmap End");

        return bitmap;
    }

    /**
     * @param degrees 旋转参数
     */
    public synchronized Bitmap getPrintBitmap(int pageNumber, Point PageSizePixel, RectF relaPosPercent,
                                              int degrees) {
        Log.d("StartIPrint", "Parse getPageBitmap Begin");

        Bitmap bitmap = BitmapUtil.createBlankBitmap(PageSizePixel.x, PageSizePixel.y);

        Rect relaPos = new Rect();
        relaPos.left = (int) (PageSizePixel.x * relaPosPercent.left);
        relaPos.right = (int) (PageSizePixel.x * relaPosPercent.right);
        relaPos.top = (int) (PageSizePixel.y * relaPosPercent.top);
        relaPos.bottom = (int) (PageSizePixel.y * relaPosPercent.bottom);

        if (null != muPDFCore) {
            Bitmap pdfBitmap = BitmapUtil.createBlankBitmap(relaPos.width(), relaPos.height());
            muPDFCore.drawSinglePage(pageNumber, pdfBitmap, relaPos.width(), relaPos.height());
            pdfBitmap = StartPrintUtil.rotateBitmap(pdfBitmap, degrees);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(pdfBitmap, new Rect(0 , 0, pdfBitmap.getWidth(), pdfBitmap.getHeight()), relaPos, null);
        } else if (null != mParseImage) {
            Bitmap printBitmap = mParseImage;
            printBitmap = StartPrintUtil.rotateBitmap(printBitmap, degrees);
            Rect srcRect = new Rect(0 , 0, printBitmap.getWidth(), printBitmap.getHeight());
            //缩放源图片到指定大小

            Canvas canvas = new Canvas (bitmap);
            canvas.drawBitmap(printBitmap, srcRect, relaPos, new Paint(Paint.FILTER_BITMAP_FLAG));
        }

        Log.d("StartIPrint", "Parse getPageBitmap End");

        return bitmap;
    }

    /**
     * 将图片按页面宽度等比缩放，PDF作业返回null
     */
    public synchronized Bitmap getPrintLongBitmap(final int pageNumber, Point pageSizePixel){
        Bitmap bitmap = null;
        if (null == muPDFCore && null != mParseImage) {
            int realWidth = pageSizePixel.x;
            int realHeight = (int) ((float)realWidth * mParseImage.getHeight() / mParseImage.getWidth());
            bitmap = BitmapUtil.reSizeBitmap(mParseImage, realWidth, realHeight);
        }
        return bitmap;
    }

    /**
     * Areas no taller than the page go through getPrintBitmap; taller ones produce a bitmap
     * page-width wide and bottom pixels tall, keeping the area at its margins. With an 800x1000
     * page, top 0.1 and bottom 2.5 give top 100, bottom 2500 and realHeight 2400, so the output is
     * 800x2500.
     */
    public synchronized Bitmap getPrintLongBitmap(int pageNumber, Point pageSizePixel, RectF relaPosPercent){
        Log.d("StartIPrint", "Parse getPageLongBitmap Begin");

        int left = (int)(pageSizePixel.x * relaPosPercent.left);
        int right = (int)(pageSizePixel.x * relaPosPercent.right);
        int realWidth = right - left;
        int top = (int)(pageSizePixel.y * relaPosPercent.top);
        int bottom = (int)(pageSizePixel.y * relaPosPercent.bottom);
        int realHeight = bottom - top;

        Bitmap bitmap = null;

        if (null != muPDFCore) {
            // A PDF area exactly as tall as the page takes the long path here, while the image
            // branch below uses <= and takes the ordinary one.
            if (realHeight < pageSizePixel.y) {
                bitmap = getPrintBitmap(pageNumber, pageSizePixel, relaPosPercent);
            } else {
                Bitmap pdfBitmap = BitmapUtil.createBlankBitmap(realWidth, realHeight);
                muPDFCore.drawSinglePage(pageNumber, pdfBitmap, realWidth, realHeight);
                bitmap = BitmapUtil.createBlankBitmap(pageSizePixel.x, bottom);
                Rect relaPos = new Rect();
                relaPos.left = left;
                relaPos.right = right;
                relaPos.top = top;
                relaPos.bottom = bottom;
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(pdfBitmap, new Rect(0 , 0, realWidth, realHeight), relaPos, new Paint(Paint.FILTER_BITMAP_FLAG));

                // Only the copy drawn onto bitmap is returned, so the rendered PDF bitmap is
                // recycled here.
                pdfBitmap.recycle();
                pdfBitmap = null;
            }
        } else if (null != mParseImage) {
            if (realHeight <= pageSizePixel.y) {
                bitmap = getPrintBitmap(pageNumber, pageSizePixel, relaPosPercent);
            } else {
                // Page width by bottom, as for a PDF, so the area fits at its margins.
                Bitmap blankBitmap = BitmapUtil.createBlankBitmap(pageSizePixel.x, bottom);
                Rect relaPos = new Rect();
                relaPos.left = (int) (pageSizePixel.x * relaPosPercent.left);
                relaPos.right = (int) (pageSizePixel.x * relaPosPercent.right);
                relaPos.top = (int) (pageSizePixel.y * relaPosPercent.top);
                relaPos.bottom = (int) (pageSizePixel.y * relaPosPercent.bottom);
                // The image is resized to the area size first, so the following draw into relaPos
                // copies it one to one.
                bitmap = BitmapUtil.reSizeBitmap(mParseImage, realWidth, realHeight);
                Canvas canvas = new Canvas(blankBitmap);
                canvas.drawBitmap(bitmap, new Rect(0 , 0, realWidth, realHeight), relaPos, new Paint(Paint.FILTER_BITMAP_FLAG));
                bitmap = blankBitmap;
            }
        }
        return bitmap;
    }

    public ParseType getType() {
        return mType;
    }

    /**
     * Checks only the extension, through a throwaway instance, so no context is needed.
     */
    public static boolean IsAcceptFileType(String filePath){
        return new Parse(null).IsAcceptFile(filePath);
    }

    public boolean IsAcceptFile(String filePath){
        boolean bRet = false;
        if (null != filePath && 0 != filePath.length()) {
            // With no dot, lastIndexOf gives -1 and the whole lowercased path is compared, so a
            // bare "PDF" is accepted; /sdcard/Scan.JPG yields jpg and sets Image.
            String fileType = filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase();
            // mType changes only when the extension is accepted; a rejected path leaves the
            // previous mType in place.
            if (!mAcceptPDF.equals(fileType)) {
                for (String image : mAcceptImage) {
                    if(image.equals(fileType)){
                        mType = ParseType.Image;
                        bRet = true;
                        break;
                    }
                }
                for (String word : mAcceptWord) {
                    if(word.equals(fileType)){
                        mType = ParseType.Word;
                        bRet = true;
                        break;
                    }
                }
            } else {
                mType = ParseType.PDF;
                bRet = true;
            }
        }
        return bRet;
    }

}
