/*
 * Supplies an intro's content by inflating it into a parent view group.
 */
package atws.shared.intro;

import android.view.ViewGroup;

public interface IntroView {
    void inflateInto(ViewGroup parent);
}
