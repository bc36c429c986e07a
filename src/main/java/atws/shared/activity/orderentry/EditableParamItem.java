/*
 * Base for an order-entry row whose value can be typed into an EditText, stepped with down and up
 * views, or picked from an activity launched by the action button. When the row is disabled or its
 * value is shown read-only, a label shows the value instead. The constructor looks up the optional
 * holder, edit, down and up views; an unset id leaves that field null. It then prepares and binds
 * the SpinnerEditorBase from createDialogHost, which reaches these views through the EditorHost
 * adapter. setValue applies a value, notifies the row listener when it changes and rewrites the
 * editor text, and getCurrentValue first stores any focused, uncommitted text as the value.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.LogUtils;
import app.order.OrderRules;
import app.order.OrderRulesResponse;

import atws.shared.ui.component.EnhancedEditText;
import atws.shared.util.ViewUtils;

import java.util.List;

public abstract class EditableParamItem<T> extends FieldRow<T> {
    /**
     * Anchor rectangle handed to the spinner editor through EditorHost.getAnchorRect; one static
     * instance is shared by every row, so changing it affects all of them.
     */
    private static final Rect touchPadding = new Rect(-20, -20, 20, 20);
    private final View holderView;
    private final EditText editText;
    private final View secondaryView;
    private final View tertiaryView;
    private final OrderPage owner2;
    /**
     * Assigned only in createDialogHost; the constructor calls prepare and bindViews on it, so
     * that method must have run before then.
     */
    private SpinnerEditorBase editHelper;

    public boolean isPickerOnly() {
        return false;
    }
    
    public EditText getEditText() {
        return editText;
    }
    
    protected Button getActionButton() {
        return (Button)getEditView();
    }
    
    protected OrderPage getOwner2() {
        return owner2;
    }

    protected OrderRulesResponse getRowModel() {
        return owner2.getHolderUi().getOrderRules();
    }

    /**
     * Prefers the price-rule error from the current order rules: with rules present and a
     * non-empty error, that text is returned, while a null response, null price rules or empty
     * error falls back to the base message.
     */
    protected String createErrorMessage() {
        OrderRulesResponse order = getRowModel();
        final OrderRules priceRules = order != null ? order.getPriceRules() : null;
        String error = priceRules != null ? priceRules.getError() : null;
        return !LogUtils.isNotEmpty(error) ? super.createErrorMessage() : error;
    }
    
    /**
     * Hook for how list items are shown; by default it is identical to formatValue.
     */
    protected String formatItem(T value) {
        return formatValue(value);
    }
    
    protected void setItems(List<T> items) {
        //ignore
    }
    
    public EditableParamItem(OrderPage holder, final Activity activity, List< T> items, 
            View parent, int rowIdRes, int textIdRes, int holderId, int editId, int secondaryId, int tertiaryId, final FieldRow.Listener callback2) {
        
        super(activity, items, parent, rowIdRes, textIdRes, callback2);
        
        owner2 = holder;
        holderView = LogUtils.isUnset(holderId) ? null : parent.findViewById(holderId);
        editText = LogUtils.isUnset(editId) ? null : (EditText)parent.findViewById(editId);
        secondaryView = LogUtils.isUnset(secondaryId) ? null : parent.findViewById(secondaryId);
        tertiaryView = LogUtils.isUnset(tertiaryId) ? null : parent.findViewById(tertiaryId);
        editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        editText.setBackgroundDrawable(null);
        editText.setPadding(0, 0, 0, 0);
        
        // Order matters: the helper is prepared first, the base edit view is hidden only when a
        // holder layout exists, and only then are the helper's views bound.
        editHelper.prepare();
        
        if (holderView != null) {
            hideDefaultView();
        }
        editHelper.bindViews();

        // Pressing back in an enhanced edit field tells the helper to skip its focus commit before
        // focus moves to the row's focus view, so the typed text is not committed by that focus
        // change.
        if (editText instanceof EnhancedEditText) {
            ((EnhancedEditText)editText).setBackListener(new Runnable() {
                
                public void run() {
                    editHelper.skipFocusCommit();
                    getFocusView().requestFocus();
                }
            });
        }
    }

    /**
     * Only an action button gets a click handler; the item list is not used here. The handler
     * launches the activity from createIntent with the field tag's id as the request code.
     */
    protected void setupAdapter(final Activity activity, List< T> list) {
        Button action = getActionButton();
        if (action != null) {
            action.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                    activity.startActivityForResult(createIntent(activity), getEmptyValue().getId());
                }
            });
        }
    }
    
    protected abstract Intent createIntent(final Activity activity);
    
    /**
     * While the edit field has focus, the typed text is parsed and stored first, so callers see
     * uncommitted input rather than the last applied value.
     */
    public T getCurrentValue() {
        if (getEditText().hasFocus()) {
            setCurrentValue( parseValue( getInputText()));
        }
        return getValue();
    }

    /**
     * Text source by priority: the read-only label when the value is shown, else the edit field,
     * else the action button's text, else null.
     */
    protected String getInputText() {
        String text;
        if (isValueShown()) {
            text = getValueView().getText().toString();
        } else {
            EditText edit = getEditText();
            text = edit != null ? edit.getText().toString() : getActionButton() != null ? getActionButton().getText().toString() : null;
        }
        return text;
    }

    /**
     * An invalid value is shown as a single space in both the action button and the editor rather
     * than being formatted.
     */
    protected void onValueBound(T model) {
        String spinnerValue = null;
        
        spinnerValue = isValidValue(model) ? formatItem(model) : " ";
        
        if (getActionButton() != null) {
            getActionButton().setText(spinnerValue);
        }
        setEditorText( spinnerValue );
    }
    
    /**
     * The edit field, or the action button when there is no edit field, is enabled only while the
     * row is complete.
     */
    public void onDataChanged() {
        super.onDataChanged();
        ViewUtils.setEnabled(editText != null ? editText : getActionButton(), isComplete());
    }
    
    /**
     * Picker mode, where only the label shows, applies when the value is shown read-only or the
     * row is disabled.
     */
    public void setEnabledState(boolean enabled) {
        super.setEnabledState(enabled);
        onValidityChanged(isValueShown() || !isEnabled());
    }
    
    @SuppressWarnings("unchecked")
    protected void updateDisplay(T item) {
        getValueView().setText(item != null ? formatItem(item).trim() : "");
    }

    /**
     * Re-evaluated after each visibility change so the label and editor swap matches the new
     * state.
     */
    protected void applyVisibility() {
        super.applyVisibility();
        onValidityChanged( isValueShown() || !isEnabled());
    }

    /**
     * When picker is true, only the value label shows, and the edit field, both step views and the
     * holder are hidden; false does the reverse. The default edit view is hidden again each time,
     * and the editor helper learns its hidden state only when a holder layout exists.
     */
    protected void onValidityChanged(boolean picker) {
        if (editText != null) {
            editText.setVisibility(picker ? View.GONE : View.VISIBLE);
        }
        if (secondaryView != null) {
            secondaryView.setVisibility(picker ? View.GONE : View.VISIBLE);
        }
        if (tertiaryView != null) {
            tertiaryView.setVisibility(picker ? View.GONE : View.VISIBLE);
        }
        if (holderView != null) { 
            hideDefaultView();
            holderView.setVisibility(picker ? View.GONE : View.VISIBLE);
            if (editHelper != null) {
                editHelper.setHidden(picker);
            }
        }
        TextView label = getValueView();
        if (label != null) {
            label.setVisibility(picker ? View.VISIBLE : View.GONE);
        }
    }

    protected abstract void applyText(String text);
    
    protected void hideDefaultView() {
        View edit = getEditView();
        if (edit != null) {
            edit.setVisibility(View.GONE);
        }
    }

    /** 
     * Sets the value to this item and notifies the callback if it changed.
     * @param val the new value
     */
    @Override
    public void setValue(T val) {
        // The old value is read before applyValue so the comparison sees the previous state.
        T oldValue = getValue();
        applyValue(val);
        // Equality goes through LogUtils.isEqual; setting the same value again skips activation
        // and notification but still rewrites the editor text below.
        final boolean valueChanged = !LogUtils.isEqual(val, oldValue);
        if (valueChanged) {
            setActive(true);
            onDataChanged();
            final FieldRow.Listener cb = getCallback();
            // A TriValueListener receives both the new and the old value; any other listener gets
            // only the new one.
            if (cb instanceof TriValueListener) {
                ((TriValueListener)cb).onValuesChanged( this, val, oldValue);
            } else {
                cb.onChanged(this, val);
            }
        }
        setEditorText(isValidValue(val) ? formatItem(val) : " ");
    }
    
    /**
     * After the text is written, refreshEditor reformats it from getCurrentValue; if the field has
     * focus, that call first parses the text just written back into the value.
     */
    protected void setEditorText(String text) {
        if (editText != null) {
            editText.setText(text);
        }
        refreshEditor();
    }

    protected abstract void stepValue(boolean up);
    
    /**
     * Null and Double.MAX_VALUE both count as no number, so isValidNumber(Double.MAX_VALUE) is
     * false while isValidNumber(0.0) is true.
     */
    protected static boolean isValidNumber(Double val) {
        return val != null && !LogUtils.isEqual(Double.MAX_VALUE, val);
    }
    
    /**
     * Refreshes the editor text from the current value.
     */
    protected void refreshEditor() {
       updateEditorText(isValidValue(getCurrentValue()));
    }

    /**
     * Writes the formatted current value, or a single space when it is invalid, then lets the base
     * class update its validity display.
     */
    protected void updateEditorText(boolean valid) {
        if (getEditText() != null) {
            getEditText().setText(valid ? formatItem(getCurrentValue()) : " ");
        }
        updateValidity();
    }
    /**
     * Clears the item's value; returns true to let the edit be applied.
     */
    protected boolean clearOnCancel() {
        // Subclasses may override this to keep the value; returning false stops the editor from
        // applying an invalid value.
        applyValue( null);
        return true;
    }

    protected abstract void onEditorAction( Activity activity, View v);

    /**
     * Adapts this row to the spinner editor: the holder is the anchor, the secondary and tertiary
     * views act as the down and up steppers, and step and text requests go to the enclosing item.
     */
    protected class EditorHost extends RowDialogHost implements SpinnerEditorBase.SpinnerEditorHost {
        public EditorHost(Activity activity) {
            super(activity);
        }

        public View getAnchor() {
            return holderView;
        }

        public View getDownView() {
            return secondaryView;
        }

        public View getUpView() {
            return tertiaryView;
        }

        public EditText getEditText() {
            return editText;
        }

        public void stepValue(boolean up) {
            EditableParamItem.this.stepValue(up);
        }

        public void applyText(String text) {
            EditableParamItem.this.applyText(text);
        }

        public View getFocusView() {
            return EditableParamItem.this.getFocusView();
        }

        public Rect getAnchorRect() {
            return touchPadding;
        }

        /**
         * Leaving the editor shows the committed value again.
         */
        public void onFocusLost() {
            EditableParamItem.this.refreshEditor();
        }
        
        /**
         * Returns the committed value formatted, not whatever is currently typed.
         */
        public String getCurrentText() {
            return formatValue(getValue());
        }

        public void showText(String text) {
            EditableParamItem.this.setEditorText(text);
        }
    }

    protected DialogAnchoredControl createDialogHost(final Activity activity) {
        editHelper = new SpinnerEditorBase(new EditorHost(activity)) {
            
            // Opening the editor window first moves focus onto this row, then hands the window to
            // the subclass's onEditorAction.
            protected void onViewReady(Activity activity2, View editWindow) {
                requestFocusOnRow();
                onEditorAction(activity2, editWindow);
            }

            // Focus moves to the row first. An invalid current value is applied only if
            // clearOnCancel agrees (by default it clears the value to null and agrees); a valid
            // value is always applied.
            protected void applyValue( boolean updateValues ) {
                requestFocusOnRow();
                if (!isValidValue( getCurrentValue() )) {
                    if (clearOnCancel()) {
                        super.applyValue( updateValues);
                    }
                } else { 
                    super.applyValue( updateValues);
                }
            }
        };
        return editHelper;
    }
}
