/*
 * Drives the common print API from start to finish. Each test resets the SDK singletons, opens a
 * WifiPrinterStandIn on port 9100 and gets the API instance for the test Application. Most tests
 * first find and connect to that listener over Wi-Fi. They then send text, raw bytes, a bitmap or
 * a PDF under one emulation and compare the bytes the listener received with the expected command
 * stream. The last test connects over Bluetooth, USB and serial instead, using helpers from the
 * transport tests.
 */
package cn.com.quadarix.commonprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.quadarix.Singletons;
import cn.com.quadarix.commonprint.impl.StartCommonPrintApiImpl;
import cn.com.quadarix.driver.PageConfig;
import cn.com.quadarix.parse.ParseTest;
import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.bt.BluetoothPrinterTest;
import cn.com.quadarix.printer.serial.SerialPrinterTest;
import cn.com.quadarix.printer.serial.StartSerialPrinter;
import cn.com.quadarix.printer.usb.UsbPrinterTest;
import cn.com.quadarix.printer.wifi.Module;
import cn.com.quadarix.standin.WifiPrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartCommonPrintApiTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private WifiPrinterStandIn printer;
    private StartCommonPrintApi api;

    @Before
    public void setUp() throws Exception {
        // Reset has to come before getInstance. Otherwise the API and its printer objects from an
        // earlier test, bound to an older Application, would be reused.
        Singletons.reset();
        // The port is fixed at 9100, unlike the 0 in PrinterTargetTest. tearDown closes the
        // listener so the next test can bind the port again.
        printer = new WifiPrinterStandIn(9100);
        api = StartCommonPrintApiImpl.getInstance(context);
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    /** Finds the stand-in over Wi-Fi and connects to it. */
    private void connect() throws Exception {
        // The listener must be primed to answer the scan before the search starts. Otherwise no
        // device is reported and poll times out with null.
        printer.answerScan();
        LinkedBlockingQueue<DeviceInfo> found = new LinkedBlockingQueue<>();
        // Search type 1 is Wi-Fi. The callback can run on another thread, so found devices are
        // handed over through a blocking queue.
        api.START_findPrinter(1, (types, code, device) -> {
            assertEquals(1, types);
            found.add(device);
        });
        // Waits up to 10 seconds for the first device. The search is then stopped so no further
        // callbacks arrive while the test runs.
        DeviceInfo device = found.poll(10, TimeUnit.SECONDS);
        api.START_stopFindPrinter();
        assertEquals("127.0.0.1", ((Module) device.getDeviceObject()).getIp());
        // Connecting with type 1 must return code "0" with its message, after which
        // START_isConnectting reports true.
        assertArrayEquals(new String[]{"0", "连接成功！"}, api.START_printerConnect(device.getDeviceObject(), 1));
        assertTrue(api.START_isConnectting());
    }

    /**
     * Joins byte arrays in order to build expected streams; for example, concat({1}, {2, 3}) gives
     * {1, 2, 3}.
     */
    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    @Test
    public void printTextOverWifiThenDisconnect() throws Exception {
        connect();
        api.START_initPrinter("LQ", PageConfig.A4);
        assertEquals("0", api.START_printString("测试 text", 254, 508)[0]);
        // 508 -> 360/180 inch: ESC J 255 and ESC J 105; 254 -> 60/60 inch: ESC $ 60 0
        byte[] expected = concat(new byte[]{0x0D, 0x1B, 0x4A, (byte) 0xFF, 0x0D, 0x1B, 0x4A, 105, 0x1B, 0x24, 60, 0},
                "测试 text".getBytes("GB18030"), new byte[]{0x0A});
        // Raw bytes pass through unchanged, and START_paperOut adds a form feed 0x0C. The listener
        // therefore sees the text stream, then ESC @, then FF, in the order they were sent.
        assertEquals("0", api.START_writeData(new byte[]{0x1B, 0x40})[0]);
        api.START_paperOut();
        byte[] all = concat(expected, new byte[]{0x1B, 0x40, 0x0C});
        assertArrayEquals(all, printer.awaitReceived(all.length));

        // The first disconnect succeeds. A second one returns an empty array rather than an error
        // code.
        assertEquals("0", api.START_printerDisconnect()[0]);
        assertFalse(api.START_isConnectting());
        assertEquals(0, api.START_printerDisconnect().length);
    }

    @Test
    public void printBitmapAndPdfSendTheEmulationStream() throws Exception {
        connect();
        api.START_initPrinter("LQ", PageConfig.A4);
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        assertEquals("0", api.START_printBitmap(bitmap, 0, 0)[0]);
        // ESC @, ESC 2, ESC C 70 lines (A4)
        byte[] opening = {0x1B, 0x40, 0x1B, 0x32, 0x1B, 0x43, 70};
        // awaitIdle returns everything received so far once traffic stops. The bitmap job must end
        // with a form feed.
        byte[] got = printer.awaitIdle();
        assertArrayEquals(opening, Arrays.copyOf(got, 7));
        assertEquals(0x0C, got[got.length - 1]);

        File pdf = File.createTempFile("job", ".pdf");
        Files.write(pdf.toPath(), ParseTest.twoPagePdf());
        // The listener keeps the earlier bitmap bytes, so the PDF job is checked from offset
        // before onward.
        int before = got.length;
        api.START_initPrinter("EPOSGS8L", (PageConfig) null);
        assertEquals("0", api.START_printPDF(pdf.getPath())[0]);
        got = printer.awaitIdle();
        // ESC @ then the raster stored with GS 8 L
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1D, 'L', 0, 0, 0x1D, '8', 'L'}, Arrays.copyOfRange(got, before, before + 9));
    }

    @Test
    public void otherEmulationsAndFailures() throws Exception {
        connect();
        api.START_initPrinter("OKI", (PageConfig) null);
        assertEquals("0", api.START_printString("A", 254, 0)[0]);
        // OKI: ESC % 3 with 180 columns, high byte first
        byte[] oki = {0x1B, 0x25, 0x33, 0, (byte) 180, 'A', 0x0A};
        // Offset 254 is one inch, as in the LQ case above. At OKI's 180 columns per inch the skip
        // is 180, sent as the bytes 0 and 180. A y of 0 adds no feed.
        assertArrayEquals(oki, printer.awaitReceived(oki.length));

        api.START_initPrinter("MP", (PageConfig) null);
        // Under MP, the same offsets add no movement bytes. Only 'B' and the newline follow the
        // earlier OKI output.
        assertEquals("0", api.START_printString("B", 254, 508)[0]);
        byte[] mp = concat(oki, new byte[]{'B', 0x0A});
        assertArrayEquals(mp, printer.awaitReceived(mp.length));

        // A null string returns "-1", and so does connection type 7, which the API does not
        // accept.
        assertEquals("-1", api.START_printString(null, 0, 0)[0]);
        assertEquals("-1", api.START_printerConnect("anything", 7)[0]);

        // nothing listens on 127.0.0.2
        Module module = new Module();
        module.setIp("127.0.0.2");
        // Connecting to an address with no listener returns "-2" with its failure message rather
        // than throwing.
        assertArrayEquals(new String[]{"-2", "连接失败！"}, api.START_printerConnect(module, 1));
    }

    @Test
    public void connectsOverBluetoothUsbAndSerial() throws Exception {
        // Registers a bonded Bluetooth device with the shadow adapter. Type 0 then connects by its
        // address.
        BluetoothPrinterTest.bondedPrinter();
        assertArrayEquals(new String[]{"0", "连接成功！"}, api.START_printerConnect(BluetoothPrinterTest.ADDRESS, 0));
        assertEquals("0", api.START_printerDisconnect()[0]);

        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = UsbPrinterTest.printerDevice("/dev/bus/usb/001/002", 0x1BC3, 0x03);
        // Adds the USB device with permission granted (the true argument). Search type 2 reports
        // it, and a type 2 connect can open it.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        LinkedBlockingQueue<Integer> types = new LinkedBlockingQueue<>();
        api.START_findPrinter(2, (type, code, found) -> types.add(type));
        // poll has no timeout, so the test expects the USB search to call back before
        // START_findPrinter returns.
        assertEquals(Integer.valueOf(2), types.poll());
        assertArrayEquals(new String[]{"0", "连接成功！"}, api.START_printerConnect(device, 2));
        assertEquals("0", api.START_writeData(new byte[]{0x1B, 0x40})[0]);

        File dir = Files.createTempDirectory("serial").toFile();
        File port = new File(dir, "port");
        // Starts socat to make a linked pseudo-terminal pair. port is the end the SDK opens.
        Process socat = SerialPrinterTest.ptyPair(port, new File(dir, "printer"));
        try {
            // The SDK takes the device name without the /dev/ prefix. The link is resolved to its
            // real path first, so /dev/pts/3 becomes pts/3.
            StartSerialPrinter.setgSerialId(port.toPath().toRealPath().toString().substring("/dev/".length()));
            // Type 3 is serial. The device argument is null because the serial id set above
            // selects the port.
            assertArrayEquals(new String[]{"0", "连接成功！"}, api.START_printerConnect(null, 3));
            assertArrayEquals(new String[]{"0", "关闭设备成功！"}, api.START_printerDisconnect());
        } finally {
            // Runs in finally so that a failed assertion still stops the socat process.
            socat.destroy();
        }
    }
}
