package cn.com.quadarix.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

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

    @Test
    public void unknownDriverNameGivesNull() {
        assertNull(DriverFactory.getInstance().createDriver("Nope"));
    }
}
