/*
 * Feature-intro dialog about technical indicators. It sets its title, message and an OK button
 * with no listener, and shows itself as soon as it is constructed.
 */
package atws.shared.chart;

import android.app.Activity;

import atws.shared.AppResources.StringRes;
import atws.shared.dialog.FeatureIntroDialog;
import atws.shared.lang.ResourceLookup;

public class ChartStudiesDialog extends FeatureIntroDialog {

    public ChartStudiesDialog(Activity activity) {
        super(activity, 67, false, false, ResourceLookup.getString(StringRes.CHART_TECHNICAL_INDICATORS));
        setMessage(ResourceLookup.getStringWithArg(StringRes.CHART_STUDIES_INVITE_MSG, "${mobileTws}"));
        setPositiveButton(ResourceLookup.getString(StringRes.OK), null);
        showWithOkColor();
    }
}
