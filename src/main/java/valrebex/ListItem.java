/*
 * One row of the reader-selection list: an icon resource and the reader's name.
 */
package valrebex;

public class ListItem {
    public final int iconRes;
    public final String title;

    public ListItem(int iconRes, String title) {
        this.iconRes = iconRes;
        this.title = title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }
}
