package cn.com.quadarix.printer.usb;

/**
 * Callback from UsbPrinterUtil that hands over a device once one of its interfaces is claimed.
 */
interface UsbDevListener {



    /**
     * @brief 打开一个usb接口
     * @param usbDev usb设备文件
     */
    void openDevice(UsbDev usbDev);

}
