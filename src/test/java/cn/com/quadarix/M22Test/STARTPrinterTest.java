/*
 * Robolectric test that opens a bonded printer over Bluetooth, builds one label and checks the
 * exact bytes written to the shadow socket. A drain thread collects the output while the label is
 * built. A status byte fed into the socket is read back through getPrinterState, and the test
 * checks that closing leaves the printer disconnected.
 */
package cn.com.quadarix.M22Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import cn.com.quadarix.Singletons;
import cn.com.quadarix.printer.bt.BluetoothPrinter;
import cn.com.quadarix.printer.bt.BluetoothPrinterTest;

@RunWith(RobolectricTestRunner.class)
public class STARTPrinterTest {

    @Test
    public void labelOverBluetoothIsCpclText() throws Exception {
        Singletons.reset();
        BluetoothPrinterTest.bondedPrinter();
        STARTPrinter printer = STARTPrinter.init(RuntimeEnvironment.getApplication());
        assertTrue(printer.bluetootOpen(BluetoothPrinterTest.ADDRESS));

        // The socket is reached by reflection through the printer's private fields, so renaming
        // mBluetoothDev or mDevSocket breaks this test.
        Object dev = ReflectionHelpers.getField(BluetoothPrinter.getInstance(RuntimeEnvironment.getApplication()), "mBluetoothDev");
        ShadowBluetoothSocket socket = shadowOf((BluetoothSocket) ReflectionHelpers.getField(dev, "mDevSocket"));
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        String line = "UNDERLINE OFF\r\nSETBOLD 0\r\nREVERSETEXT 0\r\nSETMAG 1 1\r\nTEXT 24 0 0 ";
        String expected = "! 0 200 200 300 1\r\nPAGE-WIDTH 576\r\n"
                + "UNDERLINE OFF\r\nSETBOLD 1\r\nREVERSETEXT 0\r\nSETMAG 1 1\r\nTEXT 24 0 10 20 价格\r\n"
                // lines of at most 6 cells, a wide character counting 2
                + "UNDERLINE OFF\r\nSETBOLD 0\r\nSETMAG 1 1\r\n" + line + "100 abcde\r\n"
                + line + "124 文defg\r\n" + line + "148 h\r\n"
                + "BT 1 0 0\r\nB 128 2 2 50 10 60 12345\r\n"
                + "B QR 200 60 M 2 U 4\r\nMA,abc\r\nENDQR\r\n"
                + "BOX 0 0 100 100 2\r\n"
                + "LINE 0 0 100 0 1\r\n"
                + "EG 1 2 0 0 8000\r\n"
                + "PRINT\r\n";
        // The expected bytes are compared in GB18030, where each Chinese character here takes two
        // bytes.
        byte[] expectedBytes = expected.getBytes("GB18030");
        // Nine bytes beyond the label text are expected; only the label part is compared as text,
        // and the total length checks the rest.
        Thread reader = BluetoothPrinterTest.drain(socket, sink, expectedBytes.length + 9);

        printer.pageSetup(576, 300);
        printer.text(10, 20, "价格", 1, 0, true, false);
        // abcde is 5 cells and 文 would make it 7, so 文 starts the second line, which 文defg fills
        // to exactly 6; the lines step down 24 dots from y 100.
        printer.putAreaText(0, 100, "abcde文defgh", 6, 1, 0, false, false);
        printer.barcode1D(10, 60, 0, "12345", 3, 50);
        printer.QrCode(200, 60, "abc", 2, 1, 4);
        printer.box(0, 0, 100, 100, 2);
        printer.line(0, 0, 100, 0, 1);
        Bitmap bitmap = Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        // An 8 by 2 bitmap is one byte wide and two rows high; only pixel 0,0 is black, which the
        // expected EG data shows as 80 then 00.
        printer.image(0, 0, bitmap);
        printer.pagePrint();

        socket.getInputStreamFeeder().write(new byte[]{0x01});
        socket.getInputStreamFeeder().flush();
        assertEquals(1, printer.getPrinterState());
        reader.join(5000);
        byte[] got = sink.toByteArray();
        assertEquals(expected, new String(got, 0, expectedBytes.length, "GB18030"));
        assertEquals(expectedBytes.length + 9, got.length);

        printer.bluetoothClose();
        assertFalse(BluetoothPrinter.getInstance(RuntimeEnvironment.getApplication()).IsConnect());
    }
}
