/*
 * Builds and drives the notification settings page for an alert: four toggleable sections (market
 * contracts, account P&L, position change, trades) plus a delivery method block, each bound to
 * views found through the host activity. applyConditions pushes an AlertInfo's conditions into the
 * widgets, and collectConditions reads the widgets back into a fresh condition list and saves the
 * chosen e-mail. loadState and saveState keep only the on/off flags in an MtaAlertHolder, keyed by
 * each section's root view id. Static helpers build default conditions from MtaDefaults without
 * touching any view, and market lines left unchecked are kept in AppPreferences between visits.
 */
package atws.shared.activity.mta;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.CollectionUtils;
import app.LogUtils;
import app.ObjectVector;

import app.i18n.AppStrings;

import alerts.AlertHelper;
import alerts.AlertInfo;
import alerts.AlertInfo.AlertCondition;
import alerts.MtaReportType;

import atws.shared.R;
import atws.shared.activity.alerts.ConditionUtils;
import atws.shared.activity.config.TimeZoneSelectorDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.component.NumericSlider;
import atws.shared.ui.component.SeekBarSlider;
import atws.shared.util.ViewUtils;

import mta.MtaDefaults;

import pricing.TradingControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Set of MTA widgets and logic to handle Notification Settings Page Content
 */
public class MtaNotificationsPanel {
    /**
     * Sections in the order their conditions are collected: market, account, position, trade. The
     * delivery block is kept apart because it has no toggle and no conditions.
     */
    private final List<Section<?>> sections = new ArrayList<Section<?>>();
    /**
     * Held separately so the market-only calls, saving unchecked lines and enabling, can reach it
     * without a cast.
     */
    private final MarketSection marketSection;
    /**
     * Handled outside the sections list: applyConditions and collectConditions call it directly
     * after their loops.
     */
    private DeliveryMethodSection deliverySection;

    /**
     * Each section looks up its views by id on the host at construction, so the page layout must
     * already be inflated. Sections are reset once here, leaving the toggles set by each reset and
     * the market container empty before any alert is applied.
     */
    public MtaNotificationsPanel(MtaActivityHost activity) {
        marketSection = new MarketSection(activity, R.id.mta_mkt, R.id.mta_mkt_status, R.id.mkt_notif_lbl, R.id.mkt_notif);
        sections.add(marketSection);
        sections.add(new AccountSection(activity, R.id.mta_acct, R.id.mta_acct_status, R.id.acct_notif_lbl, R.id.acct_notif));
        sections.add(new PositionSection(activity, R.id.mta_pos, R.id.mta_pos_status, R.id.pos_notif_lbl, R.id.pos_notif));
        sections.add(new TradeSection(activity, R.id.mta_trad, R.id.mta_trad_status, R.id.trade_notif_lbl, R.id.trade_notif));
        deliverySection = new DeliveryMethodSection(activity, R.id.mta_delivery);
        for (Section<?> s : sections) {
            s.reset();
        }
    }

    /**
     * The shared MtaDefaults from the TradingControl singleton; every default range and enabled
     * flag below is read through it at call time rather than cached.
     */
    private static MtaDefaults getSettings() {
        return TradingControl.getInstance().getCurrencyFormat();
    }

    /**
     * Lets sections release their own UI; only the account section does work here, closing an open
     * time zone dialog.
     */
    public void cleanup() {
        for (Section<?> section : sections) {
            section.onDismiss();
        }
    }

