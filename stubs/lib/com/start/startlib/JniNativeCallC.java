/*
 * Stand-in for the native serial port library com.start.startlib.JniNativeCallC, which cannot be
 * had here: it opens the tty at the path it is given, sets it raw at the baud rate with stty, and
 * reads and writes it through Java streams. A handle stands for the native file descriptor. A read's
 * time-out is in microseconds, as a select() time-out would be.
 */
package com.start.startlib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class JniNativeCallC {
    private static final Map<Integer, FileInputStream> sInputs = new HashMap<>();
    private static final Map<Integer, FileOutputStream> sOutputs = new HashMap<>();
    private static int sNextHandle = 3;

    /** A handle of the open port, or a negative number when it cannot be opened. */
    public int SerialPortOpen(String path, int baudrate) {
        File file = new File(path);
        if (!file.exists()) return -1;
        try {
            new ProcessBuilder("stty", "-F", path, String.valueOf(baudrate), "raw", "-echo", "cs8", "-parenb", "-cstopb")
                    .inheritIO().start().waitFor();
            FileInputStream in = new FileInputStream(file);
            FileOutputStream out = new FileOutputStream(file);
            synchronized (sInputs) {
                int handle = sNextHandle++;
                sInputs.put(handle, in);
                sOutputs.put(handle, out);
                return handle;
            }
        } catch (IOException | InterruptedException e) {
            return -1;
        }
    }

    public int SerialPortWrite(int fd, byte[] data, int length) {
        FileOutputStream out;
        synchronized (sInputs) {
            out = sOutputs.get(fd);
        }
        if (out == null) return -1;
        try {
            out.write(data, 0, length);
            out.flush();
            return length;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Waits up to timeoutUs for data; the number of bytes read, 0 on time-out, -1 on error. */
    public int SerialPortRead(int fd, byte[] buffer, int length, int timeoutUs) {
        FileInputStream in;
        synchronized (sInputs) {
            in = sInputs.get(fd);
        }
        if (in == null) return -1;
        try {
            long end = System.currentTimeMillis() + timeoutUs / 1000;
            int available;
            while ((available = in.available()) == 0) {
                if (System.currentTimeMillis() >= end) return 0;
                Thread.sleep(10);
            }
            return in.read(buffer, 0, Math.min(available, length));
        } catch (IOException | InterruptedException e) {
            return -1;
        }
    }

    public int SerialPortClose(int fd) {
        FileInputStream in;
        FileOutputStream out;
        synchronized (sInputs) {
            in = sInputs.remove(fd);
            out = sOutputs.remove(fd);
        }
        if (in == null) return -1;
        try {
            in.close();
            out.close();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
