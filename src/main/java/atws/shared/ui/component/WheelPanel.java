/*
 * Base for editors that pair one or more wheels with optional minus and plus buttons and an
 * optional text field inside a root view. Subclasses supply the value logic through the abstract
 * hooks. Text is applied on Enter, on the Done action and before each button's handler, and every
 * wheel scroll calls onWheelChanged. setupWheels binds the text field, labels the buttons and
 * replaces the holder's wheels with one per adapter; the layout must contain the holder view.
 */
package atws.shared.ui.component;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import atws.shared.R;
import atws.shared.util.ViewUtils;

public abstract class WheelPanel<T> {
    /**
     * Scratch buffer shared with subclasses through getTextBuffer.
     */
    private final StringBuffer textBuffer = new StringBuffer(); 
    protected final ViewGroup rootView;
    private EditText editText;
    private ViewGroup wheelHolder;
    
    protected StringBuffer getTextBuffer() {
        return textBuffer;
    }
    
    protected ViewGroup getRootView() {
        return rootView;
    }
    
    public View findView(int id) {
        return rootView.findViewById(id);
    }

    public WheelPanel(ViewGroup rootView) {
        this.rootView = rootView;
        // The edit field and its listeners are optional. Layouts without R.id.edit_wheel skip
        // them, and applyText does nothing without the field.
        editText = (EditText)rootView.findViewById(R.id.edit_wheel);
        // Looked up once here; setupWheels and both refresh methods need it present.
        wheelHolder = (ViewGroup) this.rootView.findViewById(R.id.layout_wheel_holder);
        if (editText != null) {
            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    // Only an Enter key-down on this field is consumed; key-ups and other keys
                    // pass through.
                    if ((view.getId() == R.id.edit_wheel) && (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        ViewUtils.hideKeyboard(rootView.getContext(), editText.getWindowToken());
                        applyText();
                        return true;
                    }
                    return false;
                }
            });
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(@SuppressWarnings("unused") TextView textView, int actionId, @SuppressWarnings("unused") KeyEvent keyEvent) {
                    // Only the Done action is consumed; other IME actions fall through to default
                    // handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        ViewUtils.hideKeyboard(rootView.getContext(), editText.getWindowToken());
                        applyText();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Typed text is applied before stepping, so plus or minus acts on what the user
            // entered.
            applyText();
            if  (view.getId() == R.id.button_plus) {
                onPlusClicked();
            } else if (view.getId() == R.id.button_minus) {
                onMinusClicked();
            }
        }
    };
    
    private final WheelCallback wheelListener = new WheelCallback() {
        @Override
        public void onCellValueChanged(@SuppressWarnings("unused") WheelView wheelView, @SuppressWarnings("unused") int oldValue, @SuppressWarnings("unused") int newValue) {
            // The old and new values are ignored; subclasses read the wheels again.
            onWheelChanged();
        }
    };

    protected abstract void bindEditText(EditText editText);
    
    protected abstract void onPlusClicked();
    
    protected abstract void onMinusClicked();
    
    protected abstract void onWheelChanged();
    
    protected abstract void onTextApplied(CharSequence text);
    
    public abstract T getValue();
    
    protected void setupWheels(WheelLabels minusPlusLabels, WheelAdapter... adapters) {
        if (editText != null) {
            bindEditText(editText);
        }
        // Buttons missing from the layout are skipped by setupButton.
        setupButton(minusPlusLabels.getMinusLabel(), R.id.button_minus);
        setupButton(minusPlusLabels.getPlusLabel(), R.id.button_plus);
        // Old wheels are removed so a repeated setup does not stack them; new wheels appear in
        // adapter order.
        wheelHolder.removeAllViews();
        for(WheelAdapter adapter: adapters) {
            WheelView wheel = createWheel();
            wheel.setAdapter(adapter);
            wheel.setVisibleItems(minusPlusLabels.getVisibleItems());
            wheel.addScrollListener(wheelListener);
            wheelHolder.addView(wheel);
        }
    }
    
    /**
     * Override to supply a WheelView subclass; the refresh methods cast every holder child to
     * WheelView.
     */
    protected WheelView createWheel() {
        return new WheelView(rootView.getContext());
    }

    protected void setEditText(CharSequence text) {
        if (editText != null) {
            editText.setText(text);
        }
    }
    
    private void setupButton(String label, int viewId) {
        Button plus = (Button)rootView.findViewById(viewId);
        if (plus != null) {
            plus.setText(label);
            plus.setOnClickListener(buttonListener);
        }
    }
    
    /**
     * Button labels plus the number of visible wheel rows, five by default.
     */
    public static class WheelLabels {
        private final String minusLabel;
        private final String plusLabel;
        private final int visibleItems;
        
        public String getMinusLabel() {
            return minusLabel;
        }
        public String getPlusLabel() {
            return plusLabel;
        }
        
        public int getVisibleItems() {
            return visibleItems;
        }

        public WheelLabels(String minusLabel, String plusLabel) {
            this(minusLabel, plusLabel, 5);
        }
        
        public WheelLabels(String minusLabel, String plusLabel, int visibleItems) {
            this.minusLabel = minusLabel;
            this.plusLabel = plusLabel;
            this.visibleItems = visibleItems;
        }
    }
    
    public void refreshWheels() {
        for (int i = 0; i < wheelHolder.getChildCount(); i++) {
            // Every holder child is cast to WheelView, so only wheels should be added to the
            // holder.
            WheelView wheel = (WheelView)wheelHolder.getChildAt(i);
            wheel.resetScroll();
        }
    }

    public void refreshAllWheels() {
        for (int i = 0; i < wheelHolder.getChildCount(); i++) {
            WheelView wheel = (WheelView)wheelHolder.getChildAt(i);
            wheel.resetScroll();
        }
    }
    
    /**
     * Does nothing without the field; otherwise hands its current text to the subclass.
     */
    public void applyText() {
        if (editText != null) {
            onTextApplied(editText.getText());
        }
    }
}
