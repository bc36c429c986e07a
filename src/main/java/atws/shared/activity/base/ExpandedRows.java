package atws.shared.activity.base;

/**
 * Screens whose table rows expand into detail rows fed by an ExpandedRowSubscription.
 */
public final class ExpandedRows {

    private ExpandedRows() {
    }

    /**
     * A screen the expanded-row subscription binds to and feeds the expander cells of.
     */
    public interface ExpandedRowReceiver extends ExpandedRowSubscription.ExpandedRowReceiver {
    }
}
