/*
 * Posted 500 ms after ScanReceiver accepts a reader in stop-on-first mode, it closes the scan
 * dialog when dialog mode is on and one exists.
 */
package rd.nalib;

public class DismissDialogAfterDelay implements Runnable {
    public final ScanReceiver receiver;

    public DismissDialogAfterDelay(ScanReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        if (CardReaderLib.getShowDialog(this.receiver.lib)) {
            if (CardReaderLib.getDialog(this.receiver.lib) != null) {
                CardReaderLib.getDialog(this.receiver.lib).dismiss();
            }
        }
    }
}
