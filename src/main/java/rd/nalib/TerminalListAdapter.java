/*
 * Draws each reader-list row from a ListItem's title and icon resource. Recycled row views are
 * reused through a ViewHolder stored as the view's tag.
 */
package rd.nalib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import valrebex.ListItem;

public class TerminalListAdapter extends ArrayAdapter<ListItem> {
    /**
     * Holder of the row being drawn; each getView call overwrites it, so it is valid only within
     * that call.
     */
    public ViewHolder holder;
    public final ScanDialogTask task;

    public TerminalListAdapter(ScanDialogTask task, Context context, int rowLayout, List<ListItem> items) {
        super(context, rowLayout, items);
        this.task = task;
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public View getView(int index, View itemView, @NonNull ViewGroup viewGroup) {
        // The inflater comes from the library's activity, not from the adapter's own context.
        LayoutInflater inflater = (LayoutInflater) CardReaderLib.getActivity(this.task.lib).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ListItem item = getItem(index);

        // A new row is inflated and tagged with a fresh holder, while a recycled row brings its
        // holder back through the tag.
        if (itemView == null) {
            if (inflater != null) {
                itemView = inflater.inflate(R.layout.rd_na_list_item, null);
            }
            this.holder = new ViewHolder();
            if (itemView != null) {
                this.holder.icon = itemView.findViewById(R.id.icon);
                this.holder.title = itemView.findViewById(R.id.title);
                itemView.setTag(this.holder);
            }
        } else {
            this.holder = (ViewHolder) itemView.getTag();
        }

        // A row with no item keeps whatever text and icon its recycled view already had.
        if (item != null) {
            this.holder.title.setText(item.getTitle());
            this.holder.icon.setImageResource(item.getIconRes());
        }
        return itemView;
    }

    /**
     * Caches the icon and title views so findViewById runs only once per inflated row.
     */
    public class ViewHolder {
        public ImageView icon;
        public TextView title;
    }
}
