/*
 * An abstract fragment with an on/off switch, a state label and a device list built on
 * CAMRecyclerViewAdapter. onCreateView inflates the layout, installs the subclass's layout manager
 * and the adapter, and registers itself for item clicks. It then starts a thread that shows a scan
 * notice and posts onStateChanged(true) back to the UI thread. Item clicks and switch changes are
 * translated into the abstract onDeviceSelected and onStateChanged. A chosen printer is broadcast
 * through a static listener helper that all instances share, so registration is global, not per
 * fragment.
 */
package cn.com.quadarix.startprint.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.startprint.IPrinter;
import cn.com.quadarix.startprint.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class DeviceChooseFragment extends GeneralFragment implements CompoundButton.OnCheckedChangeListener, CAMRecyclerViewAdapter.OnRecyclerViewItemClickListener {
    SwitchCompat mStateSwitch;
    TextView mStateText;
    RecyclerView mDeviceListRecyclerView;
    CAMRecyclerViewAdapter mDeviceAdapter;
    /**
     * Static, so listeners registered here receive printers announced by any DeviceChooseFragment
     * instance. The adapter reports isSingleCallback as true, and its call passes the printer
     * straight to onPrinterSelected.
     */
    private static RegisterListenerHelper<PrinterSelectedListener, IPrinter> sRegisterListenerHelper = new RegisterListenerHelper<>(new RegisterListenerHelper.CallbackAdapter<PrinterSelectedListener, IPrinter>() {
        @Override
        public boolean isSingleCallback() {
            return true;
        }

        @Override
        public void call(IPrinter pd, PrinterSelectedListener pSelectedListener, int index, int count) {
            pSelectedListener.onPrinterSelected(pd);
        }
    });

    public static void registerPrinterSelectedListener(PrinterSelectedListener pSelectedListener) {
        sRegisterListenerHelper.registerListener(pSelectedListener);
    }

    public static void unregisterPrinterSelectedListener(PrinterSelectedListener pSelectedListener) {
        sRegisterListenerHelper.unregisterListener(pSelectedListener);
    }

    private static class OBJ {
        PrinterSelectedListener mPrinterSelectedListener;
        IPrinter mIPrinter;
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_printer_choose, container, false);
        mStateText = (TextView) rootView.findViewById(R.id.state);
        mStateSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_state);
        mStateSwitch.setOnCheckedChangeListener(this);
        mDeviceListRecyclerView = (RecyclerView) rootView.findViewById(R.id.device_list);
        mDeviceListRecyclerView.setLayoutManager(initLayoutManager());
        // The adapter is created only after mDeviceListRecyclerView is assigned, because the
        // default DeviceAdapter reads its context from the RecyclerView in its constructor.
        mDeviceAdapter = initAdapter();
        mDeviceListRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mDeviceListRecyclerView.setAdapter(mDeviceAdapter);
        mDeviceAdapter.setOnRecyclerViewItemClickListener(this);
        new Thread() {
            @Override
            public void run() {
                // Gives this worker thread a looper before Snackbar is used on it; loop() is never
                // called, so the thread ends when run returns.
                Looper.prepare();
                if (rootView != null) {
                    Snackbar.make(rootView, R.string.start_scan_printer, Snackbar.LENGTH_LONG).show();
                }
                // onStateChanged(true) is posted back to the UI thread, so subclasses receive it
                // on the main thread once the view exists. A fragment that has already left its
                // activity starts nothing.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onStateChanged(true);
                        }
                    });
                }

            }
        }.start();
        return rootView;
    }

    /**
     * Goes through the shared static helper, so every registered listener is reached, not only
     * those tied to this fragment.
     */
    protected void notifyPrinterSelected(IPrinter pIPrinter) {
        sRegisterListenerHelper.notifyListener(pIPrinter);
    }

    protected abstract void onStateChanged(boolean checked);

    protected abstract void onDeviceSelected(View v, int position, DeviceInfo deviceInfo);

    @Override
    public void onItemClick(View view, int position) {
        // DeviceAdapter.get returns null for an out-of-range position, so onDeviceSelected can
        // receive a null DeviceInfo.
        onDeviceSelected(view, position, (DeviceInfo) mDeviceAdapter.get(position));
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // CAMViewHolder ignores this result and reports the long press as consumed itself.
        return false;

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Subclasses hear every checked change, but only changes from mStateSwitch update the
        // label. The onStateChanged(true) posted from onCreateView changes neither the switch nor
        // the label.
        onStateChanged(isChecked);
        if (buttonView == mStateSwitch) {
            setStateText(isChecked ? R.string.open : R.string.close);
        }
    }

    public void setStateText(CharSequence csq) {
        mStateText.setText(csq);
    }

    public void setStateText(@StringRes int id) {
        mStateText.setText(id);
    }

    /**
     * Subclasses may return another adapter; it is called after mDeviceListRecyclerView is set, so
     * it can rely on that view.
     */
    protected CAMRecyclerViewAdapter initAdapter() {
        return new DeviceAdapter(mDeviceListRecyclerView);
    }
    protected abstract RecyclerView.LayoutManager initLayoutManager();

    /**
     * Works only after onCreateView has created mDeviceAdapter; before that the field is null.
     */
    public void addDeviceItem(DeviceInfo info) {
        mDeviceAdapter.add(info);
    }
    public void addDeviceItems(Collection<DeviceInfo> infos){
        mDeviceAdapter.addAll(infos);
    }
    protected static class DeviceAdapter extends SimpleCAMRecyclerViewAdapterImpl<DeviceInfo> {

        private List<DeviceInfo> mDeviceList = new ArrayList<>();
        private Context mContext;

        public DeviceAdapter(RecyclerView recyclerView) {
            super(recyclerView);
            mContext = recyclerView.getContext();
        }

        @Override
        public int getPosition(DeviceInfo obj) {
            // Uses equals through indexOf, and returns -1 for an item no longer in the list, which
            // makes CAMViewHolder drop the click.
            return mDeviceList.indexOf(obj);
        }

        @Override
        public CAMViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View view = LayoutInflater.from(context).inflate(R.layout.device_layout, parent, false);
            return new DeviceViewHolder(view, this);
        }

        @Override
        public void onBindViewHolder(CAMViewHolder holder, int position) {
            DeviceInfo info = get(position);
            bindHolder(mContext, (DeviceViewHolder) holder, info);
        }

        private static void bindHolder(Context context, DeviceViewHolder holder, DeviceInfo info) {
            holder.text.setText(info.getDeviceName());
            // Tagging the holder with the item lets clicks find its current index through
            // getPosition rather than the bind-time position.
            holder.setPositionTag(info);
        }

        @Override
        public int getItemCount() {
            return mDeviceList.size();
        }

        public void add(DeviceInfo e, int location) {
            Log.e("demj", "thread is " + Thread.currentThread().getName());
            // ArrayList rejects a location outside 0 to size, so appending must use size() as
            // add(e) does.
            mDeviceList.add(location, e);
            notifyItemInserted(location);
        }
        @Override
        public void addAll(Collection<DeviceInfo> collection) {
            // Each item is appended separately, so the RecyclerView receives one insert
            // notification per device.
            for (DeviceInfo info:collection){
                add(info);
            }
        }

        public void add(DeviceInfo e) {
            add(e, mDeviceList.size());
        }

        @Override
        public DeviceInfo get(int position) {
            // Out-of-range positions give null instead of throwing.
            if (position < 0 || position >= mDeviceList.size()) {
                return null;
            }
            return mDeviceList.get(position);
        }

        @Override
        public DeviceInfo remove(int position) {
            // The list is left unchanged and null is always returned.
            return null;
        }
    }

    protected static class DeviceViewHolder extends CAMRecyclerViewAdapter.CAMViewHolder<DeviceInfo> {
        public TextView text;
        public View mRootView;

        public DeviceViewHolder(View itemView, CAMRecyclerViewAdapter adapter) {
            super(itemView, adapter);
            mRootView = itemView;
            text = (TextView) itemView.findViewById(R.id.device);
        }
    }
}
