/*
 * Close button handler: marks the scan found and idle, then stops Bluetooth discovery, queued
 * handler work and the BluetoothTerminalManager scan.
 */
package rd.nalib;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.util.Log;

public class CloseClickListener implements DialogInterface.OnClickListener {
    public final ScanDialogTask task;

    public CloseClickListener(ScanDialogTask task) {
        this.task = task;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Setting found first means a later finished broadcast hides the retry link.
        CardReaderLib.setFoundReader(this.task.lib, true);
        CardReaderLib.setDiscoveryIdle(this.task.lib, true);
        CardReaderLib.stopDiscoveryOf(this.task.lib);
        // Every queued handler message, the cancel and pending tasks included, is dropped, so no
        // timed scan step runs after closing.
        CardReaderLib.getHandler(this.task.lib).removeCallbacksAndMessages(null);
        CardReaderLib.getHandler(this.task.lib).removeCallbacks(CardReaderLib.getCancelTask(this.task.lib));
        CardReaderLib.getHandler(this.task.lib).removeCallbacks(CardReaderLib.getPendingTask(this.task.lib));
        CardReaderLib.getTerminalManager(this.task.lib).stopScan();
        Log.d("Lib", "stopScanACS");
    }
}
