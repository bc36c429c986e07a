/*
 * Builds and drives the FYI settings screen inside an activity. It shows a push-notification row
 * with notices for when push is unavailable, plus one inflated section per FyiConfiguration, each
 * with an on/off switch and a range seek bar for every editable property. restore rebuilds all
 * sections from a FyiConfigurationData. onPause pushes model values into the views through
 * applyDataToView, and save copies view values back through scrapeDataFromView and stores the
 * scroll position. Dragging any range marks the data changed and shows the overlay. The switches
 * update persisted push settings or run a sign-on action.
 */
package atws.shared.fyi;

import android.app.Activity;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.sso.SsoAuthenticator;
import atws.shared.gcm.GcmAvailability;
import atws.shared.gcm.GcmRegistrationService;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.component.RangeSeekBar;
import atws.shared.ui.component.RangeSeekBarFloat;
import atws.shared.util.ViewUtils;
import atws.shared.util.ViewportState;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.config.FyiConfiguration;
import app.config.PropertyBounds;
import app.config.PropertyType;
import app.core.message.InternedKey;

/**
 * Used from FyiSettingsController.
 *
 * Uses childs fyi_setting.xml that are put in a container.
 */
public class FyiSettingsAdapter {

    /**
     * Also cast to Activity to look up views, so the presenter must be the hosting activity.
     */
    private final FyiListView presenter;

    /**
     * Rebuilt on each restore; onPause and save go through this list to reach every section.
     */
    private final List<BaseFyiSettingAdapter> settingAdapters = new ArrayList<>();
    private final ViewportState scrollHolder;
    private final TextView unavailableText;
    private final TextView unavailableQuestionText;
    private final TextView unavailableReasonText;
    private final SwitchCompat pushSwitch;
    private final View pushRow;
    /**
     * Set by restore, possibly to null. saveSwitchState reads it to flag a push-setting change.
     */
    private FyiSettingsSubscriptionLogic.FyiConfigurationData config;
    private final FyiSettingsOverlay overlay;

    public FyiSettingsAdapter(FyiListView fragment) {
        presenter = fragment;
        // The settings screen is an activity, as restore below relies on too.
        Activity activity = (Activity) fragment;
        View container = activity.findViewById(AppResources.ViewIds.scroll);
        // Saves and restores the scroll position of the scroll view across state bundles.
        scrollHolder = new ViewportState(container);
        unavailableText = (TextView) container.findViewById(AppResources.ViewIds.fyi_settings_push_notifications_unavailable);
        unavailableQuestionText = (TextView) container.findViewById(AppResources.ViewIds.fyi_settings_push_notifications_unavailable_question);
        unavailableReasonText = (TextView) container.findViewById(AppResources.ViewIds.fyi_settings_push_notifications_unavailable_reason);
        pushSwitch = (SwitchCompat) activity.findViewById(AppResources.ViewIds.fyi_settings_push_notifications_switch);
        pushRow = activity.findViewById(AppResources.ViewIds.fyi_settings_push_notifications);
        overlay = (FyiSettingsOverlay) activity.findViewById(AppResources.ViewIds.fyi_settings_overlay);
    }

