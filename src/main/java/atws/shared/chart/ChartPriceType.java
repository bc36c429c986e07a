/*
 * Price kinds a trader line can represent, each holding a display label looked up once from string
 * resources when the enum is first loaded.
 */
package atws.shared.chart;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;

public enum ChartPriceType {
    limit(AppResources.StringRes.LIMIT),
    stop(AppResources.StringRes.STOP),
    trigger(AppResources.StringRes.TRIGGER_PRICE),
    priceCap(AppResources.StringRes.CAP),
    ;

    private final String label;

    public String getLabel() {
        return label;
    }

    ChartPriceType(int labelId) {
        label = ResourceLookup.getString(labelId);
    }
}
