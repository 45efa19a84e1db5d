/*
 * Robolectric tests of the printer-choosing screens. They cover the type dialog from
 * PrinterTypeChooseFragment, the Wi-Fi, Bluetooth and USB device lists hosted in
 * GeneralUsedSettingsActivity, and that activity's back, home, title and unknown-fragment
 * handling. They also cover the delayed page preview in AsyncPreImageView and action-mode
 * selection in DeviceAdapter. A listener registered before each test records the printers the
 * screens hand on, counting only those delivered on the main thread. open builds the activity from
 * an intent naming the fragment; tapFirstDevice waits through idleUntil for the list to fill, lays
 * it out and taps, and tests then wait for the activity to finish or a toast to show.
 */
package cn.com.quadarix.startprint.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.quadarix.corelib.Control.AsyncPreImageView;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import cn.com.quadarix.parse.Parse;
import android.support.v7.widget.LinearLayoutManager;
import cn.com.quadarix.printer.DeviceInfo;
import android.support.v7.view.ActionMode;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.LayoutInflater;
import android.view.View;
import android.support.design.widget.Snackbar;
import android.view.ViewGroup;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import cn.com.quadarix.Singletons;
import cn.com.quadarix.printer.bt.BluetoothPrinterTest;
import cn.com.quadarix.printer.usb.UsbPrinterTest;
import cn.com.quadarix.standin.WifiPrinterStandIn;
import cn.com.quadarix.startprint.IPrinter;
import cn.com.quadarix.startprint.R;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Printers handed on by the screens during the current test, in order.
     */
    private final List<IPrinter> selected = new ArrayList<>();
    // a selection counts only when it is handed on on the main thread
    private final PrinterSelectedListener listener = p -> {
        if (Looper.myLooper() == Looper.getMainLooper()) selected.add(p);
    };

    @Before
    public void setUp() {
        Singletons.reset();
        // Registered before any screen is built, so every selection made during the test reaches
        // the listener.
        PrinterTypeChooseFragment.registerPrinterSelectedListener(listener);
    }

    /** Runs the main looper until the condition holds, up to 10 s. */
    static boolean idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms make up the 10 s limit. Each round idles the looper so posted work
        // runs, and one last idle lets work posted just as the condition turned true finish before
        // the final check.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    static ActivityController<GeneralUsedSettingsActivity> open(Class<?> fragment) {
        Intent intent = GeneralUsedSettingsActivity.newIntent(RuntimeEnvironment.getApplication(),
                fragment.getName(), "选择打印机", null);
        // setup takes the activity through its start-up so the named fragment is attached before
        // the test looks for it.
        return Robolectric.buildActivity(GeneralUsedSettingsActivity.class, intent).setup();
    }

    static DeviceChooseFragment fragment(GeneralUsedSettingsActivity activity) {
        // Found through the framework fragment manager, not the support one.
        return (DeviceChooseFragment) activity.getFragmentManager().findFragmentById(R.id.general_setting_container);
    }

    /** Waits for the list to show count devices, lays it out and taps the first. */
    static void tapFirstDevice(GeneralUsedSettingsActivity activity, int count) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.device_list);
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == count));
        // Measuring and laying out by hand gives findViewHolderForAdapterPosition(0) a holder to
        // click; without layout it could return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        holder.itemView.performClick();
    }

    @Test
    public void typeDialogOpensTheChosenList() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Opened with TYPE_BLUE_TOOTH, the dialog shows 3 choices with position 1 checked.
        PrinterTypeChooseFragment.showChoosePrinterFragment(host, PrinterTypeChooseFragment.TYPE_BLUE_TOOTH);
        shadowOf(Looper.getMainLooper()).idle();
        PrinterTypeChooseFragment fragment = (PrinterTypeChooseFragment) host.getSupportFragmentManager()
                .findFragmentByTag("printerTypeChoose");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ListView choices = dialog.getListView();
        assertEquals(3, choices.getCount());
        assertEquals(1, choices.getCheckedItemPosition());

        // Choosing item 2 and then pressing the negative button starts no activity.
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(host).getNextStartedActivity());

        PrinterTypeChooseFragment.showChoosePrinterFragment(host, PrinterTypeChooseFragment.TYPE_WIFI);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ((PrinterTypeChooseFragment) host.getSupportFragmentManager()
                .findFragmentByTag("printerTypeChoose")).getDialog();
        // Choosing item 2 with the positive button opens GeneralUsedSettingsActivity with the USB
        // fragment and the list title, so item 2 is USB.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(2), 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(GeneralUsedSettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(PrinterLinkWithUSBFragment.class.getName(), started.getStringExtra(GeneralUsedSettingsActivity.PARA_FRAGMENT_NAME));
        assertEquals("选择打印机", started.getStringExtra(GeneralUsedSettingsActivity.PARA_TITLE));
    }

    @Test
    public void wifiListConnectsToTheTappedPrinter() throws Exception {
        // The server answers the scan with its default reply; tapping that device connects, shows
        // the success toast, finishes the screen and hands on one connected printer.
        try (WifiPrinterStandIn printer = new WifiPrinterStandIn(9100)) {
            printer.answerScan();
            GeneralUsedSettingsActivity activity = open(PrinterLinkWithWifiFragment.class).get();
            assertEquals("选择打印机", activity.getTitle().toString());
            tapFirstDevice(activity, 1);
            assertTrue(idleUntil(activity::isFinishing));
            assertEquals("连接成功！", ShadowToast.getTextOfLatestToast());
            assertEquals(1, selected.size());
            assertTrue(selected.get(0).getCorePrinter().IsConnect());
        }
    }

    @Test
    public void wifiOpenFailureToastsAndStays() throws Exception {
        try (WifiPrinterStandIn printer = new WifiPrinterStandIn(0)) {
            printer.answerScan("127.0.0.2,AA,ID");
            GeneralUsedSettingsActivity activity = open(PrinterLinkWithWifiFragment.class).get();
            tapFirstDevice(activity, 1);
            assertTrue(idleUntil(() -> "连接失败！".equals(ShadowToast.getTextOfLatestToast())));
            assertFalse(activity.isFinishing());
            assertTrue(selected.isEmpty());

            // switching the search off and on again scans again
            SwitchCompat stateSwitch = activity.findViewById(R.id.switch_state);
            // The switch callback is called directly; turning the search off and back on makes the
            // server see a second scan.
            fragment(activity).onCheckedChanged(stateSwitch, false);
            fragment(activity).onCheckedChanged(stateSwitch, true);
            assertTrue(idleUntil(() -> printer.scans() == 2));
        }
    }

    @Test
    public void bluetoothListOpensTheTappedDevice() throws Exception {
        // Prepares one device for the list, so the tap below has a first entry.
        BluetoothPrinterTest.bondedPrinter();
        GeneralUsedSettingsActivity activity = open(PrinterLinkWithBlueToothFragment.class).get();
        // Discovery starts by itself once the screen opens.
        assertTrue(idleUntil(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering()));
        SwitchCompat stateSwitch = activity.findViewById(R.id.switch_state);
        // the switch turned off
        fragment(activity).onCheckedChanged(stateSwitch, false);
        // Switching off stops discovery and sets the state label to its off text.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals("已关闭", ((TextView) activity.findViewById(R.id.state)).getText().toString());

        DeviceInfo notAMac = new DeviceInfo();
        notAMac.setDeviceObject("not-a-mac");
        // A device object that isn't a MAC address makes the open fail with a toast, and the
        // screen stays open.
        fragment(activity).onDeviceSelected(null, 0, notAMac);
        assertTrue(idleUntil(() -> "打开失败".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(activity.isFinishing());

        // Tapping the listed device finishes the screen with one selection.
        tapFirstDevice(activity, 1);
        assertTrue(idleUntil(activity::isFinishing));
        assertEquals(1, selected.size());

        // switched on while Bluetooth is off, the screen is not held up; discovery follows once it is on
        BluetoothAdapter.getDefaultAdapter().disable();
        // The time is taken right before the switch call, so the 2 s bound covers only that call.
        long start = System.currentTimeMillis();
        fragment(activity).onCheckedChanged(stateSwitch, true);
        assertTrue(System.currentTimeMillis() - start < 2000);
        BluetoothAdapter.getDefaultAdapter().enable();
        assertTrue(idleUntil(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering()));
    }

    @Test
    public void usbListOpensTheTappedDevice() throws Exception {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Added with permission granted, so the tapped device can open at once.
        shadowOf(usb).addOrUpdateUsbDevice(UsbPrinterTest.printerDevice("/dev/bus/usb/001/002", 0x1BC3, 0x03), true);
        GeneralUsedSettingsActivity activity = open(PrinterLinkWithUSBFragment.class).get();
        tapFirstDevice(activity, 1);
        // Checked without waiting, so the USB open and the finish happen before performClick
        // returns.
        assertTrue(activity.isFinishing());
        assertEquals(1, selected.size());
        assertTrue(selected.get(0).getCorePrinter().IsConnect());

        // the scan notice can be made while the screen's view is not yet in its container
        View detached = LayoutInflater.from(activity).inflate(R.layout.fragment_printer_choose, null);
        // Snackbar.make throws when it finds no suitable parent, so reaching the end of the test
        // is the check.
        Snackbar.make(detached, R.string.start_scan_printer, Snackbar.LENGTH_LONG);
    }

    /** A support fragment that keeps the first back press. */
    public static class KeepsOneBack extends GeneralFragmentSupport {
        int presses;

        @Override
        public boolean onBackPressed() {
            // True only on the first call, so the first back press is kept and the second lets the
            // activity finish.
            return presses++ == 0;
        }
    }

    @Test
    public void settingsActivityHomeBackTitleAndUnknownFragment() {
        ActivityController<GeneralUsedSettingsActivity> controller = open(KeepsOneBack.class);
        GeneralUsedSettingsActivity activity = controller.get();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        controller = open(KeepsOneBack.class);
        // A title set before recreate survives recreation, and the home item finishes the
        // activity.
        controller.get().setTitle("打印机");
        controller.recreate();
        assertEquals("打印机", controller.get().getTitle().toString());
        controller.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(controller.get().isFinishing());

        // A fragment name that matches no class leaves the container empty with no fragment
        // attached, and the activity still starts.
        Intent intent = GeneralUsedSettingsActivity.newIntent(RuntimeEnvironment.getApplication(), "no.such.Fragment", "x", null);
        GeneralUsedSettingsActivity empty = Robolectric.buildActivity(GeneralUsedSettingsActivity.class, intent).setup().get();
        assertEquals(0, ((ViewGroup) empty.findViewById(R.id.general_setting_container)).getChildCount());
        assertSame(null, empty.getSupportFragmentManager().findFragmentById(R.id.general_setting_container));
    }

    @Test
    public void previewShowsThePageAfterItsDelay() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AsyncPreImageView view = new AsyncPreImageView(host);
        Bitmap page = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        List<Looper> renderedOn = new ArrayList<>();
        // The Parse subclass records the looper of the thread that renders each page.
        view.setImageBitmap(new Parse(host, page) {
            @Override
            public synchronized Bitmap getPageBitmap(int pageNumber, Point size) {
                renderedOn.add(Looper.myLooper());
                return super.getPageBitmap(pageNumber, size);
            }
        }, 0, new Point(80, 40));
        // 1900 ms of main-thread time leaves no drawable; 200 ms more, 2100 in all, passes the
        // preview delay, and the off-thread render then sets the drawable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(view.getDrawable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(idleUntil(() -> view.getDrawable() != null));
        // Width 80 shows the page was scaled to the requested 80 by 40 size rather than its own 40
        // by 20.
        assertEquals(80, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        // the page is rendered off the UI thread
        assertNotEquals(Looper.getMainLooper(), renderedOn.get(0));
    }

    @Test
    public void actionModeSelectsAndClears() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        // The adapter takes the list it serves; items are added as name and object pairs, then the
        // list is laid out so holders exist.
        DeviceChooseFragment.DeviceAdapter adapter = new DeviceChooseFragment.DeviceAdapter(list);
        list.setAdapter(adapter);
        host.setContentView(list);
        for (String name : new String[]{"a", "b", "c"}) {
            DeviceInfo info = new DeviceInfo();
            info.setDeviceName(name);
            info.setDeviceObject(name);
            adapter.add(info);
        }
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        List<Integer> clicked = new ArrayList<>();
        adapter.setOnRecyclerViewItemClickListener(new CAMRecyclerViewAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                clicked.add(position);
            }

            @Override
            public boolean onItemLongClick(View view, int position) {
                return false;
            }
        });
        // Outside action mode, a tap reaches the click listener with its position.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(List.of(2), clicked);

        ActionMode[] mode = new ActionMode[1];
        // Starting action mode with position 0 selects item 0. In action mode, taps toggle
        // selection instead of reaching the click listener: tapping 1 adds it and tapping 0
        // removes it, leaving [1], while clicked still holds only 2.
        adapter.startActionMode(host, new CAMCallBack() {
            @Override
            public void saveCAMState(Bundle outState) {
            }

            @Override
            public boolean onCreateActionMode(ActionMode m, Menu menu) {
                // The mode is kept so the test can finish it later.
                mode[0] = m;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode m, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode m, MenuItem item) {
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(int[] poss, boolean[] states) {
            }

            @Override
            public void onItemCheckedStateChanged(int pos, boolean state) {
            }
        }, 0);
        assertTrue(adapter.isInActionMode());
        assertEquals(List.of(0), adapter.getSelectedItems());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(List.of(1), adapter.getSelectedItems());
        assertEquals(List.of(2), clicked);
        // Select-all marks all 3 items.
        adapter.setSelectionAll();
        assertEquals(3, adapter.getSelectedItemCount());

        // Finishing the mode leaves action mode and clears the selection.
        mode[0].finish();
        assertFalse(adapter.isInActionMode());
        assertEquals(0, adapter.getSelectedItemCount());
    }
}
