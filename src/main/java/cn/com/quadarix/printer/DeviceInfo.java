/*
 * Holds a found device's name together with an arbitrary underlying device object, and compares
 * two entries by both values.
 */
package cn.com.quadarix.printer;

public class DeviceInfo {
    protected String mDeviceName = "";
    protected Object mDeviceObject;

    public Object getDeviceObject() {
        return mDeviceObject;
    }

    public void setDeviceObject(Object deviceObject) {
        this.mDeviceObject = deviceObject;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        this.mDeviceName = deviceName;
    }

    @Override
    public boolean equals(Object dev) {
        DeviceInfo deviceInfo = (DeviceInfo) dev;

        // A null name or device object on this side gives false, so an entry without a device
        // object never equals anything, not even itself.
        if (dev == null || mDeviceName == null || mDeviceObject == null) {
            return false;
        }

        if (mDeviceName.equals(deviceInfo.getDeviceName()) && mDeviceObject.equals(deviceInfo.getDeviceObject())) {
            return true;
        }

        return false;
    }
}
