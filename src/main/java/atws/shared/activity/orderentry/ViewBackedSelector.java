/*
 * A field row whose visibility follows an external view while its value handling does nothing.
 * Formatting, parsing and the current value give null, and item setup, binding and removal are
 * empty.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;
import android.view.View;

import java.util.List;

public class ViewBackedSelector<T> extends FieldRow<T> {
    private final View view;

    public ViewBackedSelector(View view, Activity activity, FieldRow.Listener callback) {
        // The base row gets a fresh unattached View and Integer.MAX_VALUE for both int arguments;
        // the wrapped view is kept separately.
        super(activity, null, new View(activity), Integer.MAX_VALUE, Integer.MAX_VALUE, callback);
        this.view = view;
    }

    @Override
    protected String formatValue(T obj) { return null; }

    @Override
    protected void setupAdapter(Activity activity, List<T> items) {}

    @Override
    protected void setItems(List<T> items) {}

    @Override
    protected void onValueBound(T item) {}

    protected void onItemRemoved(T item) { }

    @Override
    protected T parseValue(String text) { return null; }

    @Override
    public boolean isVisible() {
        return view.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setVisible(boolean visible) {
        // Hiding uses GONE, so the view gives up its layout space; isVisible is true only for
        // VISIBLE.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public T getCurrentValue() { return null; }

    @Override
    public void bindModel(Object model) { }
}
