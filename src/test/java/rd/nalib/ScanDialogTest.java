/*
 * Robolectric tests of CardReaderLib's reader listing, its reader-selection dialog, its handling
 * of a USB detach broadcast and its -10 result when the library is not open. The test class is its
 * own ReaderCallback: onOpenLibNA and onGetReaderListNA store the last result code, the last
 * reader list and a count of list reports, and assertions read these after the main looper has
 * been idled. setUp clears the static state of BluetoothTerminalManager and FTReader, plugs one
 * USB device holding a ThaiIdCard and builds a library on the activity, so each test starts with
 * exactly one reader. tearDown clears the static state again. Tests that use the dialog call
 * open() before showDialog().
 */
package rd.nalib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.acs.smartcardio.BluetoothTerminalManager;
import com.ftsafe.readerScheme.FTReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInUsb;
import standin.ThaiIdCard;
import valrebex.ReaderCallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanDialogTest implements ReaderCallback {
    private Activity activity;
    private CardReaderLib lib;
    private UsbDevice usb;
    /**
     * openCode starts at 1 rather than 0, so the 0 asserted in open() can only come from
     * onOpenLibNA. listCalls counts onGetReaderListNA reports and is reset by showDialog.
     */
    private int openCode = 1, listCode = 1, listCalls;
    /**
     * Stays null until the first list report; a -10 report also leaves it null, as the last test
     * checks.
     */
    private ArrayList<String> list;

    public void onOpenLibNA(int result) { openCode = result; }
    public void onGetReaderListNA(ArrayList<String> readers, int result) { list = readers; listCode = result; listCalls++; }
    /**
     * The select, read and licence callbacks are not exercised here, so they do nothing.
     */
    public void onSelectReaderNA(int result) { }
    public void onGetNIDNumberNA(String number, int result) { }
    public void onGetNIDTextNA(String text, int result) { }
    public void onGetNIDPhotoNA(byte[] photo, int result) { }
    public void onUpdateLicenseFileNA(int result) { }
    public void onGetEmvTextCA(String text, int result) { }

    @Before
    public void setUp() {
        // Both managers hold static state, so it is cleared before each test and again after it.
        BluetoothTerminalManager.reset();
        FTReader.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The device is kept so the detach test can broadcast its removal and compare it with the
        // selected reader's device.
        usb = StandInUsb.plug(activity, new ThaiIdCard());
        lib = new CardReaderLib(activity, "TH", "A-test-key");
        lib.setCallback(this);
    }

    @After
    public void tearDown() {
        BluetoothTerminalManager.reset();
        FTReader.reset();
    }

    private void open() {
        // open() does not idle the looper, so onOpenLibNA has already run by the time openLibrary
        // returns.
        assertEquals(0, lib.openLibrary(""));
        assertEquals(0, openCode);
    }

    private AlertDialog showDialog() {
        // Reset so that the final assertion shows opening the dialog reports no list; the report
        // waits until the dialog is closed or a row is tapped.
        listCalls = 0;
        assertEquals(0, lib.listReaders(0x81));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertSame(lib.dialog, dialog);
        assertTrue(dialog.isShowing());
        assertEquals(0, listCalls);
        return dialog;
    }

    private static void idle() {
        // Runs every task posted to the main looper, which is where list reports and dialog
        // updates are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    /** Job 1-2: openLibrary reports 0 and listReaders(0x1) lists the plugged USB reader by name. */
    @Test
    public void opensAndListsPluggedUsbReader() {
        open();
        assertTrue(lib.opened);
        assertEquals(0, lib.listReaders(0x1));
        idle();
        assertEquals(List.of("TDA301VC_0"), list);
        // The result code reported with a list is its size: one plugged reader gives 1, just as
        // two readers give 2 and an empty list gives 0 further down.
        assertEquals(1, listCode);
    }

    /** Job 3: the dialog shows the USB row with its icon, the retry link rescans, a row tap sets the filter and reports. */
    @Test
    public void dialogRowRetryAndRowTap() {
        open();
        AlertDialog dialog = showDialog();
        View header = shadowOf(dialog).getCustomTitleView();
        assertEquals("Please select a reader.", ((TextView) header.findViewById(R.id.tv_headerdialog)).getText().toString());
        // The progress indicator is hidden once the scan behind the dialog has finished.
        assertEquals(View.INVISIBLE, header.findViewById(R.id.pb).getVisibility());
        ListView rows = dialog.getListView();
        assertEquals(1, rows.getChildCount());
        assertEquals("TDA301VC_0", title(rows.getChildAt(0)));
        ImageView icon = rows.getChildAt(0).findViewById(R.id.icon);
        assertEquals(R.mipmap.rd_na_usb, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // A second device plugged before the retry is named with the next index, which gives the
        // _0 and _1 rows in plug order.
        StandInUsb.plug(activity, new ThaiIdCard());
        assertTrue(header.findViewById(R.id.tv_rescan).performClick());
        idle();
        assertEquals(2, rows.getChildCount());
        String first = title(rows.getChildAt(0)), second = title(rows.getChildAt(1));
        assertEquals(List.of("TDA301VC_0", "TDA301VC_1"), Arrays.asList(first, second));
        // A rescan only refreshes the rows and reports nothing.
        assertEquals(0, listCalls);

        // Tapping the second row closes the dialog, stores that row's name as the reader filter
        // and reports once, with the tapped reader moved to the front and a count of 2.
        rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(second, lib.readerFilter);
        assertTrue(lib.discoveryIdle);
        assertEquals(1, listCalls);
        assertEquals(List.of(second, first), list);
        assertEquals(2, listCode);
    }

    /** Close reports the list, Cancel an empty list, and the next dialog scan reports the list again. */
    @Test
    public void closeReportsListCancelReportsEmpty() {
        open();
        AlertDialog dialog = showDialog();
        // The negative button (Close) reports the scanned list. showDialog reset the count, so
        // exactly one report is expected.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, listCalls);
        assertEquals(List.of("TDA301VC_0"), list);
        assertEquals(1, listCode);

        dialog = showDialog();
        // The positive button (Cancel) reports an empty list with result 0.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, listCalls);
        assertEquals(List.of(), list);
        assertEquals(0, listCode);

        // A cancel leaves nothing behind, so the next dialog reports the full list again.
        dialog = showDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(List.of("TDA301VC_0"), list);
        assertEquals(1, listCode);
    }

    /** Job 4: a USB detach of the selected reader closes it; a detach of another device leaves it. */
    @Test
    public void usbDetachClosesOnlySelectedReader() {
        open();
        lib.listReaders(0x1);
        idle();
        // The selection fields are set directly because selectReader is refused by the licence in
        // these tests.
        lib.selectedDevice = lib.selectedReaders.get(0);
        lib.readerType = 1;
        lib.selectedName = list.get(0);
        // A second device is plugged only so that its detach can be sent first.
        UsbDevice other = StandInUsb.plug(activity, new ThaiIdCard());

        // A detach of a device other than the selected one leaves the type, device and name as
        // they were; a detach of the selected one clears all three.
        detach(other);
        assertEquals(1, lib.readerType);
        assertSame(usb, lib.selectedDevice.getUsbDevice());
        assertEquals("TDA301VC_0", lib.selectedName);

        detach(usb);
        assertEquals(0, lib.readerType);
        assertNull(lib.selectedDevice);
        assertEquals("", lib.selectedName);
    }

    private void detach(UsbDevice device) {
        // The detach reaches the library as a broadcast carrying the device in EXTRA_DEVICE, and
        // idling lets the registered receiver run.
        Intent intent = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        activity.getApplicationContext().sendBroadcast(intent);
        idle();
    }

    /** Calls before openLibrary and after closeLibrary report -10. */
    @Test
    public void callsOutsideOpenLibraryReportMinus10() {
        // Before openLibrary, listReaders still returns 0 but reports a null list with -10, while
        // closeReader returns -10 directly.
        assertEquals(0, lib.listReaders(0x1));
        assertNull(list);
        assertEquals(-10, listCode);
        assertEquals(-10, lib.closeReader());

        open();
        assertEquals(0, lib.closeLibrary());
        assertFalse(lib.opened);
        // Seeding a non-null list and a non-error code makes the next assertions prove that a
        // fresh -10 report arrived after closeLibrary.
        list = new ArrayList<>();
        listCode = 1;
        // Even with the dialog value, the outcome after closeLibrary is a null list with -10.
        assertEquals(0, lib.listReaders(0x81));
        idle();
        assertNull(list);
        assertEquals(-10, listCode);
        assertEquals(-10, lib.closeReader());
        assertEquals(-10, lib.connectReader());
        assertEquals(-10, lib.closeActiveDevice());
    }
}
