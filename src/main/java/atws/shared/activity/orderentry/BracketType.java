/*
 * Lists the bracket choices, each with a fixed label key and a description string looked up from
 * resources when the enum first loads, so resource lookup must already work by then.
 */
package atws.shared.activity.orderentry;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;

public enum BracketType {
    NONE("none", AppResources.Strings.NONE),
    PROFIT_TAKER("profit_taker", AppResources.Strings.PROFIT_TAKER),
    STOP_LOSS("stop_loss", AppResources.Strings.STOP_LOSS),
    BRACKET("bracket", AppResources.Strings.BRACKET);

    private String label;
    private String description;

    BracketType(String label, int description) {
        this.label = label;
        this.description = ResourceLookup.getString(description);
    }
}
