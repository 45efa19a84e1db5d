/*
 * Robolectric tests of the Wi-Fi printer path against a local TCP printer server on 127.0.0.1.
 * Discovery runs findDevice, waits on events.found for the expected number of replies and then
 * stops the search; a found module is also saved to the module_list preferences. Other tests open
 * a found or addressed device, then write and read. They also follow a dropped link through the
 * status listener and reopen it, show that reopening closes the earlier socket, and show that
 * opening a port nobody listens on reports -1. tearDown closes the printer through a fresh wifi()
 * call after every test, and closes the server if one is left in the field.
 */
package cn.com.quadarix.printer.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.quadarix.Events;
import cn.com.quadarix.Singletons;
import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.PrinterType;
import cn.com.quadarix.standin.WifiPrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class WifiPrinterTest {
    /**
     * Built for printToWifi; found and nextOpen give the discovery results and each open's result
     * code.
     */
    private final Events events = new Events(PrinterType.printToWifi);
    private WifiPrinterStandIn printer;

    /**
     * The listener is attached before initDevice so discovery and open results reach events.
     */
    private WifiPrinter wifi() {
        WifiPrinter wifi = WifiPrinter.getInstance(RuntimeEnvironment.getApplication());
        wifi.setPrinterListener(events);
        wifi.initDevice();
        return wifi;
    }

    /**
     * Polls up to 10 s for each expected reply. A reply that never comes adds null rather than
     * throwing, so the caller's assertions catch it. The search is stopped before the list is
     * returned.
     */
    private List<DeviceInfo> scan(WifiPrinter wifi, int expected) throws Exception {
        wifi.findDevice();
        List<DeviceInfo> devices = new ArrayList<>();
        for (int i = 0; i < expected; i++) devices.add(events.found.poll(10, TimeUnit.SECONDS));
        wifi.stopfindDevice();
        return devices;
    }

    @Before
    public void setUp() {
        Singletons.reset();
    }

    @After
    public void tearDown() throws Exception {
        wifi().closeDevice();
        // openWhereNothingListensFails closes its own server and leaves printer null, hence the
        // check.
        if (printer != null) printer.close();
    }

    @Test
    public void findDeviceReportsTheModuleAndSavesIt() throws Exception {
        // The test reads the server's port through getPort instead of fixing one.
        printer = new WifiPrinterStandIn(0);
        printer.answerScan();
        DeviceInfo device = scan(wifi(), 1).get(0);
        assertEquals("127.0.0.1", device.getDeviceName());
        Module module = (Module) device.getDeviceObject();
        assertEquals("127.0.0.1", module.getIp());
        assertEquals("AC:CF:23:00:00:01", module.getMac());
        // Finding the module stores it: the count is 1 and its IP sits under ip_0.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("module_list", Context.MODE_PRIVATE);
        assertEquals(1, prefs.getInt("module_count", 0));
        assertEquals("127.0.0.1", prefs.getString("ip_0", null));
    }

    @Test
    public void duplicateRepliesGiveOneDeviceEach() throws Exception {
        printer = new WifiPrinterStandIn(0);
        // Four replies: two distinct ones, a repeat of the first, and one not in the ip,mac,id
        // form. Only two devices are reported, and the null poll confirms no third arrives within
        // 2 s.
        printer.answerScan("127.0.0.1,AA,ID1", "127.0.0.2,BB,ID2", "127.0.0.1,AA,ID1", "not a reply");
        WifiPrinter wifi = wifi();
        scan(wifi, 2);
        assertNull(events.found.poll(2, TimeUnit.SECONDS));
        assertEquals(2, wifi.getDevices().size());
        assertEquals("127.0.0.2", wifi.getDevice(1).getDeviceName());
        // The second distinct device ends up with id 2.
        assertEquals(2, ((Module) wifi.getDevice(1).getDeviceObject()).getId());
    }

    @Test
    public void openFoundDeviceWritesReadsAndCloses() throws Exception {
        printer = new WifiPrinterStandIn(0);
        printer.answerScan();
        WifiPrinter wifi = wifi();
        DeviceInfo device = scan(wifi, 1).get(0);
        wifi.openDevice(device, printer.getPort());
        assertEquals(0, events.nextOpen());
        // Gives the new link time to settle before IsConnect and the start check run.
        Thread.sleep(100);
        assertTrue(wifi.IsConnect());
        assertEquals("127.0.0.1", wifi.getWifiPrintIP());
        // 0 here, against 2 in the later test where the printer hangs up on the start command.
        assertEquals(0, wifi.isStartPrinter());

        // The reply is queued before writing so it is waiting when readDevice runs.
        printer.setReply(new byte[]{0x12, 0x34});
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        assertEquals(data.length, wifi.writeDevice(data, data.length));
        // The server gets 9 bytes more than the data, 10009 in all, and awaitReceived waits for
        // that many.
        byte[] got = printer.awaitReceived(9 + data.length);
        assertEquals(9 + data.length, got.length);
        assertArrayEquals(new byte[]{0x12, 0x34}, wifi.readDevice());
        assertTrue(wifi.closeDevice());
    }

    @Test
    public void droppedLinkIsReportedAndReopenedAndReopeningClosesTheOld() throws Exception {
        printer = new WifiPrinterStandIn(0);
        WifiPrinter wifi = wifi();
        LinkedBlockingQueue<Integer> drops = new LinkedBlockingQueue<>();
        // Every status code the printer reports is queued in drops.
        wifi.setPrinterStatusListener((type, code) -> drops.add(code));
        wifi.openDevice("127.0.0.1", printer.getPort());
        assertEquals(0, events.nextOpen());
        // After the server drops the link, 4096-byte writes repeat every 20 ms, up to 50 tries,
        // and the loop stops as soon as one returns -1.
        printer.drop();
        int written = 0;
        for (int i = 0; i < 50 && written >= 0; i++, Thread.sleep(20)) written = wifi.writeDevice(new byte[4096], 4096);
        assertEquals(-1, written);
        // The drop is reported with status code 0 within 5 s, and tryOpenExistConnect then reopens
        // the last address.
        assertEquals(Integer.valueOf(0), drops.poll(5, TimeUnit.SECONDS));
        wifi.tryOpenExistConnect();
        assertEquals(0, events.nextOpen());
        // a printer that hangs up instead of answering the start command has not started
        printer.hangUpOnStart();
        assertEquals(2, wifi.isStartPrinter());
        wifi.closeDevice();

        DeviceInfo device = new DeviceInfo();
        Module module = new Module();
        module.setIp("127.0.0.1");
        device.setDeviceObject(module);
        WifiPrinterUtil util = WifiPrinterUtil.getInstance(RuntimeEnvironment.getApplication());
        // Two opens of the same module through WifiPrinterUtil both report 0, yet after 300 ms the
        // server holds one client, so the second open closed the first socket.
        for (int i = 0; i < 2; i++) {
            util.openDevice(device, printer.getPort(), dev -> { });
            assertEquals(0, events.nextOpen());
        }
        Thread.sleep(300);
        assertEquals(1, printer.clients());
    }

    @Test
    public void openWhereNothingListensFails() throws Exception {
        DeviceInfo device = new DeviceInfo();
        Module module = new Module();
        module.setIp("127.0.0.1");
        device.setDeviceObject(module);
        // A server is made only to take a port and is closed at once, so nothing listens there and
        // the open reports -1.
        WifiPrinterStandIn closed = new WifiPrinterStandIn(0);
        int port = closed.getPort();
        closed.close();
        wifi().openDevice(device, port);
        assertEquals(-1, events.nextOpen());
    }

    @Test
    public void openByAddressReconnectsAndDirectConnects() throws Exception {
        printer = new WifiPrinterStandIn(0);
        WifiPrinter wifi = wifi();
        wifi.openDevice("127.0.0.1", printer.getPort());
        assertEquals(0, events.nextOpen());
        // Reconnecting to the address used just before reports 0, and the next 3-byte write
        // reaches the server unchanged.
        wifi.tryOpenExistConnect();
        assertEquals(0, events.nextOpen());
        assertEquals(3, wifi.writeDevice(new byte[]{1, 2, 3}, 3));
        assertArrayEquals(new byte[]{1, 2, 3}, printer.awaitReceived(3));

        // DirectWifiPrinter connects by address and port through ConnecToServer and reports to the
        // same events listener.
        DirectWifiPrinter direct = DirectWifiPrinter.getInstance(RuntimeEnvironment.getApplication());
        direct.setPrinterListener(events);
        direct.ConnecToServer("127.0.0.1", printer.getPort());
        assertEquals(0, events.nextOpen());
        assertEquals("127.0.0.1", direct.getWifiPrintIP());
        direct.closeDevice();
    }
}
