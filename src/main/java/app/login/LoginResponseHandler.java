/*
 * Turns the server's answer to a login into LoginController calls. handleResponse calls
 * onConnected first. It then picks one outcome. An OK reply is passed to handleAuthRequest as a
 * LoginDetails view over the message. A competition reply shows its text. A reply with a redirect
 * peer redirects. Any other reply becomes a ResponseCode, or a plain ErrorReason when no usable
 * code is present.
 */
package app.login;

import app.allocation.AllocationDataHolder;
import app.LogUtils;
import app.handlers.CommandListener;
import messages.MessageProxy;
import messages.core.FixTags;
import pricing.ErrorReason;
import pricing.ResponseCode;

public class LoginResponseHandler implements CommandListener {
    /**
     * Receives every outcome; it is set once in the constructor.
     */
    private final LoginController controller;

    public LoginResponseHandler(LoginController controller) {
        this.controller = controller;
    }

    @Override
    public void handleResponse(final MessageProxy message) {
        // Runs before the reply is inspected, so failures and redirects also count as a made
        // connection.
        controller.onConnected();
        if (FixTags.isOk.getValue(message.getFields())) {              //if this is an Ok command for authentication
             // The anonymous LoginDetails copies nothing: each getter reads the message fields
             // again when it is called, and getDetails builds a new AllocationDataHolder on every
             // call. Adding a detail means adding a getter here that reads its FixTags field.
             controller.handleAuthRequest(new LoginDetails() {

                @Override
                public AllocationDataHolder getDetails() {
                    return new AllocationDataHolder(message);
                 }

                @Override
                public String getAccountAlias() {
                    return FixTags.accountAlias.getValue(message.getFields());
                }

                @Override
                public int getHeartbeatInterval() {
                     return  FixTags.heartbeatInterval.getValue(message.getFields());
                 }

                @Override
                public int getHeartbeatTimeout() {
                     return FixTags.heartbeatTimeout.getValue(message.getFields());
                 }

                @Override
                public boolean isReconnect() {
                     return FixTags.reconnect.getValue(message.getFields());
                 }

                @Override
                public String getFarmName() {
                    return FixTags.farmName.get(message.getFields());
                }

                @Override
                public String getWatermark() {
                    return FixTags.watermark.getValue(message.getFields());
                }

                @Override
                public String getAvailableChartPeriods() {
                    return FixTags.availableChartPeriods.getValue(message.getFields());
                }

                @Override
                public String getPredefinedContracts() {
                    return FixTags.predefinedContracts.getValue(message.getFields());
                }

                @Override
                public String getUpgradeMessage() {
                     return FixTags.upgradeMessage.getValue(message.getFields());
                }

                @Override
                public String getUpgradeType() {
                     return FixTags.upgradeType.getValue(message.getFields());
                }

                @Override
                public String getUpgradeUrl() {
                     return FixTags.upgradeUrl.getValue(message.getFields());
                }

                @Override
                public String getWhiteLabeledImageIcon() {
                     return FixTags.whiteLabeledImageIcon.getValue(message.getFields());
                }

                @Override
                public String getWhiteLabeledShortName() {
                     return FixTags.whiteLabeledShortName.getValue(message.getFields());
                }

                @Override
                public Integer getReadOnlyAccessState() {
                     return FixTags.readOnlyAccessState.get(message.getFields());
                }

                @Override
                public String getSsoBaseUrl() {
                     return FixTags.ssoBaseUrl.get(message.getFields());
                }                

                @Override
                public String getAccount() {
                    return FixTags.account.get(message.getFields());
                }

                @Override
                public String getStorageVendorType() {
                    return FixTags.storageVendorType.get(message.getFields());
                }

                @Override
                public String getStorageVendorAccessKey() {
                    return FixTags.storageVendorAccessKey.get(message.getFields());
                }

                @Override
                public String getStorageVendorServer() {
                    return FixTags.storageVendorServer.get(message.getFields());
                }

                @Override
                public String getNseLinks() {
                    return FixTags.nseLinks.getValue(message.getFields());
                }

                @Override
                public String getPushServerId() {
                    return FixTags.pushServerId.get(message.getFields());
                }

                @Override
                public String getUserAccountTypes() {
                    return FixTags.userAccountTypes.getValue(message.getFields());
                }

                @Override
                public String getPaperUserName() {
                    return FixTags.paperUserName.getValue(message.getFields());
                }

                @Override
                public String getUserNameFromAlias() {
                    return FixTags.userNameFromAlias.getValue(message.getFields());
                }

                @Override
                public String getServerBuildRev() {
                    return FixTags.serverBuildRev.get(message.getFields());
                }

                @Override
                public String getPermissionTimestamp() {
                    return FixTags.permissionTimestamp.getValue(message.getFields());
                }
            });
        } else if (FixTags.competition.getValue(message.getFields())) {
            String text = FixTags.text.getValue(message.getFields());
            controller.showMessage(text);
        } else {
            // A redirect peer takes priority over any error code in the same reply.
            String peer = FixTags.redirectPeer.get(message.getFields());
            if (LogUtils.isNotEmpty(peer)) {
                //we have a response to use a different host
                controller.redirect(peer);
            } else if (!FixTags.isOk.getValue(message.getFields())) {
                String url = FixTags.url.get(message.getFields());
                Integer errorCode = FixTags.errorCode.get(message.getFields());
                // A known code goes to handleResponseCode, with the URL as its message when one is
                // present. A code that fromCode does not know is logged, and errorCode is set to
                // null so that it falls through to the text path below.
                if (errorCode != null) {
                    ResponseCode code = ResponseCode.fromCode(errorCode);
                    if (code != null && LogUtils.isNotEmpty(url)) {
                        code = ResponseCode.withMessage(code, url);
                    }
                    if (code != null) {
                        controller.handleResponseCode(code);
                    } else {
                        LogUtils.logVerbose("can't recognize failure response [" + message + "]");
                        errorCode = null;
                    }
                }
                // Reached when the reply has no error code or an unrecognised one; the server text
                // is wrapped in an ErrorReason for handleError.
                if (errorCode == null) {
                    String failText = FixTags.text.getValue(message.getFields());
                    LogUtils.logFailure("login fail: errorCode=" + errorCode + "; failText=" + failText);
                    controller.handleError(new ErrorReason(failText));
                }                
            } else {
                LogUtils.logVerbose("can't recognize response [" + message + "]");
            }
        }

    }
}
