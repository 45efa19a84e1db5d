package cn.com.quadarix.startprint;

import android.support.annotation.Keep;

/**
 * 功能 : 内部传输设备发现回调
 */
@Keep
public interface PrinterDiscoveryListener {
    /**
     * 某一个手段 发现了某个设备
     *
     * @param pType 手段 usb / wifi/bt
     */
    void onDiscovery(int pType);
}
