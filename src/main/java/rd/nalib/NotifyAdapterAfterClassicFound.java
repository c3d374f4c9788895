/*
 * Redraws the reader list on the UI thread after ScanReceiver adds a classic Bluetooth reader to
 * the items.
 */
package rd.nalib;

public class NotifyAdapterAfterClassicFound implements Runnable {
    public final ScanReceiver receiver;

    public NotifyAdapterAfterClassicFound(ScanReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        CardReaderLib.getReaderAdapter(this.receiver.lib).notifyDataSetChanged();
    }
}
