/*
 * Lists USB printers and opens the one the user taps, first obtaining USB access permission if
 * needed. Checking the switch initialises the printer and runs discovery, and found devices are
 * added through findPrinter. With permission already granted, a tap opens the device at once.
 * Otherwise the system permission request answers through a broadcast to mUsbReceiver, which opens
 * the device on a grant. Both paths notify the selection listeners, set RESULT_OK and finish the
 * activity.
 */
package cn.com.quadarix.startprint.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.PrinterListener;
import cn.com.quadarix.printer.PrinterType;
import cn.com.quadarix.startprint.IPrinter;

public class PrinterLinkWithUSBFragment extends DeviceChooseFragment implements PrinterListener{
    /**
     * The same action string is used for the PendingIntent and the IntentFilter, so the permission
     * answer reaches mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION ="com.lutery.USB_PERMISSION";
    IPrinter mPrinter;
    /**
     * Keeps repeated onResume calls from registering the receiver more than once.
     */
    private boolean mReceiverRegistered;

    @Override
    protected void onStateChanged(boolean isChecked) {
        // Only creation is one-time; initDevice and findDevice run on every check.
        if(mPrinter==null) {
            mPrinter = IPrinter.getPrinter(getActivity(), IPrinter.PRINTER_TYPE_USB);
            mPrinter.setPrinterListener(this);
        }

        // Unchecking does nothing here; there is no stop call.
        if (isChecked) {
            mPrinter.initDevice();
            mPrinter.findDevice();
        }
    }

    @Override
    protected void onDeviceSelected(View view, int pos, DeviceInfo o) {
        //打开usb打印机
        UsbDevice usbDevice=(UsbDevice)o.getDeviceObject();
        // Without permission the tap only sends the request. Opening happens later in
        // mUsbReceiver, once the user grants access.
        if(!mPrinter.hasUSBPermission(o)) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, new Intent(ACTION_USB_PERMISSION), 0);
            mPrinter.requestUSBPermission(o, pendingIntent);
        }else{
            mPrinter.openDevice(o);
            notifyPrinterSelected(mPrinter);
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    @Override
    protected RecyclerView.LayoutManager initLayoutManager(){
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter usbfilter = new IntentFilter(ACTION_USB_PERMISSION);
        // Must stay registered while the permission dialog can answer, or the grant is never acted
        // on, so it is registered once and released at destroy.
        if (!mReceiverRegistered) {
            getActivity().registerReceiver(mUsbReceiver, usbfilter);
            mReceiverRegistered = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the one registration made in onResume.
        getActivity().unregisterReceiver(mUsbReceiver);
    }

    /**
     * Acts only on the permission action. On a grant it wraps the device from EXTRA_DEVICE in a
     * new DeviceInfo holding its name and object, then opens it as the direct path does. A denial
     * is only logged.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context,Intent intent){
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice dev=intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,false)){
                        Log.d("DEV","得到访问权限\r\n");
                        DeviceInfo deviceInfo=new DeviceInfo();
                        deviceInfo.setDeviceName(dev.getDeviceName());
                        deviceInfo.setDeviceObject(dev);
                        mPrinter.openDevice(deviceInfo);
                        notifyPrinterSelected(mPrinter);
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                    else {
                        Log.d("DEV","申请权限被拒绝，无法发送树\r\n");
                    }
                }
            }
        }
    };

    @Override
    public void findPrinter(PrinterType pPrinterType, int resultCode, DeviceInfo pDeviceInfo) {
        addDeviceItem(pDeviceInfo);
    }

    /**
     * Left empty because both open paths finish the selection themselves rather than waiting for
     * this callback.
     */
    @Override
    public void openPrinter(PrinterType pPrinterType, int status) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
