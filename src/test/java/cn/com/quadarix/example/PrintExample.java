/*
 * Runs the public print API end to end against a WifiPrinterStandIn listening on port 9100: it
 * finds the printer, connects, sets up the LQ driver with an A4 page, prints one text line and one
 * bitmap, then disconnects. Nothing is asserted; each step's result is printed to the console, and
 * the run ends by showing the byte count the printer received and a hex prefix of those bytes.
 */
package cn.com.quadarix.example;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.quadarix.commonprint.StartCommonPrintApi;
import cn.com.quadarix.commonprint.impl.StartCommonPrintApiImpl;
import cn.com.quadarix.driver.PageConfig;
import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.standin.WifiPrinterStandIn;

/**
 * What an app writes: find a Wi-Fi printer, connect, print a line and a small picture, disconnect.
 * Runs under Robolectric against the stand-in printer (README: "Example"); not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

    @Test
    public void printOverWifi() throws Exception {
        try (WifiPrinterStandIn printer = new WifiPrinterStandIn(9100)) {
            printer.answerScan();
            Context context = RuntimeEnvironment.getApplication();

            StartCommonPrintApi api = StartCommonPrintApiImpl.getInstance(context);
            LinkedBlockingQueue<DeviceInfo> found = new LinkedBlockingQueue<>();
            // The callback hands each found device to a blocking queue so this thread can wait for
            // it; only the first device taken from the queue is used.
            api.START_findPrinter(1, (type, code, device) -> found.add(device));
            // poll waits at most ten seconds; if nothing was found it returns null, and the
            // getDeviceName call below then throws, ending the run.
            DeviceInfo device = found.poll(10, TimeUnit.SECONDS);
            api.START_stopFindPrinter();
            System.out.println("found " + device.getDeviceName());

            String[] connected = api.START_printerConnect(device.getDeviceObject(), 1);
            System.out.println("connect: " + connected[0] + " " + connected[1]);
            api.START_initPrinter("LQ", PageConfig.A4);
            System.out.println("text: " + api.START_printString("你好, printer", 100, 100)[0]);
            Bitmap picture = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.WHITE);
            // One black row at y = 15 across all 60 columns draws a horizontal line through the
            // middle of the 30-pixel-high picture.
            for (int x = 0; x < 60; x++) picture.setPixel(x, 15, Color.BLACK);
            System.out.println("picture: " + api.START_printBitmap(picture, 0, 0)[0]);
            api.START_printerDisconnect();

            // The bytes are fetched after disconnecting, so they cover the whole session.
            byte[] received = printer.awaitIdle();
            StringBuilder hex = new StringBuilder();
            // Math.min keeps a reply shorter than 48 bytes from running past the array; each byte
            // becomes two upper-case hex digits and a space.
            for (int i = 0; i < Math.min(48, received.length); i++) hex.append(String.format("%02X ", received[i]));
            System.out.println("the printer received " + received.length + " bytes: " + hex + "...");
        }
    }
}
