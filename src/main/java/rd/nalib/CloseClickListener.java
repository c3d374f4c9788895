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
        CardReaderLib.setFoundReader(this.task.reader, true);
        CardReaderLib.setDiscoveryIdle(this.task.reader, true);
        CardReaderLib.stopDiscoveryOf(this.task.reader);
        // Every queued handler message, the cancel and pending tasks included, is dropped, so no
        // timed scan step runs after closing.
        CardReaderLib.getHandler(this.task.reader).removeCallbacksAndMessages(null);
        CardReaderLib.getHandler(this.task.reader).removeCallbacks(CardReaderLib.getCancelTask(this.task.reader));
        CardReaderLib.getHandler(this.task.reader).removeCallbacks(CardReaderLib.getPendingTask(this.task.reader));
        CardReaderLib.getTerminalManager(this.task.reader).stopScan();
        Log.d("Lib", "stopScanACS");
    }
}
