/*
 * Callback receiving the full pair list whenever menu pairs change.
 */
package atws.shared.activity.pageconfig;

import android.util.Pair;

import java.util.List;

public interface MenuPairsListener {
    void onPairsChanged(List<Pair> pairs);
}
