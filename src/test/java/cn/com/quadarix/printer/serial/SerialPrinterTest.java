/*
 * Runs SerialPrinter and StartSerialPrinter against a real pseudo-terminal pair, so tests need the
 * socat command and /dev pty devices. setUp resolves the port link and hands its name below /dev
 * to setgSerialId before getInstance. exchange opens the printer, writes three bytes and checks
 * they reach the printer end. It then answers with two bytes and checks that readDevice returns
 * them before closing. Open codes reach opened through the listener, which also checks the printer
 * type.
 */
package cn.com.quadarix.printer.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.Printer;
import cn.com.quadarix.printer.PrinterListener;
import cn.com.quadarix.printer.PrinterType;

/** The port is one end of a pty pair made by socat; the test plays the printer on the other end. */
@RunWith(RobolectricTestRunner.class)
public class SerialPrinterTest {
    /**
     * The socat process is destroyed in tearDown, so each test's pty pair ends with the test.
     */
    private Process socat;
    private String portId;
    private File printerEnd;
    /**
     * Open codes in call order; it starts empty for each test because JUnit uses a fresh instance.
     */
    private final List<Integer> opened = new ArrayList<>();
    private final PrinterListener listener = new PrinterListener() {
        @Override
        public void findPrinter(PrinterType type, int code, DeviceInfo dev) {
        }

        @Override
        public void openPrinter(PrinterType type, int code) {
            assertEquals(PrinterType.printToSerial, type);
            opened.add(code);
        }
    };

    @Before
    public void setUp() throws Exception {
        File dir = Files.createTempDirectory("serial").toFile();
        File port = new File(dir, "port");
        printerEnd = new File(dir, "printer");
        // socat links port and printer to the pty ends, so port's real path is like /dev/pts/3,
        // which makes portId pts/3.
        socat = ptyPair(port, printerEnd);
        // the printers open /dev/<id>
        portId = port.toPath().toRealPath().toString().substring("/dev/".length());
    }

    /** Links a and b to the two ends of a new pty pair; destroying the process ends it. */
    public static Process ptyPair(File a, File b) throws Exception {
        // raw,echo=0 keeps the terminal from altering or echoing bytes, so data written at one end
        // arrives unchanged at the other.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b)
                .redirectErrorStream(true).start();
        // Waits up to 100 x 50 ms = 5 s for both links. It returns even if they never appear, and
        // in that case setUp fails at toRealPath.
        for (int i = 0; i < 100 && !(a.exists() && b.exists()); i++) Thread.sleep(50);
        return socat;
    }

    @After
    public void tearDown() {
        socat.destroy();
    }

    /** Opens, writes, reads the printer's reply and closes, through the given printer. */
    private void exchange(Printer printer) throws Exception {
        printer.setPrinterListener(listener);
        printer.initDevice();
        printer.openDevice(new DeviceInfo());
        // opened must hold exactly one code, 0, so each test sees only its own successful open.
        assertEquals(List.of(0), opened);
        assertTrue(printer.IsConnect());
        // The test opens the printer end for both reading and writing, acting as the device.
        try (FileInputStream in = new FileInputStream(printerEnd); FileOutputStream out = new FileOutputStream(printerEnd)) {
            // only the first length bytes of the buffer go out
            assertEquals(3, printer.writeDevice(new byte[]{0x1B, 0x40, 0x0C, 0, 0, 0}, 3));
            byte[] got = new byte[3];
            int n = 0;
            while (n < 3) n += in.read(got, n, 3 - n);
            assertArrayEquals(new byte[]{0x1B, 0x40, 0x0C}, got);
            out.write(new byte[]{0x10, 0x20});
            out.flush();
            // The pause gives the two reply bytes time to reach the port before readDevice is
            // called.
            Thread.sleep(100);
            long start = System.currentTimeMillis();
            assertArrayEquals(new byte[]{0x10, 0x20}, printer.readDevice());
            // readDevice must return within 5 s.
            assertTrue(System.currentTimeMillis() - start < 5000);
            // Nothing beyond the three bytes reached the printer end, so the trailing zeros of the
            // buffer were not sent.
            assertEquals(0, in.available());
        }
        assertTrue(printer.closeDevice());
        assertFalse(printer.IsConnect());
    }

    @Test
    public void serialPrinterExchangesWithThePort() throws Exception {
        // setgSerialId is static and is set before getInstance, which opens the configured port.
        SerialPrinter.setgSerialId(portId);
        exchange(SerialPrinter.getInstance(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void startSerialPrinterExchangesWithThePort() throws Exception {
        StartSerialPrinter.setgSerialId(portId);
        exchange(StartSerialPrinter.getInstance(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void missingPortFailsToOpen() {
        // A name with no /dev entry makes open report -1 and leaves the printer disconnected.
        SerialPrinter.setgSerialId("ttyNoSuchPort");
        SerialPrinter printer = SerialPrinter.getInstance(RuntimeEnvironment.getApplication());
        printer.setPrinterListener(listener);
        printer.initDevice();
        printer.openDevice(new DeviceInfo());
        assertEquals(List.of(-1), opened);
        assertFalse(printer.IsConnect());
    }

    @Test
    public void finderListsThisMachinesSerialPorts() {
        // Uses whatever serial ports this machine has and passes with none. Names and paths match
        // by index, each name being the path's last part plus " (serial)", e.g. /dev/ttyS0 gives
        // "ttyS0 (serial)".
        String[] names = StartSerialPrinter.getAllDevices();
        String[] paths = StartSerialPrinter.getAllDevicesPath();
        assertEquals(names.length, paths.length);
        for (int i = 0; i < paths.length; i++) {
            assertTrue(paths[i], new File(paths[i]).exists());
            assertEquals(paths[i].substring(paths[i].lastIndexOf('/') + 1) + " (serial)", names[i]);
        }
        // ttyS0 is required in the list only where it exists.
        if (new File("/dev/ttyS0").exists()) {
            assertTrue(List.of(paths).contains("/dev/ttyS0"));
        }
    }
}
