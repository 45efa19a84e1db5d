package cn.com.quadarix.commonprint;

import cn.com.quadarix.printer.DeviceInfo;

/**
 *Function: 查找设备回调接口
 **/
public interface FindDevCallBack {
    /**
     * 找到局域网内的所有设备
     * @param types -1:表示未知、未初始化;
     *               0:表示蓝牙；
     *               1:表示wifi；
     *               2:表示usb；
     *               3:表示Serial;
     * @param resultCode 判断是否成功
     * @param deviceInfo:设备信息
     */
    void findDev(int types, int resultCode, DeviceInfo deviceInfo);
}
