/*
 * Shows a selectable list of time zones in a dialog whose width is capped after showing. Two
 * adapters feed it. TimeZoneAdapter receives a comma-separated zone list as a StatusListener
 * update, prepends fixed "rolling" and "auto" entries, and preselects the stored zone. On a pick
 * it stores the choice, updates the host summary and sends a "timezone" CapabilityChange.
 * ZoneListAdapter wraps a given zone array and passes the picked label to an account section. A
 * static flag records that a zone was picked.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import app.LogUtils;
import app.ObjectVector;
import app.fixmsg.CapabilityChange;
import app.fixmsg.SessionSettings;

import atws.shared.R;
import atws.shared.activity.alerts.ConditionUtils;
import atws.shared.activity.mta.MtaNotificationsPanel;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.SafeAlertDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import pricing.StatusListener;

public class TimeZoneSelectorDialog extends SafeAlertDialog {

    private ListView listView;
    /**
     * Static, so shared by every dialog instance. It is set true on each TimeZoneAdapter pick and
     * only cleared through setTimeZoneChanged.
     */
    private static boolean timeZoneChanged = false;

    public TimeZoneSelectorDialog(TimeZoneListAdapter listAdapter, Context context, int titleRes) {
        super(context);
        View view = getLayoutInflater().inflate(R.layout.timezone_selector_list, null);
        listView = (ListView) view.findViewById(R.id.timezone_list);
        setView(view);
        setCancelable(true);
        setTitle(titleRes);

        // Only ZoneListAdapter is attached here. A TimeZoneAdapter is attached later from
        // loadTimeZones once data arrives, but both get the click listener now.
        if (listAdapter instanceof ZoneListAdapter) {
            listAdapter.setDialog(this);
            listView.setAdapter(listAdapter);
        }
        listView.setOnItemClickListener(listAdapter);
    }

    @Override
    public void show() {
        super.show();
        // Width is set after super.show() so it overrides whatever attributes the show produced.
        resizeWindow();
    }

    private void resizeWindow() {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = computeDialogWidth();
        window.setAttributes(layoutParams);
    }

    private int computeDialogWidth() {
        // Takes 98% of screen width, capped by the dimen, which acts as an upper bound despite its
        // name. For example, a 1000 px screen gives 980, and with a 600 px dimen the dialog is 600
        // wide.
        return Math.min(((int) (0.98 * ViewUtils.getScreenWidth(getContext()))), ResourceLookup.getDimensionPixels(R.dimen.timezone_selector_dialog_minwidth));
    }

    public static boolean getTimeZoneChanged() {
        return timeZoneChanged;
    }

    public static void setTimeZoneChanged(boolean status) {
        timeZoneChanged = status;
    }

    public static class TimeZoneAdapter extends TimeZoneListAdapter implements StatusListener {
        private AuthCallback host;

        @Override
        public void onUpdate(ObjectVector data) {
            loadTimeZones(data);
        }

        @Override
        public void onStatus(String status) {
            LogUtils.logFailure("getting timezones failed due to " + status);
        }

        public TimeZoneAdapter(AuthCallback host) {
            super(host.getActivity());
            this.host = host;
        }

        private void loadTimeZones(ObjectVector data) {
            // Empty or null data leaves the current items and selection unchanged.
            if (LogUtils.isEmpty(data)) {
                return;
            }

            final List<TimeZoneItem> items = new ArrayList<>();
            // Rolling is always index 0 and auto is index 1; the fallback selection below relies
            // on these positions.
            TimeZoneItem rollingItem = new TimeZoneItem(ResourceLookup.getString(R.string.ROLLING_TIME_ZONE), TimeZoneItem.ItemType.CONTRACT_ROLLING);
            TimeZoneItem autoItem = new TimeZoneItem(ResourceLookup.getString(R.string.AUTO_TIME_ZONE), TimeZoneItem.ItemType.AUTO, ResourceLookup
                    .getString(R.string.DEVICE_TIME_ZONE_INFO));
            rollingItem.setBadgeVisible(true);
            items.add(rollingItem);
            autoItem.setBadgeVisible(true);
            items.add(autoItem);

            // Only the first element is read. For example, "UTC,EST" adds two regular items at
            // indices 2 and 3.
            for (String name : data.firstElement().toString().split(",")) {
                items.add(new TimeZoneItem(name, TimeZoneItem.ItemType.REGULAR));
            }

            int index = -1;
            int counter = 0;
            String rawZone = AppPreferences.instance.getTimeZone();
            // Picks the first item whose label matches the stored zone. Fixed entries come first,
            // so they win on a label clash.
            for (TimeZoneItem name : items) {
                if (LogUtils.matches(name.getLabel(), rawZone)) {
                    index = counter;
                    break;
                }
                counter++;
            }

            // stored zone not in the list: select the rolling entry if it was chosen, else the auto entry
            if (index < 0) {
                if (LogUtils.matches(rawZone, "ROLLING_TIME_ZONE")) {
                    index = 0;
                } else {
                    index = 1;
                }
            }

            final int finalIndex = index;
            // List mutation, selection and adapter attachment are posted as one Runnable rather
            // than done inside the update callback.
            BaseTwsPlatform.post(new Runnable() {
                @Override
                public void run() {
                    setItems(items);
                    setSelectedIndex(finalIndex);
                    // Reaches the dialog's private listView; this requires setDialog to have
                    // supplied a dialog beforehand.
                    getDialog().listView.setAdapter(TimeZoneAdapter.this);
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        protected void onTimeZoneSelected(TimeZoneItem item, int position, long id) {
            // Picks before any load, while items are null, are ignored entirely.
            if (getItems() != null) {
                SessionSettings params = new SessionSettings();
                // The stored preference keeps a marker for the special entries. For example,
                // rolling stores "ROLLING_TIME_ZONE" but sends the device zone detail with "|r"
                // appended, while a regular item stores and sends its label.
                if (item.getType() == TimeZoneItem.ItemType.AUTO) {
                    AppPreferences.instance.setTimeZone("AUTO_TIME_ZONE");
                    params.setValue("timezone", ConditionUtils.formatTimezoneDetail(TimeZone.getDefault(), true));
                } else if (item.getType() == TimeZoneItem.ItemType.CONTRACT_ROLLING) {
                    AppPreferences.instance.setTimeZone("ROLLING_TIME_ZONE");
                    params.setValue("timezone", ConditionUtils.formatTimezoneDetail(TimeZone.getDefault(), true) + "|r");
                } else {
                    String timeZoneId = item.getLabel();
                    AppPreferences.instance.setTimeZone(timeZoneId);
                    params.setValue("timezone", timeZoneId);
                }

                timeZoneChanged = true;
                host.updateSummary(ViewUtils.getSummary((Context) host.getActivity(), false));
                setSelectedIndex(position);
                notifyDataSetChanged();

                // Sent with a null second argument, and the request is issued only after local
                // state and UI are already updated.
                CapabilityChange.send(params, null);
            }
        }
    }

    public static class ZoneListAdapter extends TimeZoneListAdapter {
        private MtaNotificationsPanel.AccountSection selectionHandler;

        /**
         * Each name in tzs becomes a regular item, with no fixed entries and no preselection.
         */
        public ZoneListAdapter(Context activity, String[] tzs, MtaNotificationsPanel.AccountSection selectionHandler) {
            super(activity);
            List<TimeZoneItem> items = new ArrayList<>();
            for (String name : tzs) {
                items.add(new TimeZoneItem(name, TimeZoneItem.ItemType.REGULAR));
            }
            setItems(items);
            this.selectionHandler = selectionHandler;
        }

        @Override
        protected void onTimeZoneSelected(TimeZoneItem item, int position, long id) {
            // Passes the label on, then marks the section checked. The cast requires the section
            // to also be a CheckableSection.
            selectionHandler.setTimeZone(item.getLabel());
            ((MtaNotificationsPanel.CheckableSection) selectionHandler).setChecked(true);
        }
    }
}
