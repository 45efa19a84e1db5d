package cn.com.quadarix.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.quadarix.driver.factory.DriverFactory;

@RunWith(RobolectricTestRunner.class)
public class JavaDriverTest {

    /** 48 x 24 white bitmap with one black pixel at (1, 0). */
    static Bitmap dot() {
        Bitmap bitmap = Bitmap.createBitmap(48, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(1, 0, Color.BLACK);
        return bitmap;
    }

    static byte[] run(String name) {
        return run(name, 0, dot());
    }

    static byte[] run(String name, long lY, Bitmap bitmap) {
        DriverProtocol driver = DriverFactory.getInstance().createDriver(name);
        byte[] out = driver.RemixBmpIn(0, lY, bitmap, driver.getAllPrintDPI().get(0), driver.getAllPageSize().get(0));
        return Arrays.copyOf(out, (int) driver.getDwPos());
    }

    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    static void assertStream(String name, int length, int... opening) {
        byte[] out = run(name);
        assertEquals(name, length, out.length);
        assertArrayEquals(name, bytes(opening), Arrays.copyOf(out, opening.length));
    }

    @Test
    public void lqStreamIsEscPBandWithSkips() {
        // ESC @, ESC 2, ESC C 99 lines (A3), skip 1 column, ESC * 39 one column, skip 46, feed, FF
        assertArrayEquals(bytes(0x1B, 0x40, 0x1B, 0x32, 0x1B, 0x43, 99,
                0x1B, 0x5C, 1, 0, 0x1B, 0x2A, 0x27, 1, 0, 0x80, 0, 0,
                0x1B, 0x5C, 46, 0, 0x0D, 0x1B, 0x4A, 24, 0x0C), run("JLQ"));
    }

    @Test
    public void eachJavaDriverOpensWithItsFormat() {
        // ESC @, ESC * 0 (8-dot) 48 columns, column 1 = 0x80, then feeds and FF
        assertStream("JMP", 2 + 5 + 48 + 4 + 4 + 1, 0x1B, 0x40, 0x1B, 0x2A, 0, 48, 0, 0, 0x80);
        // CAN CR ESC 6, then ESC % 3 (skip) and ESC % 1 (image)
        assertStream("JOKI", 28, 0x18, 0x0D, 0x1B, 0x36, 0x1B, 0x25, 0x33, 0, 1, 0x1B, 0x25, 0x31, 0, 1, 0x80);
        // CR ESC / 1 with the start row 0070 as digits, ESC ! G 1
        assertStream("JOLI", 41, 0x0D, 0x1B, 0x2F, 0x31, 0, 0, 7, 0, 0x1B, 0x21, 0x47, 0x31);
        // ESC @, ESC $ 1 0, GS v 0 6 bytes x 24 rows from column 1, row 0 = 0x80
        assertStream("JEPOSA", 2 + 4 + 8 + 144 + 3 + 1, 0x1B, 0x40, 0x1B, 0x24, 1, 0, 0x1D, 0x76, 0x30, 0, 6, 0, 24, 0, 0x80);
        // ESC @, GS v 0 6 bytes x 24 rows, row 0 = 0x40
        assertStream("JEPOSTP", 155, 0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 6, 0, 24, 0, 0x40);
        // ESC @, ESC 3 0, ESC * 33 (24-dot) 48 columns, column 1 = 0x80 0 0
        assertStream("JEPOSM8", 2 + 3 + 5 + 144 + 4, 0x1B, 0x40, 0x1B, 0x33, 0, 0x1B, 0x2A, 0x21, 48, 0, 0, 0, 0, 0x80);
        assertStream("TestM8", 5 + 144 + 4, 0x1B, 0x2A, 0x21, 48, 0, 0, 0, 0, 0x80);
    }

    @Test
    public void feedsOf255OrMoreAreSplitExactly() {
        // offsets of 360 steps at each driver's feed resolution: 255 then 105
        assertArrayEquals(bytes(0x1B, 0x40, 0x1B, 0x4A, 0xFF, 0x1B, 0x4A, 105), Arrays.copyOf(run("JEPOSA", 305, dot()), 8));
        assertArrayEquals(bytes(0x1B, 0x40, 0x1B, 0x4A, 0xFF, 0x1B, 0x4A, 105), Arrays.copyOf(run("JEPOSTP", 451, dot()), 8));
        assertArrayEquals(bytes(0x1B, 0x40, 0x1B, 0x4A, 0xFF, 0x1B, 0x4A, 105), Arrays.copyOf(run("JEPOSM8", 451, dot()), 8));
        assertArrayEquals(bytes(0x1B, 0x40, 0x0D, 0x1B, 0x4A, 0xFF, 0x0D, 0x1B, 0x4A, 105), Arrays.copyOf(run("JMP", 635, dot()), 10));
        assertArrayEquals(bytes(0x18, 0x0D, 0x1B, 0x36, 0x0D, 0x1B, 0x25, 0x35, 0xFF, 0x0D, 0x1B, 0x25, 0x35, 105),
                Arrays.copyOf(run("JOKI", 762, dot()), 14));

        // a blank gap of exactly 255 rows between two 24-row bands is one 255-step feed
        Bitmap gap = Bitmap.createBitmap(8, 24 + 255 + 1, Bitmap.Config.ARGB_8888);
        gap.eraseColor(Color.WHITE);
        gap.setPixel(0, 0, Color.BLACK);
        gap.setPixel(0, 24 + 255, Color.BLACK);
        for (String name : new String[]{"JEPOSA", "JEPOSTP", "JEPOSM8"}) {
            int steps = 0;
            for (byte b : run(name, 0, gap)) if (b == (byte) 0xFF) steps++;
            assertEquals(name, 1, steps);
        }
    }

    static Bitmap black(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }

    @Test
    public void thinBitmapsShortBandsAndLongOffsetsConvertWhole() {
        for (String name : new String[]{"JLQ", "JMP", "JOKI", "JOLI", "JEPOSA", "JEPOSTP", "JEPOSM8", "TestM8"}) {
            assertNotNull(name, run(name, 0, black(384, 1)));
        }
        DriverLayer layer = new DriverLayer();
        assertNotNull(layer.RemixBmp(0, 25400, black(8, 1), new Point(203, 203), PrintSimulate.EPOSTP));
        // a 50-row bitmap is three full bands, the last one white below row 50
        byte[] bands = run("TestM8", 0, black(8, 50));
        assertEquals(3 * (5 + 3 * 8 + 4), bands.length);
        assertArrayEquals(bytes(0xC0, 0, 0), Arrays.copyOfRange(bands, 2 * 33 + 5, 2 * 33 + 8));
    }

    @Test(timeout = 60000)
    public void thresholdOffsetModeAndWordRules() {
        Bitmap grey = Bitmap.createBitmap(16, 24, Bitmap.Config.ARGB_8888);
        grey.eraseColor(0xFF808080);
        DriverProtocol lq = DriverFactory.getInstance().createDriver("JLQ");
        lq.RemixBmpIn(0, 0, grey, lq.getAllPrintDPI().get(0), lq.getAllPageSize().get(0), 200);
        long dark = lq.getDwPos();
        assertTrue(dark > run("JLQ", 0, grey).length);

        // lX 254 is 300 dots; the band's own position adds its blank column to them
        DriverProtocol eposa = DriverFactory.getInstance().createDriver("JEPOSA");
        byte[] out = eposa.RemixBmpIn(254, 0, dot(), eposa.getAllPrintDPI().get(0), eposa.getAllPageSize().get(0));
        assertArrayEquals(bytes(0x1B, 0x24, 44, 1, 0x1B, 0x24, 45, 1), Arrays.copyOfRange(out, 2, 10));

        // 60 dpi is an 8-pin mode that OKI cannot band: the conversion fails instead of looping
        DriverProtocol oki = DriverFactory.getInstance().createDriver("JOKI");
        assertNull(oki.RemixBmpIn(0, 0, dot(), new Point(60, 60), oki.getAllPageSize().get(0)));

        AbsDriver driver = new JLQDriver();
        assertEquals(0x01020304, driver.byteArrayToInt(driver.intToByteArray(0x01020304)));
    }

    @Test
    public void unknownDriverNameGivesNull() {
        assertNull(DriverFactory.getInstance().createDriver("Nope"));
    }
}
