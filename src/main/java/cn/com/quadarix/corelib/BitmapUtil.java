package cn.com.quadarix.corelib;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Bitmap helpers for page rendering.
 */
public class BitmapUtil {

    /**
     * A white ARGB_8888 bitmap of the given size.
     */
    public static Bitmap createBlankBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    /**
     * The bitmap scaled to width x height.
     */
    public static Bitmap reSizeBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
