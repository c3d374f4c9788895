/*
 * Runs on every dismissal of the scan dialog, whether from a button, a list selection or a delayed
 * dismiss task. It ends all scanning and then reports the readers.
 */
package rd.nalib;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.util.Log;

public class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final ScanDialogTask task;

    public DialogDismissListener(ScanDialogTask task) {
        this.task = task;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Unlike the button handlers, it does not mark discovery idle itself.
        CardReaderLib.setFoundReader(this.task.lib, true);
        CardReaderLib.stopDiscoveryOf(this.task.lib);
        CardReaderLib.getHandler(this.task.lib).removeCallbacksAndMessages(null);
        CardReaderLib.getHandler(this.task.lib).removeCallbacks(CardReaderLib.getCancelTask(this.task.lib));
        CardReaderLib.getHandler(this.task.lib).removeCallbacks(CardReaderLib.getPendingTask(this.task.lib));
        CardReaderLib.getTerminalManager(this.task.lib).stopScan();
        Log.d("Lib", "stopScanACS");
        // Reporting comes last, after discovery, queued handler tasks and the
        // BluetoothTerminalManager scan are all stopped.
        CardReaderLib.reportReaders(this.task.lib);
    }
}
