package cn.com.quadarix.printer.serial;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the serial ports: the drivers of type "serial" in /proc/tty/drivers and the /dev nodes
 * that belong to them.
 */
public class SerialPortFinder {
    private static final String TAG = "SerialPortFinder";

    /** "ttyS0 (serial)" for each port, in the order of getAllDevicesPath. */
    public String[] getAllDevices() {
        List<String> names = new ArrayList<>();
        for (String[] port : findPorts()) {
            names.add(port[1] + " (" + port[0] + ")");
        }
        return names.toArray(new String[0]);
    }

    /** "/dev/ttyS0" for each port. */
    public String[] getAllDevicesPath() {
        List<String> paths = new ArrayList<>();
        for (String[] port : findPorts()) {
            paths.add(port[2]);
        }
        return paths.toArray(new String[0]);
    }

    /** Driver name, node name and node path of each port. */
    private List<String[]> findPorts() {
        List<String[]> ports = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/tty/drivers"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // name, node prefix, major, minor range, type
                String[] fields = line.trim().split("\\s+");
                if (fields.length < 5 || !"serial".equals(fields[fields.length - 1])) continue;
                String prefix = fields[1];
                File[] nodes = new File("/dev").listFiles();
                if (nodes == null) continue;
                for (File node : nodes) {
                    if (node.getAbsolutePath().startsWith(prefix)) {
                        ports.add(new String[]{fields[0], node.getName(), node.getAbsolutePath()});
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot read /proc/tty/drivers", e);
        }
        return ports;
    }
}
