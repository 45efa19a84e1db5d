/*
 * Chooses a verifier by connection type: Bluetooth gets an SBTVerify, and any other type, or null,
 * gets null, which callers must check.
 */
package cn.com.quadarix.printer.verify;

import android.content.Context;

import cn.com.quadarix.printer.DeviceType;

public class SVerifyFactory {
    public static SVerify producerVerify(Context context, DeviceType deviceType) {
        if (deviceType == DeviceType.Bluetooth) {
            return new SBTVerify();
        }
        // 其他类型不验证
        return null;
    }
}
