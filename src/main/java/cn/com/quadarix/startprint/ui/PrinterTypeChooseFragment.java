/*
 * Dialog for choosing the printer connection type: Wi-Fi, Bluetooth or USB. The initial choice
 * comes from the argument bundle built by getFragment. A list-item click records the choice, and
 * the positive button launches GeneralUsedSettingsActivity with the matching link fragment's class
 * name. Selection listeners are not stored here; the static register and unregister methods
 * forward them to DeviceChooseFragment.
 */
package cn.com.quadarix.startprint.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import cn.com.quadarix.startprint.R;

public class PrinterTypeChooseFragment extends DialogFragment implements DialogInterface.OnClickListener{
    public static final String ARG_TYPE = "argPrinterType";
    public static final int TYPE_WIFI = 0;
    public static final int TYPE_BLUE_TOOTH = 1;
    public static final int TYPE_USB = 2;
    public static final int TYPE_DEFAULT = TYPE_WIFI;
    public static final String NAME_TYPE_WIFI="WIFI";
    public static final String NAME_TYPE_BLUE_TOOTH="BlueTooth";
    public static final String NAME_TYPE_USB="USB";
    public static final String NAME_TYPE_DEFAULT=NAME_TYPE_WIFI;
    private static final int[] types=new int[]{TYPE_WIFI,TYPE_BLUE_TOOTH,TYPE_USB};
    /**
     * The order must match the TYPE_ values: each name's index is its type constant, so a list
     * position maps straight to a type.
     */
    private static final String[] typeNames =new String[]{NAME_TYPE_WIFI,NAME_TYPE_BLUE_TOOTH,NAME_TYPE_USB};
    /**
     * Holds both the current type and the checked list position, which are the same number.
     */
    private int mPrinterType=TYPE_WIFI;
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // mPrinterType doubles as the preselected item index.
        return new AlertDialog.Builder(getContext()).setSingleChoiceItems(typeNames,mPrinterType,this)
                .setPositiveButton(R.string.title_positive,this).setNegativeButton(R.string.title_negative,this)
                .create();
    }

    private PrinterSelectedListener mPrinterSelectedListener;

    public void setPrinterSelectedListener(PrinterSelectedListener pSelectedListener){
        mPrinterSelectedListener=pSelectedListener;
    }


    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Runs when getFragment attaches the bundle, so the preselection is in place before
        // onCreateDialog. A missing key falls back to TYPE_DEFAULT.
        mPrinterType = args.getInt(ARG_TYPE,TYPE_DEFAULT);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // One handler serves the buttons and the list. The buttons arrive as the negative BUTTON_
        // constants, and list items arrive as their position.
        switch (which){
            case DialogInterface.BUTTON_POSITIVE:{
                Log.e("demj","positive click");
                String  fragmentName=null;
                // Any value other than Bluetooth or USB falls back to the Wi-Fi fragment.
                switch (mPrinterType){
                    case TYPE_BLUE_TOOTH:{
                        fragmentName=PrinterLinkWithBlueToothFragment.class.getName();
                        break;
                    }
                    case TYPE_USB:{
                        fragmentName=PrinterLinkWithUSBFragment.class.getName();
                        break;
                    }
                    case TYPE_WIFI:
                    default:{
                        fragmentName= PrinterLinkWithWifiFragment.class.getName();
                        break;
                    }
                }
                if(fragmentName!=null) {
                    Intent intent=GeneralUsedSettingsActivity.newIntent(getContext(),fragmentName,getString(R.string.choose_printer),null);
                    startActivity(intent);
                }
                break;
            }
            case DialogInterface.BUTTON_NEGATIVE:{
                Log.e("demj","negative click");
                break;
            }
            default:{
                Log.e("demj","default click");
                // A list tap stores the position as the type; for example, tapping "USB" at index
                // 2 sets TYPE_USB.
                mPrinterType = which;
            }
        }
    }

    public static PrinterTypeChooseFragment getFragment(int type){
        PrinterTypeChooseFragment fragment=new PrinterTypeChooseFragment();
        final Bundle bundle=new Bundle();
        bundle.putInt(ARG_TYPE,type);
        fragment.setArguments(bundle);
        return fragment;
    }


    public static void showChoosePrinterFragment(AppCompatActivity pActivity,int type){
        PrinterTypeChooseFragment fragment=getFragment(type);
        // The tag is fixed, so the dialog can be found by that name in the activity's fragment
        // manager.
        fragment.show(pActivity.getSupportFragmentManager(),"printerTypeChoose");
    }


    public static void registerPrinterSelectedListener(PrinterSelectedListener pSelectedListener){
        // Stored by DeviceChooseFragment rather than by this dialog.
        DeviceChooseFragment.registerPrinterSelectedListener(pSelectedListener);
    }
    public static void unregisterPrinterSelectedListener(PrinterSelectedListener pSelectedListener){
        DeviceChooseFragment.unregisterPrinterSelectedListener(pSelectedListener);
    }
}
