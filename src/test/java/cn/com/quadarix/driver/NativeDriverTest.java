package cn.com.quadarix.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.quadarix.driver.factory.DriverFactory;

@RunWith(RobolectricTestRunner.class)
public class NativeDriverTest {

    /** 100 x 70 black-and-white: random dots in two bands with blank rows and columns around them. */
    static Bitmap pattern() {
        Bitmap bitmap = Bitmap.createBitmap(100, 70, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Random random = new Random(7);
        for (int y = 0; y < 70; y++) {
            if (y < 3 || (y > 30 && y < 40)) continue;
            for (int x = 5; x < 90; x++) {
                if (x > 40 && x < 50) continue;
                if (random.nextInt(3) == 0) bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        bitmap.setPixel(99, 69, Color.BLACK);
        return bitmap;
    }

    static byte[] stream(String name, Point dpi, PageConfig page, long lx, long ly) {
        DriverProtocol driver = DriverFactory.getInstance().createDriver(name);
        byte[] out = driver.RemixBmpIn(lx, ly, pattern(), dpi, page);
        return Arrays.copyOf(out, (int) driver.getDwPos());
    }

    @Test
    public void nativeDriversMatchTheirJavaTwins() {
        for (String name : new String[]{"LQ", "MP", "OKI", "OLI", "EPOSA", "EPOSTP", "EPOSM8"}) {
            DriverProtocol driver = DriverFactory.getInstance().createDriver(name);
            for (Point dpi : driver.getAllPrintDPI()) {
                PageConfig page = driver.getAllPageSize().get(0);
                for (long[] offset : new long[][]{{0, 0}, {50, 300}}) {
                    byte[] expected = stream("J" + name, dpi, page, offset[0], offset[1]);
                    assertArrayEquals(name + " " + dpi + " " + offset[1], expected, stream(name, dpi, page, offset[0], offset[1]));
                }
            }
        }
    }

    static String text(byte[] data, long length) {
        return new String(data, 0, (int) length, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void driverLayerConvertsForEverySimulation() {
        for (PrintSimulate simulate : PrintSimulate.values()) {
            DriverLayer layer = new DriverLayer();
            DriverProtocol driver = DriverFactory.getInstance().createDriver(simulate);
            byte[] data = layer.RemixBmp(pattern(), driver.getAllPrintDPI().get(0), simulate);
            long length = layer.getValidDataLength();
            assertTrue(simulate + " " + length, length > 20 && length <= data.length);
            String stream = text(data, length);
            switch (simulate) {
                case ZPL:
                    assertTrue(stream, stream.matches("\\^XA\\^LL1598\\^FO0,0\\^GFA,910,910,13,[0-9A-F]{1820}\\^FS\\^XZ"));
                    break;
                case ZPLC:
                    assertTrue(stream, stream.matches("\\^XA\\^LL1598\\^FO0,0\\^GFA,910,910,13,[0-9A-Zg-z,:]+\\^FS\\^XZ"));
                    assertTrue(stream.length() < 1800);
                    break;
                case EPOSGS8L:
                    assertTrue(stream.startsWith("\u001b@\u001dL\0\0\u001d8L" + "\u0098\u0003\0\0" + "0p0\u0001\u00011h\0F\0"));
                    assertTrue(stream.endsWith("\u001d(L\u0002\u00000" + "2"));
                    assertEquals(2 + 4 + 7 + 10 + 13 * 70 + 7, length);
                    break;
                case EPOSCPCLEG:
                    assertTrue(stream, stream.matches("! 0 203 203 1015 1\r\nEG 13 70 0 0 [0-9A-F]{1820}\r\nPRINT\r\n"));
                    break;
                case EPOSCPCLCG:
                    assertTrue(stream.startsWith("! 0 200 200 1000 1\r\nCG 13 70 0 0 "));
                    assertTrue(stream.endsWith("\r\nPRINT\r\n"));
                    assertEquals(20 + 13 + 910 + 9, length);
                    break;
                default:
                    assertArrayEquals(simulate.toString(), stream("J" + simulate, driver.getAllPrintDPI().get(0),
                            driver.getAllPageSize().get(0), 0, 0), Arrays.copyOf(data, (int) length));
            }
        }
    }

    @Test
    public void eposaRasterDecodesBackToTheBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(160, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Random random = new Random(3);
        for (int y = 0; y < 24; y++)
            for (int x = 3; x < 160; x++) if (random.nextInt(3) == 0) bitmap.setPixel(x, y, Color.BLACK);
        bitmap.setPixel(3, 0, Color.BLACK);
        DriverLayer layer = new DriverLayer();
        byte[] data = layer.RemixBmp(bitmap, new Point(300, 300), PrintSimulate.EPOSA);
        // ESC @, ESC $ to the first inked column, GS v 0 with 20 bytes a row for 157 columns and 24 rows
        assertArrayEquals(JavaDriverTest.bytes(0x1B, 0x40, 0x1B, 0x24, 3, 0, 0x1D, 0x76, 0x30, 0, 20, 0, 24, 0), Arrays.copyOf(data, 14));
        for (int y = 0; y < 24; y++)
            for (int x = 3; x < 160; x++) {
                int bit = data[14 + y * 20 + (x - 3) / 8] >> (7 - (x - 3) % 8) & 1;
                assertEquals(x + "," + y, bitmap.getPixel(x, y) == Color.BLACK, bit == 1);
            }
        // then the band's feed and FF
        assertEquals(14 + 24 * 20 + 3 + 1, layer.getValidDataLength());
    }

    @Test
    public void zplCompressionRepeatsAndSkips() {
        Bitmap bitmap = Bitmap.createBitmap(200, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < 200; x++) {
            bitmap.setPixel(x, 0, Color.BLACK);
            bitmap.setPixel(x, 1, Color.BLACK);
        }
        DriverLayer layer = new DriverLayer();
        byte[] data = layer.RemixBmp(bitmap, new Point(200, 200), PrintSimulate.ZPLC);
        // 25 bytes a row: 50 F's (40 + 10), the same row again, then an empty row
        assertEquals("^XA^LL1574^FO0,0^GFA,75,75,25,hPF:,^FS^XZ", text(data, layer.getValidDataLength()));
    }

    @Test
    public void thresholdDecidesWhatPrints() {
        Bitmap grey = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        grey.eraseColor(0xFF808080);
        DriverLayer layer = new DriverLayer();
        PageConfig page = PageConfig.ZPLPaper;
        byte[] dark = layer.RemixBmp(0, 0, grey, new Point(200, 200), page, PrintSimulate.ZPL, 200);
        assertTrue(text(dark, layer.getValidDataLength()).contains(",FFFFFFFF^FS"));
        byte[] light = layer.RemixBmp(0, 0, grey, new Point(200, 200), page, PrintSimulate.ZPL, 50);
        assertTrue(text(light, layer.getValidDataLength()).contains(",00000000^FS"));
    }

    @Test
    public void binaryAndGrayBitmaps() throws Exception {
        Bitmap in = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        in.setPixel(0, 0, Color.RED);
        in.setPixel(1, 0, Color.WHITE);
        Bitmap out = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        NativeDriver.grayBitmap(in, out);
        assertEquals(0xFF4C4C4C, out.getPixel(0, 0));
        assertEquals(Color.WHITE, out.getPixel(1, 0));
        for (int threshold : new int[]{0, 256, 128}) {
            NativeDriver.binaryBitmap(in, out, threshold);
            assertEquals(Color.BLACK, out.getPixel(0, 0));
            assertEquals(Color.WHITE, out.getPixel(1, 0));
        }
        NativeDriver.binaryBitmap(in, out, 50);
        assertEquals(Color.WHITE, out.getPixel(0, 0));
    }

    @Test
    public void dataFormMatchesBitmapFormAndRejectsShortOutput() {
        Bitmap bitmap = pattern();
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        byte[] fromData = new byte[20000], fromBitmap = new byte[20000];
        int n = NativeDriver.RemixBmpDataInOKI(buffer.array(), bitmap.getRowBytes(), 100, 70, 0, 0, fromData, 180, 180, 297);
        assertEquals(n, NativeDriver.RemixBmpInOKI(bitmap, 0, 0, fromBitmap, 180, 180, 297));
        assertArrayEquals(fromBitmap, fromData);
        try {
            NativeDriver.RemixBmpInOKI(bitmap, 0, 0, new byte[10], 180, 180, 297);
            assertFalse("a short output buffer is refused", true);
        } catch (java.security.InvalidParameterException expected) {
        }
    }
}
