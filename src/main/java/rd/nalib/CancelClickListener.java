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
        CardReaderLib.setSuppressList(this.task.lib, true);
        CardReaderLib.setFoundReader(this.task.lib, true);
        CardReaderLib.setDiscoveryIdle(this.task.lib, true);
        CardReaderLib.stopDiscoveryOf(this.task.lib);
        // Dropping every queued handler message, the cancel and pending tasks included, keeps
        // timed scan steps from running after a cancel.
        CardReaderLib.getHandler(this.task.lib).removeCallbacksAndMessages(null);
        CardReaderLib.getHandler(this.task.lib).removeCallbacks(CardReaderLib.getCancelTask(this.task.lib));
        CardReaderLib.getHandler(this.task.lib).removeCallbacks(CardReaderLib.getPendingTask(this.task.lib));
        CardReaderLib.getTerminalManager(this.task.lib).stopScan();
        Log.d("Lib", "stopScanACS");
    }
}
