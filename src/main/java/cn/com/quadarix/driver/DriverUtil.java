package cn.com.quadarix.driver;

import android.graphics.Bitmap;

/**
 * Shared pixel helpers for the Java drivers.
 */
public class DriverUtil {

    /**
     * One int a pixel, row by row: 0 where the pixel prints (luminance below threshold), 1 where
     * it does not.
     */
    public static int[] ConvertToBW(Bitmap bitmap, int threshold) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            int red = (color >> 16) & 0xFF;
            int green = (color >> 8) & 0xFF;
            int blue = color & 0xFF;
            int gray = (red * 299 + green * 587 + blue * 114) / 1000;
            pixels[i] = gray < threshold ? 0 : 1;
        }
        return pixels;
    }

    /**
     * One flag a row: true where the row has nothing to print.
     */
    public static boolean[] getBlankInfo(int[] pixels, int width, int height) {
        boolean[] blankRow = new boolean[height];
        for (int row = 0; row < height; row++) {
            blankRow[row] = true;
            for (int col = 0; col < width; col++) {
                if (pixels[row * width + col] == 0) {
                    blankRow[row] = false;
                    break;
                }
            }
        }
        return blankRow;
    }
}
