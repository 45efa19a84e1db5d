/*
 * Checks Parse against four kinds of source: a PDF file, the same PDF as a byte array, a PNG file
 * and an in-memory Bitmap. Each test builds its input in code, with PDFBox for the PDF and Bitmap
 * for the images, then samples single pixels of the result with dark(). The assertions therefore
 * depend only on where black and white land, not on exact colours. getPageBitmap scales a whole
 * page to a pixel size. getPrintBitmap and getPrintLongBitmap place the page into an area of a
 * print page given as fractions of its width and height, and those fractions may exceed 1.
 */
package cn.com.quadarix.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParseTest {
    /**
     * Robolectric application context, given to every Parse constructor call here.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Two 200 x 100 pt pages; page 1 has a black square in its top-left quarter. */
    public static byte[] twoPagePdf() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            PDPage first = new PDPage(new PDRectangle(200, 100));
            doc.addPage(first);
            try (PDPageContentStream content = new PDPageContentStream(doc, first)) {
                content.setNonStrokingColor(0f, 0f, 0f);
                // PDF coordinates start at the bottom-left, so the rectangle spanning y 50 to 100
                // and x 0 to 100 is the top-left quarter of the 200 x 100 page.
                content.addRect(0, 50, 100, 50);
                content.fill();
            }
            // The second page gets no content stream, so it renders blank.
            doc.addPage(new PDPage(new PDRectangle(200, 100)));
            doc.save(pdf);
        }
        return pdf.toByteArray();
    }

    static boolean dark(Bitmap bitmap, int x, int y) {
        // Only the lowest ARGB byte (blue) is compared with 128; this is enough here because black
        // and white pixels have all channels equal.
        return (bitmap.getPixel(x, y) & 0xFF) < 128;
    }

    /** 40 x 20, black left half, white right half. */
    static Bitmap halfBlack() {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < 20; y++) for (int x = 0; x < 20; x++) bitmap.setPixel(x, y, Color.BLACK);
        return bitmap;
    }

    @Test
    public void pdfFilePagesAreRendered() throws Exception {
        File file = File.createTempFile("job", ".pdf");
        Files.write(file.toPath(), twoPagePdf());
        Parse parse = new Parse(context, file.getPath());
        assertEquals(ParseType.PDF, parse.getType());
        assertEquals(2, parse.countPages());
        assertEquals(new PointF(200, 100), parse.getPageSize(0));
        // Rendering 200 x 100 pt at 400 x 200 px doubles the scale, so the black quarter covers x
        // 0..199 and y 0..99. Point (190, 90) lies just inside its corner, (300, 150) lies outside
        // it and (20, 150) lies below it.
        Bitmap page = parse.getPageBitmap(0, new Point(400, 200));
        assertEquals(400, page.getWidth());
        assertTrue(dark(page, 20, 20));
        assertTrue(dark(page, 190, 90));
        assertFalse(dark(page, 300, 150));
        assertFalse(dark(page, 20, 150));
        assertFalse(dark(parse.getPageBitmap(1, new Point(400, 200)), 20, 20));
    }

    @Test
    public void pdfBytesPrintIntoAnArea() throws Exception {
        Parse parse = new Parse(context);
        parse.ParsePdfBiny(twoPagePdf());
        assertEquals(2, parse.countPages());
        // the page drawn into the right half of a 400 x 200 print page
        Bitmap print = parse.getPrintBitmap(0, new Point(400, 200), new RectF(0.5f, 0f, 1f, 1f));
        // The left half of the print page stays blank, and the page's black quarter falls in the
        // left part of the right-half area, so x 220 is dark and x 320 is not.
        assertFalse(dark(print, 20, 20));
        assertTrue(dark(print, 220, 20));
        assertFalse(dark(print, 320, 20));
        // For this PDF source, getPrintLongBitmap gives null.
        assertNull(parse.getPrintLongBitmap(0, new Point(400, 200)));
    }

    @Test
    public void pngFileIsOnePage() throws Exception {
        File file = File.createTempFile("job", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            halfBlack().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Parse parse = new Parse(context, file.getPath());
        assertEquals(ParseType.Image, parse.getType());
        assertEquals(1, parse.countPages());
        // For an image, the page size is its pixel size, 40 x 20.
        assertEquals(new PointF(40, 20), parse.getPageSize(0));
        // Scaled to 80 x 40, the black half spans x 0..39, so (10, 10) is dark and (70, 30) is
        // white.
        Bitmap page = parse.getPageBitmap(0, new Point(80, 40));
        assertTrue(dark(page, 10, 10));
        assertFalse(dark(page, 70, 30));
    }

    @Test
    public void bitmapPrintsWithAreaRotationAndLongPage() throws Exception {
        Parse parse = new Parse(context, halfBlack());
        // The area is the top half of the 80 x 80 print page, 80 x 40 px, and the bitmap fills it
        // at twice its size. Its left half is black, its right half white, and the lower half of
        // the page is blank.
        Bitmap print = parse.getPrintBitmap(0, new Point(80, 80), new RectF(0f, 0f, 1f, 0.5f));
        assertTrue(dark(print, 10, 10));
        assertFalse(dark(print, 70, 10));
        assertFalse(dark(print, 10, 60));

        // turned 90 degrees clockwise the black half is on top
        Bitmap rotated = parse.getPrintBitmap(0, new Point(80, 80), new RectF(0f, 0f, 1f, 1f), 90);
        assertTrue(dark(rotated, 40, 10));
        assertFalse(dark(rotated, 40, 70));

        // At the full 80 px width, the 40 x 20 bitmap scales to 80 x 40, and the long bitmap takes
        // that height rather than the 10 px page height.
        Bitmap longPage = parse.getPrintLongBitmap(0, new Point(80, 10));
        assertEquals(80, longPage.getWidth());
        assertEquals(40, longPage.getHeight());
        // An area three pages tall gives 3 x 10 = 30 px of height.
        Bitmap longArea = parse.getPrintLongBitmap(0, new Point(80, 10), new RectF(0f, 0f, 1f, 3f));
        assertEquals(30, longArea.getHeight());
        // an area with margins keeps them: page width by its bottom, the image at its place
        Bitmap marginArea = parse.getPrintLongBitmap(0, new Point(80, 10), new RectF(0.5f, 1f, 1f, 4f));
        // The area's x 0.5..1 and y 1..4 are 40..80 px and 10..40 px. Point (45, 35) is in the
        // left part of the area, (45, 5) is above it, and (75, 35) is in its right part.
        assertEquals(80, marginArea.getWidth());
        assertEquals(40, marginArea.getHeight());
        assertTrue(dark(marginArea, 45, 35));
        assertFalse(dark(marginArea, 45, 5));
        assertFalse(dark(marginArea, 75, 35));
    }

    @Test
    public void acceptedFileTypes() {
        // The extension check ignores case, so ".PDF" is accepted, and the files need not exist;
        // an empty name is refused.
        assertTrue(Parse.IsAcceptFileType("/sdcard/a.PDF"));
        assertTrue(Parse.IsAcceptFileType("b.png"));
        assertFalse(Parse.IsAcceptFileType("c.txt"));
        assertFalse(Parse.IsAcceptFileType(""));
    }
}