    public void restore(final FyiSettingsSubscriptionLogic.FyiConfigurationData data, Bundle state) {

        LogUtils.logMessage("FyiSettingsAdapter.restore() data=" + data);
        // Kept so the push switch handlers can mark the data changed after restore returns.
        config = data;

        // Get Container. Empty.
        ViewGroup container = (ViewGroup) ((Activity) presenter).findViewById(AppResources.ViewIds.container);
        // The old rows and adapters are dropped first, so calling restore again rebuilds the
        // screen instead of appending duplicate sections.
        container.removeAllViews();
        settingAdapters.clear();
        // The push row is refreshed even when data is null, so it still reflects the current push
        // status with no sections shown.
        refreshPushState();

        // Build fyiSettings Screen
        if (data != null) {

            // Shared by all sections. A drag in any range marks the whole configuration changed
            // and shows the overlay anchored to that seek bar with the formatted value.
            RangeChangeListener fireChange = new RangeChangeListener() {
                @Override
                public void onRangeChanged(RangeSeekBar<Float> rangeSeekBar, String value) {
                    data.markChanged();
                    overlay.show(rangeSeekBar, value);
                }
            };


            for (FyiConfiguration fyiConfig : data.getSections()) {

                // These loops only log. Sections are built from data.getSections in that order.
                LogUtils.logMessage(" next fyiConfig: " + configurationToString(fyiConfig));

                Map<PropertyType, PropertyBounds> propertyBounds = fyiConfig.getPropertyBounds();
                for (Map.Entry<PropertyType, PropertyBounds> entry : propertyBounds.entrySet()) {

                    PropertyType key = entry.getKey();
                    PropertyBounds value = entry.getValue();
                    LogUtils.logMessage("  key: " + propertyTypeToString(key) + ";  value=" + boundsToString(value));
                }

                // The section's editable state is looked up by the configuration type's code. The
                // section adapter relies on it being present.
                FyiSettingsSubscriptionLogic.FyiSectionData settingBounds = data.getSection(fyiConfig.getType().getCode());
                BaseFyiSettingAdapter adapter = new BaseFyiSettingAdapter(fyiConfig, data, settingBounds, container, fireChange, presenter);
                settingAdapters.add(adapter);
            }
        }

        // Posted to the container's queue, so the viewport is restored only after the freshly
        // added rows have been laid out.
        container.post(new Runnable() {
            @Override
            public void run() {
                scrollHolder.restoreViewport(state);
            }
        });
    }

    /**
     * Pushes model values into every section's views. The controller also calls this right after
     * restore to fill the new views.
     */
    public void onPause() {
        for (BaseFyiSettingAdapter adapter : settingAdapters) {
            adapter.applyDataToView();
        }
    }

    /**
     * Copies view values into the model before saving the scroll position, so the model holds what
     * the user set.
     */
    public void save(Bundle state) {
        for (BaseFyiSettingAdapter adapter : settingAdapters) {
            adapter.scrapeDataFromView();
        }

        scrollHolder.saveViewport(state);
    }

    /**
     * One configuration section: it inflates a fyi_setting row into the container, binds its
     * header, description and on/off switch, and builds a property adapter for each editable
     * property.
     */
    private static class BaseFyiSettingAdapter {
        private final SwitchCompat onOffSwitch;
        private final FyiConfiguration configuration;
        private final FyiSettingsSubscriptionLogic.FyiSectionData settingBounds;
        private final FyiSettingsSubscriptionLogic.FyiConfigurationData settingsConfig;
        private final List<BaseFyiPropertyAdapter> propertyAdapters = new ArrayList<>();
        private final FyiListView presenter;

