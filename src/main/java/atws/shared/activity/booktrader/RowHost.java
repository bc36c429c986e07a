/*
 * Host giving a root view, a layout inflater and a settable index.
 */
package atws.shared.activity.booktrader;

import android.view.LayoutInflater;
import android.view.View;

public interface RowHost {
    View getRootView();

    int getIndex();

    void setIndex(int index);

    LayoutInflater getLayoutInflater();
}
