package atws.shared.fyi;

import atws.shared.fyi.FyiSettingsSubscriptionLogic.FyiConfigurationData;
import atws.shared.gcm.GcmAvailability;

/**
 * The FYI settings screen, as its logic sees it.
 */
public interface FyiListView {

    FyiPresenter getPresenter();

    /** Whether the reason why push notifications are unavailable is shown. */
    boolean isShowReason();

    void setShowReason(boolean showReason);

    boolean isConfigured();

    /** The FYI configuration has arrived (or changed). */
    void onConfigReceived(FyiConfigurationData data);

    /** The push service (GCM) availability is known. */
    void onGcmAvailability(GcmAvailability availability);
}
