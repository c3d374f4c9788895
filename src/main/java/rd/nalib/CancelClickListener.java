/*
 * Cancel button handler: does the same teardown as Close, but first sets the suppress-list flag.
 */
package rd.nalib;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.util.Log;

public class CancelClickListener implements DialogInterface.OnClickListener {
    public final ScanDialogTask task;

    public CancelClickListener(ScanDialogTask task) {
        this.task = task;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onClick(DialogInterface dialog, int id) {
        // The suppress-list flag is the only difference from Close, and it is set before anything
        // is stopped.
        CardReaderLib.setSuppressList(this.task.reader, true);
        CardReaderLib.setFoundReader(this.task.reader, true);
        CardReaderLib.setDiscoveryIdle(this.task.reader, true);
        CardReaderLib.stopDiscoveryOf(this.task.reader);
        // Dropping every queued handler message, the cancel and pending tasks included, keeps
        // timed scan steps from running after a cancel.
        CardReaderLib.getHandler(this.task.reader).removeCallbacksAndMessages(null);
        CardReaderLib.getHandler(this.task.reader).removeCallbacks(CardReaderLib.getCancelTask(this.task.reader));
        CardReaderLib.getHandler(this.task.reader).removeCallbacks(CardReaderLib.getPendingTask(this.task.reader));
        CardReaderLib.getTerminalManager(this.task.reader).stopScan();
        Log.d("Lib", "stopScanACS");
    }
}
