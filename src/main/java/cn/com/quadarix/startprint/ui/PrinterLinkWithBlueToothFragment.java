/*
 * Lets the user pick a Bluetooth printer from a list and open it. The first switch change creates
 * the printer, registers this fragment as its listener and lists the devices it already knows.
 * Switching on waits in the background for Bluetooth to be enabled and then starts discovery;
 * switching off stops it. Discovered devices are added to the list through findPrinter. Tapping
 * one opens it, and openPrinter either hands the printer to the selection listeners or reports the
 * failure.
 */
package cn.com.quadarix.startprint.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.PrinterListener;
import cn.com.quadarix.printer.PrinterType;
import cn.com.quadarix.startprint.IPrinter;
import cn.com.quadarix.startprint.R;

public class PrinterLinkWithBlueToothFragment extends DeviceChooseFragment implements PrinterListener{
    /**
     * Null until the first state change; after that it is shared by discovery, selection and the
     * listener callbacks.
     */
    private IPrinter mPrinter ;


    private void stopFindBlueTooth(){
        if(mPrinter!=null){
            mPrinter.stopFindDevice();
        }
    }

    @Override
    protected void onStateChanged(boolean isChecked) {
        // Created once. Devices the printer already knows are shown before any discovery runs.
        if(mPrinter==null) {
            mPrinter = IPrinter.getPrinter(getActivity(), IPrinter.PRINTER_TYPE_BLUETOOTH);
            mPrinter.setPrinterListener(this);
            mPrinter.initDevice();
            addDeviceItems(mPrinter.getDeviceInfos());

        }
        if(isChecked){
            Toast.makeText(getActivity(),R.string.msg_begin_search_blue_tooth,Toast.LENGTH_LONG).show();
            final Activity activity = getActivity();
            Thread thread=new Thread(new Runnable() {
                @Override
                public void run() {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    // Counts 50 ms sleeps. The loop ends when the adapter reports enabled or when
                    // timeout reaches 101, about 5 seconds. An interrupt is only logged and the
                    // wait goes on.
                    int timeout=0;
                    while (true) {
                        boolean isEnable = bluetoothAdapter.isEnabled();
                        if (isEnable) {
                            break;
                        }
                        try {
                            timeout++;
                            Thread.sleep(50);
                            if(timeout>100){
                                break;
                            }
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    }
                    // Discovery starts on the UI thread after the wait, whether or not Bluetooth
                    // came on, and the screen stays responsive meanwhile.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mPrinter.findDevice();
                        }
                    });
                }
            });
            thread.start();
        }else{

            // Unchecking only stops discovery; the printer and the list it built are kept.
            stopFindBlueTooth();
        }

    }

    @Override
    protected RecyclerView.LayoutManager initLayoutManager(){
        return new LinearLayoutManager(getActivity());
    }

    @Override
    protected void onDeviceSelected(View view, int pos, DeviceInfo o) {
        //蓝牙打印机
        // Discovery is stopped before opening the chosen device.
        mPrinter.stopFindDevice();
        // The outcome comes back asynchronously through openPrinter.
        mPrinter.openDevice(o);
    }

    @Override
    public void findPrinter(PrinterType pPrinterType, int resultCode, DeviceInfo pDeviceInfo) {
        // Each reported device is appended as it arrives; resultCode is ignored.
        addDeviceItem(pDeviceInfo);
    }

    @Override
    public void openPrinter(PrinterType pPrinterType, final int status) {
        // The result is posted to the UI thread because it shows a toast and finishes the
        // activity. A status of zero or more counts as success. A negative status only shows a
        // toast, so the user can tap another device.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(status>=0){
                    notifyPrinterSelected(mPrinter);
                    getActivity().finish();
                }else{
                    Toast.makeText(getActivity(),"打开失败",Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }
}
