/*
 * Read-only view of a successful login reply; it extends the empty AuthRequest marker so the same
 * object can go to the login controller. Each getter returns one reply value, and the interface
 * holds no state of its own.
 */
package app.login;

import app.allocation.AllocationDataHolder;

/**
 * The values of a successful login reply.
 */
public interface LoginDetails extends AuthRequest {

    AllocationDataHolder getDetails();

    String getAccountAlias();

    int getHeartbeatInterval();

    int getHeartbeatTimeout();

    boolean isReconnect();

    String getFarmName();

    String getWatermark();

    String getAvailableChartPeriods();

    String getPredefinedContracts();

    String getUpgradeMessage();

    String getUpgradeType();

    String getUpgradeUrl();

    String getWhiteLabeledImageIcon();

    String getWhiteLabeledShortName();

    /**
     * Boxed, unlike the int heartbeat values, so it may be null; unbox only after a null check.
     */
    Integer getReadOnlyAccessState();

    String getSsoBaseUrl();

    String getAccount();

    String getStorageVendorType();

    String getStorageVendorAccessKey();

    String getStorageVendorServer();

    String getNseLinks();

    String getPushServerId();

    String getUserAccountTypes();

    String getPaperUserName();

    String getUserNameFromAlias();

    String getServerBuildRev();

    String getPermissionTimestamp();
}