    /**
     * True as soon as one section's toggle is on; the delivery block is not counted.
     */
    public boolean hasAnyEnabled() {
        for (Section<?> section : sections) {
            if (section.isChecked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Restores only on/off toggles; a section with no stored flag keeps its current state.
     */
    public void loadState(MtaAlertHolder data) {
        for (Section<?> section : sections) {
            section.restoreState(data);
        }
    }

    public void saveState(MtaAlertHolder data) {
        for (Section<?> section : sections) {
            section.saveState(data);
        }
    }

    /**
     * Stores the market lines in preferences when the market toggle is off, or clears the stored
     * string when it is on.
     */
    public void saveMarketConditions() {
        marketSection.saveNotCheckedLines();
    }

    public void enableMarket() {
        marketSection.setChecked(true);
    }

    /**
     * A null alert is ignored. Each section is switched off before its applyOrder, so only
     * conditions found in the alert, or enabled defaults, turn it back on. The delivery block is
     * set up last and attaches its click listeners here, so this must run before the user can pick
     * a delivery method.
     */
    public void applyConditions(AlertInfo data) {
        if (data != null) {
            for (Section<?> section : sections) {
                section.setChecked(false);
                section.applyOrder(data);
            }
            deliverySection.applyOrder(data);
        }
    }

    /**
     * Builds a new condition list that replaces whatever the alert held. With ignoreEnabled false
     * only sections whose toggle is on contribute; with true every section's current widget values
     * are included. The chosen e-mail is written to the holder's alert as a side effect.
     */
    public void collectConditions(AlertInfo data, boolean ignoreEnabled) {
        ObjectVector conditions = new ObjectVector();
        for (Section<?> section : sections) {
            // A null and an empty list are treated the same: nothing is added for that section.
            List<AlertCondition> alerts = (section.isChecked() || ignoreEnabled) ? section.getConditions() : null;
            if (alerts != null && !alerts.isEmpty()) {
                conditions.addAll(alerts);
            }
        }
        data.setConditions(conditions);
        deliverySection.saveEmail();
    }

    /**
     * Adds default conditions for every group whose defaults are enabled straight into the alert,
     * without any widget, in the same market, account, position, trade order the panel collects
     * in.
     */
    public static void addDefaultConditions(AlertInfo data) {
        if (data != null) {
            MarketSection.addDefaultLines(data);
            AccountSection.addDefaultPnl(data);
            PositionSection.addDefaultConditions(data);
            TradeSection.addDefaultTrade(data);
        }
    }

    /**
     * Builds "<label>: value", using the e-mail label for trigger method 1 and the text label for
     * any other method; returns null when there is no alert or no trigger set.
     */
    static String describeRecipient(AlertInfo order) {
        if (order != null && order.isTriggerSet()) {
            StringBuilder description = new StringBuilder();
            description.append(ResourceLookup.getString((order.getTriggerMethod().intValue() == 1) ? R.string.E_MAIL_TO : R.string.TEXT_TO)).append(": ");
            return description.append(order.getTriggerValue()).toString();
        }
        return null;
    }


    /**
     * Removes the ${start} and ${end} markers and colors the text between them. The end index is
     * taken after the start marker is gone, so both indexes point into the cleaned text: "Get
     * ${start}alerts${end} now" gives beg 4 and end 10 and colors "alerts" in "Get alerts now". If
     * either marker is missing, the text comes back without a span.
     */
    private static SpannableString highlightMarkedText(String markedText, int color) {
        int beg = markedText.indexOf("${start}");
        markedText = markedText.replace("${start}", "");
        int end = markedText.indexOf("${end}");
        markedText = markedText.replace("${end}", "");

        SpannableString result = new SpannableString(markedText);
        if (beg >= 0 && end >= 0) {
            result.setSpan(new ForegroundColorSpan(color), beg, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    /**
     * Market section: one ContractLine per contract, each with a percent range slider, inflated
     * into the contract_bounds container. Its conditions are the union of all lines' conditions,
     * and contracts are matched by conidEx so the same contract never gets two lines.
     */
    private static class MarketSection extends Section<MtaDefaults.MarketSettings> implements View.OnClickListener {
        private final List<ContractLine> lines = new LinkedList<ContractLine>();
        private final MtaActivityHost activity;
        private final ViewGroup container;

        /**
         * Clears the container so lines left in the layout from earlier use do not survive, and
         * wires the add-contract button to this section's click handler.
         */
        public MarketSection(MtaActivityHost activity, int top, int status, int notif_lbl, int notif) {
            super(activity, top, status, notif_lbl, notif);
            this.activity = activity;
            container = (ViewGroup) activity.findViewById(R.id.contract_bounds);
            container.removeAllViews();
            TextView head = (TextView) activity.findViewById(R.id.mkt_notify);
            head.setText(highlightMarkedText(
                    ResourceLookup.getString(R.string.MKT_NOTIFY_MSG_MTA),
                    ViewUtils.resolveColor(activity.getActivity(), R.attr.primary_text)));
            activity.findViewById(R.id.add_contract).setOnClickListener(this);
        }

        /**
         * The lines list and the container are cleared together; they must stay in step because a
         * line's delete button removes from both.
         */
        @Override
        public void reset() {
            container.removeAllViews();
            lines.clear();
            setChecked(false);
        }

        /**
         * Each line is serialized as conidEx;description;upper;lower and ended by "|", which
         * loadNotCheckedConditions parses back. An empty string is stored when the section is on,
         * so saved lines are only restored for a section the user left off.
         */
        public void saveNotCheckedLines() {
            String notChecked = "";
            if (!isChecked()) {
                StringBuilder result = new StringBuilder();
                for (ContractLine line : lines) {
                    line.appendTo(result);
                }
                notChecked = result.toString();
            }
            AppPreferences.instance.setMtaNotChecked(notChecked);
        }

        /**
         * enabled becomes true if any condition has the VOLUME type, and only those conditions
         * become lines. When the alert yields no lines, stored unchecked lines are tried next, and
         * defaults are considered only if those also give none; on those fallback paths the toggle
         * is not set here, so it stays off unless applyDefaults turns it on.
         */
        @Override
        public void applyOrder(AlertInfo data) {
            boolean enabled = false;
            ObjectVector conditions = data.getConditions();
            List<AlertCondition> marketConditions = new ArrayList<AlertCondition>();
            // Copied into a typed list for applyEachCondition; the raw ObjectVector is iterated
            // through an unchecked cast.
            for (AlertCondition condition : (Iterable<AlertCondition>) conditions) {
                marketConditions.add(condition);
                enabled = enabled || condition.getType().intValue() == MtaReportType.VOLUME.getId();
            }
            MtaDefaults.MarketSettings defaults = getSettings().getContractDefaults();
            applyEachCondition(marketConditions, defaults);
            if (lines.isEmpty()) {
                List<AlertCondition> notCheckedConditions = loadNotCheckedConditions();
                if (notCheckedConditions != null) {
                    applyEachCondition(notCheckedConditions, defaults);
                }
                if (lines.isEmpty()) {
                    addDefaultsIfEnabled(data, defaults);
                }
            } else {
                setChecked(enabled);
            }
        }

        /**
         * Parses the string written by saveNotCheckedLines: "|" splits lines and ";" splits
         * fields, so "123;Desc;5.0;-5.0|" yields conId 123, up 5.0 and down -5.0. A line with
         * fewer than four fields or an unparseable number is logged and skipped. Returns null, not
         * an empty list, when no line is valid.
         */
        private static List<AlertCondition> loadNotCheckedConditions() {
            List<AlertCondition> notCheckedConditions = null;
            // orEmpty turns a missing preference into an empty string, so the tokenizer simply
            // yields no tokens.
            StringTokenizer parser = new StringTokenizer(LogUtils.orEmpty(AppPreferences.instance.getMtaNotChecked()), "|");
            while (parser.hasMoreElements()) {
                String line = parser.nextToken();
                try {
                    String[] items = line.split(";");
                    if (items.length >= 4) {
                        String conId = items[0];
                        String description = items[1];
                        float percentUp = Float.parseFloat(items[2]);
                        float percentDown = Float.parseFloat(items[3]);
                        List<AlertCondition> lineConditions = MtaAlertPresenter.buildAlertEntries(conId, description, percentUp, percentDown);
                        if (notCheckedConditions == null) {
                            notCheckedConditions = new ArrayList(lineConditions);
                        } else {
                            notCheckedConditions.addAll(lineConditions);
                        }
                    } else {
                        LogUtils.logFailure("invalid line formaf of NotCheckedConditions: '" + line + "'");
                    }
                } catch (NumberFormatException nfe) {
                    LogUtils.logError("invalid data in NotCheckedConditions: '" + line + "', " + nfe, nfe);
                }
            }
            return notCheckedConditions;
        }

        /**
         * Only VOLUME-type conditions become lines; other types in the list are ignored here.
         */
        private void applyEachCondition(List<AlertCondition> conditions, MtaDefaults.MarketSettings defaults) {
            for (AlertCondition condition : conditions) {
                if (LogUtils.isSameValue(condition.getType(), Integer.valueOf(MtaReportType.VOLUME.getId()))) {
                    addOrUpdateLine(defaults, condition);
                }
            }
        }

        /**
         * Builds the default conditions, which also appends them to the alert, turns each into a
         * line, then lets the base class set the toggle from the defaults' enabled flag.
         */
        @Override
        protected void applyDefaults(AlertInfo data, MtaDefaults.MarketSettings defaults) {
            for (AlertCondition condition : buildConditions(data, defaults)) {
                addOrUpdateLine(defaults, condition);
            }
            super.applyDefaults(data, defaults);
        }

        /**
         * Pairs conids with descriptions by index over the shorter list: three conids and two
         * descriptions give two contracts. Each contract's entries are both appended to the
         * alert's conditions and returned, and all contracts share the default upper and lower
         * percent. Either list being null yields an empty result and leaves the alert unchanged.
         */
        protected static List<AlertCondition> buildConditions(AlertInfo data, MtaDefaults.MarketSettings defaults) {
            List<AlertCondition> result = new ArrayList<AlertCondition>();
            List<String> conids = defaults.getConids();
            List<String> descriptions = defaults.getDescriptions();
            if (conids != null && descriptions != null) {
                float percentUp = defaults.getUpperValue();
                float percentDown = defaults.getLowerValue();
                int n = Math.min(conids.size(), descriptions.size());
                for (int i = 0; i < n; i++) {
                    List<AlertCondition> condition = MtaAlertPresenter.buildAlertEntries(conids.get(i), descriptions.get(i), percentUp, percentDown);
                    data.getConditions().addAll(condition);
                    result.addAll(condition);
                }
            }
            return result;
        }

        /**
         * Reads the current slider limits from every line, so edits made on the page are picked
         * up.
         */
        @Override
        List<AlertCondition> getConditions() {
            List<AlertCondition> result = new ArrayList<AlertCondition>();
            for (ContractLine line : lines) {
                result.addAll(line.getConditions());
            }
            return result;
        }

        @Override
        public void onClick(View v) {
            activity.dismissProgress();
        }

        /**
         * Finds the line with the same conidEx or inflates a new one with the default range, then
         * applies the condition's value as a limit: "<=" sets the upper limit and ">=" the lower
         * one, so the two entries for one contract fill both ends of the same line. A value that
         * fails to parse stays 0 and is passed to isZeroOrMaxValue like any other; when that check
         * holds, the slider keeps its current limits.
         */
        private void addOrUpdateLine(MtaDefaults.Range defaults, AlertCondition data) {
            ContractLine current = null;
            for (ContractLine line : lines) {
                if (LogUtils.isSameValue(line.condition.getConidEx(), data.getConidEx())) {
                    current = line;
                    break;
                }
            }
            if (current == null) {
                View line = LayoutInflater.from(activity.getActivity()).inflate(R.layout.mta_mkt_line, null);
                container.addView(line);
                current = new ContractLine(line, data, defaults, this);
                lines.add(current);
            }
            float percentValue = 0f;
            try {
                percentValue = Float.parseFloat(data.getValue());
            } catch (Exception e) {
                LogUtils.logError("Change Value is wrong for:" + data, e);
            }
            if (!LogUtils.isZeroOrMaxValue(percentValue)) {
                if (LogUtils.isSameValue(data.getOperator(), "<=")) {
                    current.valueEditor.setUpperLimit(percentValue);
                } else if (LogUtils.isSameValue(data.getOperator(), ">=")) {
                    current.valueEditor.setLowerLimit(percentValue);
                }
                current.valueEditor.refresh();
            }
        }

        public static void addDefaultLines(AlertInfo data) {
            MtaDefaults.MarketSettings defaults = getSettings().getContractDefaults();
            if (defaults.isEnabled()) {
                buildConditions(data, defaults);
            }
        }

        /**
         * One contract row: its delete button, label and percent slider. The condition is kept
         * only for its conidEx and description; limits are always read from the slider.
         */
        private class ContractLine implements View.OnClickListener {
            private final View view;
            private final AlertCondition condition;
            private final int secondary;
            private final NumericSlider valueEditor;

            /**
             * The slider gets the defaults' range and one decimal place before first display. The
             * label splits at the first "(": for "ABC (XYZ)" the part from index 4 on, "(XYZ)", is
             * drawn in the secondary color at 90% size. With no "(" the span is empty and the
             * whole name keeps the normal style.
             */
            public ContractLine(View line, AlertCondition data, MtaDefaults.Range defaults, SeekBarSlider.SliderListener listener) {
                view = line;
                condition = data;
                secondary = ViewUtils.resolveColor(line.getContext(), R.attr.secondary_text);
                line.findViewById(R.id.delete).setOnClickListener(this);
                valueEditor = new NumericSlider(line, R.id.bounds, listener);
                valueEditor.setSuffix("%");
                valueEditor.setListener(null);
                valueEditor.applySettings(defaults);
                valueEditor.setDecimals(1);
                valueEditor.refresh();
                String contractDescription = data.getContractDescription();
                TextView textView = (TextView) view.findViewById(R.id.contract);
                String[] part = contractDescription.split("\\(", 2);
                SpannableString ss = new SpannableString(contractDescription);
                ss.setSpan(new ForegroundColorSpan(secondary), part[0].length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new RelativeSizeSpan(0.9f), part[0].length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(ss);
            }

            /**
             * Rebuilt from the slider on each call, so the returned entries reflect the current
             * limits.
             */
            public List<AlertCondition> getConditions() {
                return MtaAlertPresenter.buildAlertEntries(condition.getConidEx(), condition.getContractDescription(),
                        valueEditor.getUpperLimit(), valueEditor.getLowerLimit());
            }

            /**
             * Field order must match the parser in loadNotCheckedConditions: upper limit at index
             * 2, lower at index 3.
             */
            public void appendTo(StringBuilder line) {
                line.append(condition.getConidEx());
                line.append(";");
                line.append(condition.getContractDescription());
                line.append(";");
                line.append(valueEditor.getUpperLimit());
                line.append(";");
                line.append(valueEditor.getLowerLimit());
                line.append("|");
            }

            /**
             * Deleting a line counts as an edit, so the section is switched on and the removal
             * shows in the collected conditions.
             */
            @Override
            public void onClick(View v) {
                container.removeView(view);
                lines.remove(this);
                setChecked(true);
            }
        }
    }

    /**
     * Trade section: no widgets besides the toggle; it contributes the single shared
     * AlertInfo.defaultCondition.
     */
    private static class TradeSection extends Section<MtaDefaults.TradeSettings> {
        public TradeSection(MtaActivityHost activity, int top, int status, int notif_lbl, int notif) {
            super(activity, top, status, notif_lbl, notif);
        }

        @Override
        List<AlertCondition> getConditions() {
            return Arrays.asList(AlertInfo.defaultCondition);
        }

        /**
         * The toggle is turned on when the alert has a trigger condition. Defaults are considered
         * only for an alert with no conditions; because market defaults are appended to the same
         * alert earlier in applyConditions, this check sees those additions.
         */
        @Override
        void applyOrder(AlertInfo data) {
            if (data.hasTriggerCondition()) {
                setChecked(true);
            }
            if (data.getConditions().isEmpty()) {
                addDefaultsIfEnabled(data, getSettings().getExtraDefaults());
            }
        }

        @Override
        void reset() {
        }

        /**
         * Appends the shared default condition when the extra defaults are enabled; no duplicate
         * check is made.
         */
        public static void addDefaultTrade(AlertInfo data) {
            if (getSettings().getExtraDefaults().isEnabled()) {
                data.getConditions().add(AlertInfo.defaultCondition);
            }
        }
    }

    /**
     * Account section: a reversed 1..99 percent slider tied to EXPIRY-type conditions, a P&L range
     * editor tied to ACCOUNT_LABEL conditions, and a time zone picker whose value is stamped on
     * all three conditions it produces.
     */
    public static class AccountSection extends Section<MtaDefaults.PnlSettings> implements View.OnClickListener {
        private String timeZone;
        private int timeZoneIndex;
        private TimeZoneSelectorDialog timeZoneDialog;
        private int primaryColor;
        private int secondaryColor;
        private final SeekBarSlider pnlSlider;
        private final NumericSlider pnlEditor;
        private TextView timeZoneView;

        public AccountSection(MtaActivityHost activity, int top, int status, int notif_lbl, int notif) {
            super(activity, top, status, notif_lbl, notif);
            primaryColor = ViewUtils.resolveColor(activity.getActivity(), R.attr.primary_text);
            secondaryColor = ViewUtils.resolveColor(activity.getActivity(), R.attr.secondary_text);

            View margin = activity.findViewById(R.id.margin_cushion);
            TextView head = (TextView) activity.findViewById(R.id.acc_notify);
            head.setText(highlightMarkedText(ResourceLookup.getString(R.string.ACCT_NOTIFY_MSG_MTA), primaryColor));
            pnlSlider = new SeekBarSlider(margin, this) {
                @Override
                protected float getProgressValue() {
                    int progress = seekBar.getProgress();
                    // The slider runs backwards: progress 0 is max. With the range 1..99 and
                    // step 1 set below, progress 0 reads 99 and progress 89 reads 10.
                    return max - progress * step;
                }

                @Override
                public void setValue(float progress) {
                    if (progress < min || progress > max) {
                        LogUtils.logFailure("SeekBarAdapter progress=" + progress + ", is out of min-max range [" + min + "-" + max + "]");
                    }
                    // Inverse of getProgressValue: 10 becomes (99 - 10) / 1 = 89. Values outside
                    // min..max are only logged and still passed to the seek bar.
                    int percent = (int) ((max - progress) / step);
                    seekBar.setProgress(percent);
                }
            };
            pnlSlider.setSuffix("%");
            pnlSlider.setMinMaxStep(1.0f, 99.0f, 1.0f);
            pnlSlider.refresh();
            pnlEditor = new NumericSlider(view, R.id.acct_daily_pnl, 1000, this);
            pnlEditor.setDecimals(1);
            pnlEditor.setSuffix("K");
            // Range and step are in raw units: -100000 to 100000 in steps of 500.
            pnlEditor.setMinMaxStep(-100000.0f, 100000.0f, 500.0f);
            pnlEditor.refresh();

            view.findViewById(R.id.time_zone_panel).setOnClickListener(this);
            timeZoneView = (TextView) view.findViewById(R.id.time_zone_value);
            // The help icon shows the time zone tooltip next to the time zone value.
            view.findViewById(R.id.time_zone_help).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int[] coords = new int[2];
                    timeZoneView.getLocationOnScreen(coords);
                    int yCoord = coords[1];
                    Toast toast = Toast.makeText(view.getContext(), ResourceLookup.getString(R.string.TIMEZONE_TOOLTIP), Toast.LENGTH_LONG);
                    View toastView = toast.getView();
                    DisplayMetrics metrics = ViewUtils.getDisplayMetrics((Context) activity.getActivity());
                    toastView.measure(
                            View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.UNSPECIFIED
                    );
                    // The toast is measured first, width capped at the screen width, so its height
                    // is known. If it would not fit above the value with a 20 pixel gap, it is
                    // placed from the value's top edge downward; otherwise its bottom sits at that
                    // edge. Example: value at y 100 and a toast 150 tall give 100 - 150 - 20 < 0,
                    // so it goes at top offset 100.
                    if (yCoord - toastView.getMeasuredHeight() - 20 < 0) {
                        toast.setGravity(Gravity.TOP, 0, yCoord);
                    } else {
                        toast.setGravity(Gravity.BOTTOM, 0, metrics.heightPixels - yCoord);
                    }
                    toast.show();
                }
            });
        }

        /**
         * Ranges come from defaults first, then values from the alert override them. Any EXPIRY or
         * ACCOUNT_LABEL condition turns the section on, even one whose value fails to parse. The
         * first non-blank time zone among matching conditions wins; without one the device's
         * default zone is used, and either goes through matchTimezone.
         */
        @Override
        public void applyOrder(AlertInfo data) {
            MtaDefaults.TimeZoneSettings zoneDefaults = getSettings().getValueDefaults();
            pnlSlider.applySettings(zoneDefaults);
            MtaDefaults.PnlSettings pnlDefaults = getSettings().getPriceDefaults();
            pnlEditor.applySettings(pnlDefaults);
            String currenZone = null;
            for (AlertCondition value : (Iterable<AlertCondition>) data.getConditions()) {
                Integer type = value.getType();
                if (LogUtils.isSameValue(type, Integer.valueOf(MtaReportType.EXPIRY.getId()))) {
                    try {
                        // EXPIRY values are whole numbers, as buildPnlConditions writes them; the
                        // sign is dropped before applying.
                        Integer percentValue = Integer.parseInt(value.getValue());
                        pnlSlider.applyValue((float) Math.abs(percentValue.intValue()));
                    } catch (Exception e) {
                        LogUtils.logError("Percent value is wrong for:" + value, e);
                    }
                    // Keeps the first non-blank zone; later conditions cannot replace it.
                    currenZone = LogUtils.isBlank(currenZone) ? value.getTimeZone() : currenZone;
                    setChecked(true);
                } else if (LogUtils.isSameValue(type, Integer.valueOf(MtaReportType.ACCOUNT_LABEL.getId()))) {
                    float percentValue = 0f;
                    try {
                        percentValue = Float.parseFloat(value.getValue());
                    } catch (Exception e) {
                        LogUtils.logError("Change Value is wrong for:" + value, e);
                    }
                    if (!LogUtils.isZeroOrMaxValue(percentValue)) {
                        if (LogUtils.isSameValue(value.getOperator(), "<=")) {
                            pnlEditor.setUpperLimit(percentValue);
                        } else if (LogUtils.isSameValue(value.getOperator(), ">=")) {
                            pnlEditor.setLowerLimit(percentValue);
                        }
                    }
                    currenZone = LogUtils.isBlank(currenZone) ? value.getTimeZone() : currenZone;
                    setChecked(true);
                }
            }
            // isChecked here reflects only what the loop found, since applyConditions switched the
            // toggle off first; otherwise the widgets fall back to defaults and defaults may
            // switch the toggle.
            if (!isChecked()) {
                pnlSlider.applyValue(zoneDefaults.getDefaultValue());
                pnlEditor.setBounds(pnlDefaults.getUpperValue(), pnlDefaults.getLowerValue());
                addDefaultsIfEnabled(data, pnlDefaults);
            }
            pnlSlider.refresh();
            pnlEditor.refresh();
            updatePnlLabel(data.getGroupName());
            setTimeZone(ConditionUtils.matchTimezone(LogUtils.isBlank(currenZone) ? ConditionUtils.formatTimezone(TimeZone.getDefault()) : currenZone));
        }

        /**
         * Strips any earlier "(...)" suffix before appending the new one, so repeated calls
         * replace rather than stack: "Daily (USD)" becomes "Daily (EUR)" for group EUR. The
         * appended part gets the secondary color at 90% size. A blank group name leaves the label
         * untouched.
         */
        private void updatePnlLabel(String groupName) {
            if (!LogUtils.isBlank(groupName)) {
                TextView pnlLabel = (TextView) view.findViewById(R.id.acct_daily_pnl_label);
                String pnlLabelText = pnlLabel.getText().toString();
                int index = pnlLabelText.indexOf('(');
                pnlLabelText = index != -1 ? pnlLabelText.substring(0, index).trim() : pnlLabelText;
                SpannableString ss = new SpannableString(pnlLabelText + " (" + groupName + ")");
                ss.setSpan(new ForegroundColorSpan(secondaryColor), pnlLabelText.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new RelativeSizeSpan(0.9f), pnlLabelText.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                pnlLabel.setText(ss);
                view.invalidate();
            }
        }

        @Override
        List<AlertCondition> getConditions() {
            return buildPnlConditions(pnlSlider.getValue(), pnlEditor.getUpperLimit(), pnlEditor.getLowerLimit(), timeZone);
        }

        /**
         * Returns upper P&L, lower P&L, then the daily percent, all with logic bind "o" and the
         * same zone. The percent is cast to int, so 10.7 is written as "10"; the P&L limits keep
         * float text such as "-10000.0". applyOrder reads them back with the same operator
         * mapping: "<=" to upper, ">=" to lower.
         */
        protected static List<AlertCondition> buildPnlConditions(float dailyPl, float plUp, float plDown, String timeZone) {
            AlertCondition dailyPlCondition = new AlertCondition();
            dailyPlCondition.setType(Integer.valueOf(MtaReportType.EXPIRY.getId()));
            dailyPlCondition.setValue(String.valueOf((int) dailyPl));
            dailyPlCondition.setOperator("<=");
            dailyPlCondition.setLogicBind("o");
            dailyPlCondition.setTimeZone(timeZone);
            AlertCondition marginUpCondition = new AlertCondition();
            marginUpCondition.setType(Integer.valueOf(MtaReportType.ACCOUNT_LABEL.getId()));
            marginUpCondition.setValue(String.valueOf(plUp));
            marginUpCondition.setOperator("<=");
            marginUpCondition.setLogicBind("o");
            marginUpCondition.setTimeZone(timeZone);
            AlertCondition marginDownCondition = new AlertCondition();
            marginDownCondition.setType(Integer.valueOf(MtaReportType.ACCOUNT_LABEL.getId()));
            marginDownCondition.setValue(String.valueOf(plDown));
            marginDownCondition.setOperator(">=");
            marginDownCondition.setLogicBind("o");
            marginDownCondition.setTimeZone(timeZone);
            return Arrays.asList(marginUpCondition, marginDownCondition, dailyPlCondition);
        }

        /**
         * Puts the widgets at fixed starting values, 10 percent and a USD label, with the toggle
         * off; the time zone is not touched.
         */
        @Override
        public void reset() {
            setChecked(false);
            pnlSlider.applyValue(10.0f);
            updatePnlLabel("USD");
            pnlEditor.setUpperLimit(-10000.0f);
            pnlEditor.setLowerLimit(10000.0f);
        }

        /**
         * Any dialog already open is dismissed before a new one is created, so only one is shown
         * and the field always refers to the visible one. The current zone index preselects a row.
         */
        @Override
        public void onClick(View v) {
            TimeZoneSelectorDialog.ZoneListAdapter adapter = new TimeZoneSelectorDialog.ZoneListAdapter(timeZoneView.getContext(), ConditionUtils.getAllowedTimezones(), this);
            adapter.setSelectedIndex(timeZoneIndex);
            dismissDialog();
            timeZoneDialog = new TimeZoneSelectorDialog(adapter, timeZoneView.getContext(), R.string.SELECT_TIME_ZONE);
            timeZoneDialog.show();
        }

        private void dismissDialog() {
            if (timeZoneDialog != null) {
                timeZoneDialog.dismiss();
            }
        }

        @Override
        protected void onDismiss() {
            dismissDialog();
        }

        /**
         * Records the zone and its position in the allowed list, then shows either the
         * same-time-zone message with the company name token or the zone name followed by a down
         * arrow.
         */
        public void setTimeZone(String timeZone) {
            this.timeZone = timeZone;
            timeZoneIndex = CollectionUtils.indexOfElement(ConditionUtils.getAllowedTimezones(), timeZone);
            if (ViewUtils.isSameTimeZone(timeZone)) {
                timeZoneView.setText(ResourceLookup.getFormattedString(R.string.MTA_SAME_TIMEZONE_SELECTION,
                        new Object[]{AppStrings.getCustomToken("${companyName}")}));
            } else {
                timeZoneView.setText(timeZone + " ▼");
            }
        }

        /**
         * Adds the three account conditions when either the percent or the P&L defaults are
         * enabled, using the device's default time zone.
         */
        public static void addDefaultPnl(AlertInfo data) {
            MtaDefaults settings = getSettings();
            MtaDefaults.TimeZoneSettings marginDefaults = settings.getValueDefaults();
            MtaDefaults.PnlSettings plDefaults = settings.getPriceDefaults();
            if (marginDefaults.isEnabled() || plDefaults.isEnabled()) {
                List<AlertCondition> conditions = buildPnlConditions(marginDefaults.getDefaultValue(), plDefaults.getUpperValue(), plDefaults.getLowerValue(),
                        ConditionUtils.formatTimezone(TimeZone.getDefault()));
                data.getConditions().addAll(conditions);
            }
        }
    }

    /**
     * Position section: one range editor for daily change in percent, -5 to 5 in 0.5 steps, tied
     * to POSITION_LABEL conditions.
     */
    private static class PositionSection extends Section<MtaDefaults.PositionSettings> {
        /**
         * Field initializers run after the base constructor, so view is already set when this
         * slider is built.
         */
        private final NumericSlider dailyChangeEditor = new NumericSlider(view, R.id.daily_change, this);

        public PositionSection(MtaActivityHost activity, int top, int status, int notif_lbl, int notif) {
            super(activity, top, status, notif_lbl, notif);
            dailyChangeEditor.setSuffix("%");
            dailyChangeEditor.setMinMaxStep(-5f, 5.0f, 0.5f);
            dailyChangeEditor.setDecimals(1);
            dailyChangeEditor.refresh();
            TextView head = (TextView) activity.findViewById(R.id.pos_notify);
            head.setText(highlightMarkedText(
                    ResourceLookup.getString(R.string.POS_NOTIFY_MSG_MTA),
                    ViewUtils.resolveColor(activity.getActivity(), R.attr.primary_text)));
        }

        @Override
        public void reset() {
            dailyChangeEditor.setBounds(-2.0f, 2.0f);
        }

        /**
         * Only a POSITION_LABEL condition whose value passes the isZeroOrMaxValue check turns the
         * section on, unlike the account section, which turns on for any matching condition.
         * Without one, the editor takes the default bounds and defaults may turn the toggle on.
         */
        @Override
        public void applyOrder(AlertInfo data) {
            MtaDefaults.PositionSettings persentageDefaults = getSettings().getSizeDefaults();
            dailyChangeEditor.applySettings(persentageDefaults);
            for (AlertCondition value : (Iterable<AlertCondition>) data.getConditions()) {
                if (LogUtils.isSameValue(value.getType(), Integer.valueOf(MtaReportType.POSITION_LABEL.getId()))) {
                    float percentValue = 0f;
                    try {
                        percentValue = Float.parseFloat(value.getValue());
                    } catch (Exception e) {
                        LogUtils.logError("Change Value is wrong for:" + value, e);
                    }
                    if (!LogUtils.isZeroOrMaxValue(percentValue)) {
                        if (LogUtils.isSameValue(value.getOperator(), "<=")) {
                            dailyChangeEditor.setUpperLimit(percentValue);
                        } else if (LogUtils.isSameValue(value.getOperator(), ">=")) {
                            dailyChangeEditor.setLowerLimit(percentValue);
                        }
                        setChecked(true);
                    }
                }
            }
            if (!isChecked()) {
                dailyChangeEditor.setBounds(persentageDefaults.getUpperValue(), persentageDefaults.getLowerValue());
                addDefaultsIfEnabled(data, persentageDefaults);
            }
            dailyChangeEditor.refresh();
        }

        @Override
        List<AlertCondition> getConditions() {
            return buildConditions(dailyChangeEditor.getUpperLimit(), dailyChangeEditor.getLowerLimit());
        }

        /**
         * Two POSITION_LABEL conditions, "<=" for the upper and ">=" for the lower value, the same
         * mapping applyOrder reads back; no time zone is set.
         */
        protected static List<AlertCondition> buildConditions(float percentUp, float percentDown) {
            AlertCondition conditionUp = new AlertCondition();
            conditionUp.setType(Integer.valueOf(MtaReportType.POSITION_LABEL.getId()));
            conditionUp.setValue(String.valueOf(percentUp));
            conditionUp.setOperator("<=");
            conditionUp.setLogicBind("o");

            AlertCondition conditionDown = new AlertCondition();
            conditionDown.setType(Integer.valueOf(MtaReportType.POSITION_LABEL.getId()));
            conditionDown.setValue(String.valueOf(percentDown));
            conditionDown.setOperator(">=");
            conditionDown.setLogicBind("o");
            return Arrays.asList(conditionUp, conditionDown);
        }

        /**
         * Adds both position conditions from the default bounds only when those defaults are
         * enabled.
         */
        public static void addDefaultConditions(AlertInfo data) {
            MtaDefaults.PositionSettings marketDefaults = getSettings().getSizeDefaults();
            if (marketDefaults.isEnabled()) {
                List<AlertCondition> conditions = buildConditions(marketDefaults.getUpperValue(), marketDefaults.getLowerValue());
                data.getConditions().addAll(conditions);
            }
        }
    }

    /**
     * A notification section with an on/off toggle.
     */
    public interface CheckableSection {
        /**
         * Driven both by code and by the user through the row and header taps in Section.
         */
        void setChecked(boolean checked);

        /** Turns the section on. */
        void enableSection();
    }

    /**
     * Base for the four toggleable sections. The toggle lives inside the section's root view,
     * while the status label and subtitle are looked up by id on the host. Tapping the row or the
     * header flips the toggle, and every change recolors the labels. Defaults go through
     * addDefaultsIfEnabled, so they apply only before the first MTA alert is created.
     */
    private abstract static class Section<Defaults extends MtaDefaults.ParsedDefaults> extends SectionBase
            implements CompoundButton.OnCheckedChangeListener, SeekBarSlider.SliderListener, CheckableSection {
        private final View rowView;
        private final TextView statusView;
        private final TextView subtitleView;
        private final CompoundButton toggle;
        private final View header;
        private final int activeColor;
        private final int inactiveColor;
        private final int highlightColor;


        /**
         * When the state actually changes, the change listener also updates the ON/OFF text and
         * colors.
         */
        public void setChecked(boolean checked) {
            toggle.setChecked(checked);
        }

        public boolean isChecked() {
            return toggle.isChecked();
        }

        @Override
        public void enableSection() {
            setChecked(true);
        }

        /** Moving one of the section's sliders turns the section on, so the new value is used. */
        @Override
        public void onValueChanged() {
            enableSection();
        }

        protected void onDismiss() {
        }

        /**
         * The toggle and header are searched inside the root view, so every section's layout must
         * contain R.id.on_off and R.id.header. updateColors runs once at the end because no change
         * event fires for the initial state.
         */
        public Section(MtaActivityHost activity, int top, int status, int notif_lbl, int notif) {
            super(activity, top);
            rowView = activity.findViewById(notif);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle.setChecked(!toggle.isChecked());
                }
            });
            statusView = (TextView) activity.findViewById(status);
            subtitleView = (TextView) activity.findViewById(notif_lbl);
            toggle = (CompoundButton) view.findViewById(R.id.on_off);
            header = view.findViewById(R.id.header);
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle.setChecked(!toggle.isChecked());
                }
            });
            toggle.setOnCheckedChangeListener(this);
            activeColor = ViewUtils.resolveColor(activity.getActivity(), R.attr.colorAccent);
            inactiveColor = ViewUtils.resolveColor(activity.getActivity(), R.attr.secondary_text);
            highlightColor = ViewUtils.resolveColor(activity.getActivity(), R.attr.primary_text);
            updateColors();
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean enabled) {
            updateColors();
        }

