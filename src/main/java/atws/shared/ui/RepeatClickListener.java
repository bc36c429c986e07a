/*
 * Repeats a held press by firing the view's click handler each tick.
 */
package atws.shared.ui;

import android.view.View;

public class RepeatClickListener extends RepeatableTouchListener {
    @Override
    public void onRepeat(View v) {
        v.performClick();
    }
}
