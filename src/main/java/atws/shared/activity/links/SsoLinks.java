/*
 * Requests the "SSO" link group from OcraHandler once. A reply is logged in shortened form, and
 * the "SSO" list, or null when the reply map is null, is passed to SsoAction.remapAll. Errors are
 * only logged, so earlier mappings are left untouched.
 */
package atws.shared.activity.links;

import app.LogUtils;
import app.StringUtils;

import atws.shared.util.ViewUtils;

import app.subscription.ContactLink;
import app.subscription.SubscriptionListener;

import java.util.List;
import java.util.Map;

import pricing.OcraHandler;
import sso.SsoAction;

public class SsoLinks {
    public static void loadSsoLinks() {
        OcraHandler.getInstance().requestLinks("SSO", new SubscriptionListener() {
            public void onUpdate(Map<String, List<ContactLink>> data) {
                String linksString = !LogUtils.isEmpty(data) ? data.toString() : null;
                String msg = StringUtils.concat("requestSsoLinks.OK: ", LogUtils.isNotEmpty(linksString) ?
                        ViewUtils.shorten(linksString) : linksString);
                LogUtils.logMessage(msg);
                // Runs on the callback's thread; no UI thread hop is made here.
                SsoAction.remapAll(data != null ? data.get("SSO") : null);
            }

            public void onError(String errMsg) {
                LogUtils.logVerbose("requestSsoLinks.failed: " + errMsg);
            }
        });
    }
}
