/*
 * Contract for sending a string to a Printer at given offsets.
 */
package cn.com.quadarix.commonprint.printchars;

import cn.com.quadarix.printer.Printer;

public interface PrinterString {
	int PrintString(Printer printer, String string, int offsetX, int offsetY, boolean addPageShiftCmd);
}
