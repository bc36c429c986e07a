/*
 * Edit text that notifies a SoftmenuListener when a touch is released while the soft keyboard is
 * hidden, when focus is lost, and when a back key or key release arrives before the input method.
 * It inherits hint scaling from ScaledWatermarkEditText. Every constructor installs the touch and
 * focus listeners, so replacing them through setOnTouchListener or setOnFocusChangeListener stops
 * these notifications.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import atws.shared.util.ViewUtils;

/**
 * Edit text that notifies a listener about touches while the soft keyboard is not showing and about focus loss.
 */
public class SoftmenuAwareEditText extends ScaledWatermarkEditText {

    public interface SoftmenuListener {
        void onTouchDismiss();

        void onFocusLost();
    }

    /**
     * Listener with empty callbacks, for callers that need a non-null listener.
     */
    public static class NoOpSoftmenuListener implements SoftmenuListener {
        @Override
        public void onTouchDismiss() {
        }

        @Override
        public void onFocusLost() {
        }
    }

    /**
     * May be null; every place that calls it checks for null first.
     */
    private SoftmenuListener softmenuListener;

    public void setSoftmenuListener(SoftmenuListener softmenuListener) {
        this.softmenuListener = softmenuListener;
    }

    public SoftmenuAwareEditText(Context context) {
        super(context);
        setupListeners();
    }

    public SoftmenuAwareEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupListeners();
    }

    public SoftmenuAwareEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListeners();
    }

    private void setupListeners() {
        // touch released while the soft keyboard is not showing
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (ViewUtils.isSoftmenuShowing(getContext()) == false && softmenuListener != null && event.getAction() == MotionEvent.ACTION_UP) {
                    softmenuListener.onTouchDismiss();
                }
                // Returning false leaves the touch to normal edit text handling, such as cursor
                // placement.
                return false;
            }
        });

        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false && softmenuListener != null) {
                    softmenuListener.onFocusLost();
                }
            }
        });
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // back key or any key release counts as focus loss
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getAction() == MotionEvent.ACTION_UP) && softmenuListener != null) {
            softmenuListener.onFocusLost();
        }
        // The event still reaches the superclass, so it is observed here, not consumed.
        return super.onKeyPreIme(keyCode, event);
    }
}
