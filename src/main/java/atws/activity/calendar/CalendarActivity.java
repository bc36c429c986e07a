/*
 * Hosts the calendar web page and turns its requests into native actions: toolbar title and icon
 * changes, a filters panel, symbol search and exporting events into a device calendar.
 * CalendarWebApp calls back through CalendarUiListener. addEvent holds the event in pendingEvent
 * while calendar permissions are requested, and onRequestPermissionsResult retries it once without
 * asking again. The calendars query then reaches onCalendarsLoaded, which passes them to
 * chooseCalendar, and onExportComplete shows a toast once the insert completes. Whether the screen
 * came from the navigation menu decides its transparency, title layout, back handling and how
 * search results return.
 */
package atws.activity.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import app.LogUtils;

import atws.activity.base.FlagAware;
import atws.activity.base.ActionTargetProvider;
import atws.activity.selectcontract.ContractSearchFilter;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.webdrv.WebDrivenActivity;
import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.ViewUtils;

import contract.SecType;

import java.util.List;

public class CalendarActivity<T extends WebDrivenSubscription<?>> extends WebDrivenActivity<T> implements FlagAware, CalendarUiListener, CalendarManager.CalendarQueryListener {
    private View filterButton;
    private CalendarManager calendarManager;
    /**
     * Holds the event while the permission prompt is open. It is cleared once the export query
     * starts or after the permission callback has run.
     */
    private CalendarManager.EventData pendingEvent = null;


    @Override
    public boolean isLoaded() {
        return isFromNavMenu();
    }

    /**
     * Any launch not from the navigation menu is drawn transparent and uses the title layout with
     * a back button.
     */
    @Override
    protected boolean isTransparent() {
        return !isFromNavMenu();
    }

    @Override
    protected int getTitleLayoutId() {
        return isFromNavMenu() ? R.layout.window_title_calendar : R.layout.window_title_calendar_back;
    }

    /**
     * While the page reports its filters as shown, the navigation button sends the showFilters
     * action to the page instead of navigating. The subscription must be a CalendarWebApp, as
     * CalendarFragment creates it.
     */
    @Override
    public void onNavMenuClick(View hamburgerImage) {
        if (((CalendarWebApp)getSubscription()).isFiltersShown()) {
            showFiltersPanel();
        }
        else if (isFromNavMenu()) {
            super.onNavMenuClick(hamburgerImage);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Back follows the same rule: an open filters panel takes the press first.
     */
    @Override
    public void onBackPressed() {
        if (((CalendarWebApp)getSubscription()).isFiltersShown()) {
            showFiltersPanel();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void setUpViews(Bundle bundle) {
        Bundle extras = getIntent().getExtras();

        super.setUpViews(bundle);

        filterButton = findViewById(R.id.filter);
        // Sends the same action as showFiltersPanel.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WebDrivenFragment) getCurrentFragment()).sendToWebApp("{ \"action\": \"showFilters\" }");
            }
        });
        // Visibility follows the conid/exchange extra, and a missing extra is passed as an empty
        // string.
        ViewUtils.setVisible(filterButton, LogUtils.nullToEmpty(extras.getString("atws.activity.conidExchange")));

        // Kept for chooseCalendar. Its insert handler reports onExportComplete back to this
        // activity.
        calendarManager = new CalendarManager(getContentResolver(), this);
    }

    @Override
    protected WebDrivenFragment createWebFragment() {
        CalendarFragment f = new CalendarFragment();
        // Passing the same extras lets CalendarFragment read the conid/exchange from its
        // arguments.
        f.setArguments(getIntent().getExtras());
        return f;
    }

    @Override
    protected View.OnClickListener createSearchClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CalendarActivity.this, QueryContractActivity.class);
                intent.putExtra("atws.selectcontract.local_search_text", ResourceLookup.getString(R.string.SHOW_SYMBOL_CALENDAR_EVENTS));
                intent.putExtra("atws.selectcontract.local_search_mode", ContractSearchFilter.SearchType.CALENDAR);
                // Both sec-type extras are built from STOCK.
                intent.putExtra("atws.form.selectcontract.secTypeFilter", SecType.excludeTypes(new String[]{SecType.STOCK.toString()}));
                intent.putExtra("atws.form.selectcontract.companySearchSecTypes", SecType.STOCK.toString());
                // Only a screen not opened from the menu searches inline and waits for request 6.
                // From the menu the search starts as a separate screen whose result is not handled
                // here.
                if (!isFromNavMenu()) {
                    intent.putExtra("atws.form.selectcontract.inlineSearchMode", true);
                    startActivityForResult(intent, 6);
                }
                else {
                    startActivity(intent);
                }
            }
        };
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // 6 is the symbol lookup request started from the search button
            if (requestCode == 6) {
                // The chosen conid/exchange goes to the fragment, which stores it and
                // resubscribes.
                applyConidExchange(data.getStringExtra("atws.activity.conidExchange"));
            }
        }
    }


    @Override
    public ActionTargetProvider.ActionTarget getAction() {
        return ActionTargetProvider.ActionTarget.SEND_ACTION_TO_WEB_APP;
    }

    private void applyConidExchange(String conidEx) {
        ((CalendarFragment)getCurrentFragment()).setConidExchange(conidEx);
    }

    private void updateNavIcon(final boolean back) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a screen opened from the menu switches between hamburger and back, and the
                // switch is posted to the UI thread.
                if (isFromNavMenu()) {
                    getToolbar().setNavigationIcon(back ? TwsToolbar.NavigationIcon.BACK : TwsToolbar.NavigationIcon.HAMBURGER);
                }
            }
        });
    }

    private void showFiltersPanel() {
        ((WebDrivenFragment) getCurrentFragment()).sendToWebApp("{ \"action\": \"showFilters\" }");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 7 is the calendar permissions request
        if (requestCode == 7) {
            // Retries with requestPermission false, so a denial cannot prompt again in a loop.
            // pendingEvent is cleared whether or not the retry starts.
            if (!CalendarManager.addEventWithPermission(pendingEvent, this, getContentResolver(), this, false)) {
                Toast.makeText(this, R.string.CALENDAR_PERMISSIONS_NEEDED, Toast.LENGTH_SHORT).show();
            }
            pendingEvent = null;
        }
    }

    @Override
    public void setToolbarTitle(final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getToolbar().setTitleText(title);
            }
        });
    }

    @Override
    public void setNavBack(boolean back) {
        updateNavIcon(back);
    }

    @Override
    public void addEvent(String title, String notes, long startMillis) {
        // Stored before the attempt. If the query starts, the event rides along as its cookie and
        // is cleared here. If not, it waits for the permission callback.
        pendingEvent = new CalendarManager.EventData(title, notes, startMillis);
        if (CalendarManager.addEventWithPermission(pendingEvent, this, getContentResolver(), this, true)) {
            pendingEvent = null;
        }
    }

    @Override
    public void onCalendarsLoaded(List<CalendarManager.CalendarEntry> calendars, CalendarManager.EventData event) {
        // Inserts into the single calendar, shows a picker for several, or shows a toast for none.
        calendarManager.chooseCalendar(calendars, event, this);
    }

    @Override
    public void onExportComplete() {
        Toast.makeText(this, R.string.CALENDAR_EXPORT_COMPLETE, Toast.LENGTH_SHORT).show();
    }
}
