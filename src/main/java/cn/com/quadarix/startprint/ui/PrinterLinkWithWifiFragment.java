/*
 * Lets the user discover and open a Wi-Fi printer from a list. Callbacks from the printer are
 * moved onto the UI thread before the list or the activity is touched. A successful open hands the
 * printer to the selection listeners, stops discovery and closes the activity. A failed open only
 * shows a toast.
 */
package cn.com.quadarix.startprint.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.PrinterListener;
import cn.com.quadarix.printer.PrinterType;
import cn.com.quadarix.startprint.IPrinter;
import cn.com.quadarix.startprint.R;

import rx.Subscription;

public class PrinterLinkWithWifiFragment extends DeviceChooseFragment implements PrinterListener{

    private IPrinter mWifiPrinter;
    Subscription mWifiScanSubscription;
    @Override
    protected void onStateChanged(boolean isChecked) {
        // The printer is set up on the first state change; each check starts discovery and each
        // uncheck stops it.
        if(mWifiPrinter==null) {
            mWifiPrinter = IPrinter.getPrinter(getActivity(), IPrinter.PRINTER_TYPE_WIFI);
            mWifiPrinter.setPrinterListener(this);
            mWifiPrinter.initDevice();
        }

        Log.e("demj","state changed");
        if(!isChecked){
            stopFind();
        } else {
            mWifiPrinter.findDevice();
        }

    }

    private void stopFind(){
        if(mWifiPrinter!=null){
            mWifiPrinter.stopFindDevice();
        }
    }

    @Override
    protected RecyclerView.LayoutManager initLayoutManager(){
        return new LinearLayoutManager(getActivity());
    }
    boolean isopened =false;
    @Override
    protected void onDeviceSelected(View view, int pos, DeviceInfo o) {
        // The result of the open comes back through openPrinter.
        if(!isopened)
            mWifiPrinter.openDevice(o);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void findPrinter(PrinterType pPrinterType,final int resultCode,final DeviceInfo pDeviceInfo) {
        // Posted to the UI thread because adding an item changes the RecyclerView.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addDeviceItem(pDeviceInfo);
            }
        });

    }

    @Override
    public void openPrinter(PrinterType pPrinterType, final int status) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("demj","state is "+status);

                boolean isSuccess=false;
                int text=R.string.msg_connect_failed;
                // Zero or more means success. For example, a status of -1 keeps msg_connect_failed
                // and skips the finishing block, so the list stays open for another try.
                if(status >= 0){
                    text=R.string.msg_connect_success;
                    isSuccess=true;
                }


                Toast.makeText(getActivity(),text,Toast.LENGTH_LONG).show();

                if (isSuccess)
                {
                    notifyPrinterSelected(mWifiPrinter);
                    mWifiScanSubscription=null;
                    // Discovery is stopped before finishing so it does not keep running after the
                    // screen closes.
                    stopFind();
                    getActivity().finish();
                }
            }
        });

    }
}
