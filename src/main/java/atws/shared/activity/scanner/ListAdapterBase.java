/*
 * Adapts a list of items to a single-column text list, where subclasses decide only how each
 * position becomes a string through formatRow. Rows are inflated once and then recycled through a
 * RowHolder kept in the view tag. Each bind resets and fits the text to a width fixed at 90% of
 * the screen. setItems swaps the backing list and tells the list view to redraw.
 */
package atws.shared.activity.scanner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import atws.shared.R;
import atws.shared.util.ViewUtils;

import java.util.List;

/**
 * Base adapter for single column text lists.
 */
public abstract class ListAdapterBase<T extends List> extends BaseAdapter {
  private final LayoutInflater inflater;
  private final int itemWidth;
  private T items;

  protected ListAdapterBase(T itemList, Context ctx) {
    // Fixed at construction as 90% of the screen width, for example 1080 * 90 / 100 = 972 px.
    // Integer math rounds down.
    itemWidth = ViewUtils.screenMetrics().widthPixels * 90 / 100;
    inflater = LayoutInflater.from(ctx);
    items = itemList;
  }

  protected T getItems() {
    return items;
  }

  public int getCount() {
    // A null list counts as empty, so the list view shows no rows instead of failing.
    return getItems() != null ? getItems().size() : 0;
  }

  public Object getItem(int position) {
    return getItems().get(position);
  }

  public long getItemId(int position) {
    return position;
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    RowHolder holder;
    // Only a fresh view inflates a layout and creates a holder. A recycled view reuses the holder
    // stored in its tag, so every row view must carry one.
    if (convertView == null) {
      final int layoutId = ViewUtils.useNewRowLayout() ? R.layout.single_column_row_new : R.layout.single_column_row;
      convertView = inflater.inflate(layoutId, parent, false);
      holder = new RowHolder(convertView, itemWidth);
      convertView.setTag(holder);
    } else {
      holder = (RowHolder) convertView.getTag();
    }
    holder.bindText(formatRow(getItems(), position));
    return convertView;
  }

  public void setItems(T items) {
    this.items = items;
    // Without this notification the list view keeps drawing the old items.
    notifyDataSetChanged();
  }

  protected abstract String formatRow(T items, int position);

  private static class RowHolder {
    private final int maxWidth;
    private final float defaultTextSize;
    private final TextView textView;

    /**
     * item view is expected to be inflated from a single column row layout
     */
    RowHolder(View item, int maxRowWidth) {
      textView = ViewUtils.findTextView(item, R.id.row_text);
      defaultTextSize = textView.getTextSize();
      maxWidth = maxRowWidth;
    }

    void bindText(String text) {
      // Restores the size captured at construction before fitting, so each bind starts from the
      // layout's original size and not from whatever an earlier bind left on this recycled view.
      textView.getPaint().setTextSize(defaultTextSize);
      ViewUtils.fitText(textView, text, maxWidth);
      textView.setText(text);
    }
  }
}
