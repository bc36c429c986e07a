package atws.push;

import atws.shared.persistent.AppPreferences;

import pricing.TradingControl;

/**
 * Whether the push (RaltaRa) service and its settings are offered.
 */
public class RaltaRaSupport {

    /** Outside release builds always; in a release build once the service has been enabled. */
    public static boolean isRaltaRaAllowed() {
        return !TradingControl.isReleaseBuild() || AppPreferences.instance.isEnableRaltaRa();
    }
}
