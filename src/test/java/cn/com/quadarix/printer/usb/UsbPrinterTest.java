/*
 * Robolectric tests of UsbPrinter against the UsbManager shadow. Each test registers a
 * printer-class device on the shadow, then fetches the printer, gives it an Events listener and
 * initialises it, then calls findDevice. The tests cover three paths: how found devices are named
 * and rescanned when a device is attached, opening with permission already granted followed by a
 * bulk write, a read and a close, and opening without permission, where the printer connects only
 * after a broadcast that grants access. Events queues the found and opened callbacks so the
 * assertions can inspect them after each step.
 */
package cn.com.quadarix.printer.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import cn.com.quadarix.Events;
import cn.com.quadarix.Singletons;
import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.PrinterType;

@RunWith(RobolectricTestRunner.class)
public class UsbPrinterTest {
    /**
     * Built for printToUsb and handed to the printer in printer(); its found and opened queues
     * hold the callbacks the assertions read.
     */
    private final Events events = new Events(PrinterType.printToUsb);
    private Application app;
    private UsbManager usb;

    /** A printer-class device with one interface and bulk OUT and IN endpoints. */
    public static UsbDevice printerDevice(String name, int vendor, int product) {
        // Bit 7 of the endpoint address gives the direction, so 0x01 is OUT and 0x81 is IN. Both
        // are bulk endpoints with 64-byte packets, the packet size the read test fills.
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        // The interface declares USB_CLASS_PRINTER, and its last two arguments are passed as
        // subclass 1 and protocol 2.
        UsbInterface intf = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        intf.setEndpoints(new Parcelable[]{out, in});
        UsbConfiguration cfg = new UsbConfiguration(1, "cfg", 0, 0);
        cfg.setInterfaces(new Parcelable[]{intf});
        // The first argument becomes the device name that findDevice reports when no fixed name
        // applies; the serial reader returns the same serial the builder is given.
        return new UsbDevice.Builder(name, vendor, product, 0, 0, 0, "Maker", "Printer", "1.0",
                new UsbConfiguration[]{cfg}, "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
    }

    @Before
    public void setUp() {
        // Runs before each test so the getInstance calls below don't carry over state from an
        // earlier test.
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    }

    /**
     * The listener is attached before initDevice and findDevice so that found and opened callbacks
     * land in events.
     */
    private UsbPrinter printer() {
        UsbPrinter printer = UsbPrinter.getInstance(app);
        printer.setPrinterListener(events);
        printer.initDevice();
        return printer;
    }

    @Test
    public void findNamesTheDevicesAndAttachRescans() {
        // The true argument marks the device as permitted in the shadow. With vendor 0x1BC3 and
        // product 0x03, the device is reported under a fixed display name rather than its path.
        shadowOf(usb).addOrUpdateUsbDevice(printerDevice("/dev/bus/usb/001/002", 0x1BC3, 0x03), true);
        UsbPrinter printer = printer();
        printer.findDevice();
        assertEquals(1, events.found.size());
        assertEquals("实达打印设备", events.found.peek().getDeviceName());

        shadowOf(usb).addOrUpdateUsbDevice(printerDevice("/dev/bus/usb/001/003", 0x0483, 0x5743), true);
        // The attach broadcast is delivered only when the main looper idles; after that the
        // printer lists both devices, and the newly attached one keeps its path as its name.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, printer.getDevices().size());
        List<String> names = new ArrayList<>();
        for (DeviceInfo info : printer.getDevices()) names.add(info.getDeviceName());
        assertTrue(names.contains("/dev/bus/usb/001/003"));
    }

    @Test
    public void openWithPermissionWritesAndReads() throws Exception {
        UsbDevice device = printerDevice("/dev/bus/usb/001/002", 0x1BC3, 0x03);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        UsbPrinter printer = printer();
        printer.findDevice();
        // Permission is already granted, so the open completes at once and reports result 0 for
        // the device through events.opened.
        printer.openDevice(printer.getDevice(0));
        assertEquals(List.of(0), new ArrayList<>(events.opened));
        assertTrue(printer.IsConnect());
        assertEquals("实达打印设备", printer.getUsbPrintName());

        // The connection is reached through the private fields mUsbDev and mUsbDeviceConnection by
        // reflection, so that the shadow's outgoing and incoming buffers can be used.
        ShadowUsbDeviceConnection connection = shadowOf(
                (android.hardware.usb.UsbDeviceConnection) ReflectionHelpers.getField(
                        ReflectionHelpers.getField(printer, "mUsbDev"), "mUsbDeviceConnection"));
        byte[] data = {0x1B, 0x40, 'h', 'i'};
        // writeDevice returns the number of bytes sent, here all 4, and the shadow holds exactly
        // those bytes in order.
        assertEquals(4, printer.writeDevice(data, 4));
        byte[] written = new byte[4];
        connection.readOutgoingData(written);
        assertArrayEquals(data, written);

        // the shadow takes incoming data only while a read is queued, and fills whole packets
        byte[] reply = new byte[64];
        // Non-zero first and last bytes show that the whole 64-byte packet comes back unchanged.
        reply[0] = 0x12;
        reply[63] = 0x34;
        // The reply arrives from another thread after 300 ms, by which time readDevice has already
        // queued its read, so the shadow accepts the data.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            connection.writeIncomingData(reply);
        }).start();
        assertArrayEquals(reply, printer.readDevice());

        printer.closeDevice();
        assertFalse(printer.IsConnect());
    }

    @Test
    public void openWithoutPermissionAsksAndOpensWhenGranted() {
        // Vendor 0x0483 with product 0x5743 gets no fixed name, and the false argument leaves the
        // device without permission.
        UsbDevice device = printerDevice("/dev/bus/usb/001/002", 0x0483, 0x5743);
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        UsbPrinter printer = printer();
        printer.findDevice();
        // Without permission the open reports nothing and leaves the printer unconnected until a
        // permission broadcast arrives.
        printer.openDevice(printer.getDevice(0));
        assertTrue(events.opened.isEmpty());
        assertFalse(printer.IsConnect());

        // A permission broadcast with granted set to false changes nothing.
        app.sendBroadcast(new Intent("cn.com.quadarix.printer.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.opened.isEmpty());

        // The shadow grants permission before the broadcast saying so is sent; the printer then
        // opens, reports 0, and keeps the device path as its name.
        usb.grantPermission(device);
        app.sendBroadcast(new Intent("cn.com.quadarix.printer.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(0), new ArrayList<>(events.opened));
        assertTrue(printer.IsConnect());
        assertEquals("/dev/bus/usb/001/002", printer.getUsbPrintName());
    }
}
