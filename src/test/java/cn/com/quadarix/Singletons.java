/*
 * Clears the static instance field of each listed SDK class through Robolectric reflection. The
 * next getInstance-style call in a test then builds a new object bound to that test's Application.
 * Tests call reset during setup, before they touch any of these singletons.
 */
package cn.com.quadarix;

import org.robolectric.util.ReflectionHelpers;

/** An app keeps one Application; each test has a new one, so the SDK's singletons start again. */
public final class Singletons {
    /**
     * Each row is {class name, static field name}. A singleton that should be cleared between
     * tests needs its own row here.
     */
    private static final String[][] FIELDS = {
            {"cn.com.quadarix.printer.wifi.WifiPrinter", "mwifiPrinter"},
            {"cn.com.quadarix.printer.wifi.WifiPrinterUtil", "gWifiPrinter"},
            {"cn.com.quadarix.printer.bt.BluetoothPrinter", "mSelf"},
            {"cn.com.quadarix.printer.bt.BluetoothUtil", "gBluetoothUtil"},
            {"cn.com.quadarix.printer.usb.UsbPrinter", "mSelf"},
            {"cn.com.quadarix.printer.usb.UsbPrinterUtil", "mSelf"},
            {"cn.com.quadarix.corelib.Printer.PrinterTarget", "printerTarget"},
            {"cn.com.quadarix.commonprint.impl.StartCommonPrintApiImpl", "mStartCommonPrintApiImpl"},
            {"cn.com.quadarix.cpclprint.impl.StartCPCLPrintApiImpl", "mStartCPCLPrintApiImpl"},
            {"cn.com.quadarix.M22Test.STARTPrinter", "startPrinter"},
    };

    private Singletons() {
    }

    public static void reset() {
        try {
            for (String[] field : FIELDS) {
                // Setting the field to null empties it. A class that cannot be loaded becomes an
                // AssertionError, so the test fails at setup instead of running against an old
                // instance.
                ReflectionHelpers.setStaticField(Class.forName(field[0]), field[1], null);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
