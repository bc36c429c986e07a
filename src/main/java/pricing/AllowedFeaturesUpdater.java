/*
 * Handles a server update of allowed features: it reads the tag value from the message fields and
 * reparses the TradingControl instance's bits, leaving the mode and ready unchanged.
 */
package pricing;

import app.LogUtils;
import messages.MessageProxy;
import messages.core.FixTags;

public class AllowedFeaturesUpdater {

    public static void onAllowedFeaturesUpdated(MessageProxy msg) {
        String tagValueStr = FixTags.allowedFeaturesTag.extractValue(msg.getFields());
        TradingControl.getInstance().getAllowedFeatures().parseFeatures(tagValueStr);
        LogUtils.logValue("AllowedFeaturesUpdated:" + tagValueStr, true);
    }
}
