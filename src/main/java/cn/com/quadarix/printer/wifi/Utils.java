package cn.com.quadarix.printer.wifi;

import android.content.Context;

/**
 * The Wi-Fi module scan protocol: the scan command, and replies of the form ip,mac,moduleID.
 */
class Utils {
    private static final String CMD_SCAN_MODULES = "HF-A11ASSISTHREAD";

    public static String getCMDScanModules(Context context) {
        return CMD_SCAN_MODULES;
    }

    /**
     * One scan reply to a Module, or null when it is not of the form ip,mac,moduleID.
     */
    public static Module decodeBroadcast2Module(String reply) {
        if (reply == null) return null;
        String[] parts = reply.trim().split(",");
        if (parts.length != 3 || !parts[0].matches("\\d{1,3}(\\.\\d{1,3}){3}")) return null;
        Module module = new Module();
        module.setIp(parts[0]);
        module.setMac(parts[1]);
        module.setModuleID(parts[2]);
        return module;
    }
}
