/*
 * Base for condition fields whose value is plain text held in an EditText returned by the base
 * edit view. Values bound to the field are shown through showText, and the current value is always
 * the typed text. Each text change is reported to the callback with the new string. The edit box
 * is disabled while the value is shown or the field is not complete.
 */
package atws.shared.activity.alerts;

import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import atws.shared.activity.orderentry.FieldRow;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.ViewUtils;

/**
 * Abstract field row backed by an EditText.
 */
public abstract class TextConditionField extends FieldRow {

    @Override
    protected void onValueBound(Object value) {
        showText((String)value);
    }

    @Override
    protected Object parseValue(String value) {
        return parseValue2(value);
    }

    @Override
    protected String formatValue(Object value) {
        // The cast sends the call to the String overload below, so a non-String value throws.
        return formatValue((String)value);
    }

    @Override
    public Object getCurrentValue() {
        return getText2();
    }

    public TextConditionField(Activity activity, View view, int addBtnId, int maxLength,
            Listener listener) {
        // No item list is passed, since the value lives only in the EditText.
        super(activity, null, view, addBtnId, maxLength, listener);
    }

    private EditText hasSelectedValueInList() {
        return (EditText) getEditView();
    }

    @Override
    protected void setItems(List list) {
    }

    protected String parseValue2(String text) {
        return text;
    }

    protected String formatValue(String text) {
        return text;
    }

    /** The text as typed. */
    public String getInputText() {
        return getText2();
    }

    public String getText2() {
        return hasSelectedValueInList().getText().toString();
    }

    /**
     * While the value is shown, the box can be neither edited nor focused; the text is set either
     * way.
     */
    protected void showText(String text) {
        hasSelectedValueInList().setEnabled(!isValueShown());
        hasSelectedValueInList().setFocusable(!isValueShown());
        hasSelectedValueInList().setText(text);
    }

    @Override
    public void setDisplayText(String text) {
        showText(text);
    }

    /**
     * Both arguments are ignored; setup only attaches the watcher that forwards each edit to the
     * callback.
     */
    @Override
    protected void setupAdapter(Activity activity, List list) {
        hasSelectedValueInList().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                getCallback().onChanged(TextConditionField.this, editable.toString());
            }
        });
    }

    @Override
    public void onDataChanged() {
        super.onDataChanged();
        // Runs after the base handling, enabling the box only when the field is complete.
        ViewUtils.setEnabled(hasSelectedValueInList(), isComplete());
    }
}
