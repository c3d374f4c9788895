/*
 * Handles one terminal reported by the BluetoothTerminalManager scan, on the UI thread. It records
 * each terminal once, builds a ReaderDevice2 and a list row for it and, in stop-on-first mode,
 * ends discovery and the terminal scan. It then either schedules the dialog to close or, without a
 * dialog, reports the readers straight away.
 */
package rd.nalib;

import android.annotation.SuppressLint;
import android.os.Handler;

import javax.smartcardio.CardTerminal;

import valrebex.ListItem;
import valrebex.ReaderDevice2;

public class AddTerminalTask implements Runnable {
    public final TerminalScanListener listener;
    public final CardTerminal terminal;

    public AddTerminalTask(TerminalScanListener listener, CardTerminal terminal) {
        this.listener = listener;
        this.terminal = terminal;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void run() {
        // The terminal list is the duplicate guard, so repeated scan callbacks for the same
        // terminal add no second reader or row.
        if (!CardReaderLib.getCardTerminals(this.listener.lib).contains(this.terminal)) {
            ReaderDevice2 pair = new ReaderDevice2(this.terminal, CardReaderLib.getLibType(this.listener.lib), CardReaderLib.getLibKey(this.listener.lib));
            CardReaderLib.getReaders(this.listener.lib).add(pair);
            ListItem item = new ListItem(R.mipmap.rd_na_ble, pair.getModelName());
            // Automatic adapter notification is off while the row is added, and the single
            // explicit notifyDataSetChanged below does the redraw.
            CardReaderLib.getReaderAdapter(this.listener.lib).setNotifyOnChange(false);
            CardReaderLib.getReaderItems(this.listener.lib).add(item);
            CardReaderLib.getReaderAdapter(this.listener.lib).setNotifyOnChange(true);
            CardReaderLib.getReaderAdapter(this.listener.lib).notifyDataSetChanged();

            // The terminal is recorded only after its reader and row exist, so the guard above and
            // the readers list stay in step.
            CardReaderLib.getCardTerminals(this.listener.lib).add(this.terminal);
            if(CardReaderLib.getStopOnFirst(this.listener.lib)) {
                CardReaderLib.stopDiscoveryOf(this.listener.lib);
                CardReaderLib.getTerminalManager(this.listener.lib).stopScan();
                CardReaderLib.setFoundReader(this.listener.lib, true);
                if (CardReaderLib.getShowDialog(this.listener.lib)) {
                    // Dismissal is posted 500 ms later on this thread's looper; the dialog's
                    // dismiss listener then reports the readers.
                    final Handler handler = new Handler();
                    handler.postDelayed(new DismissDialogTask(this), 500);
                } else {
                    CardReaderLib.reportReaders(this.listener.lib);
                }
                CardReaderLib.setDiscoveryIdle(this.listener.lib, true);
            }
        }
    }
}
