package app.core.protocol;

import app.core.message.DeliveryPrefs.DeliveryPrefsResponse;

/**
 * Extended listener that also accepts {@link DeliveryPrefsResponse} callbacks.
 */
public interface ExtendedListener extends BaseListener {
    /**
     * Delivers a delivery preferences response.
     */
    void onEvent(DeliveryPrefsResponse val);
}
