/*
 * Tapping the retry link starts a new scan with the scan flags stored for the current one.
 */
package rd.nalib;

import android.view.View;

public class RescanClickListener implements View.OnClickListener {
    public final ScanDialogTask task;

    public RescanClickListener(ScanDialogTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        CardReaderLib.invokeStartScan(this.task.lib, CardReaderLib.getScanFlags(this.task.lib));
    }
}
