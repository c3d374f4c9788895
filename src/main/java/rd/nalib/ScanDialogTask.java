/*
 * Builds the reader-selection dialog, registers the broadcast receiver and then tells the callback
 * that the library is open. The adapter, status text, progress bar, retry link and dialog are
 * stored in CardReaderLib, where ScanReceiver and AddTerminalTask later change them. Every button
 * and dialog listener receives this task so it can reach that shared state. The dialog is created
 * here but not shown.
 */
package rd.nalib;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;

public class ScanDialogTask implements Runnable {
    public final CardReaderLib lib;

    public ScanDialogTask(CardReaderLib lib) {
        this.lib = lib;
    }

    @Override
    public void run() {
        // The adapter is given the library's own reader-item list, so items added elsewhere appear
        // after notifyDataSetChanged.
        CardReaderLib.setReaderAdapter(this.lib, new TerminalListAdapter(this, CardReaderLib.getActivity(this.lib), R.layout.rd_na_list_item, CardReaderLib.getReaderItems(this.lib)));

        AlertDialog.Builder builder = new AlertDialog.Builder(CardReaderLib.getActivity(this.lib), R.style.MyDialogTheme);
        View view = CardReaderLib.getActivity(this.lib).getLayoutInflater().inflate(R.layout.rd_na_dialog_list, null);
        // The views come from the custom title layout, so the status, progress and retry controls
        // sit above the reader list.
        CardReaderLib.setStatusText(this.lib, view.findViewById(R.id.tv_headerdialog));
        CardReaderLib.setProgressBar(this.lib, view.findViewById(R.id.pb));
        CardReaderLib.setRetryView(this.lib, view.findViewById(R.id.tv_rescan));
        CardReaderLib.getRetryView(this.lib).setOnClickListener(new RescanClickListener(this));
        builder.setCustomTitle(view);
        builder.setAdapter(CardReaderLib.getReaderAdapter(this.lib), new DeviceSelectListener(this));

        CardReaderLib.setDialog(this.lib, builder.create());
        // Not cancelable, so back presses and outside taps leave it open; only the buttons, a list
        // selection or a call to dismiss close it.
        CardReaderLib.getDialog(this.lib).setCancelable(false);

        // Close and Cancel both stop all scanning; Cancel also sets the suppress-list flag.
        CardReaderLib.getDialog(this.lib).setButton(DialogInterface.BUTTON_NEGATIVE, "Close", new CloseClickListener(this));
        CardReaderLib.getDialog(this.lib).setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new CancelClickListener(this));

        // Every dismissal, whatever its cause, runs this listener, which stops scanning and
        // reports the readers.
        CardReaderLib.getDialog(this.lib).setOnDismissListener(new DialogDismissListener(this));

        CardReaderLib.getDialog(this.lib).setOnShowListener(new DialogShowListener(this));

        // The receiver is registered on the application context rather than the activity, and from
        // API 33 it is registered as not exported.
        CardReaderLib.setBluetoothAdapter(this.lib, BluetoothAdapter.getDefaultAdapter());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // USB detach is listed by its action string; ScanReceiver compares the detached device
        // with the selected reader.
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            CardReaderLib.getActivity(this.lib).getApplicationContext().registerReceiver(CardReaderLib.getReceiver(this.lib), intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            CardReaderLib.getActivity(this.lib).getApplicationContext().registerReceiver(CardReaderLib.getReceiver(this.lib), intentFilter);
        }

        // The library is marked opened before onOpenLibNA(0) runs, so the callback already sees it
        // open.
        CardReaderLib.setOpened(this.lib, true);

        CardReaderLib.getCallback(this.lib).onOpenLibNA(0);
    }
}
