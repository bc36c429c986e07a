/*
 * Static helpers for study charts: picking a chart period among those a study offers, turning
 * period and bar-size codes into display text, and building the dialog that asks the user to
 * subscribe to a study. choosePeriod and selectPartialPeriod share preference state, a
 * period-changer flag that records whether the last pick was a full or a partial period.
 * choosePeriod reads that flag to restore the default full period after a partial one was picked.
 */
package atws.shared.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import app.LogUtils;
import app.ObjectVector;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.sso.SsoAuthenticator;
import atws.shared.util.ViewUtils;
import chart.LongBounds;
import contract.SecType;
import sso.SsoAction;

public class StudyChartHelper extends LongBounds {
    /**
     * Holds the last fallback period handed out by selectPartialPeriod.
     */
    private static String lastPeriod = "1m";

    /**
     * Returns a period for a full chart. After a partial pick the stored default full period is
     * restored without looking at the list. Otherwise the saved chart period is returned when the
     * study offers it and becomes the new default full period; if the study offers periods but not
     * that one, the default full period is returned unchecked; a null or empty list gives null.
     * Either way the changer flag ends as full.
     */
    public static String choosePeriod(ObjectVector studyPeriods) {
        String selectedPeriod;

        if (LogUtils.isSame(AppPreferences.instance.getChartPeriodChanger(), "PARTIAL_PERIOD_CHANGER")) {
            selectedPeriod = AppPreferences.instance.getDefaultFullChartPeriod();
            AppPreferences.instance.setChartPeriod(selectedPeriod);
            AppPreferences.instance.setChartPeriodChanger("FULL_PERIOD_CHANGER");
            return selectedPeriod;
        }

        String selectedChartPeriod = AppPreferences.instance.getChartPeriod();
        int size = !LogUtils.isEmptyVector(studyPeriods) ? studyPeriods.size() : 0;
        AppPreferences.instance.setChartPeriodChanger("FULL_PERIOD_CHANGER");
        for (int i = 0; i < size; i++) {
            if (LogUtils.isSame(studyPeriods.get(i), selectedChartPeriod)) {
                AppPreferences.instance.setDefaultFullChartPeriod(selectedChartPeriod);
                return selectedChartPeriod;
            }
        }
        if (size > 0) {
            return AppPreferences.instance.getDefaultFullChartPeriod();
        }

        return null;
    }


    /**
     * Returns the saved chart period when the study offers it, otherwise the last offered period,
     * also kept in lastPeriod; null when none is offered. Unlike choosePeriod the vector must not
     * be null, since size is read directly. The changer becomes partial, except that a
     * subscription changer stays when the saved period matched.
     */
    public static String selectPartialPeriod(ObjectVector studyPeriods) {
        String selectedPeriod = AppPreferences.instance.getChartPeriod();
        int size = studyPeriods.size();
        for (int i = 0; i < size; i++) {
            if (LogUtils.isSame(studyPeriods.get(i), selectedPeriod)) {
                if (!LogUtils.isSame(AppPreferences.instance.getChartPeriodChanger(), "SUBSCRIPTION_CHANGER")) {
                    AppPreferences.instance.setChartPeriodChanger("PARTIAL_PERIOD_CHANGER");
                }
                return selectedPeriod;
            }

        }
        if (size > 0) {
            AppPreferences.instance.setChartPeriodChanger("PARTIAL_PERIOD_CHANGER");
            lastPeriod = (String) studyPeriods.lastElement();
            return lastPeriod;
        } else {
            return null;
        }
    }

    /**
     * Looks the code up as a bar size first, then as a chart period; an unknown code is logged and
     * returned as given.
     */
    public static String translatePeriod(String value) {
        ChartSettingsDialog.BarSizeItem barSizeValue = ChartSettingsDialog.BarSizeItem.find(value);
        if (barSizeValue != null) {
            value = barSizeValue.getDisplayText();
        } else {
            ChartSettingsDialog.ChartPeriodItem chartPeriodValue = ChartSettingsDialog.ChartPeriodItem.find(value);
            if (chartPeriodValue != null) {
                value = chartPeriodValue.getDisplayText();
            } else {
                LogUtils.logFailure("no translation for BarSize/ChartPeriod[" + value + "]");
            }
        }
        return value;
    }

    /**
     * Only the Forex trading segment consults the FX precision preference; any other segment, null
     * included, gets FALSE.
     */
    public static Boolean isSubscriptionChanger(String tradingSegment) {
        return SecType.FOREX.getCode().equals(tradingSegment) ? AppPreferences.instance.isShowFxPrecision() : Boolean.FALSE;
    }

    /**
     * Builds the subscription prompt from the study name and service ids in args; returns null
     * with a log entry when args is null.
     */
    public static Dialog createStudyDialog(final Bundle args, final Activity activity) {
        if (args == null) {
            LogUtils.logFailure("failed to open Subscription Dialog for studies since no arguments provided.");
            return null;
        }

        AlertDialog.Builder builder = ViewUtils.alertBuilder(activity);

        final String studyName = args.getString("atws.study.name");
        builder.setCancelable(true).setMessage(ResourceLookup.getFormattedString(AppResources.StringRes.SUBSCRIPTION_TO_STUDY_IS_REQUIRED, studyName));
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            // Both buttons share this listener, and only OK starts the account-management
            // SsoAction, keeping its action, service and web access but using the service ids
            // parsed from args. Every path, cancel included, removes managed dialog 86 from the
            // activity so a later show creates it again.
            @Override public void onClick(final DialogInterface dialog, int which) {
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    String serviceIds = args.getString("atws.study.service_ids");
                    LogUtils.logValue(String.format("subscribe for study='%s', serviceIDs='%s'", studyName, serviceIds), true);
                    SsoAction action = SsoAction.accountManagement;
                    action = new SsoAction(action.getAction(), action.getService(), action.getWebAccess(), SsoAction.parseServiceIds(serviceIds));
                    SsoAuthenticator.runSsoAction(action, true);
                }
                activity.removeDialog(86);
            }
        };
        builder.setPositiveButton(ResourceLookup.getString(AppResources.StringRes.OK), clickListener);
        builder.setNegativeButton(ResourceLookup.getString(AppResources.StringRes.CANCEL), clickListener);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override public void onCancel(DialogInterface dialog) {
                activity.removeDialog(86);
            }
        });
        return builder.create();
    }

}
