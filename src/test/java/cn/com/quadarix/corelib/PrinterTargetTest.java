/*
 * Tests PrinterTarget's shared print settings and send paths against a WifiPrinterStandIn on a
 * free port and against a file target. connect opens the Wi-Fi printer singleton, waits for its
 * open event and returns it for the StartPrintUtil helpers. The tests cover saving and loading
 * settings across a singleton reset, and sending hex, text, a raw file and rendered pages. They
 * also cover ZPL output to a file, status and magnetic-card replies, and the chunked send of a
 * rendered page.
 */
package cn.com.quadarix.corelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.quadarix.Events;
import cn.com.quadarix.Singletons;
import cn.com.quadarix.corelib.Printer.PrinterTarget;
import cn.com.quadarix.driver.DriverLayer;
import cn.com.quadarix.driver.PrintSimulate;
import cn.com.quadarix.parse.Parse;
import cn.com.quadarix.printer.PrinterType;
import cn.com.quadarix.printer.wifi.WifiPrinter;
import cn.com.quadarix.standin.WifiPrinterStandIn;
import cn.com.quadarix.startprint.priv.StartPrintUtil;

@RunWith(RobolectricTestRunner.class)
public class PrinterTargetTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Fresh singletons for each test, so PrinterTarget settings from another test cannot leak
        // in.
        Singletons.reset();
    }

    /** The Wi-Fi printer connected to the stand-in. */
    static WifiPrinter connect(Context context, WifiPrinterStandIn stand) throws Exception {
        WifiPrinter wifi = WifiPrinter.getInstance(context);
        // Events collects the Wi-Fi printer's open result, and nextOpen must return 0 once the
        // connection is made.
        Events events = new Events(PrinterType.printToWifi);
        wifi.setPrinterListener(events);
        // The port comes from the listener, which was created with 0 so the system picks a free
        // one.
        wifi.openDevice("127.0.0.1", stand.getPort());
        assertEquals(0, events.nextOpen());
        return wifi;
    }

    @Test
    public void settingsRoundTrip() {
        PrinterTarget target = PrinterTarget.getInstance();
        target.setPrintSimulate(PrintSimulate.ZPL);
        target.setmPrinterDPI(new Point(300, 300));
        target.setPrinterType(PrinterType.printToWifi);
        target.savePrinterSettings(context);
        // Dropping the singletons after saving means the values loaded below can only come from
        // stored settings.
        Singletons.reset();
        PrinterTarget loaded = PrinterTarget.getInstance();
        loaded.loadPrinterSettings(context);
        assertEquals(PrintSimulate.ZPL, loaded.getPrintSimulate());
        assertEquals(new Point(300, 300), loaded.getmPrinterDPI());
        assertEquals("ZPL纸", loaded.getSelPageName());
        assertEquals(PrinterType.printToWifi, loaded.getPrinterType());
    }

    @Test
    public void printContentSendsHexTextFileAndPages() throws Exception {
        try (WifiPrinterStandIn stand = new WifiPrinterStandIn(0)) {
            connect(context, stand);
            // The byte pair picks the content kind. (0,1) sends the text as hex bytes, (0,0) sends
            // GB18030 text followed by 0D 0A 0C, and (1,0) reads the named file and sends its
            // bytes. All three arrive in call order.
            PrinterTarget.PrintContent(context, PrinterType.printToWifi, (byte) 0, (byte) 1, "1B 40");
            PrinterTarget.PrintContent(context, PrinterType.printToWifi, (byte) 0, (byte) 0, "中");
            File file = File.createTempFile("raw", ".prn");
            byte[] raw = new byte[5000];
            Arrays.fill(raw, (byte) 7);
            Files.write(file.toPath(), raw);
            PrinterTarget.PrintContent(context, PrinterType.printToWifi, (byte) 1, (byte) 0, file.getPath());
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            expected.write(new byte[]{0x1B, 0x40});
            expected.write("中".getBytes("GB18030"));
            expected.write(new byte[]{0x0D, 0x0A, 0x0C});
            expected.write(raw);
            assertArrayEquals(expected.toByteArray(), stand.awaitReceived(expected.size()));

            Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLACK);
            // Under EPOSTP the page stream must open with ESC @ and GS v 0 mode 0.
            PrinterTarget.getInstance().setPrintSimulate(PrintSimulate.EPOSTP);
            PrinterTarget.PrintContent(context, PrinterType.printToWifi, new DriverLayer(), new Parse(context, bitmap));
            // awaitIdle returns every byte received on this connection, so the page starts at
            // offset expected.size().
            byte[] got = stand.awaitIdle();
            assertArrayEquals(new byte[]{0x1B, '@', 0x1D, 0x76, 0x30, 0}, Arrays.copyOfRange(got, expected.size(), expected.size() + 6));
        }
    }

    @Test
    public void printToFileWritesThePageStream() throws Exception {
        File out = File.createTempFile("page", ".prn");
        PrinterTarget target = PrinterTarget.getInstance();
        target.setPrintSimulate(PrintSimulate.ZPL);
        // With printToFile the page stream is written to this path instead of a device.
        target.setPrintToFilePath(out.getPath());
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        PrinterTarget.PrintContent(context, PrinterType.printToFile, new DriverLayer(), new Parse(context, bitmap));
        String page = new String(Files.readAllBytes(out.toPath()), "ISO-8859-1");
        // A ZPL page must begin with ^XA^LL and end with ^FS^XZ.
        assertEquals(true, page.startsWith("^XA^LL") && page.endsWith("^FS^XZ"));
        // PrintContentLong writes to the same path; only its opening is checked.
        PrinterTarget.PrintContentLong(context, PrinterType.printToFile, new DriverLayer(), new Parse(context, bitmap));
        assertEquals(true, new String(Files.readAllBytes(out.toPath()), "ISO-8859-1").startsWith("^XA^LL"));
    }

    @Test
    public void statusRepliesMagneticReadAndChunkedSend() throws Exception {
        try (WifiPrinterStandIn stand = new WifiPrinterStandIn(0)) {
            WifiPrinter wifi = connect(context, stand);
            // The i-th reply must give medium state i. The three ESC B 5 answers differ only in
            // their fourth byte and give 0, 1 and 2; a lone 0x15 gives 3.
            byte[][] replies = {{0x1b, 0x42, 0x35, 0x42, 0x1b, 0x5A}, {0x1b, 0x42, 0x35, 0x40, 0x1b, 0x5A},
                    {0x1b, 0x42, 0x35, 0x43, 0x1b, 0x5A}, {0x15}};
            for (int i = 0; i < replies.length; i++) {
                // The reply is set before each query so the listener answers with it.
                stand.setReply(replies[i]);
                assertEquals(i, StartPrintUtil.queryMediumState(wifi));
            }
            stand.setReply(new byte[]{0x31, 0x0A, (byte) 0xA2});
            // readMagnetic returns the reply as upper-case hex, each byte followed by a space.
            assertEquals("31 0A A2 ", StartPrintUtil.readMagnetic(wifi));
        }

        List<Integer> writes = new ArrayList<>();
        // A WifiPrinter that records the length of each write and returns it, so the send counts
        // as complete without a socket.
        WifiPrinter recorder = new WifiPrinter(context) {
            @Override
            public int writeDevice(byte[] data, int length) {
                writes.add(length);
                return length;
            }
        };
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        PrinterTarget.getInstance().setPrintSimulate(PrintSimulate.ZPL);
        // The last argument, 1000, is the chunk size. The number of writes must equal the total
        // divided by 1000, rounded up (2500 bytes would take 3), and the first write must be a
        // full 1000.
        StartPrintUtil.sendPrintParse(context, recorder, new Parse(context, bitmap), 0, 0, 1000);
        int total = writes.stream().mapToInt(Integer::intValue).sum();
        assertEquals(total / 1000 + (total % 1000 > 0 ? 1 : 0), writes.size());
        assertEquals(Integer.valueOf(1000), writes.get(0));
    }
}
