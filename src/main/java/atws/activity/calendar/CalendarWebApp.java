/*
 * Runs the calendar web page for its host. It supplies the handshake and download payloads and
 * turns page actions into host calls. The handshake carries the conid/exchange and a compact flag
 * from getPriceLadder, which is true only when getState() is DEFAULT_KEY. Only then do bind2 and
 * unbind2 attach or detach a SectionFactory section. handleAction wraps the getEvents, eventReport
 * and getMonthDots requests as "IN" messages. For other actions it updates the host's title,
 * filter state or navigation icon, or starts an alert or a calendar export, then defers to the
 * base class. filtersShown mirrors the page's filter panel for CalendarActivity's back handling.
 */
package atws.activity.calendar;

import android.app.Activity;
import android.content.Intent;

import alerts.AlertInfo;
import alerts.MtaReportType;

import app.JsonHelper;
import app.LogUtils;
import app.net2.ClientRequest;
import app.net2.DownloadField;
import app.net2.DownloadPayload;
import app.net2.HandshakePayload;

import atws.activity.performance.PerformanceDetailsWebWrapper;
import atws.activity.webdrv.WebDrivenConsumer;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.activity.webdrv.binding.SectionFactory;
import atws.shared.activity.alerts.DateTimeEditor;
import atws.shared.activity.alerts.OrderRuleParcel;
import atws.shared.activity.alerts.SavedConditions;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app2.ComponentLocator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebApp code for Calendar communication.
 * This class is responsible for subscribing and maintaining all communication related to the calendar web app.
 *
 */
public class CalendarWebApp extends WebDrivenSubscription {
    /**
     * Host section factory, held between bind2 and unbind2.
     */
    private SectionFactory hostActivity;
    /**
     * Set by unbind2, so bind2 restores the subscribed state only after a detach.
     */
    private boolean unbound;
    /**
     * Sent in the handshake, and null leaves "CEX" out.
     */
    private String conidExchange;
    private boolean filtersShown = false;

    public CalendarWebApp() {
        // Uses DEFAULT_KEY with ReloadPolicy.ALWAYS.
        super(BaseSubscription.SubscriptionKey.DEFAULT_KEY, ReloadPolicy.ALWAYS);
    }

    public CalendarWebApp(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }
 
    public boolean isFiltersShown() {
        return filtersShown;
    }

    public void setConidExchange(String conId) {
        conidExchange = conId;
    }

    /**
     * Compares keys by reference. True turns on the compact handshake and section binding.
     */
    private boolean getPriceLadder() {
        return getState() == BaseSubscription.SubscriptionKey.DEFAULT_KEY;
    }

    @Override
    protected ClientRequest.MessageType getRequestCallback() {
        return ClientRequest.MessageType.CALENDAR;
    }

    @Override
    protected HandshakePayload createHandshaker() {
        return new CalendarRequestData("1", conidExchange, getPriceLadder());
    }

    @Override
    protected DownloadPayload getSubscriptionInfo() {
        ArrayList<DownloadField> download = new ArrayList<DownloadField>();
        download.add(createRequest());
        // Version "1" with one request and the sign-off list "ALERT,CONIDACTIONS".
        return new DownloadPayload("1", download, signOff());
    }

    @Override
    public void downloadFiles(JSONArray json, WebDrivenConsumer consumer) {
    }

    @Override
    protected String processAction(JSONObject inner) {
        // "T" carries the message type and "P" its payload. A missing "T" gives an empty string.
        String type = inner.optString("T");
        JSONObject json = inner.optJSONObject("P");

        if (LogUtils.isRecording()) {
            LogUtils.logMessage(String.format("%s.preProcessReceivedData(...): type=%s (data=%s)", this.getClass().getSimpleName(), type, inner));
        }

        // "HS" resets filtersShown and tells the host to show the hamburger icon again.
        if ("HS".equals(type)) {
            Activity activity = getActivity();
            filtersShown = false;
            if (activity instanceof CalendarUiListener) {
                ((CalendarUiListener)activity).setNavBack(filtersShown);
            }
        }
        // "HS" or a non-empty "P" returns P's JSON text, and an "HS" without "P" returns "".
        // Anything else returns null. For example, {"T":"HS"} gives "", while {"T":"X","P":{}}
        // gives null.
        return "HS".equals(type) || json != null && json.length() > 0 ? json != null ? json.toString() : "" : null;
    }