        /**
         * On: the status reads ON in the accent color and the subtitle uses the primary text
         * color; off: both use the secondary text color.
         */
        private void updateColors() {
            boolean isChecked = toggle.isChecked();
            statusView.setText(isChecked ? R.string.ON : R.string.OFF);
            statusView.setTextColor(isChecked ? activeColor : inactiveColor);
            subtitleView.setTextColor(isChecked ? highlightColor : inactiveColor);
        }

        /**
         * Flags are keyed by the root view id, so each section needs a distinct top id.
         */
        public void restoreState(MtaAlertHolder data) {
            Boolean checked = data.getFlag(view.getId());
            if (checked != null) {
                setChecked(checked);
            }
        }

        public void saveState(MtaAlertHolder data) {
            data.setFlag(view.getId(), isChecked());
        }

        /**
         * Defaults apply only while no MTA alert has yet been created and AlertHelper supports the
         * alert's status; otherwise the section is left as it is.
         */
        protected final void addDefaultsIfEnabled(AlertInfo data, Defaults settings) {
            if (!AppPreferences.instance.isMtaCreated() && AlertHelper.isSupported(data.getStatus())) {
                applyDefaults(data, settings);
            }
        }

        /**
         * The base version only sets the toggle from the defaults' enabled flag; the market
         * section adds its lines first.
         */
        protected void applyDefaults(AlertInfo data, Defaults settings) {
            setChecked(settings.isEnabled());
        }

