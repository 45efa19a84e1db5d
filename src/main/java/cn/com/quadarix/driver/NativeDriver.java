/*
 * Declares the JNI entry points that turn pixel data into printer output for each supported
 * command family, and loads the native library that holds them. Each family comes in two forms.
 * The byte-array form takes raw pixels with their row stride, width and height, and the Bitmap
 * form passes the Bitmap object itself. Each form has a native method with a threshold argument
 * and a plain static wrapper that forwards with threshold 0. The drivers call these statically
 * with a placement (lX, lY), an output array to fill, a resolution and a page height, and keep the
 * int that comes back.
 */
package cn.com.quadarix.driver;

import android.graphics.Bitmap;

import java.security.InvalidParameterException;

public class NativeDriver {
    static {
        try {
            // On Android this name maps to libNativeDriver.so in the app's native library
            // directories.
            System.loadLibrary("NativeDriver");
        } catch (Throwable e) {
            // A failure, including UnsatisfiedLinkError, is only printed, so the class still
            // loads. Each native method then throws UnsatisfiedLinkError when it is called.
            e.printStackTrace();
        }

    }

    /**
     * The wrapper and the native method differ only in arity, so this call resolves to the
     * 11-argument native overload and does not recurse. OKIDriver reaches it from RemixBmpInOKI
     * and from its byte-array InnerRemixBmp overload that has no threshold.
     */
    public static int RemixBmpDataInOKI(byte[] bmpData, int bytePerLine, int bmpWidth, int bmpHeight, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight)
            throws InvalidParameterException {
        return RemixBmpDataInOKI(bmpData, bytePerLine, bmpWidth, bmpHeight, lX, lY, szOutputData, xDPI, yDPI, pageHeight, 0);
    }

    /**
     * InvalidParameterException extends IllegalArgumentException, which is unchecked, so this
     * clause gives information only and callers are not forced to catch it.
     */
    public static native int RemixBmpDataInOKI(byte[] bmpData, int bytePerLine, int bmpWidth, int bmpHeight, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight,
                                               int thresold)
            throws InvalidParameterException;

    public static int RemixBmpDataInOLI(byte[] bmpData, int bytePerLine, int bmpWidth, int bmpHeight, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight)
            throws InvalidParameterException {
        return RemixBmpDataInOLI(bmpData, bytePerLine, bmpWidth, bmpHeight, lX, lY, szOutputData, xDPI, yDPI, pageHeight, 0);
    }

    /**
     * szOutputData is passed by reference, so whatever the native code writes into it shows up in
     * the caller's own array. Its length is chosen by the caller.
     */
    public static native int RemixBmpDataInOLI(byte[] bmpData, int bytePerLine, int bmpWidth, int bmpHeight, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight,
                                               int thresold)
            throws InvalidParameterException;

    /**
     * MPDriver's own RemixBmpInLQ method goes through the MP routine below, not through this one.
     */
    public static int RemixBmpDataInLQ(byte[] bmpData, int bytePerLine, int bmpWidth, int bmpHeight, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight)
            throws InvalidParameterException {
        return RemixBmpDataInLQ(bmpData, bytePerLine, bmpWidth, bmpHeight, lX, lY, szOutputData, xDPI, yDPI, pageHeight, 0);
    }

    public static native int RemixBmpDataInLQ(byte[] bmpData, int bytePerLine, int bmpWidth, int bmpHeight, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight,
                                              int thresold)
            throws InvalidParameterException;

    /**
     * MPDriver calls this with the page height of its current page configuration and, in
     * RemixBmpInLQ, with its current print resolution.
     */
    public static int RemixBmpDataInMP(byte[] bmpData, int bytePerLine, int bmpWidth, int bmpHeight, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight)
            throws InvalidParameterException {
        return RemixBmpDataInMP(bmpData, bytePerLine, bmpWidth, bmpHeight, lX, lY, szOutputData, xDPI, yDPI, pageHeight, 0);
    }

