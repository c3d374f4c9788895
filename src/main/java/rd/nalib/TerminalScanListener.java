/*
 * Receives each CardTerminal found by the BluetoothTerminalManager scan and hands it to
 * AddTerminalTask on the activity's UI thread, where the shared reader lists are changed.
 */
package rd.nalib;

import com.acs.smartcardio.BluetoothTerminalManager;

import javax.smartcardio.CardTerminal;

public class TerminalScanListener implements BluetoothTerminalManager.TerminalScanCallback {
    public final CardReaderLib lib;

    public TerminalScanListener(CardReaderLib lib) {
        this.lib = lib;
    }

    @Override
    public void onScan(CardTerminal cardTerminal) {
        CardReaderLib.getActivity(this.lib).runOnUiThread(new AddTerminalTask(this, cardTerminal));
    }
}
