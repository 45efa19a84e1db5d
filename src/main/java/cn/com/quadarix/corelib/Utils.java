package cn.com.quadarix.corelib;

import android.content.Context;

import java.io.File;

/**
 * File locations used by the update and APK export helpers.
 */
public class Utils {

    /**
     * The app's download cache folder, created when missing: on external storage when there is
     * one, else in the internal cache.
     */
    public static File getDownloadCacheFile(Context context) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File folder = new File(base, "download");
        folder.mkdirs();
        return folder;
    }
}
