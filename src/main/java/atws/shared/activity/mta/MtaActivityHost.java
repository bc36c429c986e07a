/*
 * Lets MTA code use the hosting screen: show an alert, get the alert holder, find views, dismiss
 * progress, refresh, reach the activity.
 */
package atws.shared.activity.mta;

import android.app.Activity;
import android.view.View;

import alerts.AlertInfo;

/**
 * An activity that displays MTA related panels.
 */
public interface MtaActivityHost {
    void showAlert(AlertInfo alert);

    MtaAlertHolder getAlertHolder();

    <T extends View> T findViewById(int id);

    void dismissProgress();

    void refreshUi();

    Activity getActivity();
}
