/*
 * Sends a "pi" request only while the read-only state is enabled, user settings exist, and the
 * current account from getExtraInfo is non-empty and differs from the account saved in the
 * settings. The response handler saves that account and its option permission, so later calls for
 * the same account send nothing. The account is saved only once a response arrives, so a call made
 * while a request is pending sends another request.
 */
package app.login;

import app.LogUtils;

import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;

import pricing.TradingControl;

import app.handlers.AbstractFixHandler;

import messages.Message2;
import messages.MessageProxy;
import messages.core.FixTags;

/**
 * Requests permission info for the current account from the server.
 */
public class PermissionInfoRequest extends Message2 {

    private static TradingControl getMainApp() {
        return TradingControl.getInstance();
    }

    public PermissionInfoRequest() {
        super("pi");
        assignId();
    }

    public static void requestPermissionInfo() {
        if (getMainApp().getReadOnlyState().isEnabled()) {
            PersistentSettings settings = UserPersistentStorage.getSettings();
            if (settings == null) {
                return;
            }
            String currentPermissionAcount = getMainApp().getExtraInfo();
            String persistedPermissionAccount = settings.getPermissionAccount();
            if (LogUtils.isNotEmpty(currentPermissionAcount) && !LogUtils.equalsSafe(currentPermissionAcount, persistedPermissionAccount)) {
                PermissionInfoRequest cmd = new PermissionInfoRequest();
                getMainApp().submitRequest(cmd, new PermissionInfoHandler());
            }
        }
    }

    private static class PermissionInfoHandler extends AbstractFixHandler {

        @Override
        protected void handleMessage(MessageProxy response) {
            try {
                Boolean optionPermission = FixTags.hasOptionPermission.parse(response.getFields());
                optionPermission = optionPermission != null ? optionPermission : true;  // absence means permission
                PersistentSettings settings = UserPersistentStorage.getSettings();
                if (settings != null) {
                    // The account saved is the one that is current when the response arrives, not
                    // when the request was sent.
                    settings.setPermissionAccount(getMainApp().getExtraInfo());
                    settings.setPermissionEnabled(optionPermission);
                }
            } catch (Exception e) {
                // Any parse or storage failure is logged through handleText, together with the
                // response text.
                handleText("cannot handle server response: " + response.toString());
            }

        }

        @Override
        protected void handleText(String text) {
            LogUtils.logMessage("PermissionInfoCommand fail: " + text);
        }
    }
}
