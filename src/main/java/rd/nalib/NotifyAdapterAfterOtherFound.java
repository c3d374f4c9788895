/*
 * Redraws the reader list on the UI thread after ScanReceiver adds a dual-mode Bluetooth reader to
 * the items.
 */
package rd.nalib;

public class NotifyAdapterAfterOtherFound implements Runnable {
    public final ScanReceiver receiver;

    public NotifyAdapterAfterOtherFound(ScanReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        CardReaderLib.getReaderAdapter(this.receiver.lib).notifyDataSetChanged();
    }
}