    /**
     * Reached from MPDriver's byte-array InnerRemixBmp overload that carries thresold, which
     * passes the caller's value instead of 0.
     */
    public static native int RemixBmpDataInMP(byte[] bmpData, int bytePerLine, int bmpWidth, int bmpHeight, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight,
                                              int thresold)
            throws InvalidParameterException;


    /**
     * EPOSTP, EPOSA, EPOSM8, ZPL and ZPLC keep the plain pairing: one wrapper and one native
     * method of the same name.
     */
    public static int RemixBmpDataInEPOSTP(byte[] bmpData, int bytePerLine, int bmpWidth, int bmpHeight, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight)
            throws InvalidParameterException {
        return RemixBmpDataInEPOSTP(bmpData, bytePerLine, bmpWidth, bmpHeight, lX, lY, szOutputData, xDPI, yDPI, pageHeight, 0);
    }

    public static native int RemixBmpDataInEPOSTP(byte[] bmpData, int bytePerLine, int bmpWidth, int bmpHeight, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight,
                                                  int thresold)
            throws InvalidParameterException;
    public static int RemixBmpDataInEPOSA(byte[] bmpData, int bytePerLine, int bmpWidth, int bmpHeight, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight)
            throws InvalidParameterException {
        return RemixBmpDataInEPOSA(bmpData, bytePerLine, bmpWidth, bmpHeight, lX, lY, szOutputData, xDPI, yDPI, pageHeight, 0);
    }

    public static native int RemixBmpDataInEPOSA(byte[] bmpData, int bytePerLine, int bmpWidth, int bmpHeight, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight,
                                                 int thresold)
            throws InvalidParameterException;
    public static int RemixBmpDataInEPOSM8(byte[] bmpData, int bytePerLine, int bmpWidth, int bmpHeight, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight)
            throws InvalidParameterException {
        return RemixBmpDataInEPOSM8(bmpData, bytePerLine, bmpWidth, bmpHeight, lX, lY, szOutputData, xDPI, yDPI, pageHeight, 0);
    }

    public static native int RemixBmpDataInEPOSM8(byte[] bmpData, int bytePerLine, int bmpWidth, int bmpHeight, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight,
                                                  int thresold)
            throws InvalidParameterException;
    public static int RemixBmpDataInZPL(byte[] bmpData, int bytePerLine, int bmpWidth, int bmpHeight, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight)
            throws InvalidParameterException {
        return RemixBmpDataInZPL(bmpData, bytePerLine, bmpWidth, bmpHeight, lX, lY, szOutputData, xDPI, yDPI, pageHeight, 0);
    }

    public static native int RemixBmpDataInZPL(byte[] bmpData, int bytePerLine, int bmpWidth, int bmpHeight, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight,
                                               int thresold)
            throws InvalidParameterException;

    public static int RemixBmpDataInZPLC(byte[] bmpData, int bytePerLine, int bmpWidth, int bmpHeight, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight)
            throws InvalidParameterException {
        return RemixBmpDataInZPLC(bmpData, bytePerLine, bmpWidth, bmpHeight, lX, lY, szOutputData, xDPI, yDPI, pageHeight, 0);
    }

    public static native int RemixBmpDataInZPLC(byte[] bmpData, int bytePerLine, int bmpWidth, int bmpHeight, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight,
                                                int thresold)
            throws InvalidParameterException;
 
    /**
     * The wrapper and the native names differ here. RemixBmpDataInGS8L forwards to
     * RemixBmpDataInEPOSGS8L, so a search for the native symbol must use the EPOS name.
     */
    public static int RemixBmpDataInGS8L(byte[] bmpData, int bytePerLine, int bmpWidth, int bmpHeight, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight)
            throws InvalidParameterException {
        return RemixBmpDataInEPOSGS8L(bmpData, bytePerLine, bmpWidth, bmpHeight, lX, lY, szOutputData, xDPI, yDPI, pageHeight, 0);
    }

