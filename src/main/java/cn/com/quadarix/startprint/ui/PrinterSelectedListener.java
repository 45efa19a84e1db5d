/*
 * Callback that receives the printer the user picked.
 */
package cn.com.quadarix.startprint.ui;

import cn.com.quadarix.startprint.IPrinter;

public interface PrinterSelectedListener{
    /**
     * 选择打印机的回调接口
     * @param pPrinterImpl
     */
    void onPrinterSelected(IPrinter pPrinterImpl);
}
