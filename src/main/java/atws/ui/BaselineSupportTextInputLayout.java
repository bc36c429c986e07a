/*
 * Lets layouts that align children by baseline line up this field's text with neighbouring views.
 */
package atws.ui;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A {@link TextInputLayout} that reports the baseline of its EditText as its own baseline.
 */
public class BaselineSupportTextInputLayout extends TextInputLayout {

    public BaselineSupportTextInputLayout(Context context) {
        super(context);
    }

    public BaselineSupportTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaselineSupportTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getBaseline() {
        EditText editText = getEditText();
        if (editText != null) {
            // The EditText's top is its offset inside this layout, so adding its own baseline
            // gives a baseline in this layout's coordinates; for example, top 24 plus baseline 30
            // gives 54. Without an EditText the default is used.
            return editText.getTop() + editText.getBaseline();
        }
        return super.getBaseline();
    }
}
