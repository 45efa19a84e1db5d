/*
 * Exercises BluetoothPrinter under Robolectric's Bluetooth shadows. It covers discovery through
 * bonded devices and ACTION_FOUND broadcasts, connecting by a BluetoothDevice or a MAC string, and
 * writing and reading through a ShadowBluetoothSocket. It also covers the reflective bond helpers.
 * Found-device and open results arrive through an Events listener that the tests poll with
 * timeouts. setUp calls Singletons.reset before each test, since printer() takes its
 * BluetoothPrinter from getInstance. ADDRESS, bondedPrinter and drain are public and static, so
 * other test classes can reuse them.
 */
package cn.com.quadarix.printer.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import cn.com.quadarix.Events;
import cn.com.quadarix.Singletons;
import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.PrinterType;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterTest {
    /**
     * MAC address of the bonded device; openByMacStringAndFailedOpen also connects by this string.
     */
    public static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own listener
     * and its own queues.
     */
    private final Events events = new Events(PrinterType.printToBlueTooth);

    /** A bonded shadow printer at ADDRESS, with the adapter on. */
    public static BluetoothDevice bondedPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Discovery and connection need the adapter on, and openWriteReadClose later expects
        // dinitDevice to turn it off again.
        adapter.enable();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("PT-210");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // Making this device the only bonded one is what lets findDevice report it without any
        // broadcast.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /** Reads count bytes written to the socket, on another thread so large writes do not block. */
    public static Thread drain(ShadowBluetoothSocket socket, ByteArrayOutputStream sink, int count) {
        Thread reader = new Thread(() -> {
            try {
                // The sink stream holds what the printer wrote to the socket; read blocks until
                // data is there, which is why this loop runs on its own thread.
                InputStream in = socket.getOutputStreamSink();
                byte[] buffer = new byte[4096];
                int total = 0, n;
                // The loop stops after count bytes, or when read returns 0 or -1.
                while (total < count && (n = in.read(buffer)) > 0) {
                    // sink is locked for each write because the test thread reads it after the
                    // loop; callers still join the thread before comparing.
                    synchronized (sink) {
                        sink.write(buffer, 0, n);
                    }
                    total += n;
                }
            } catch (Exception ignored) {
            }
        });
        reader.start();
        return reader;
    }

    private BluetoothPrinter printer() {
        // setPrinterListener routes the shared instance's callbacks into this test's events.
        BluetoothPrinter printer = BluetoothPrinter.getInstance(RuntimeEnvironment.getApplication());
        printer.setPrinterListener(events);
        return printer;
    }

    @Before
    public void setUp() {
        Singletons.reset();
    }

    @Test
    public void findReportsBondedAndDiscoveredDevices() throws Exception {
        BluetoothDevice bonded = bondedPrinter();
        BluetoothPrinter printer = printer();
        assertTrue(printer.initDevice());
        assertTrue(printer.findDevice());
        // findDevice reports the bonded device right away, as the very same BluetoothDevice
        // object.
        assertSame(bonded, events.found.poll(1, TimeUnit.SECONDS).getDeviceObject());

        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(other).setName("CPCL-2");
        // A discovery result is simulated with an ACTION_FOUND broadcast; the receiver runs only
        // once the main looper is idled.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        shadowOf(Looper.getMainLooper()).idle();
        DeviceInfo found = events.found.poll(1, TimeUnit.SECONDS);
        assertEquals("CPCL-2", found.getDeviceName());
        // Both the bonded and the discovered device are now in the printer's list.
        assertEquals(2, printer.getDevices().size());

        assertTrue(printer.stopfindDevice());
        // After stopfindDevice, a further broadcast produces no report within 200 ms.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                        BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:CC")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(events.found.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void openWriteReadClose() throws Exception {
        BluetoothDevice device = bondedPrinter();
        BluetoothPrinter printer = printer();
        DeviceInfo info = new DeviceInfo();
        info.setDeviceObject(device);
        printer.openDevice(info);
        // Open code 0 means connected; the failed open in the next test reports -1.
        assertEquals(0, events.nextOpen());
        assertTrue(printer.IsConnect());

        // The printer's mBluetoothDev.mDevSocket field is read directly to reach its shadow
        // socket.
        ShadowBluetoothSocket socket = shadowOf(printer.mBluetoothDev.mDevSocket);
        byte[] data = new byte[10000];
        // (byte) i wraps every 256, making a repeating 0..255 ramp (i = 300 gives 44), so lost or
        // reordered bytes show in the comparison.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        // The reader starts before writeDevice so the 10000 bytes are consumed as they are
        // written; join waits up to 5 s before comparing.
        Thread reader = drain(socket, sink, data.length);
        assertEquals(data.length, printer.writeDevice(data, data.length));
        reader.join(5000);
        assertArrayEquals(data, sink.toByteArray());

        // Bytes fed into the socket's input side are what readDevice should return.
        socket.getInputStreamFeeder().write(new byte[]{0x10, 0x20});
        socket.getInputStreamFeeder().flush();
        assertArrayEquals(new byte[]{0x10, 0x20}, printer.readDevice());

        assertTrue(printer.closeDevice());
        assertFalse(printer.IsConnect());
        // dinitDevice turns the adapter off.
        assertTrue(printer.dinitDevice());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void openByMacStringAndFailedOpen() throws Exception {
        bondedPrinter();
        BluetoothPrinter printer = printer();
        DeviceInfo info = new DeviceInfo();
        // The device object may be a MAC string, which is resolved to the BluetoothDevice with
        // that address.
        info.setDeviceObject(ADDRESS);
        printer.openDevice(info);
        assertEquals(0, events.nextOpen());
        assertEquals(ADDRESS, printer.mBluetoothDev.mBluetoothDevice.getAddress());

        // A malformed MAC makes open report -1 and leaves the printer disconnected.
        info.setDeviceObject("not a MAC");
        printer.openDevice(info);
        assertEquals(-1, events.nextOpen());
        assertFalse(printer.IsConnect());
        // with no device to connect to, the socket is not reported open
        assertFalse(new BluetoothDev(RuntimeEnvironment.getApplication()).TryBlueToothSocket());
    }

    @Test
    public void bondHelpersCallTheDeviceMethods() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // createBond gives false until the shadow is told a bond was created.
        assertFalse(BluetoothPrinter.createBond(device.getClass(), device));
        shadowOf(device).setCreatedBond(true);
        // autoBond passes the PIN on to the device, where the shadow keeps it as bytes.
        assertTrue(BluetoothPrinter.autoBond(device.getClass(), device, "4321"));
        assertArrayEquals("4321".getBytes(), shadowOf(device).getPin());
        try {
            // The helpers look methods up by reflection on the given class, so a method this
            // platform lacks surfaces as NoSuchMethodException.
            BluetoothPrinter.cancelPairingUserInput(BluetoothDevice.class, device);
            fail("this platform has no cancelPairingUserInput");
        } catch (NoSuchMethodException expected) {
        }
    }
}
