/*
 * Runs after the 500 ms delay posted by AddTerminalTask and closes the scan dialog, but only when
 * dialog mode is on and a dialog exists.
 */
package rd.nalib;

public class DismissDialogTask implements Runnable {
    public final AddTerminalTask task;

    public DismissDialogTask(AddTerminalTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (CardReaderLib.getShowDialog(this.task.listener.lib)) {
            if (CardReaderLib.getDialog(this.task.listener.lib) != null) {
                CardReaderLib.getDialog(this.task.listener.lib).dismiss();
            }
        }
    }
}
