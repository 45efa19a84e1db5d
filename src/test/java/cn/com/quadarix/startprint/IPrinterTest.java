/*
 * Drives the whole Wi-Fi print path through the IPrinter facade against a local printer server on
 * port 9100. IPrinter.getPrinter picks the Wi-Fi implementation, the device is opened by IP, and
 * then text, a bitmap, a PDF at 0 and at 90 degrees, and a Parse job are printed in turn.
 * awaitIdle returns everything received so far, so before marks where each new job starts in that
 * growing stream. Each job's bytes are compared with the expected control sequences. An unknown
 * printer type makes getPrinter throw.
 */
package cn.com.quadarix.startprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.quadarix.Events;
import cn.com.quadarix.Singletons;
import cn.com.quadarix.corelib.Printer.PrinterTarget;
import cn.com.quadarix.parse.Parse;
import cn.com.quadarix.parse.ParseTest;
import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.PrinterType;
import cn.com.quadarix.printer.wifi.Module;
import cn.com.quadarix.standin.WifiPrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class IPrinterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void wifiPrinterPrintsTextBitmapPdfAndParse() throws Exception {
        // Reset inside the test, since the class has no setup method.
        Singletons.reset();
        try (WifiPrinterStandIn stand = new WifiPrinterStandIn(9100)) {
            IPrinter printer = IPrinter.getPrinter(context, IPrinter.PRINTER_TYPE_WIFI);
            Events events = new Events(PrinterType.printToWifi);
            printer.setPrinterListener(events);
            assertTrue(printer.initDevice());
            DeviceInfo device = new DeviceInfo();
            Module module = new Module();
            module.setIp("127.0.0.1");
            device.setDeviceObject(module);
            printer.openDevice(device);
            assertEquals(0, events.nextOpen());

            // 508 -> 360/180 inch: ESC J 255 and ESC J 105
            assertEquals(5, printer.printString("LQ", "Hi", 0, 508));
            assertArrayEquals(new byte[]{0x0D, 0x1B, 0x4A, (byte) 0xFF, 0x0D, 0x1B, 0x4A, 105, 'H', 'i', 0x0D, 0x0A, 0x0C},
                    stand.awaitReceived(13));

            // An all-black 30 by 30 bitmap; its job starts at offset 13, right after the text job,
            // and ends with form feed 0x0C.
            Bitmap bitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLACK);
            assertTrue(printer.printBitmap(bitmap, 0, 0) > 0);
            byte[] got = stand.awaitIdle();
            // the default emulation is LQ on A4
            assertArrayEquals(new byte[]{0x1B, 0x40, 0x1B, 0x32, 0x1B, 0x43, 70}, Arrays.copyOfRange(got, 13, 20));
            assertEquals(0x0C, got[got.length - 1]);
            // Kept to compare with the Parse job built from the same bitmap.
            byte[] bitmapStream = Arrays.copyOfRange(got, 13, got.length);

            File pdf = File.createTempFile("job", ".pdf");
            Files.write(pdf.toPath(), ParseTest.twoPagePdf());
            int before = got.length;
            printer.printPDF(pdf.getPath(), 0, 0);
            got = stand.awaitIdle();
            // The PDF job begins with ESC @ and ESC 2, the same start as the bitmap job.
            assertArrayEquals(new byte[]{0x1B, 0x40, 0x1B, 0x32}, Arrays.copyOfRange(got, before, before + 4));

            // the rotated form prints a taller page but leaves the selected page as it was
            before = got.length;
            // A copy is taken so the comparison after printing doesn't compare the object with
            // itself.
            Point page = new Point(PrinterTarget.getInstance().getSelPageSize());
            // The rotated PDF is printed twice; afterwards the stream has grown, but the selected
            // page size is unchanged.
            printer.printPDF(pdf.getPath(), 0, 0, 90);
            printer.printPDF(pdf.getPath(), 0, 0, 90);
            got = stand.awaitIdle();
            assertTrue(got.length > before);
            assertEquals(page, PrinterTarget.getInstance().getSelPageSize());

            before = got.length;
            // A Parse wrapping the same bitmap yields exactly the bytes of the earlier bitmap job.
            printer.printParse(new Parse(context, bitmap), 0, 0);
            got = stand.awaitIdle();
            assertArrayEquals(bitmapStream, Arrays.copyOfRange(got, before, got.length));
            assertTrue(printer.closeDevice());
        }
    }

    @Test(expected = IllegalStateException.class)
    public void unknownPrinterTypeIsRefused() {
        // Type 9 matches no known printer type, so getPrinter throws IllegalStateException.
        IPrinter.getPrinter(context, 9);
    }
}
