package atws.shared.ui.table;

import android.widget.BaseAdapter;

/**
 * List adapter of a table model: attached to a list view, it subscribes to the model's data.
 */
public abstract class BaseListAdapter extends BaseAdapter implements TableModelAdapter {
}
