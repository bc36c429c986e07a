/*
 * Contract-details section showing the calendar web panel plus two buttons that open
 * CalendarActivity. One button opens it plainly. The other covers all events for the current
 * contract and passes the provider's conid/exchange as an extra. The tracked symbol decides
 * whether that second button is shown and fills its label. setSymbol refreshes it when the symbol
 * changes.
 */
package atws.activity.calendar;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.LogUtils;

import atws.activity.contractdetails2.ContractDetailsHost;
import atws.activity.contractdetails2.WebPanelSection;
import atws.activity.performance.PerformanceDetailsWebWrapper;
import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.CdSectionWrapperId;

import contract.ContractDescription2;

public class CalendarSection extends WebPanelSection {
    private Button allEventsButton;
    private String conidExchange;

    public CalendarSection(ViewGroup container, ContractDetailsHost host, ContractDescription2 contract) {
        super(CdSectionWrapperId.CALENDAR.getName(), container, host, contract, R.layout.calendar, CdSectionWrapperId.CALENDAR.getTitleId());
    }

    @Override
    protected void onContentInflated() {
        super.onContentInflated();

        // Must be set before updateAllEventsButton, which hides the button when it is null.
        conidExchange = getDataProvider().getSymbol();
        allEventsButton = (Button) getSectionView().findViewById(R.id.all_events_btn);
        updateAllEventsButton();

        Button calendarButton = (Button) getSectionView().findViewById(R.id.view_calendar_btn);
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getHost().getHostActivity();
                // Launched with no extras, so the calendar opens without a contract.
                Intent intent = new Intent();
                intent.setClass(activity, CalendarActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    public void setSymbol(String symbol) {
        // Updates when nothing is held yet or when LogUtils.equalsIgnoreEmpty finds the symbols
        // different. A null symbol then hides the button.
        if (conidExchange == null || !LogUtils.equalsIgnoreEmpty(conidExchange, symbol)) {
            conidExchange = symbol;
            updateAllEventsButton();
        }
    }

    private void updateAllEventsButton() {
        if (conidExchange != null) {
            allEventsButton.setVisibility(View.VISIBLE);
            // The string resource is formatted with the symbol as its argument.
            allEventsButton.setText(String.format(ResourceLookup.getString(R.string.ALL_SYMBOL_EVENTS), conidExchange));
            allEventsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Activity activity = getHost().getHostActivity();
                    Intent intent = new Intent();
                    // Sends the provider's conid/exchange at click time, not the symbol shown in
                    // the label.
                    intent.putExtra("atws.activity.conidExchange", getDataProvider().getConidEx().toString());
                    intent.setClass(activity, CalendarActivity.class);
                    activity.startActivity(intent);
                }
            });
        }
        else {
            allEventsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the web panel; its content comes from the web app subscription bound to it.
     */
    public void load() {
        showWebPanel();
    }

    public PerformanceDetailsWebWrapper webWrapper() {
        return getWebPanel();
    }
}
