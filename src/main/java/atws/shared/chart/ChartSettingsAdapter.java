/*
 * Shows a fixed list of key and label items as single TextView rows in a selectable RecyclerView,
 * where each selection is identified by the item's key string. The subclass builds the items once,
 * in the constructor, through loadItems. findPosition and getItemAt translate between keys and row
 * positions for SelectableAdapter. Both binding paths run the base binding and then set the row's
 * label.
 */
package atws.shared.chart;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import app.StringVector;
import atws.shared.AppResources;
import atws.shared.ui.SelectableAdapter;

public abstract class ChartSettingsAdapter extends SelectableAdapter {
    private final LayoutInflater inflater;
    private final Item[] items;
    private final int layoutId;

    @Override
    protected int findPosition(Object item) {
        // Linear search over the items; a key that is not in the list gives -1.
        return indexOfKey((String) item);
    }

    public void bindViewHolder(SelectableViewHolder holder, int position) {
        bindHolder((ViewHolder) holder, position);
    }

    /** {@inheritDoc} */
    @Override
    protected Object getItemAt(int pos) {
        // The selected object for a row is its key string, not the Item.
        return selectPosition(pos);
    }

    /** {@inheritDoc} */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ViewHolder) holder, position);
    }

    /** {@inheritDoc} */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ChartSettingsAdapter(StringVector keys, Context context) {
        this(keys, context, AppResources.LayoutIds.chart_settings_recycler_view_item);
    }

    public ChartSettingsAdapter(StringVector keys, Context context, int layoutId) {
        // loadItems runs inside this constructor, before any subclass field initializers, so
        // implementations must not rely on their own fields; a null result becomes an empty list.
        Item[] array = loadItems(keys);
        this.items = array != null ? array : new Item[0];
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutId = layoutId;
    }

    public ViewHolder createHolder(ViewGroup parent, int viewType) {
        // The row layout's root must be a TextView, since the inflated view is cast to one.
        TextView view = (TextView) inflater.inflate(layoutId, parent, false);
        return new ViewHolder(view, this);
    }

    public void bindHolder(ViewHolder holder, int position) {
        // The base binding runs first, then the row text is set from the item at that position.
        super.onBindViewHolder(holder, position);
        holder.textView.setText(items[position].getLabel());
    }

    /** {@inheritDoc} */
    @Override
    public int getItemCount() {
        // The item count is fixed at construction; nothing here changes the array afterwards.
        return items.length;
    }

    protected String selectPosition(int position) {
        return items[position].getKey();
    }

    protected int indexOfKey(String key) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].getKey().equals(key))
                return i;
        }
        return -1;
    }

    /**
     * Builds the items for the given keys; may return null when there are none.
     */
    protected abstract Item[] loadItems(StringVector keys);

    public interface Item {
        String getKey();

        CharSequence getLabel();
    }

    public static class ViewHolder extends SelectableViewHolder {
        public final TextView textView;

        public ViewHolder(TextView view, ChartSettingsAdapter adapter) {
            super(view, adapter);
            textView = view;
        }
    }
}
