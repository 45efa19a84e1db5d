/*
 * Runs one CPCL job sequence over a shadowed Bluetooth socket. It connects by address, then builds
 * a label from the API's command methods and compares the text sent. It then prints an image and a
 * PDF and checks the CG graphics header. Finally it feeds reply bytes for the power query and a
 * raw read, and disconnects twice. received waits for output to settle before reading what was
 * copied into the sink.
 */
package cn.com.quadarix.cpclprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import cn.com.quadarix.Singletons;
import cn.com.quadarix.cpclprint.impl.StartCPCLPrintApiImpl;
import cn.com.quadarix.parse.ParseTest;
import cn.com.quadarix.printer.bt.BluetoothPrinter;
import cn.com.quadarix.printer.bt.BluetoothPrinterTest;

@RunWith(RobolectricTestRunner.class)
public class StartCPCLPrintApiTest {

    @Test
    public void labelImagePdfAndStatusOverBluetooth() throws Exception {
        // This class has no @Before, so the reset is done here, before the first getInstance.
        Singletons.reset();
        BluetoothPrinterTest.bondedPrinter();
        StartCPCLPrintApi api = StartCPCLPrintApiImpl.getInstance(RuntimeEnvironment.getApplication());
        assertArrayEquals(new String[]{"0", "连接成功！"}, api.START_printerConnect(BluetoothPrinterTest.ADDRESS));

        // Reaches through the private fields mBluetoothDev and mDevSocket to the socket that
        // connect opened, so its output can be captured.
        Object dev = ReflectionHelpers.getField(BluetoothPrinter.getInstance(RuntimeEnvironment.getApplication()), "mBluetoothDev");
        ShadowBluetoothSocket socket = shadowOf((BluetoothSocket) ReflectionHelpers.getField(dev, "mDevSocket"));
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        // Copies what the SDK writes to the socket into sink, with no byte limit in practice.
        BluetoothPrinterTest.drain(socket, sink, Integer.MAX_VALUE);

        String label = "! 0 200 200 400 1\r\n"
                + "SETSP 5\r\nPREFEED 10\r\nPOSTFEED 20\r\n"
                + "TEXT 24 0 10 10 标签\r\n"
                + "BARCODE-TEXT 7 0 5\r\nBARCODE 128 1 1 50 10 60 123456\r\nBARCODE-TEXT OFF\r\n"
                + "B QR 200 60 M 2 U 6\r\nMA,abc\r\nENDQR\r\n"
                + "BOX 0 0 300 300 2\r\n"
                + "LINE 0 150 300 150 1\r\n"
                + "PRINT\r\n";
        api.PrintAreaSize("0", "200", "200", "400", "1");
        // The returned counts 9, 12 and 13 equal the byte lengths of "SETSP 5\r\n", "PREFEED
        // 10\r\n" and "POSTFEED 20\r\n".
        assertEquals(9, api.SetSp("5"));
        assertEquals(12, api.Prefeed("10"));
        assertEquals(13, api.Postfeed("20"));
        api.Text("TEXT", "24", "0", "10", "10", "标签");
        // true with 7 0 5 wraps the barcode in a BARCODE-TEXT 7 0 5 line and a BARCODE-TEXT OFF
        // line.
        api.Barcode("BARCODE", "128", "1", "1", "50", "10", "60", true, "7", "0", "5", "123456");
        api.PrintQR("B", "200", "60", "2", "6", "abc");
        api.Box("0", "0", "300", "300", "2");
        api.Line("0", "150", "300", "150", "1");
        api.Print();
        // Decoded as GB18030 because the label holds Chinese characters. expected.length is the
        // byte count to wait for.
        byte[] expected = label.getBytes("GB18030");
        assertEquals(label, received(sink, expected.length, "GB18030"));

        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        sink.reset();
        // The sink was cleared, so only this job is read, and a positive return means the image
        // was sent.
        assertTrue(api.PrintImage(0, 0, new Point(10, 5), bitmap) > 0);
        // 10 x 5 mm at 200 dpi: 78 x 39 dots, 10 bytes a row
        String image = received(sink, 0, "ISO-8859-1");
        // A count of 0 means waiting until output stops. ISO-8859-1 keeps each raster byte as one
        // char, so only the header and the closing PRINT are checked.
        assertTrue(image, image.startsWith("! 0 200 200 1000 1\r\nCG 10 39 0 0 "));
        assertTrue(image.endsWith("\r\nPRINT\r\n"));

        File pdf = File.createTempFile("label", ".pdf");
        Files.write(pdf.toPath(), ParseTest.twoPagePdf());
        sink.reset();
        assertTrue(api.PrintPdf(pdf.getPath(), new Point(20, 10)) > 0);
        // 20 x 10 mm gives 20 bytes a row and 78 rows, the same rounding as the 10 x 5 mm image.
        assertTrue(received(sink, 0, "ISO-8859-1").startsWith("! 0 200 200 1000 1\r\nCG 20 78 0 0 "));

        // Bytes pushed into the socket's input act as the printer's reply. Power returns the
        // single byte, 5.
        socket.getInputStreamFeeder().write(new byte[]{0x05});
        socket.getInputStreamFeeder().flush();
        assertEquals(5, api.Power());
        socket.getInputStreamFeeder().write(new byte[]{0x41, 0x42});
        socket.getInputStreamFeeder().flush();
        // START_ReadData must return the two bytes waiting in the input.
        assertArrayEquals(new byte[]{0x41, 0x42}, api.START_ReadData());

        assertEquals("0", api.START_printerDisconnect()[0]);
        // A second disconnect returns "-2" once the connection is closed.
        assertEquals("-2", api.START_printerDisconnect()[0]);
    }

    /** Waits until at least count bytes have arrived and the stream is quiet. */
    static String received(ByteArrayOutputStream sink, int count, String charset) throws Exception {
        // Checks every 100 ms, at most 50 times (about 5 seconds). It stops once at least count
        // bytes, and at least one, are present and the size has not changed since the last check;
        // sizes 0, 40, 90, 90 stop at the fourth check.
        int last = -1;
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            int now;
            // sink is locked while reading its size and contents, in case another thread is still
            // writing to it.
            synchronized (sink) {
                now = sink.size();
            }
            if (now >= Math.max(count, 1) && now == last) break;
            last = now;
        }
        synchronized (sink) {
            return new String(sink.toByteArray(), charset);
        }
    }
}