    @Override
    protected String handleAction(JSONObject outer, String action) throws JSONException {
        String rv;
        // Every action, wrapped or not, needs a "data" object, because getJSONObject throws
        // JSONException without one.
        JSONObject payload = outer.getJSONObject("data");
        // These three requests go back as {"T":"IN","P":outer} and skip the base handling.
        if (action.equals("getEvents") || action.equals("eventReport") || action.equals("getMonthDots")) {
            JSONObject wrapper = new JSONObject();
            wrapper.put("T", "IN");
            wrapper.put("P", outer);
            rv = wrapper.toString();
        }
        else {
            if (action.equals("setTitle")) {
                Activity activity = getActivity();
                if (activity instanceof CalendarUiListener) {
                    ((CalendarUiListener) activity).setToolbarTitle(JsonHelper.getStringOrNull(payload, "title"));
                }
            }
            else if (action.equals("showFilters")) {
                Activity activity = getActivity();
                // A missing flag reads as false, and the host shows a back icon while filters are
                // shown.
                filtersShown = payload.optBoolean("showFilters");
                if (activity instanceof CalendarUiListener) {
                    ((CalendarUiListener) activity).setNavBack(filtersShown);
                }
            } else if (action.equals("addEvent")) {
                String type = payload.optString("type");
                String notes = payload.optString("notes");
                String title = payload.optString("title");
                // The page sends seconds, so 1,700,000,000 becomes 1,700,000,000,000 ms. A missing
                // "time" reads as 0.
                Long rawDate = payload.optLong("time");
                Long millis = rawDate == null ? rawDate : rawDate * 1000;
                // "alert" opens the alert editor with the storage-formatted date, and "calendar"
                // goes to the host's addEvent. Other types do nothing here.
                if ("alert".equals(type)) {
                    showAlert(title, notes, DateTimeEditor.storageFormat.format(millis));
                }
                else if ("calendar".equals(type)) {
                    Activity activity = getActivity();
                    if (activity instanceof CalendarEventListener) {
                        ((CalendarEventListener)activity).addEvent(title, notes, millis);
                    }
                }
            }
            // All actions not wrapped above reach the base handler after their local effects.
            rv = super.handleAction(outer, action);
        }
        return rv;
    }

    @Override
    protected String getSubscriptionKey() {
        return "calendar.html";
    }

    @Override
    protected void unbind2(Activity activity) {
        // Only a DEFAULT_KEY subscription detaches. It marks itself unsubscribed, remembers the
        // detach and drops host and consumer.
        if (getPriceLadder()) {
            setSubscribed(false);
            unbound = true;
            hostActivity = null;
            setConsumer(null);
        }
    }

    @Override
    protected void sendMessage(JSONObject message) {
    }

    @Override
    protected void bind2(Activity activity) {
        if (getPriceLadder()) {
            if (unbound) {
                setSubscribed(true);
                unbound = false;
            }

            // The host must implement SectionFactory. The section is created for the CALENDAR
            // message type, and otherwise a failure is logged and nothing is bound.
            if (activity instanceof SectionFactory) {
                hostActivity = (SectionFactory) activity;
                PerformanceDetailsWebWrapper section = hostActivity.createSection(getRequestCallback());
                bindSection(section);
            } else {
                LogUtils.logFailure(String.format(getClass().getSimpleName() + ".preBind(...): activity type %s isn't ready for CdSectionWebApp", activity));
            }
        }
    }

    private void bindSection(PerformanceDetailsWebWrapper section) {
        // A null section clears the consumer, so no stale section keeps receiving data.
        if (section != null) {
            section.setPresenter(this);
            setConsumer(section);
        } else {
            setConsumer(null);
            LogUtils.logMessage(getClass().getSimpleName() + ".bindGuiComponent(...): nothing to bind - GUI section could be disabled by user. ");
        }
    }

    /**
     * Joins the names with commas and no trailing separator, giving "ALERT,CONIDACTIONS".
     */
    private String signOff() {
        ArrayList<String> tr = new ArrayList<String>();
        tr.add("ALERT");
        tr.add("CONIDACTIONS");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tr.size(); i++) {
            sb.append(tr.get(i));
            if (i < tr.size() - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private void showAlert(String title, String notes, String dateStr) {
        Activity activity = getActivity();

        AlertInfo.AlertCondition conditionFirst = new AlertInfo.AlertCondition();
        conditionFirst.setType(MtaReportType.MARGIN.getId());
        conditionFirst.setOperator(">=");
        conditionFirst.setValue(dateStr);
        conditionFirst.setLogicBind("n");

        ArrayList<OrderRuleParcel> list = new ArrayList<OrderRuleParcel>();
        list.add(new OrderRuleParcel(conditionFirst));

        SavedConditions conditions = new SavedConditions(title, notes, list, true, null, false);
        Intent intent = new Intent(activity, ComponentLocator.getAlertsHost().getAlertActivity());
        intent.putExtra("atws.activity.alerts.AlertData", conditions);
        intent.putExtra("atws.activity.transparent", true);
        activity.startActivity(intent);
    }
}
