/*
 * Redraws the reader list on the UI thread after ScanReceiver adds a Bluetooth LE reader to the
 * items.
 */
package rd.nalib;

public class NotifyAdapterAfterLeFound implements Runnable {
    public final ScanReceiver receiver;

    public NotifyAdapterAfterLeFound(ScanReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        CardReaderLib.getReaderAdapter(this.receiver.lib).notifyDataSetChanged();
    }
}
