/*
 * Supplies a seven-row day picker for the trades filter. The constructor builds today, yesterday
 * and five earlier days once, and each item holds a flag whose single set bit sits at the item's
 * own index. SelectableAdapter drives selection through getItemAt and findPosition, and both
 * resolve through that index. maskFor and findPositionForMask convert between an item and its
 * stored position mask, and each row is one TextView inflated from a layout and labelled on bind.
 */
package atws.activity.trades;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.SelectableAdapter;
import atws.shared.ui.SelectableAdapter.SelectableViewHolder;

import java.util.Calendar;
import java.util.Locale;

public class DayFilterAdapter extends SelectableAdapter<DayFilterAdapter.DayViewHolder, DayFilterAdapter.DayItem> {
    private final LayoutInflater inflater;
    /**
     * Fixed at seven entries; for every index i the item's flag is 1 << i, which indexOfDay relies
     * on.
     */
    private final DayItem[] days = new DayItem[7];

    public static class DayViewHolder extends SelectableViewHolder {
        public final TextView labelView;

        public DayViewHolder(TextView view, SelectableAdapter adapter) {
            super(view, adapter);
            this.labelView = view;
        }
    }

    public static class DayItem {
        public final int flag;
        public final String label;

        public DayItem(int flag, String label) {
            this.flag = flag;
            this.label = label;
        }
    }

    public DayFilterAdapter(Context context) {
        // Flags 1 and 2 are 1 << 0 and 1 << 1, so today and yesterday follow the same
        // bit-equals-index rule as the generated days.
        days[0] = new DayItem(1, ResourceLookup.getString(R.string.TODAY));
        days[1] = new DayItem(2, ResourceLookup.getString(R.string.YESTERDAY));
        Calendar cal = Calendar.getInstance();
        // Starting two days back makes index 2 the day before yesterday; each pass then steps one
        // more day back, so index 6 is six days ago.
        cal.add(Calendar.DAY_OF_MONTH, -2);
        for (int i = 2; i < days.length; i++) {
            String dow = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            String month = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
            int day = cal.get(Calendar.DAY_OF_MONTH);
            // The label is the short weekday, short month and day of month in the default locale,
            // joined by spaces; the flag for index 6 is 64.
            days[i] = new DayItem(1 << i, dow + " " + month + " " + day);
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        return days.length;
    }

    protected DayItem selectPosition(int position) {
        return getItemAt(position);
    }

    @Override
    protected DayItem getItemAt(int position) {
        return days[position];
    }

    @Override
    protected int findPosition(DayItem key) {
        return indexOfDay(key);
    }

    /**
     * The stored filter mask of a day: the position of its flag bit (0 is today), which the
     * trades filter turns back into the flag as 1 << mask.
     */
    public int maskFor(DayItem item) {
        return indexOfDay(item);
    }

    /**
     * The position of the day with the given stored mask, or NO_POSITION when there is none.
     */
    public int findPositionForMask(int mask) {
        // The mask is simply the index, so 3 maps to position 3 while -1 or 7 give NO_POSITION.
        return mask >= 0 && mask < days.length ? mask : RecyclerView.NO_POSITION;
    }

    // a day's flag is a single bit whose position is the item's index
    protected int indexOfDay(DayItem key) {
        // A zero flag has no bit to locate, so it is rejected before counting trailing zeros.
        if (key == null || key.flag == 0) {
            return RecyclerView.NO_POSITION;
        }
        int index = Integer.numberOfTrailingZeros(key.flag);
        // Shifting out the trailing zeros leaves exactly 1 only for a single-bit flag: 8 gives
        // index 3, while 12 shifted by 2 leaves 3 and so gives NO_POSITION.
        if ((key.flag >>> index) == 1) {
            return index;
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout root must be a TextView for the cast; attachToRoot is false because the
        // RecyclerView attaches the row itself.
        TextView list_row = (TextView) inflater.inflate(R.layout.trades_day_recycler_view_item, parent, false);
        return new DayViewHolder(list_row, this);
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The base binding runs first; only the label text is set here.
        DayItem item = selectPosition(position);
        holder.labelView.setText(item.label);
    }
}
