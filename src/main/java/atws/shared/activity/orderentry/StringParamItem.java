/*
 * A display-only text row whose value is always shown and which has no list of items. Its current
 * value is the text in its value view. Binding converts the model with toString, and onValueBound
 * hands the text to onTextBound. Parsing returns null unless a subclass overrides parseText.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public abstract class StringParamItem extends FieldRow {

    @Override
    protected void onValueBound(Object o_) {
        onTextBound((String) o_);
    }

    public StringParamItem(Activity a_, View parent_, int valueId_) {
        // Built with no items, an anchor id of 0 and a no-op listener.
        super(a_, null, parent_, 0, valueId_, Listener.NO_OP);
        setValueShown(true);
    }

    @Override
    protected void setupAdapter(Activity a_, List items_) {
    }

    @Override
    protected Object parseValue(String data_) {
        return parseText(data_);
    }

    protected String parseText(String data_) {
        return null;
    }

    @Override
    protected String formatValue(Object adapterItem_) {
        return formatText((String) adapterItem_);
    }

    protected String formatText(String adapterItem_) {
        return adapterItem_;
    }

    @Override
    protected void setItems(List items_) {
    }

    public String hasSelectedValueInList() {
        // Returns the value view's current text, not a flag.
        TextView v = getValueView();
        return v.getText().toString();
    }

    @Override
    public Object getCurrentValue() {
        return hasSelectedValueInList();
    }

    protected void onTextBound(String s_) { }

    /** The view showing the text; the same as getView. */
    public TextView getTextView() {
        return getView();
    }

    /**
     * @return the view showing the text
     */
    public TextView getView() {
        return getValueView();
    }

    /**
     * Shows the model's text; rows built from order data override applyData to pick their field.
     */
    @Override
    public void bindModel(Object model) {
        // A null model becomes a null value. Any other model becomes its toString text.
        applyValue(model != null ? model.toString() : null);
    }
}
