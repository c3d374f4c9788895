/*
 * When a reader row is tapped, its model name becomes the reader filter, then discovery is marked
 * idle and stopped.
 */
package rd.nalib;

import android.annotation.SuppressLint;
import android.content.DialogInterface;

public class DeviceSelectListener implements DialogInterface.OnClickListener {
    public final ScanDialogTask task;

    public DeviceSelectListener(ScanDialogTask task) {
        this.task = task;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onClick(DialogInterface dialog, int id) {
        // The row position indexes the readers list, since readers and rows are always added in
        // the same order.
        CardReaderLib.setReaderFilter(this.task.lib, CardReaderLib.getReaders(this.task.lib).get(id).getModelName());
        CardReaderLib.setDiscoveryIdle(this.task.lib, true);
        CardReaderLib.stopDiscoveryOf(this.task.lib);
    }
}
