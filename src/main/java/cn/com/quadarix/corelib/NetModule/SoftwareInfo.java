/*
 * Plain holder for one package the server offers: name, version, size, download URL, check time
 * and update mode, stored as given with no checks. Check time and update mode can only be set,
 * because this class has no getters for them.
 */
package cn.com.quadarix.corelib.NetModule;

/**
 * One piece of software the update server offers.
 */
public class SoftwareInfo {
    private String mName;
    private String mVersion;
    private int mSize;
    private String mUrl;
    private int mCheckTime;
    private int mUpdateMode;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public int getSize() {
        return mSize;
    }

    public void setSize(int size) {
        mSize = size;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setCheckTime(int checkTime) {
        mCheckTime = checkTime;
    }

    public void setUpdateMode(int updateMode) {
        mUpdateMode = updateMode;
    }
}
