/*
 * Holds the built-in English display text for AppStrings keys in one static PropertyMap, filled
 * when the class first loads. The class is package-private and getTable returns the map itself, so
 * only code in app.i18n can read or change it. Several values are format patterns with %s slots,
 * and some carry the ${mobileTws} placeholder that BrandTokens maps to a brand value.
 */
package app.i18n;

import properties.PropertyMap;

class UiStrings {

    /**
     * Filled only by the static block below; a later put with the same key would replace the
     * earlier text.
     */
    private static final PropertyMap table = new PropertyMap();

    static {
        // Each put pairs an AppStrings key constant with its English text; casing, punctuation and
        // trailing dots are stored exactly as they will be returned.
        table.put(AppStrings.BALANCES, "Balances");
        table.put(AppStrings.CLICK_TO_CREATE_SCANNER, "< Click to create a Scanner >");

        table.put(AppStrings.FUNDS, "Funds");
        table.put(AppStrings.LOADING, "Loading");
        table.put(AppStrings.LOADING_DOTTED, "Loading...");
        table.put(AppStrings.MARGINS, "Margins");
        table.put(AppStrings.MKT_VALUE, "Mkt. Value");
        table.put(AppStrings.SCANNER_NAME, "Scanner name");
        table.put(AppStrings.UNKNOWN, "Unknown");
        table.put(AppStrings.NO_DATA, "No data");
        table.put(AppStrings.ANY_WATERMARK, "<Any>");
        table.put(AppStrings.PRICE, "Price");
        table.put(AppStrings.PRICE_ALERT, "Price Alert");
        table.put(AppStrings.TRADE, "Trade");
        table.put(AppStrings.TRADE_ALERT, "Trade Alert");
        table.put(AppStrings.MARGIN_CUSHION, "Margin Cushion");
        table.put(AppStrings.MARGIN, "Margin");
        table.put(AppStrings.UNKNOWN_CONDITION, "Unknown Condition");
        table.put(AppStrings.TIME_CONDITION, "Time Condition");
        table.put(AppStrings.VOLUME_CONDITION, "Volume Condition");

        // BrandTokens picks one of these two keys by the release-build flag to fill its
        // %TWS_ACCOUNT token, so changing either text changes that token's value for the matching
        // build type.
        table.put(AppStrings.TRADING_ACCOUNT, "trading account");
        table.put(AppStrings.TWS_ACCOUNT, "TWS account");

        table.put(AppStrings.INSTRUMENT, "Instrument");
        table.put(AppStrings.PNL, "P&L");
        table.put(AppStrings.ASSET_CLASS, "Asset Class");
        table.put(AppStrings.DATA_PROCESSING_ERROR, "Failed to process data");
        table.put(AppStrings.SORT_BY, "Sort by");
        table.put(AppStrings.SEARCH_FOR_SYMBOL, "Search for Symbol");

        table.put(AppStrings.HALTED, "halted");

        table.put(AppStrings.COST, "Cost");
        table.put(AppStrings.MV, "MV");
        table.put(AppStrings.UNRL_PNL, "unrl P&L");
        // The %s slot expects one argument, for example the SERVER text below, giving "Connecting
        // to server...".
        table.put(AppStrings.CONNECTING, "Connecting to %s...");
        table.put(AppStrings.SERVER, "server");
        table.put(AppStrings.ATTEMPT, "Attempt %s:");
        table.put(AppStrings.CONNECTING_SECONDS, "(%s\u00a0seconds)");
        // Uses the same non-breaking space and single %s slot as the seconds text above.
        table.put(AppStrings.NEXT_RECONNECT_IN, "connection error, will retry in %s\u00a0seconds...");
        table.put(AppStrings.COMBO_TEXT, "Combo");
        table.put(AppStrings.OPTION_CHAIN_COMBO_BUILDER, "Option Chain & Combo Builder");
        table.put(AppStrings.STRUCTURED_PRODUCT, "Structured Product");
        table.put(AppStrings.COMBO_LEGS, "Combo Legs");
        table.put(AppStrings.STK, "Stk");
        table.put(AppStrings.BUY, "Buy");
        table.put(AppStrings.SELL, "Sell");
        table.put(AppStrings.TOO_MANY_CONTRACTS, "Too many contracts. Select another watchlist.");
        table.put(AppStrings.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED, "Maximum number of pages has been exceeded.");
        table.put(AppStrings.BAR, "Bar");
        table.put(AppStrings.LINE, "Line");
        table.put(AppStrings.CANDLE, "Candle");
        // The escaped quotes make the feature name appear inside double quotes.
        table.put(AppStrings.EXPRESS_LOGIN_TITLE_ACTIVE, "Activate \"Read-Only Access\"");
        table.put(AppStrings.EXPRESS_LOGIN_TITLE_NOT_ACTIVE, "Account Authorization Required");
        // Multi-line bodies join their lines with \n, and a bare "\n" adds a blank line;
        // ${mobileTws} stays in the text as a placeholder for the brand value.
        table.put(AppStrings.EXPRESS_LOGIN_BODY_ACTIVE,
                "With Read-Only Access, ${mobileTws} will not require username/password to view real-time market and position data.\n"
                        + "\n"
                        + "Prior to any trading activity, you will be prompted to complete the full login.\n"
        );
        table.put(AppStrings.EXPRESS_LOGIN_BODY_NOT_ACTIVE,
                "Before activating Read-Only Access on this device, your account must be authorized for the feature.\n"
                        + "\n"
                        + "Please log in to the Account Management website Trade Configuration page to authorize this account for Read-Only Access.\n"
        );
        // Ends without a trailing newline, unlike the two bodies above it.
        table.put(AppStrings.EXPRESS_LOGIN_BODY_NOT_ACTIVE_AD,
                "Want ${mobileTws} Read-Only Access?\n"
                        + "\n"
                        + "With Read-Only Access, you skip the username/password step for viewing quotes & positions. Prior to trading, you are prompted for full authentication.\n"
                        + "\n" +
                        "Authorize your account for Read-Only Access on the Account Management website."
        );

        table.put(AppStrings.NO_THANKS, "No Thanks");
        table.put(AppStrings.LAUNCH_ACCOUNT_MANAGEMENT, "Launch Account Management");
        table.put(AppStrings.ACTIVATE, "Activate");

        table.put(AppStrings.TRADING_LOGIN, "Trading Login");
        table.put(AppStrings.EXPRESS_LOGIN_ACTIVE, "Read-Only Access active");
        table.put(AppStrings.ACTIVATING_EXPRESS_LOGIN, "Activating Read-Only Access");
        table.put(AppStrings.EXPRESS_LOGIN_FAILED, "Read-Only Access failed");
        table.put(AppStrings.CONNECTION_LOST, "Connection lost. Please relogin.");
        table.put(AppStrings.DISCONNECTED_BY_CONCURRENT, "Another session with the same user name has disconnected your session.");
        table.put(AppStrings.INVALID_QUANTITY, "Invalid Quantity.");
        table.put(AppStrings.OR, "OR");
        table.put(AppStrings.AND, "AND");
        table.put(AppStrings.ANY, "ANY");
        table.put(AppStrings.DEFAULT, "Default");

        table.put(AppStrings.DOUBLE_BID_ASK, "Double Bid/Ask");
        table.put(AppStrings.LAST, "Last");
        table.put(AppStrings.DOUBLE_LAST, "Double Last");
        table.put(AppStrings.BID_ASK, "Bid/Ask");
        table.put(AppStrings.LAST_OR_BID_ASK, "Last or Bid/Ask");
        table.put(AppStrings.MID_POINT, "Mid-point");
        table.put(AppStrings.INCORRECT_SECURITY_CODE, "Incorrect security code");
        table.put(AppStrings.SECURE_CODE_CARD_HAS_EXPIRED, "secure code card has expired");
        table.put(AppStrings.CONNECTION_ERROR_MSG, "Unable to communicate with server. Please verify that you have internet access and try again.");
        table.put(AppStrings.NO_COVERAGE_MSG, "Unable to communicate with server. Out of coverage.");
        table.put(AppStrings.CALL, "Call");
        table.put(AppStrings.PUT, "Put");
        // These data-state labels are stored in upper case, unlike most other texts.
        table.put(AppStrings.REALTIME, "REALTIME");
        table.put(AppStrings.DELAYED, "DELAYED");
        table.put(AppStrings.FAUX_DATA, "FAUX DATA");
        table.put(AppStrings.FROZEN, "FROZEN");
        table.put(AppStrings.FAILED_BY_TIMEOUT, "Failed by timeout");

        // Lower-case counterparts of the BUY and SELL texts above.
        table.put(AppStrings.BUY_PREFIX, "buy");
        table.put(AppStrings.SELL_PREFIX, "sell");

        // One %s slot; an argument of 3 gives "Cancel 3 order(s) at price".
        table.put(AppStrings.CANCEL_ORDER_AT_PRICE, "Cancel %s order(s) at price");

        // Three sentences kept in one value, each on its own line through \n.
        table.put(AppStrings.INVALID_USR_OR_PWD, "Invalid username or password.\n" +
                "Please check the \"Caps Lock\" key; usernames must be lower case, and passwords are case sensitive.\n" +
                "Please note that login is possible beginning the day after account approval."
        );

        table.put(AppStrings.AUTH_ERROR, "Authentication error");

        table.put(AppStrings.NSE_USER_REQUIRES_SSL, "NSE user requires SSL connection. Please check 'Use SSL' in customer login");

        table.put(AppStrings.UNREALIZED_P_L, "Unrealized P&L");

        table.put(AppStrings.STOCK, "Stock");
        table.put(AppStrings.FUTURES, "Futures");
        table.put(AppStrings.OPTIONS, "Options");
        table.put(AppStrings.INDEX, "Index");
        table.put(AppStrings.FUTURES_OPTIONS, "Futures Options");
        table.put(AppStrings.WARRANT, "Warrant");
        table.put(AppStrings.FOREX, "Forex");

        table.put(AppStrings.DELTA, "Delta");
        table.put(AppStrings.GAMMA, "Gamma");
        table.put(AppStrings.VEGA, "Vega");
        table.put(AppStrings.THETA, "Theta");
        table.put(AppStrings.RHO, "Rho");

        table.put(AppStrings.DEMO_SYSTEM_TEXT, "Demo System");
        table.put(AppStrings.SIMULATED_TRADING_TEXT, "Simulated Trading");
    }

    /**
     * Returns the live map rather than a copy, so a caller's put changes the text seen by every
     * later lookup.
     */
    static PropertyMap getTable() {
        return table;
    }
}
