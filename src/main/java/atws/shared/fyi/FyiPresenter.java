package atws.shared.fyi;

import atws.shared.fyi.FyiSettingsSubscriptionLogic.FyiConfigurationData;

/**
 * Logic of the FYI settings screen: holds the configuration and saves it to the server.
 */
public interface FyiPresenter {

    FyiConfigurationData getConfigData();

    void save();
}
