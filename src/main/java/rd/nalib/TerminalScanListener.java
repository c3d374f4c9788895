/*
 * Receives each CardTerminal found by the BluetoothTerminalManager scan and hands it to
 * AddTerminalTask on the activity's UI thread, where the shared reader lists are changed.
 */
package rd.nalib;

import com.acs.smartcardio.BluetoothTerminalManager;

import javax.smartcardio.CardTerminal;

public class TerminalScanListener implements BluetoothTerminalManager.TerminalScanCallback {
    public final CardReaderLib reader;

    public TerminalScanListener(CardReaderLib reader) {
        this.reader = reader;
    }

    @Override
    public void onScan(CardTerminal cardTerminal) {
        CardReaderLib.getActivity(this.reader).runOnUiThread(new AddTerminalTask(this, cardTerminal));
    }
}
