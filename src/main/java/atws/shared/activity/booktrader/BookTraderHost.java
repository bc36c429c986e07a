/*
 * Interface a book-trader host implements: a busy flag, view lookup by id, an index, a layout
 * inflater and the activity.
 */
package atws.shared.activity.booktrader;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

public interface BookTraderHost {
    void setBusy(boolean val);

    <T extends View> T findViewById(int id);

    void setIndex(int index);

    LayoutInflater getLayoutInflater();

    Activity getActivity();

    int getIndex();
}