    public static native int RemixBmpDataInEPOSGS8L(byte[] bmpData, int bytePerLine, int bmpWidth, int bmpHeight, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight,
                                                    int thresold)
            throws InvalidParameterException;
    /**
     * Likewise, this wrapper forwards to the native RemixBmpDataInEPOSCPCLEG.
     */
    public static int RemixBmpDataInCPCLEG(byte[] bmpData, int bytePerLine, int bmpWidth, int bmpHeight, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight)
            throws InvalidParameterException {
        return RemixBmpDataInEPOSCPCLEG(bmpData, bytePerLine, bmpWidth, bmpHeight, lX, lY, szOutputData, xDPI, yDPI, pageHeight, 0);
    }

    public static native int RemixBmpDataInEPOSCPCLEG(byte[] bmpData, int bytePerLine, int bmpWidth, int bmpHeight, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight,
                                                      int thresold)
            throws InvalidParameterException;

    /**
     * And this one forwards to the native RemixBmpDataInEPOSCPCLCG.
     */
    public static int RemixBmpDataInCPCLCG(byte[] bmpData, int bytePerLine, int bmpWidth, int bmpHeight, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight)
            throws InvalidParameterException {
        return RemixBmpDataInEPOSCPCLCG(bmpData, bytePerLine, bmpWidth, bmpHeight, lX, lY, szOutputData, xDPI, yDPI, pageHeight, 0);
    }

    public static native int RemixBmpDataInEPOSCPCLCG(byte[] bmpData, int bytePerLine, int bmpWidth, int bmpHeight, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight,
                                                      int thresold)
            throws InvalidParameterException;

    /**
     * Works from Bitmap to Bitmap with no return value, and its result goes into outBmpData, which
     * the caller supplies. Unlike the remix methods, it declares the checked Exception, so every
     * caller must catch or declare it.
     */
    public static native void binaryBitmap(Bitmap bmpData, Bitmap outBmpData, int thresold) throws Exception;

    /**
     * Same Bitmap-to-Bitmap shape with no threshold argument, and it also declares the checked
     * Exception.
     */
    public static native void grayBitmap(Bitmap bmpData, Bitmap outBmpData) throws Exception;

    /**
     * From here on, stride, width and height are absent because the Bitmap object itself is
     * passed. OKIDriver's Bitmap overload without thresold lands here.
     */
    public static int RemixBmpInOKI(Bitmap bmpData, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight)
            throws InvalidParameterException {
        return RemixBmpInOKI(bmpData, lX, lY, szOutputData, xDPI, yDPI, pageHeight, 0);
    }

    /**
     * Reached from OKIDriver's Bitmap overload that carries thresold.
     */
    public static native int RemixBmpInOKI(Bitmap bmpData, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight,
                                           int thresold)
            throws InvalidParameterException;

    public static int RemixBmpInOLI(Bitmap bmpData, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight)
            throws InvalidParameterException {
        return RemixBmpInOLI(bmpData, lX, lY, szOutputData, xDPI, yDPI, pageHeight, 0);
    }

    public static native int RemixBmpInOLI(Bitmap bmpData, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight,
                                           int thresold)
            throws InvalidParameterException;

    public static int RemixBmpInLQ(Bitmap bmpData, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight)
            throws InvalidParameterException {
        return RemixBmpInLQ(bmpData, lX, lY, szOutputData, xDPI, yDPI, pageHeight, 0);
    }

    public static native int RemixBmpInLQ(Bitmap bmpData, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight,
                                          int thresold)
            throws InvalidParameterException;

    /**
     * Reached from MPDriver's Bitmap InnerRemixBmp overload without thresold.
     */
    public static int RemixBmpInMP(Bitmap bmpData, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight)
            throws InvalidParameterException {
        return RemixBmpInMP(bmpData, lX, lY, szOutputData, xDPI, yDPI, pageHeight, 0);
    }

