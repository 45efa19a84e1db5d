package cn.com.quadarix.corelib;

/**
 * Holds what the update check decided: the update mode the server asked for and where the
 * downloaded package is saved.
 */
public class AutoInstall {
    private static AutoInstall sAutoInstall;

    private int mUpdateMode;
    private String mUrl;

    public static synchronized AutoInstall getInstance() {
        if (sAutoInstall == null) {
            sAutoInstall = new AutoInstall();
        }
        return sAutoInstall;
    }

    public void setUpdateMode(int updateMode) {
        mUpdateMode = updateMode;
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}