        public BaseFyiSettingAdapter(FyiConfiguration configuration,
                                     FyiSettingsSubscriptionLogic.FyiConfigurationData settingsConfig,
                                     FyiSettingsSubscriptionLogic.FyiSectionData settingBounds,
                                     ViewGroup container,
                                     RangeChangeListener listener,
                                     FyiListView presenter) {
            this.presenter = presenter;
            this.configuration = configuration;
            this.settingBounds = settingBounds;
            this.settingsConfig = settingsConfig;

            // invoke fyi_setting.xml
            View item =  LayoutInflater.from(container.getContext()).inflate(AppResources.LayoutIds.fyi_setting, null);
            // Inflated without a parent and then added, so the new row goes to the end of the
            // container.
            container.addView(item);

            // When the section has a value, clicking the section area calls setOn(false), which
            // either runs the sign-on action or toggles the switch by hand.
            if (settingBounds.hasValue()) {
                item.findViewById(AppResources.ViewIds.section).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setOn(false);
                    }
                });
            }

            onOffSwitch = (SwitchCompat) item.findViewById(AppResources.ViewIds.on_off);
            // With a non-empty section value the switch gets no listener and is made
            // non-clickable, so changes go only through the section click. Otherwise a click
            // toggles the switch itself, and setOn(true) then only marks the data changed.
            onOffSwitch.setOnClickListener(LogUtils.isNotEmpty(settingBounds.getSectionValue()) ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOn(true);
                }
            });
            onOffSwitch.setClickable(!LogUtils.isNotEmpty(settingBounds.getSectionValue()));

            String headerText = configuration.getType()
                    .getName();

            ((TextView) item.findViewById(AppResources.ViewIds.header)).setText(headerText);
            ((TextView) item.findViewById(AppResources.ViewIds.description)).setText(configuration.getType().getCategory());

            ViewGroup properties = (ViewGroup) item.findViewById(AppResources.ViewIds.container);
            properties.removeAllViews();


            // Moving a range turns the section on in both the switch and the model, then forwards
            // the event to the screen-wide listener.
            RangeChangeListener fyiListener = new RangeChangeListener() {
                @Override
                public void onRangeChanged(RangeSeekBar<Float> rangeSeekBar, String value) {
                    onOffSwitch.setChecked(true);
                    settingBounds.setOn(true);
                    listener.onRangeChanged(rangeSeekBar, value);
                }
            };

            // Property types come from the configuration's bounds map. Types with no property
            // data, or with a fixed range, get no seek bar.
            for (PropertyType type : configuration.getPropertyBounds().keySet()) { // different bounds types and properties

                FyiSettingsSubscriptionLogic.FyiPropertyData propertyBounds = settingBounds.getProperty(type.getCode());
                if (isEditable(propertyBounds)) {
                    propertyAdapters.add(new BaseFyiPropertyAdapter(type, propertyBounds, properties, fyiListener));
                }
            }
        }

        /**
         * force is true when the switch has already toggled itself from a user click, so it is not
         * flipped a second time. A non-empty section value replaces toggling with an SSO login
         * action parsed from that value.
         */
        private void setOn(boolean force) {

            String sectionValue = settingBounds.getSectionValue();
            if (LogUtils.isNotEmpty(sectionValue)) {
                SsoAuthenticator.runSsoAction(parseServiceLogin(sectionValue), true);
            } else {
                settingsConfig.markChanged();
                if (!force) {
                    onOffSwitch.setChecked(!onOffSwitch.isChecked()); // Visually toggle
                }
            }
        }


        /**
         * Editable only when data exists and the absolute bounds differ. For example, min 0 and
         * max 0 yields no seek bar.
         */
        protected static boolean isEditable(FyiSettingsSubscriptionLogic.FyiPropertyData propertyData) {
            return (propertyData != null && propertyData.getAbsMin() != propertyData.getAbsMax()); // user should be able to change
        }

        public void applyDataToView() {

            // A section that cannot be switched off is shown checked and disabled whatever isOn
            // says. One that can is checked only when isOn is true.
            boolean isOn = settingBounds.isOn();
            boolean canSwitchOff = settingBounds.hasValue();

            LogUtils.logMessage("BaseFyiSettingAdapter.applyDataToView(" + configuration.getType().getName() + ") isOn=" + isOn + ", canDisable=" + canSwitchOff);
            onOffSwitch.setChecked(isOn || !canSwitchOff);
            onOffSwitch.setEnabled(canSwitchOff);

            for (BaseFyiPropertyAdapter propAdapter : propertyAdapters) {
                propAdapter.applyDataToView();
            }
        }

        public void scrapeDataFromView() {
            // The switch state is written to the model as shown, so a disabled, forced-on switch
            // saves as on.
            boolean isOn = onOffSwitch.isChecked();
            LogUtils.logMessage("BaseFyiSettingAdapter.scrapeDataFromView(" + configuration.getType().getName() + ") isOn=" + isOn);
            settingBounds.setOn(isOn);

            for (BaseFyiPropertyAdapter propAdapter : propertyAdapters) {
                propAdapter.scrapeDataFromView();
            }
        }
    }

    /**
     * One property row: it inflates fyi_property, sets up the seek bar with the absolute bounds,
     * step and decimals, and moves the selected range between the view and the property data.
     */
    private static class BaseFyiPropertyAdapter {
        private final RangeSeekHolder rangeHolder;
        /**
         * The absolute bounds are captured once at construction. applyDataToView clamps against
         * these stored values, not against bounds read again later.
         */
        private final float min;
        private final float max;

        private final PropertyType property;
        private final FyiSettingsSubscriptionLogic.FyiPropertyData propertyBounds;

        public BaseFyiPropertyAdapter(PropertyType type,
                                      FyiSettingsSubscriptionLogic.FyiPropertyData data,
                                      ViewGroup propertyContainer,
                                      RangeChangeListener listener) {

            this.property = type;
            this.propertyBounds = data;

            View item = LayoutInflater.from(propertyContainer.getContext()).inflate(AppResources.LayoutIds.fyi_property, null);
            propertyContainer.addView(item);

            float minValue = data.getAbsMin();
            float maxValue = data.getAbsMax();
            float step = data.getStep();
            int fractionDigits = data.getDecimals();

            float activeMinValue = data.getCurrentMin();
            float activeMaxValue = data.getCurrentMax();

            LogUtils.logMessage(" BaseFyiPropertyAdapter<" + type.getCode() + "> min=" + minValue + "; max=" + maxValue + "; step=" + step + "; fractionDigits=" + fractionDigits);
            LogUtils.logMessage("     activeMin=" + activeMinValue + "; activeMax=" + activeMaxValue);

            min = minValue;
            max = maxValue;
            // Only the range and the labels are set here. The selected thumbs get their values in
            // applyDataToView.
            rangeHolder = new RangeSeekHolder(item, listener);
            rangeHolder.setRange(minValue, maxValue, step, fractionDigits);
            rangeHolder.refreshLabels();

            String title = type.getName();
            ((TextView) item.findViewById(AppResources.ViewIds.label)).setText(title);
        }

        public void applyDataToView() {

            float activeMinValue = propertyBounds.getCurrentMin();
            float activeMaxValue = propertyBounds.getCurrentMax();
            float minValue = propertyBounds.getAbsMin();
            float maxValue = propertyBounds.getAbsMax();
            float step = propertyBounds.getStep();
            int fractionDigits = propertyBounds.getDecimals();

            LogUtils.logMessage(" BaseFyiPropertyAdapter.applyDataToView(" + property.getCode() + " min=" + minValue + "; max=" + maxValue + "; step=" + step + "; fractionDigits=" + fractionDigits);
            LogUtils.logMessage("     activeMin=" + activeMinValue + "; activeMax=" + activeMaxValue);

            float actualMinValue = activeMinValue;
            // Stored current values outside the captured bounds are clamped before they reach the
            // seek bar. For example, currentMin -5 with min 0 becomes 0, and currentMax 120 with
            // max 100 becomes 100.
            if (activeMinValue < min) {
                LogUtils.logFailure("   activeMin fixed from " + activeMinValue + " to " + min);
                actualMinValue = min;
            }

            float actualMaxValue = activeMaxValue;
            if (activeMaxValue > max) {
                LogUtils.logFailure("  activeMax fixed from " + activeMaxValue + " to " + max);
                actualMaxValue = max;
            }
            rangeHolder.setMinValue(actualMinValue);
            rangeHolder.setMaxValue(actualMaxValue);
            // Labels are refreshed after both thumbs move, so the text matches the new selection.
            rangeHolder.refreshLabels();
        }

        public void scrapeDataFromView() {
            float from = rangeHolder.getMinValue();
            float to = rangeHolder.getMaxValue();

            LogUtils.logMessage(" BaseFyiPropertyAdapter.scrapeDataFromView(" + property.getCode() + ") from=" + from + "; to=" + to);
            propertyBounds.setCurrentMin(from);
            propertyBounds.setCurrentMax(to);
        }
    }

    /**
     * Receives the moved seek bar and the selected thumb's value already formatted for display.
     */
    private interface RangeChangeListener {
        void onRangeChanged(RangeSeekBar<Float> rangeSeekBar, String value);
    }

    /**
     * Wraps a float range seek bar and its two value labels. The labels are formatted with the
     * property's decimal count, and the label of the thumb being dragged is highlighted.
     */
    private static class RangeSeekHolder {
        private final RangeSeekBarFloat seekBar;
        private TextView leftValueView;
        private TextView rightValueView;

        /**
         * Formats in the default locale. setRange fixes both the minimum and maximum fraction
         * digits.
         */
        private final NumberFormat numberFormat = NumberFormat.getInstance();

        private final int primaryColor;
        private final int secondaryColor;

        public RangeSeekHolder(View item, final RangeChangeListener listener) {
            seekBar = (RangeSeekBarFloat) item.findViewById(AppResources.ViewIds.range_seek);
            leftValueView = (TextView) item.findViewById(AppResources.ViewIds.left_value);
            rightValueView = (TextView) item.findViewById(AppResources.ViewIds.right_value);

            // Primary
            primaryColor = ViewUtils.getColor(rightValueView, AppResources.ColorIds.primary_text);
            secondaryColor = ViewUtils.getColor(rightValueView, AppResources.ColorIds.secondary_text);

            seekBar.setDragEnabled(true);

            // On each change the labels are redrawn. The dragged thumb's label turns to the
            // primary color: the left label when getSelectedThumb is true, the right when false.
            // With no thumb selected, both labels go back to the secondary color with no
            // background. The selected thumb's formatted value is then passed on.
            seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Float>() {
                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBar<Float> rangeSeekBar, Float minValue, Float maxValue) {
                    refreshLabels();

                    Boolean thumb = rangeSeekBar.getSelectedThumb();
                    if (thumb != null) {
                        (thumb ? leftValueView : rightValueView).setTextColor(primaryColor);
                    } else {
                        resetLabel(leftValueView);
                        resetLabel(rightValueView);
                    }

                    Float value = rangeSeekBar.getSelectedThumbValue();

                    String userValue = formatValue(value);
                    listener.onRangeChanged(rangeSeekBar, userValue);
                }

                protected void resetLabel(TextView view) {
                    //noinspection deprecation
                    view.setBackgroundDrawable(null);
                    view.setTextColor(secondaryColor);
                }
            });
        }


        public float getMinValue() {
            return this.seekBar.getSelectedMinValue();
        }

        public float getMaxValue() {
            return this.seekBar.getSelectedMaxValue();
        }

        public void setMinValue(float value) {
            this.seekBar.setSelectedMinValue(value);
        }

        public void setMaxValue(float value) {
            this.seekBar.setSelectedMaxValue(value);
        }

        public void refreshLabels() {
            Float minValue = seekBar.getSelectedMinValue();
            leftValueView.setText(formatValue(minValue));

            Float maxValue = seekBar.getSelectedMaxValue();
            rightValueView.setText(formatValue(maxValue));
        }

        /**
         * A null value yields null text instead of throwing.
         */
        private String formatValue(Float minValue) {
            return minValue == null ? null : numberFormat.format(minValue);
        }

        /**
         * The fraction digits are fixed to the property's decimals. For example, with 2 decimals
         * the value 1.5 shows as 1.50 in a US locale.
         */
        public void setRange(float min, float max, float step, int fractionDigits) {
            this.seekBar.setRange(min, max, step);

            numberFormat.setMinimumFractionDigits(fractionDigits);
            numberFormat.setMaximumFractionDigits(fractionDigits);
        }
    }


    /**
     * These helpers build log text only.
     */
    private static String configurationToString(FyiConfiguration config) {
        return "FYIConfiguration[enabled=" + config.getEnabled() + ", type=" + typeToString(config.getType()) + "]";
    }

    private static String boundsToString(PropertyBounds bound) {
        return "FYIPropertyBounds[encode=" + bound.getEncoded() + "]";
    }

    private static String typeToString(InternedKey type) {
        return "FYIType[name=" + type.getName() + ", code=" + type.getCode() + "]";
    }

    private static String propertyTypeToString(PropertyType key) {
        return "FYIPropertyType[name=" + key.getName() + ", code=" + key.getCode() + "]";
    }

    public void refreshPushState() {
        // Reads the current availability from GcmRegistrationService and applies it.
        applyPushState(GcmRegistrationService.getStatus());
    }

    public void applyPushState(GcmAvailability status) {
        boolean gcmAvailable = status.isAvailable();
        // Checked only when push is available and the persisted settings exist with push enabled.
        // In every other case it is unchecked.
        if (gcmAvailable) {
            PersistentSettings pSettings = UserPersistentStorage.getPersistentSettings();
            if (pSettings != null && pSettings.isPushEnabled()) {
                pushSwitch.setChecked(true);
            } else {
                pushSwitch.setChecked(false);
            }
        } else {
            pushSwitch.setChecked(false);
        }
        // Disabled when push is unavailable. The row click handler checks this before toggling.
        pushSwitch.setEnabled(gcmAvailable);
        // Listeners are set again on each call; each set replaces the previous one.
        pushSwitch.setOnClickListener(onSettingClickListener);
        pushRow.setOnClickListener(onSwitchRowClickListener);
        applyUnavailableState(status);
    }

    private void applyUnavailableState(GcmAvailability status) {
        boolean gcmAvailable = status.isAvailable();
        int invisibility = gcmAvailable ? View.GONE : View.VISIBLE;
        // The reason text needs push to be unavailable and the presenter's show-reason flag to be
        // on. The other two notices need only the first condition.
        int reasonInvisibility = gcmAvailable || !presenter.isShowReason() ? View.GONE : View.VISIBLE;

        unavailableText.setVisibility(invisibility);
        unavailableQuestionText.setVisibility(invisibility);
        unavailableReasonText.setVisibility(reasonInvisibility);
        unavailableReasonText.setText(status.getMessage());

        unavailableQuestionText.setOnTouchListener(onTouchListener);
        unavailableQuestionText.setOnClickListener(onLearnMoreClickListener);
        unavailableReasonText.setOnClickListener(onLearnMoreClickListener);
    }

    /**
     * A direct click has already toggled the switch, so only the new state is persisted.
     */
    private final View.OnClickListener onSettingClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            saveSwitchState();
        }
    };

    /**
     * A click on the row outside the switch toggles it by hand, and only while it is enabled.
     */
    private final View.OnClickListener onSwitchRowClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (pushSwitch.isEnabled()) {
                pushSwitch.setChecked(!pushSwitch.isChecked());
                saveSwitchState();
            }
        }
    };

    /**
     * Persists the switch state when settings exist and flags a push change on the restored data,
     * if any.
     */
    private void saveSwitchState() {
        PersistentSettings persistentSettings = UserPersistentStorage.getPersistentSettings();
        if (persistentSettings != null) {
            persistentSettings.setPushEnabled(pushSwitch.isChecked());
        }
        if (config != null) {
            config.markPushChanged();
        }
    }

    private static sso.SsoAction parseServiceLogin(String uri) {
        // The value has the form service|id1,id2. The split limit of 2 keeps any later '|' inside
        // the id list.
        String[] elements = uri.split("\\|", 2);
        String service = elements[0];
        Map<String, String> serviceIds = parseServiceIds(elements);

        return new sso.SsoAction(service, "AM.LOGIN", true, serviceIds);
    }

    /**
     * For example, "svc|a,b" gives serviceID1=a and serviceID2=b. A value without '|' gives a null
     * map. "svc|" gives serviceID1 mapped to an empty string, because splitting an empty string
     * yields one empty element.
     */
    private static Map<String, String> parseServiceIds(String[] elements) {
        String[] ids = elements.length > 1 ? elements[1].split(",") : null;
        Map<String, String> serviceIds = ids != null && ids.length > 0 ? new HashMap<String, String>() : null;
        if (serviceIds != null) {
            int index = 1;
            for (String serviceId : ids) {
                serviceIds.put("serviceID" + index, serviceId);
                index++;
            }
        }
        return serviceIds;
    }

    private final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            // Applies an accent highlight for each touch event and reports the event as consumed.
            ViewUtils.applyTouchHighlight(v, event, ViewUtils.getColor(v, AppResources.ColorIds.colorAccent));
            return true;
        }
    };
    private final View.OnClickListener onLearnMoreClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Toggles the presenter's show-reason flag and reloads the message from the current
            // status. The reason text is shown only when push is unavailable and the flag is now
            // on.
            boolean pushOn = !presenter.isShowReason();
            presenter.setShowReason(pushOn);
            GcmAvailability status = GcmRegistrationService.getStatus();
            unavailableReasonText.setText(status.getMessage());
            if (!status.isAvailable() && pushOn) {
                unavailableReasonText.setVisibility(View.VISIBLE);
            } else {
                unavailableReasonText.setVisibility(View.GONE);
            }
        }
    };

}
