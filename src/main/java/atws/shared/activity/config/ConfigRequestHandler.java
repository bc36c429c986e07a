/*
 * Applies the reply to a capability-config request to stored app preferences. A successful reply
 * is wrapped as a CapabilityChange, and a failure text becomes a null change. Each is then passed
 * through one apply step per setting. Each step only acts on keys that the original
 * SessionSettings carried. The subclass supplies the Activity that decides which thread the steps
 * run on, and a hook that runs after they are applied on that thread.
 */
package atws.shared.activity.config;

import android.app.Activity;

import app.LogUtils;

import app.fixmsg.CapabilityChange;
import app.fixmsg.SessionSettings;
import app.handlers.AbstractFixHandler;
import app.handlers.NamedCapability;

import atws.shared.R;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;

import messages.MessageProxy;

public abstract class ConfigRequestHandler extends AbstractFixHandler implements NamedCapability {

    /**
     * The settings that were sent. The apply steps check hasFxp/hasPfxo/hasIpv here to decide
     * whether a reply key is relevant at all.
     */
    private final SessionSettings params;
    private final String requestName;
    private final boolean showError;

    public ConfigRequestHandler(SessionSettings params) {
        this(params, "");
    }

    public ConfigRequestHandler(SessionSettings params, String requestName) {
        this(params, requestName, true);
    }

    public ConfigRequestHandler(SessionSettings params, String requestName, boolean showError) {
        this.params = params;
        this.requestName = requestName;
        this.showError = showError;
    }

    @Override
    protected void handleMessage(MessageProxy msg) {
        deliverResponse(new CapabilityChange(msg));
    }

    @Override
    protected void handleText(String text) {
        // Failure path: logs the text, or " No details" when it is empty, and shows it to the user
        // only if showError is set. An empty text is replaced by the generic
        // DATA_PROCESSING_FAILURE string. It then delivers null so each apply step takes its
        // no-data branch.
        LogUtils.logFailure("Failed to request '" + requestName + "': " + (LogUtils.isNotEmpty(text) ? text : " No details"));
        if (showError) {
            ComponentLocator.showError(!LogUtils.isNotEmpty(text) ? ResourceLookup.getString(R.string.DATA_PROCESSING_FAILURE) : text);
        }
        deliverResponse(null);
    }

    /**
     * With no Activity the changes are applied on the calling thread and onDataApplied is not
     * invoked. With an Activity both run on its UI thread, in that order, so the hook sees the
     * updated preferences.
     */
    private void deliverResponse(final CapabilityChange data) {
        Activity activity = getActivity();
        if (activity == null) {
            applyResponse(data);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applyResponse(data);
                    onDataApplied();
                }
            });
        }
    }

    private void applyResponse(CapabilityChange data) {
        applyFlagA(data);
        applyFxpSetting(data);
        applyPfxoSetting(data);
        applyIpvSetting(data);
    }

    private void applyFlagA(CapabilityChange data) {
        if (!params.isFrozen()) {
        }
    }

    private void applyFxpSetting(CapabilityChange data) {
        if (params.hasFxp()) {
            // A null or fxp-less reply toggles the current preference rather than leaving it. A
            // reply with fxp stores its boolean and refreshes the screen; the toggle branch does
            // not refresh.
            if ((data == null) || !data.getCapabilities().hasFxp()) {
                AppPreferences.instance.setShowFxPrecision(!AppPreferences.instance.isShowFxPrecision());
            } else {
                AppPreferences.instance.setShowFxPrecision(data.getCapabilities().getBoolean("fxp"));
                ComponentLocator.refreshCurrentScreen();
            }
        }
    }

    private void applyPfxoSetting(CapabilityChange data) {
        if (params.hasPfxo()) {
            // Runs only when the request carried pfxo; a null reply flips the stored flag.
            if ((data == null) || !data.getCapabilities().hasPfxo()) {
                AppPreferences.instance.setAllowFxPreciseOrders(!AppPreferences.instance.isAllowFxPreciseOrders());
            } else {
                AppPreferences.instance.setAllowFxPreciseOrders(data.getCapabilities().getBoolean("pfxo"));
            }
        }
    }

    private void applyIpvSetting(CapabilityChange data) {
        // Unlike fxp/pfxo, a null or ipv-less reply leaves the preference untouched. The value "b"
        // sets base-currency display to true, and any other value sets it to false.
        if (params.hasIpv() && (data != null) && data.getCapabilities().hasIpv()) {
            boolean useBlockCurrency = "b".equals(data.getCapabilities().getValue("ipv"));
            AppPreferences.instance.setShowPositionValueInBaseCurrency(useBlockCurrency);
        }
    }

    @Override
    public String getName() {
        return "changeable.capability.config";
    }

    /**
     * May return null, which makes deliverResponse apply the reply inline.
     */
    protected abstract Activity getActivity();

    protected abstract void onDataApplied();
}
