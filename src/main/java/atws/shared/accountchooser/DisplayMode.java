/*
 * Modes of the account chooser. By default a mode shows group headers, is not an order-placing
 * context and hides sub-accounts; each constant overrides only what differs. For example, the
 * secondary chooser shows group headers and sub-accounts and is an order-placing context.
 */
package atws.shared.accountchooser;

public enum DisplayMode {
    PRIMARY_CHOOSER {
        @Override
        public boolean showsGroupHeaders() {
            return false;
        }
    },
    PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT {
        @Override
        public boolean isOrderPlaceContext() {
            return true;
        }
    },
    SECONDARY_CHOOSER_WITH_SUB_ACCOUNTS {
        @Override
        public boolean showsSubAccounts() {
            return true;
        }

        @Override
        public boolean isOrderPlaceContext() {
            return true;
        }
    },
    ;
    public boolean showsGroupHeaders() {
        return true;
    }

    public boolean isOrderPlaceContext() {
        return false;
    }

    public boolean showsSubAccounts() {
        return false;
    }
}