    /**
     * Reached from MPDriver's Bitmap overload with thresold, which passes the caller's value
     * instead of 0.
     */
    public static native int RemixBmpInMP(Bitmap bmpData, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight,
                                          int thresold)
            throws InvalidParameterException;


    public static int RemixBmpInEPOSTP(Bitmap bmpData, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight)
            throws InvalidParameterException {
        return RemixBmpInEPOSTP(bmpData, lX, lY, szOutputData, xDPI, yDPI, pageHeight, 0);
    }

    public static native int RemixBmpInEPOSTP(Bitmap bmpData, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight,
                                              int thresold)
            throws InvalidParameterException;
    public static int RemixBmpInEPOSA(Bitmap bmpData, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight)
            throws InvalidParameterException {
        return RemixBmpInEPOSA(bmpData, lX, lY, szOutputData, xDPI, yDPI, pageHeight, 0);
    }

    public static native int RemixBmpInEPOSA(Bitmap bmpData, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight,
                                             int thresold)
            throws InvalidParameterException;
    public static int RemixBmpInEPOSM8(Bitmap bmpData, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight)
            throws InvalidParameterException {
        return RemixBmpInEPOSM8(bmpData, lX, lY, szOutputData, xDPI, yDPI, pageHeight, 0);
    }

    public static native int RemixBmpInEPOSM8(Bitmap bmpData, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight,
                                              int thresold)
            throws InvalidParameterException;
    public static int RemixBmpInZPL(Bitmap bmpData, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight)
            throws InvalidParameterException {
        return RemixBmpInZPL(bmpData, lX, lY, szOutputData, xDPI, yDPI, pageHeight, 0);
    }

    /**
     * From ZPL on, the Bitmap natives have no throws clause. Because the exception is unchecked,
     * callers see no difference at compile time.
     */
    public static native int RemixBmpInZPL(Bitmap bmpData, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight,
                                           int thresold)
            ;
    public static int RemixBmpInZPLC(Bitmap bmpData, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight)
            throws InvalidParameterException {
        return RemixBmpInZPLC(bmpData, lX, lY, szOutputData, xDPI, yDPI, pageHeight, 0);
    }

    public static native int RemixBmpInZPLC(Bitmap bmpData, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight,
                                            int thresold)
             ;
	
    /**
     * Forwards to RemixBmpInEPOSGS8L, the same renaming as the byte-array GS8L wrapper.
     */
    public static int RemixBmpInGS8L(Bitmap bmpData, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight)
            throws InvalidParameterException {
        return RemixBmpInEPOSGS8L(bmpData, lX, lY, szOutputData, xDPI, yDPI, pageHeight, 0);
    }

    public static native int RemixBmpInEPOSGS8L(Bitmap bmpData, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight,
                                                int thresold)
           ;
    /**
     * Forwards to the native RemixBmpInEPOSCPCLEG.
     */
    public static int RemixBmpInCPCLEG(Bitmap bmpData, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight)
            throws InvalidParameterException {
        return RemixBmpInEPOSCPCLEG(bmpData, lX, lY, szOutputData, xDPI, yDPI, pageHeight, 0);
    }

    public static native int RemixBmpInEPOSCPCLEG(Bitmap bmpData, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight,
                                                  int thresold)
           ;

    /**
     * Forwards to the native RemixBmpInEPOSCPCLCG.
     */
    public static int RemixBmpInCPCLCG(Bitmap bmpData, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight)
            throws InvalidParameterException {
        return RemixBmpInEPOSCPCLCG(bmpData, lX, lY, szOutputData, xDPI, yDPI, pageHeight, 0);
    }

    public static native int RemixBmpInEPOSCPCLCG(Bitmap bmpData, long lX, long lY, byte[] szOutputData, int xDPI, int yDPI, int pageHeight,
                                                  int thresold)
           ;
}
