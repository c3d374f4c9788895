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
        if (!CardReaderLib.getCardTerminals(this.listener.reader).contains(this.terminal)) {
            ReaderDevice2 pair = new ReaderDevice2(this.terminal, CardReaderLib.getLibType(this.listener.reader), CardReaderLib.getLibKey(this.listener.reader));
            CardReaderLib.getReaders(this.listener.reader).add(pair);
            ListItem item = new ListItem(R.mipmap.rd_na_ble, pair.getModelName());
            // Automatic adapter notification is off while the row is added, and the single
            // explicit notifyDataSetChanged below does the redraw.
            CardReaderLib.getReaderAdapter(this.listener.reader).setNotifyOnChange(false);
            CardReaderLib.getReaderItems(this.listener.reader).add(item);
            CardReaderLib.getReaderAdapter(this.listener.reader).setNotifyOnChange(true);
            CardReaderLib.getReaderAdapter(this.listener.reader).notifyDataSetChanged();

            // The terminal is recorded only after its reader and row exist, so the guard above and
            // the readers list stay in step.
            CardReaderLib.getCardTerminals(this.listener.reader).add(this.terminal);
            if(CardReaderLib.getStopOnFirst(this.listener.reader)) {
                CardReaderLib.stopDiscoveryOf(this.listener.reader);
                CardReaderLib.getTerminalManager(this.listener.reader).stopScan();
                CardReaderLib.setFoundReader(this.listener.reader, true);
                if (CardReaderLib.getShowDialog(this.listener.reader)) {
                    // Dismissal is posted 500 ms later on this thread's looper; the dialog's
                    // dismiss listener then reports the readers.
                    final Handler handler = new Handler();
                    handler.postDelayed(new DismissDialogTask(this), 500);
                } else {
                    CardReaderLib.reportReaders(this.listener.reader);
                }
                CardReaderLib.setDiscoveryIdle(this.listener.reader, true);
            }
        }
    }
}
