/*
 * EditText that runs a caller-supplied Runnable when onKeyPreIme sees the Back key, before the
 * input method handles it, and then passes the event on through dispatchKeyEvent.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EnhancedEditText extends EditText {

    private Runnable backListener;

    public EnhancedEditText(Context context) {
        super(context);
    }

    public EnhancedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnhancedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBackListener(Runnable backListener) {
        this.backListener = backListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The action is not checked, so both the down and the up event of one press run the
        // listener.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && backListener != null) {
            backListener.run();
        }
        return super.dispatchKeyEvent(event);
    }
}
