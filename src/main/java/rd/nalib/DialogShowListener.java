/*
 * Styles the two dialog buttons once the dialog is on screen and redraws the reader list.
 */
package rd.nalib;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.Button;

public class DialogShowListener implements DialogInterface.OnShowListener {
    public final ScanDialogTask task;

    public DialogShowListener(ScanDialogTask task) {
        this.task = task;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The buttons exist only after the dialog is shown, so they are styled here rather than in
        // ScanDialogTask.
        Button nbutton = CardReaderLib.getDialog(this.task.lib).getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setAllCaps(false);
        nbutton.setTextSize(16.0f);
        nbutton.setTypeface(Typeface.SANS_SERIF);
        // Both buttons get the same size, font and colour, without all-caps text.
        nbutton.setTextColor(Color.parseColor("#FF008577"));

        Button pbutton = CardReaderLib.getDialog(this.task.lib).getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setAllCaps(false);
        pbutton.setTextSize(16.0f);
        pbutton.setTypeface(Typeface.SANS_SERIF);
        pbutton.setTextColor(Color.parseColor("#FF008577"));

        // Redrawing on show makes any readers found before the dialog appeared visible.
        CardReaderLib.getReaderAdapter(this.task.lib).setNotifyOnChange(true);
        CardReaderLib.getReaderAdapter(this.task.lib).notifyDataSetChanged();
    }
}