        abstract List<AlertCondition> getConditions();

        abstract void applyOrder(AlertInfo data);

        abstract void reset();
    }

    /**
     * Delivery choice between the alert's existing trigger method and an e-mail address. It adds
     * no conditions; its result is the e-mail written back through saveEmail.
     */
    private static class DeliveryMethodSection extends SectionBase {
        /**
         * Makes the two boxes behave like radio buttons: whichever box fired ends up checked and
         * the other unchecked, even when the user tried to uncheck it. Both listeners are detached
         * while setting, so the setChecked calls below do not re-enter this method.
         */
        private final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean checked) {
                int id = view.getId();
                emailCheck.setOnCheckedChangeListener(null);
                defaultMethodCheck.setOnCheckedChangeListener(null);
                if (id == R.id.email_check_id) {
                    emailCheck.setChecked(true);
                    defaultMethodCheck.setChecked(false);
                } else if (id == R.id.default_method_check_id) {
                    emailCheck.setChecked(false);
                    defaultMethodCheck.setChecked(true);
                }
                emailCheck.setOnCheckedChangeListener(this);
                defaultMethodCheck.setOnCheckedChangeListener(this);
            }
        };
        private final MtaActivityHost activity;
        private View separator;
        private CompoundButton defaultMethodCheck;
        private CompoundButton emailCheck;
        private View defaultMethodRow;
        private View emailContainer;
        private EditText emailEntry;
        private TextView defaultMethodLabel;

        public DeliveryMethodSection(MtaActivityHost activity, int top) {
            super(activity, top);
            this.activity = activity;
            separator = view.findViewById(R.id.separator);
            defaultMethodCheck = (CompoundButton) view.findViewById(R.id.default_method_check_id);
            emailCheck = (CompoundButton) view.findViewById(R.id.email_check_id);
            defaultMethodRow = view.findViewById(R.id.default_method_row_container);
            emailContainer = view.findViewById(R.id.email_container_id);
            emailEntry = (EditText) view.findViewById(R.id.entry_edit);
            defaultMethodLabel = (TextView) view.findViewById(R.id.default_method_id);
        }

        /**
         * Listeners are attached anew on each call. Without a trigger on the alert only the e-mail
         * option remains: the default row, separator and e-mail box are hidden and the container
         * is aligned right. The e-mail text comes from the alert's getTimeInForce value, falling
         * back to the saved preference e-mail.
         */
        public void applyOrder(AlertInfo data) {
            emailCheck.setOnCheckedChangeListener(checkListener);
            defaultMethodCheck.setOnCheckedChangeListener(checkListener);
            defaultMethodRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    defaultMethodCheck.setChecked(true);
                }
            });
            emailContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    emailCheck.setChecked(true);
                }
            });
            emailEntry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    emailCheck.setChecked(true);
                }
            });
            boolean isTriggerSet = data != null && data.isTriggerSet();
            if (isTriggerSet) {
                defaultMethodRow.setVisibility(View.VISIBLE);
                defaultMethodLabel.setText(describeRecipient(data));
            } else {
                defaultMethodRow.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);
                emailCheck.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) emailContainer.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            }

            String email = data != null ? data.getTimeInForce() : null;
            boolean hasEmail = !LogUtils.isBlank(email);
            if (hasEmail) {
                emailEntry.setText(email);
            } else {
                String defaultEmail = AppPreferences.instance.getEmail();
                if (!LogUtils.isBlank(defaultEmail)) {
                    emailEntry.setText(defaultEmail);
                }
            }
            // The listeners are already attached, so these setChecked calls pass through
            // checkListener; with a trigger set, the last call on defaultMethodCheck settles the
            // result: the e-mail box when an e-mail exists, otherwise the default method.
            emailCheck.setSelected(hasEmail || !isTriggerSet);
            emailCheck.setChecked(hasEmail || !isTriggerSet);
            if (isTriggerSet) {
                defaultMethodCheck.setSelected(!hasEmail);
                defaultMethodCheck.setChecked(!hasEmail ? true : false);
            }
        }

        /**
         * An unchecked e-mail box stores an empty string, clearing any earlier address. Nothing is
         * written when the holder or its alert is missing; the result is true in every case.
         */
        public boolean saveEmail() {
            String email = emailCheck.isChecked() ? emailEntry.getText().toString() : "";
            MtaAlertHolder alertHolder = activity.getAlertHolder();
            AlertInfo order = alertHolder != null ? alertHolder.getMtaAlert() : null;
            if (order != null) {
                order.setTimeInForce(email);
            }
            return true;
        }
    }

    /**
     * Holds a section's root view, looked up once by id on the host.
     */
    private abstract static class SectionBase {
        protected final View view;

        public SectionBase(MtaActivityHost activity, int top) {
            view = activity.findViewById(top);
        }
    }

}
