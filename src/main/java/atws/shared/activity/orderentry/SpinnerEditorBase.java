/*
 * Drives a numeric spinner made of an edit field and up and down buttons, with every view and
 * value action supplied by a SpinnerEditorHost. bindViews wires touch listeners on the buttons and
 * a focus and editor listener on the text, while prepare and dismiss cancel any running repeats.
 * Typed text is committed to the host before every step, before the drop-down opens and when focus
 * leaves. Holding a button repeats steps from a background Timer, and each step is posted back to
 * the thread that created the listener; the lock guards the timer between those threads.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import atws.shared.ui.component.EnhancedEditText;
import atws.shared.util.ViewUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class SpinnerEditorBase extends DialogAnchoredControl {

    private final LongPressTouchListener downTouchListener = new LongPressTouchListener(false);
    private final LongPressTouchListener upTouchListener = new LongPressTouchListener(true);
    private final EditFocusListener focusListener = new EditFocusListener();

    private final SpinnerEditorHost host;

    private boolean focusChangeEnabled = true;

    protected SpinnerEditorBase(SpinnerEditorHost host) {
        super(host);
        this.host = host;
    }

    public void bindViews() {
        View downView = host.getDownView();
        // Missing views are skipped, so a host may have no buttons or no edit text.
        if (downView != null) {
            downView.setOnTouchListener(downTouchListener);
        }

        View upView = host.getUpView();
        if (upView != null) {
            upView.setOnTouchListener(upTouchListener);
        }

        EditText editText = host.getEditText();
        if (editText != null) {
            editText.setSelectAllOnFocus(true);
            ViewUtils.attachEditorListener(editText, focusListener, editText.getId(), host.getFocusView());
            editText.setOnFocusChangeListener(focusListener);
        }
    }

    /**
     * Clears what a previous binding left: running long-press repeats and a skipped focus commit.
     */
    public void prepare() {
        downTouchListener.reset();
        upTouchListener.reset();
        focusChangeEnabled = true;
    }

    /**
     * A hidden editor takes no input, so its dialog and long-press repeats are stopped.
     */
    public void setHidden(boolean hidden) {
        if (hidden) {
            dismiss();
        }
    }

    protected void onViewReady(Activity activity, View anchorView) {
    }

    @Override
    protected void showDropDown(Activity activity, View anchorView) {
        EditText editText = host.getEditText();
        if (editText != null) {
            // Typed text is committed first, so the drop-down starts from it.
            focusListener.commit(editText);
        }

        // onViewReady runs only while no dialog exists yet.
        if (getDialog() == null) {
            onViewReady(activity, anchorView);
        }
    }

    @Override
    protected void onItemSelected(int index) {
    }

    protected void applyValue(boolean increase) {
        EditText editText = host.getEditText();
        if (editText != null) {
            // Commits pending text before stepping, so the step applies to what was typed.
            focusListener.commit(editText);
        }
        host.stepValue(increase);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Stops any long-press repeats together with the dialog.
        downTouchListener.reset();
        upTouchListener.reset();
    }

    protected void skipFocusCommit() {
        // Stays off only until the next focus loss, which resets it to true; that loss skips
        // hiding the keyboard but still commits.
        focusChangeEnabled = false;
    }

    private class LongPressTouchListener implements View.OnTouchListener {

        private Timer timer;
        private final AtomicInteger repeatCount = new AtomicInteger();
        private final Handler handler = new Handler();
        private final Object lock = new Object();

        private final boolean up;

        LongPressTouchListener(boolean up) {
            this.up = up;
        }

        public void dispatchValue() {
            // Timer callbacks run off the UI thread, so the step is posted to the handler created
            // with this listener.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    applyValue(up);
                }
            });
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Touches on views that are not visible are ignored.
            if (view.getVisibility() != View.VISIBLE) {
                return false;
            }
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                synchronized (lock) {
                    cancelTimer();
                    timer = new Timer("Long Press-" + (up ? "UP" : "DOWN") + "-Spinner");
                    // The first repeat starts 300 ms after the press. Later gaps are 500 minus 50
                    // per repeat, giving 450, 400 and so on, down to 50 ms from the ninth repeat
                    // on.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            scheduleRepeat(false);
                        }
                    }, 300);
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                synchronized (lock) {
                    if (timer == null) {
                        return false;
                    }
                    cancelTimer();
                    // A release while the timer runs adds one step, so a quick tap steps once and
                    // a long hold steps once more when let go. A cancel stops without stepping.
                    if (action == MotionEvent.ACTION_UP) {
                        dispatchValue();
                    }
                }
            }
            // Returning false lets the view go on handling the touch itself.
            return false;
        }

        private void cancelTimer() {
            if (timer != null) {
                timer.cancel();
                timer = null;
                // The repeat count resets with the timer, so the next hold starts slow again.
                repeatCount.set(0);
            }
        }

        private void reset() {
            synchronized (lock) {
                cancelTimer();
            }
        }

        // While the button is held the step repeats, each time a little sooner (down to 50 ms)
        private void scheduleRepeat(boolean dispatch) {
            synchronized (lock) {
                // A null timer means the press ended or was reset, so no further repeat is
                // scheduled.
                if (timer != null) {
                    int delay = 0;
                    if (dispatch) {
                        int repeat = repeatCount.incrementAndGet();
                        delay = 500 - (repeat * 50);
                        if (delay <= 0) {
                            delay = 50;
                        }
                    }
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            dispatchValue();
                            scheduleRepeat(true);
                        }
                    }, delay);
                }
            }
        }
    }

    private class EditFocusListener implements View.OnFocusChangeListener, ViewUtils.FilterListener {

        private final Handler handler = new Handler();

        @Override
        public void onEditFinished(EditText control) {
            commit(control);
        }

        private void commit(EditText control) {
            host.applyText(control.getText().toString());
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            final EditText control = (EditText) view;
            if (hasFocus) {
                // On gaining focus, the host's current text is shown and fully selected.
                host.showText(host.getCurrentText());
                control.selectAll();
            } else {
                if (focusChangeEnabled) {
                    // Posted so that getCurrentFocus sees where focus went. The keyboard is hidden
                    // unless focus moved to another EnhancedEditText.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = host.getActivity();
                            if (activity != null) {
                                View focused = activity.getCurrentFocus();
                                if (!(focused instanceof EnhancedEditText)) {
                                    View root = host.getSelectableView();
                                    ViewUtils.hideKeyboard(root.getContext(),
                                            control.getWindowToken());
                                }
                            }
                        }
                    });
                }
                focusChangeEnabled = true;
                // Text is committed and the host is told of the focus loss on every loss, whether
                // the keyboard step was skipped or not.
                commit(control);
                host.onFocusLost();
            }
        }
    }

    public interface SpinnerEditorHost extends DialogAnchoredControl.DialogAnchorHost {

        void applyText(String text);

        void showText(String text);

        String getCurrentText();

        void stepValue(boolean positive);

        View getDownView();

        View getUpView();

        EditText getEditText();

        View getFocusView();

        void onFocusLost();
    }
}
