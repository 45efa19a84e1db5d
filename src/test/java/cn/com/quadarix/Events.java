/*
 * Test listener that checks each callback is for the expected printer type and queues found
 * devices and open codes so that a test thread can wait for them.
 */
package cn.com.quadarix;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.PrinterListener;
import cn.com.quadarix.printer.PrinterType;

/** Records what a PrinterListener hears from one kind of printer. */
public class Events implements PrinterListener {
    public final LinkedBlockingQueue<DeviceInfo> found = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<Integer> opened = new LinkedBlockingQueue<>();
    private final PrinterType type;

    public Events(PrinterType type) {
        this.type = type;
    }

    @Override
    public void findPrinter(PrinterType type, int code, DeviceInfo dev) {
        // A failing assert throws on whichever thread made the callback, not necessarily the test
        // thread.
        assertEquals(this.type, type);
        found.add(dev);
    }

    @Override
    public void openPrinter(PrinterType type, int code) {
        assertEquals(this.type, type);
        opened.add(code);
    }

    /** The next open result, waiting up to 10 s. */
    public int nextOpen() throws InterruptedException {
        Integer code = opened.poll(10, TimeUnit.SECONDS);
        // Integer.MIN_VALUE marks a timeout, distinct from the 0 and -1 open codes.
        return code == null ? Integer.MIN_VALUE : code;
    }
}
