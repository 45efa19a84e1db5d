/*
 * Public string constants whose values suit the string arguments of the printing calls; most
 * values match their field names, while the numbered barcode entries hold bare digits. Passing
 * CENTER to Align, for example, sends "CENTER\r\n".
 */
package cn.com.quadarix.cpclprint;

public class GloableConstant {

    /**
     * Unlike the other constants this field is not final, so any code can reassign it, and every
     * later reader sees the new value.
     */
    public static String BARCODE = "BARCODE";
    public static String VBARCODE = "VBARCODE";
    /**
     * Text writes its command argument first, so passing TEXT90 produces a line such as "TEXT90
     * font size x y data".
     */
    public static final String TEXT = "TEXT";
    public static final String TEXT90 = "TEXT90";
    public static final String TEXT180 = "TEXT180";
    public static final String TEXT270 = "TEXT270";
    /**
     * Align sends its argument alone on one line, followed only by "\r\n".
     */
    public static final String CENTER = "CENTER";
    public static final String LEFT = "LEFT";
    public static final String RIGHT = "RIGHT";


    // 条码BARCODE
    public static final String UPCA = "UPCA";
    public static final String UPCA2 = "UPCA2";
    public static final String UPCA5 = "UPCA5";
    public static final String UPCE = "UPCE";
    public static final String UPCE2 = "UPCE2";
    public static final String UPCE5 = "UPCE5";
    public static final String EAN13 = "EAN13";
    public static final String EAN132 = "EAN132";
    public static final String EAN135 = "EAN135";
    public static final String EAN8 = "EAN8";
    public static final String EAN82 = "EAN82";
    public static final String EAN85 = "EAN85";
    /**
     * A Java field name cannot start with a digit, so these fields carry a prefix while the value
     * stays the bare digits, such as "39".
     */
    public static final String code39 = "39";
    public static final String code39C = "39C";
    public static final String F39 = "F39";
    public static final String F39C = "F39C";
    public static final String code93 = "93";
    public static final String I2OF5 = "I2OF5";
    public static final String I2OF5C = "I2OF5C";
    public static final String code128 = "128";
    public static final String UCCEAN128 = "UCCEAN128";
    public static final String CODABAR = "CODABAR";
    public static final String CODABAR16 = "CODABAR16";
    public static final String MSI = "MSI";
    public static final String MSI10 = "MSI10";
    public static final String MSI1010 = "MSI1010";
    public static final String MSI1110 = "MSI1110";
    public static final String POSTNET = "POSTNET";
}
