package cn.com.quadarix.printer.wifi;

/**
 * A Wi-Fi printer module found by the UDP scan. Apps receive it as a found device's object and
 * hand it back to connect.
 */
public class Module {
    private int mId;
    private String mIp;
    private String mMac;
    private String mModuleID;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getIp() {
        return mIp;
    }

    public void setIp(String ip) {
        this.mIp = ip;
    }

    public String getMac() {
        return mMac;
    }

    public void setMac(String mac) {
        this.mMac = mac;
    }

    public String getModuleID() {
        return mModuleID;
    }

    public void setModuleID(String moduleID) {
        this.mModuleID = moduleID;
    }
}
