/*
 * Stand-in for the MuPDF library's MuPDFCore (com.artifex.mupdflib), which cannot be had here:
 * the members Parse calls, with the PDF work handed to Apache PDFBox.
 */
package com.artifex.mupdflib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

public class MuPDFCore {
    private final PDDocument document;

    public MuPDFCore(Context context, String path) throws Exception {
        document = Loader.loadPDF(new File(path));
    }

    public MuPDFCore(Context context, byte[] buffer, String mimeType) throws Exception {
        document = Loader.loadPDF(buffer);
    }

    public int countPages() {
        return document.getNumberOfPages();
    }

    /** The page size in points. */
    public PointF getPageSize(int page) {
        PDRectangle box = document.getPage(page).getCropBox();
        return new PointF(box.getWidth(), box.getHeight());
    }

    /** Draws the whole page scaled to width x height into the bitmap. */
    public synchronized void drawSinglePage(int page, Bitmap bitmap, int width, int height) {
        try {
            PDRectangle box = document.getPage(page).getCropBox();
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setBackground(java.awt.Color.WHITE);
            graphics.clearRect(0, 0, width, height);
            graphics.scale(width / box.getWidth(), height / box.getHeight());
            new PDFRenderer(document).renderPageToGraphics(page, graphics);
            graphics.dispose();
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
