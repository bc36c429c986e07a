/*
 * Base for spinner adapters whose item views are inflated from a single layout and filled with
 * getItemText; it reports each position as its own item id. Because getView casts the inflated
 * view straight to TextView, the layout's root must be a TextView.
 */
package atws.shared.ui.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public abstract class LayoutInflatingAdapter extends BaseAdapter implements TwsSpinnerEditor.TwsSpinnerAdapter {

    private final LayoutInflater inflater;
    private final int layoutResId;
    // -3 means the inflated item height is left untouched
    private int itemHeight = -3;

    public LayoutInflatingAdapter(Context context, int layoutResId) {
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView when it is supplied, so the item height is applied only to newly inflated
     * views; the layout params are set when the view is inflated with the parent.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(layoutResId, parent, false);
            if (itemHeight != -3) {
                view.getLayoutParams().height = itemHeight;
            }
        }

        String item = getItemText(position);
        TextView itemTextView = (TextView) view;
        itemTextView.setText(item);

        return itemTextView;
    }
}
