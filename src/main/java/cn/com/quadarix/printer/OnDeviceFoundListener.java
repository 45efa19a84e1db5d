package cn.com.quadarix.printer;

import android.support.annotation.Keep;

@Keep
public interface OnDeviceFoundListener {
    /**
     * Called when a device is found.
     *
     * @param deviceInfo Found device.
     */
    void onFindDevice(DeviceInfo deviceInfo);
}
