/*
 * Abstract list adapter behind a TimeZoneSelectorDialog. It renders each TimeZoneItem with a radio
 * button checked by selectedIndex, a bold label and optional badge for non-regular items, and a
 * help icon for contract-rolling items. A click hands the item to the subclass's
 * onTimeZoneSelected, logs it and dismisses the dialog. setItems must come before the list asks
 * for its count, and setDialog before any click, since both fields are used without null checks.
 */
package atws.shared.activity.config;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.LogUtils;

import atws.shared.AppResources.DrawableRes;
import atws.shared.AppResources.LayoutIds;
import atws.shared.AppResources.ViewIds;
import atws.shared.util.ViewUtils;

import java.util.List;

public abstract class TimeZoneListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * Used to inflate rows and, for the help icon, cast to Activity, so it must be an Activity
     * whenever that icon can be clicked.
     */
    private final Context context;
    /**
     * Null until setItems is called. The list is stored by reference, not copied.
     */
    private List<TimeZoneItem> items;
    private TimeZoneSelectorDialog dialog;
    /**
     * Position whose radio button is checked; the int default of 0 checks the first row until it
     * is set.
     */
    private int selectedIndex;

    protected List<TimeZoneItem> getItems() {
        return items;
    }

    public TimeZoneSelectorDialog getDialog() {
        return dialog;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setDialog(TimeZoneSelectorDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Does not refresh rows itself; rows already bound keep their radio state until they are bound
     * again.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setItems(List<TimeZoneItem> items) {
        this.items = items;
    }

    protected TimeZoneItem itemAt(int pos) {
        return items.get(pos);
    }

    protected TimeZoneListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so onItemClick's arg3 matches pos for this adapter.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep the ViewHolder tag set in inflateItemView; an override of that method
        // must set the same tag or the cast in the next line fails.
        if (convertView == null) {
            convertView = inflateItemView(context);
        }
        bindView(position, (ViewHolder) convertView.getTag());
        return convertView;
    }

    protected View inflateItemView(Context context) {
        View result = LayoutInflater.from(context).inflate(LayoutIds.timezone_list_item, null);
        // The argument order follows the constructor: summary becomes the description view,
        // timezone_value the name, timezone_option the radio button, divider the badge and
        // pnl_rolling_help the help icon.
        result.setTag(new ViewHolder(
                (TextView) result.findViewById(ViewIds.summary),
                (TextView) result.findViewById(ViewIds.timezone_value),
                (RadioButton) result.findViewById(ViewIds.timezone_option),
                result.findViewById(ViewIds.divider),
                result.findViewById(ViewIds.pnl_rolling_help)
        ));
        return result;
    }

    /**
     * Every branch sets both the shown and the hidden state, because a recycled row would
     * otherwise keep the previous item's badge, bold label, help icon or description.
     */
    protected void bindView(int position, ViewHolder h) {
        TimeZoneItem timeZoneItem = itemAt(position);
        TextView nameView = h.getNameView();
        nameView.setText(timeZoneItem.getLabel());
        h.getRadioButton().setChecked(getSelectedIndex() == position);

        TextView descView = h.getDescriptionView();
        View badge = h.getBadgeView();
        View help = h.getHelpView();
        // AUTO and CONTRACT_ROLLING items get a bold label and show the badge only when their flag
        // is set; REGULAR items never show it.
        if (timeZoneItem.getType() != TimeZoneItem.ItemType.REGULAR) {
            badge.setVisibility(timeZoneItem.getBadgeVisible() ? View.VISIBLE : View.GONE);
            nameView.setTypeface(null, Typeface.BOLD);
        } else {
            badge.setVisibility(View.GONE);
            nameView.setTypeface(null, Typeface.NORMAL);
        }

        // Only CONTRACT_ROLLING items show the help icon.
        if (timeZoneItem.getType() == TimeZoneItem.ItemType.CONTRACT_ROLLING) {
            help.setVisibility(View.VISIBLE);
            applyInfoIcon(help);
        } else {
            help.setVisibility(View.GONE);
        }

        // Items built with the two-argument constructor have an empty description, so this view is
        // hidden for them.
        if (LogUtils.isNotEmpty((CharSequence) timeZoneItem.getDescription())) {
            descView.setVisibility(View.VISIBLE);
            descView.setText(timeZoneItem.getDescription());
        } else {
            descView.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when the help view is an ImageView. The icon style is read from ViewUtils on each
     * bind, and the click listener is replaced on each bind; it opens the managed dialog 114, the
     * same id RollingTimeZonePrefLayout returns.
     */
    private void applyInfoIcon(final View help) {
        if (help instanceof ImageView) {
            ((ImageView) help).setImageResource(ViewUtils.isNewInfoIconEnabled() ? DrawableRes.info_new : DrawableRes.info);
            ((ImageView) help).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Activity) context).showDialog(114);
                }
            });
        }
    }

    /**
     * The subclass callback runs before the log and the dismissal. selectedIndex is not changed
     * here.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long arg3) {
        TimeZoneItem timeZoneItem = itemAt(pos);
        onTimeZoneSelected(timeZoneItem, pos, arg3);
        LogUtils.logRecord("timezone selected is " + timeZoneItem);
        getDialog().dismiss();
    }

    protected abstract void onTimeZoneSelected(TimeZoneItem timeZoneItem, int pos, long arg3);

    /**
     * Caches a row's child views so that bindView does no view lookups.
     */
    protected static class ViewHolder {
        private TextView nameView;
        private View badgeView;
        private View helpView;
        private TextView descriptionView;
        private RadioButton radioButton;

        public TextView getNameView() {
            return nameView;
        }

        public View getBadgeView() {
            return badgeView;
        }

        public View getHelpView() {
            return helpView;
        }

        public TextView getDescriptionView() {
            return descriptionView;
        }

        public RadioButton getRadioButton() {
            return radioButton;
        }

        public ViewHolder(TextView descriptionView, TextView nameView, RadioButton radioButton, View badgeView, View helpView) {
            this.nameView = nameView;
            this.badgeView = badgeView;
            this.helpView = helpView;
            this.descriptionView = descriptionView;
            this.radioButton = radioButton;
        }
    }

    /**
     * Label, type and description are fixed at construction; only the badge flag can change, and
     * it defaults to false.
     */
    protected static class TimeZoneItem {
        private boolean badgeVisible;
        private final ItemType type;
        private final String label;
        private final String description;

        protected ItemType getType() {
            return type;
        }

        protected String getLabel() {
            return label;
        }

        protected boolean getBadgeVisible() {
            return badgeVisible;
        }

        protected String getDescription() {
            return description;
        }

        protected void setBadgeVisible(boolean badgeVisible) {
            this.badgeVisible = badgeVisible;
        }

        public TimeZoneItem(String label, ItemType type) {
            this(label, type, "");
        }

        public TimeZoneItem(String label, ItemType type, String description) {
            this.label = label;
            this.type = type;
            this.description = description;
        }

        /**
         * REGULAR rows are plain. AUTO and CONTRACT_ROLLING rows are bold and may show a badge,
         * and only CONTRACT_ROLLING rows get the help icon.
         */
        public enum ItemType {
            REGULAR, AUTO, CONTRACT_ROLLING
        }
    }
}
