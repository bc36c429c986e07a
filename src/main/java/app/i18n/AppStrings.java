/*
 * Maps the app's fixed string keys to display text and substitutes brand tokens in messages. Each
 * key constant is created through registerKey, which returns the key unchanged and appends it to a
 * shared registry; reportMissingKeys later checks that registry against the platform translator.
 * Lookups go to the platform Translator once setPlatform has installed one. Before that, they go
 * to a fallback table that the static block at the end of the class loads. setPlatform drops that
 * table, so after it runs only the translator answers. The token helpers take their replacements
 * from a map fetched from BrandTokens when the class loads.
 */
package app.i18n;

import app.LogUtils;
import app.StringVector;
import atws.shared.AppResources.StringRes;
import atws.shared.lang.ResourceLookup;
import com.connection.util.BaseUtils;
import properties.PropertyMap;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so the translator, the fallback table and the key registry are shared by
 * all callers in the process. None of the methods synchronizes on them.
 */
public class AppStrings {

  /**
   * Null until setPlatform is called. While it is null, translateKey uses g_fallbackBundle and
   * translateKeyFormatted returns null.
   */
  private static Translator g_platformStrings             = null;

  /**
   * Filled by the static block after all key constants exist, and set back to null by setPlatform.
   * It therefore answers only lookups made before a platform translator is installed.
   */
  private static PropertyMap g_fallbackBundle;

  /**
   * Must stay declared above the first registerKey call. Static fields initialize in textual
   * order, so moving it lower would leave it null when the key constants call appendString.
   * Duplicate keys are not filtered out.
   */
  private static final StringVector registeredKeys        = new StringVector();

  /**
   * Replacement text for each token, read by getCustomToken, replaceTokens and expandCustomTokens.
   * It is fetched once, when the class loads.
   */
  private static final HashMap<String, String>       customTokens                     = BrandTokens.getTokens();

  /**
   * Returns its argument unchanged, so each constant's value is the key string itself (OK_TEXT is
   * "Ok", PNL is "PnL"). It also records the key for reportMissingKeys.
   */
  private static String registerKey(String key) {
    registeredKeys.appendString(key);
    return key;
  }

  /**
   * Each constant below is both the lookup key passed to translate and an entry in registeredKeys.
   * A new key added without registerKey would be skipped by reportMissingKeys.
   */
  public final static String BALANCES                  = registerKey("BALANCES");
  public final static String CLICK_TO_CREATE_SCANNER   = registerKey("CLICK_TO_CREATE_SCANNER");
  public final static String FUNDS                     = registerKey("FUNDS");
  public final static String LOADING                   = registerKey("LOADING");
  public final static String LOADING_DOTTED            = registerKey("LOADING_DOTTED");
  public final static String MARGINS                   = registerKey("MARGINS");
  public final static String MKT_VALUE                 = registerKey("MKT_VALUE");
  public final static String SCANNER_NAME              = registerKey("SCANNER_NAME");
  public final static String UNKNOWN                   = registerKey("UNKNOWN");
  public final static String UNKNOWN_ERROR             = registerKey("UNKNOWN_ERROR");
  public final static String NO_DATA                   = registerKey("NO_DATA");

  // Conditions/Watermarks
  public final static String ANY_WATERMARK             = registerKey("ANY_WATERMARK");
  public final static String PRICE                     = registerKey("PRICE");
  public final static String PRICE_ALERT               = registerKey("PRICE_ALERT");
  public final static String TRADE                     = registerKey("TRADE");
  public final static String TRADE_ALERT               = registerKey("TRADE_ALERT");
  public static final String MARGIN_CUSHION            = registerKey("MARGIN_CUSHION");
  public static final String MARGIN                    = registerKey("MARGIN");
  public static final String UNKNOWN_CONDITION         = registerKey("UNKNOWN_CONDITION");
  public static final String TIME_CONDITION            = registerKey("TIME_CONDITION");
  public static final String VOLUME_CONDITION          = registerKey("VOLUME_CONDITION");
  public static final String PERCENT_CHANGE            = registerKey("PERCENT_CHANGE");


  public static final String INSTRUMENT                = registerKey("INSTRUMENT");
  public final static String PNL                       = registerKey("PnL");
  public final static String ASSET_CLASS               = registerKey("ASSET_CLASS");
  public final static String DATA_PROCESSING_ERROR     = registerKey("DATA_PROCESSING_ERROR");
  public static final String SORT_BY                   = registerKey("SORT_BY");
  public static final String SEARCH_FOR_SYMBOL         = registerKey("SEARCH_FOR_SYMBOL");
  public static final String HALTED                    = registerKey("HALTED");

  public static final String COST = registerKey("COST");
  public static final String MV = registerKey("MV");
  public static final String UNRL_PNL = registerKey("UNRL_PNL");

  public static final String CONNECTING = registerKey("CONNECTING");
  public static final String SERVER = registerKey("SERVER");
  public static final String ATTEMPT = registerKey("ATTEMPT");
  public static final String CONNECTING_SECONDS = registerKey("CONNECTING_SECONDS");
  public static final String NEXT_RECONNECT_IN = registerKey("NEXT_RECONNECT_IN");

  public static final String TRADING_ACCOUNT = registerKey("TRADING_ACCOUNT");
  public static final String TWS_ACCOUNT = registerKey("TWS_ACCOUNT");

  //Combo
  public static final String COMBO_TEXT                    = registerKey("Combo");
  public static final String OPTION_CHAIN_COMBO_BUILDER    = registerKey("Option_Chain_Combo_Builder");
  public static final String STRUCTURED_PRODUCT            = registerKey("Structured_Product");
  public static final String COMBO_LEGS                    = registerKey("COMBO_LEGS");

  //orders
  public static final String STK                           = registerKey("STK");
  public static final String BUY                           = registerKey("BUY");
  public static final String SELL                          = registerKey("SELL");
  public static final String BOUGHT                        = registerKey("BOUGHT");
  public static final String BOT                           = registerKey("BOT");
  public static final String SOLD                          = registerKey("SOLD");
  public static final String SLD                           = registerKey("SLD");
  public static final String EXERCISE                      = registerKey("EXERCISE");
  public static final String EXERCISED                     = registerKey("EXERCISED");

  public static final String INVEST                        = registerKey("INVEST");
  public static final String DIVEST                        = registerKey("DIVEST");

  public static final String REBALANCE_SHORT               = registerKey("REBALANCE_SHORT");
  public static final String SELECT_ACCOUNT                = registerKey("SELECT_ACCOUNT");


  public static final String TOO_MANY_CONTRACTS            = registerKey("TOO_MANY_CONTRACTS");
  public static final String MAXIMUM_NUMBER_OF_PAGES_EXCEEDED = registerKey("MAXIMUM_NUMBER_OF_PAGES_EXCEEDED");

  public  static  final String BAR                         = registerKey("BAR");
  public  static  final String LINE                        = registerKey("LINE");
  public  static  final String CANDLE                      = registerKey("CANDLE");

  public static final String ACTIVATE                      = registerKey("ACTIVATE");
  public static final String EXPRESS_LOGIN_TITLE_ACTIVE    = registerKey("EXPRESS_LOGIN_TITLE_ACTIVE");
  public static final String EXPRESS_LOGIN_TITLE_NOT_ACTIVE= registerKey("EXPRESS_LOGIN_TITLE_NOT_ACTIVE");
  public static final String EXPRESS_LOGIN_BODY_ACTIVE     = registerKey("EXPRESS_LOGIN_BODY_ACTIVE");
  public static final String EXPRESS_LOGIN_BODY_NOT_ACTIVE = registerKey("EXPRESS_LOGIN_BODY_NOT_ACTIVE");
  public static final String EXPRESS_LOGIN_BODY_NOT_ACTIVE_AD = registerKey("EXPRESS_LOGIN_BODY_NOT_ACTIVE_AD");

  public static final String NO_THANKS                     = registerKey("NO_THANKS");

  public static final String LAUNCH_ACCOUNT_MANAGEMENT     = registerKey("LAUNCH_ACCOUNT_MANAGEMENT");
  public static final String TRADING_LOGIN                 = registerKey("TRADING_LOGIN");

  public static final String EXPRESS_LOGIN_ACTIVE          = registerKey("EXPRESS_LOGIN_ACTIVE");
  public static final String ACTIVATING_EXPRESS_LOGIN      = registerKey("ACTIVATING_EXPRESS_LOGIN");
  public static final String EXPRESS_LOGIN_FAILED          = registerKey("EXPRESS_LOGIN_FAILED");
  public static final String TST_LOGIN_FAILED              = registerKey("TST_LOGIN_FAILED");
  public static final String CONNECTION_LOST               = registerKey("CONNECTION_LOST");

  public static final String UNABLE_TO_ESTABLISH_SECURE_CONNECT = registerKey("UNABLE_TO_ESTABLISH_SECURE_CONNECT");
  public static final String CERTIFICATE_NOT_YET_VALID_SYSTEM_TIME_POSSIBLY_OFF = registerKey("CERTIFICATE_NOT_YET_VALID_SYSTEM_TIME_POSSIBLY_OFF");
  public static final String CERTIFICATE_EXPIRED_SYSTEM_TIME_POSSIBLY_OFF = registerKey("CERTIFICATE_EXPIRED_SYSTEM_TIME_POSSIBLY_OFF");

  public static final String INVALID_QUANTITY              = registerKey("INVALID_QUANTITY");

  public static final String AND                           = registerKey("AND");
  public static final String OR                            = registerKey("OR");

  public static final String ANY                           = registerKey("ANY");

  public static final String DEFAULT                       = registerKey("DEFAULT");
  public static final String DOUBLE_BID_ASK                = registerKey("DOUBLE_BID_ASK");
  public static final String LAST                          = registerKey("LAST");
  public static final String DOUBLE_LAST                   = registerKey("DOUBLE_LAST");
  public static final String BID_ASK                       = registerKey("BID_ASK");
  public static final String LAST_OR_BID_ASK               = registerKey("LAST_OR_BID_ASK");
  public static final String MID_POINT                     = registerKey("MID_POINT");

  public static final String INCORRECT_SECURITY_CODE       = registerKey("INCORRECT_SECURITY_CODE");
  public static final String SECURE_CODE_CARD_HAS_EXPIRED  = registerKey("SECURE_CODE_CARD_HAS_EXPIRED");
  public static final String CONNECTION_ERROR_MSG          = registerKey("CONNECTION_ERROR_MSG");
  public static final String NO_COVERAGE_MSG               = registerKey("NO_COVERAGE_MSG");


  public static final String CALL                          = registerKey("CALL");
  public static final String PUT                           = registerKey("PUT");

  public static final String REALTIME                      = registerKey("REALTIME");
  public static final String DELAYED                       = registerKey("DELAYED");
  public static final String FAUX_DATA                     = registerKey("FAUX_DATA");
  public static final String FROZEN                        = registerKey("FROZEN");

  // Status messages
  public static final String FAILED_BY_TIMEOUT             = registerKey("FAILED_BY_TIMEOUT");

  public static final String BUY_PREFIX                    = registerKey("BUY_");
  public static final String SELL_PREFIX                   = registerKey("SELL_");

  public static final String CANCEL_ORDER_AT_PRICE         = registerKey("CANCEL_ORDER_AT_PRICE");

  // Auth
  public static final String INVALID_USR_OR_PWD             = registerKey("INVALID_USR_OR_PWD");
  public static final String INVALID_USR_OR_PWD_RESET_PWD   = registerKey("INVALID_USR_OR_PWD_RESET_PWD");
  public static final String AUTH_ERROR                     = registerKey("AUTH_ERROR");
  public static final String DISCONNECTED_BY_CONCURRENT     = registerKey("DISCONNECTED_BY_CONCURRENT");
  public static final String NSE_USER_REQUIRES_SSL          = registerKey("NSE_USER_REQUIRES_SSL");

  public static final String UNREALIZED_P_L                 = registerKey("UNRLEALIZED_P_L");

  // Paper trading
  public static final String PROD_PAPER_INVALID_CHOICE      = registerKey("PROD_PAPER_INVALID_CHOICE");
  public static final String NO_PAPER_MAPPING               = registerKey("NO_PAPER_MAPPING");
  public static final String MULTIPLE_PAPER_ERROR           = registerKey("MULTIPLE_PAPER_ERROR");
  public static final String PAPER_TRADING_NOT_ALLOWED      = registerKey("PAPER_TRADING_NOT_ALLOWED");
  public static final String PROD_INVALID_FOR_PREVIEW       = registerKey("PROD_INVALID_FOR_PREVIEW");
  public static final String UNCONFIRMED_EMAIL              = registerKey("UNCONFIRMED_EMAIL");

  public static final String FUTURES_SPREAD                 = registerKey("FUTURES_SPREAD");
  public static final String FUTURES_OPTION_CHAIN           = registerKey("FUTURES_OPTION_CHAIN");
  public static final String SNAPSHOT                       = registerKey("SNAPSHOT");
  public static final String CONSOLIDATED                   = registerKey("CONSOLIDATED");

  public static final String WHEEL                          = registerKey("WHEEL");
  public static final String LAPSE                          = registerKey("LAPSE");
  public static final String ASSIGNED                       = registerKey("ASSIGNED");
  public static final String EXPIRED                        = registerKey("EXPIRED");
  public static final String AUTOEXERCISE                   = registerKey("AUTOEXERCISE");

  public static final String STOCK                          = registerKey("STOCK");
  public static final String FUTURES                        = registerKey("FUTURES");
  public static final String OPTIONS                        = registerKey("OPTIONS");
  public static final String INDEX                          = registerKey("INDEX");
  public static final String FUTURES_OPTIONS                = registerKey("FUTURES_OPTIONS");
  public static final String WARRANT                        = registerKey("WARRANT");
  public static final String FOREX                          = registerKey("FOREX");

  //Order Ticket field names
  public static final String ORDER_TYPE                    = registerKey("ORDER_TYPE");
  public static final String TIF                           = registerKey("TIF");
  public static final String OUTSIDE_RTH                   = registerKey("OUTSIDE_RTH");
  public static final String LIMIT_PRICE                   = registerKey("LIMIT_PRICE");
  public static final String STOP_PRICE                    = registerKey("STOP_PRICE");
  public static final String TRAILING_AMOUNT               = registerKey("TRAILING_AMOUNT");
  public static final String TRAILING_UNIT                 = registerKey("TRAILING_UNIT");
  public static final String RELATIVE_OFFSET_AMOUNT        = registerKey("RELATIVE_OFFSET_AMOUNT");
  public static final String TOUCH_TRIGGER_PRICE           = registerKey("TOUCH_TRIGGER_PRICE");
  public static final String PROFIT_TAKER                  = registerKey("PROFIT_TAKER");
  public static final String STOP_LOSS                     = registerKey("STOP_LOSS");
  public static final String SIZE                          = registerKey("SIZE");
  public static final String DISPLAY_SIZE                  = registerKey("DISPLAY_SIZE");
  
  //Order Ticket field values
  public static final String INVALID                       = registerKey("INVALID");
  public static final String NONE                          = registerKey("NONE");
  public static final String DAY                           = registerKey("DAY"); //day orders TIF
  public static final String GTC                           = registerKey("GTC");
  public static final String GTD                           = registerKey("GTD");
  public static final String OPG                           = registerKey("OPG");
  public static final String IOC                           = registerKey("IOC");
  public static final String DTC                           = registerKey("DTC");
  public static final String GTX                           = registerKey("GTX");
  public static final String FOK                           = registerKey("FOK");
  public static final String AUC                           = registerKey("AUC");
  public static final String TRAILING                      = registerKey("TRAILING"); //vs TRAILING STOP LIMIT
  public static final String STOP_LIMIT                    = registerKey("STOP_LIMIT");  
  public static final String STOP                          = registerKey("STOP");
  public static final String RELATIVE                      = registerKey("RELATIVE");
  public static final String MARKET                        = registerKey("MARKET");
  public static final String LIMIT                         = registerKey("LIMIT");
  public static final String MARKET_ON_CLOSE               = registerKey("MARKET_ON_CLOSE");
  public static final String LIMIT_ON_CLOSE                = registerKey("LIMIT_ON_CLOSE");
  public static final String MARKET_IF_TOUCHED             = registerKey("MARKET_IF_TOUCHED");
  public static final String LIMIT_IF_TOUCHED              = registerKey("LIMIT_IF_TOUCHED");
  public static final String MARKET_PROTECT                = registerKey("MARKET_PROTECT");
  public static final String STOP_PROTECTION               = registerKey("STOP_PROTECTION");
  public static final String TRAIL_LIMIT                   = registerKey("TRAIL_LIMIT");
  public static final String TRAIL                         = registerKey("TRAIL");  
  public static final String STREAMING                     = registerKey("STREAMING");
  public static final String MIDPRICE                      = registerKey("MIDPRICE");
  public static final String DELTA                         = registerKey("DELTA");  
  public static final String GAMMA                         = registerKey("GAMMA");  
  public static final String VEGA                          = registerKey("VEGA");
  public static final String THETA                         = registerKey("THETA");  
  public static final String RHO                           = registerKey("RHO");  
  
  //Dialog button titles. 
  public static final String OK_TEXT                       = registerKey("Ok");
  public static final String YES_TEXT                      = registerKey("Yes");
  public static final String NO_TEXT                       = registerKey("No");
  public static final String ACCEPT_TEXT                   = registerKey("Accept");
  public static final String DECLINE_TEXT                  = registerKey("Decline");
  public static final String CONFIRM_TEXT                  = registerKey("Confirm");
  public static final String CANCEL_TEXT                   = registerKey("Cancel");
  public static final String ACCEPT_AND_CONTINUE_TEXT      = registerKey("Accept and Continue");

  public static final String EQUAL_QUANTITY                = registerKey("EQUAL_QUANTITY");
  public static final String AVAILABLE_EQUITY              = registerKey("AVAILABLE_EQUITY");
  public static final String ALLOCATION_PCT_CHANGE         = registerKey("ALLOCATION_PCT_CHANGE");
  public static final String NET_LIQ                       = registerKey("NET_LIQ");
  
  //All Accounts
  public static final String ALL_ACCOUNTS                  = registerKey("ALL_ACCOUNTS");

  //Paper account
  public static final String DEMO_SYSTEM_TEXT              = registerKey("Demo System");
  public static final String SIMULATED_TRADING_TEXT        = registerKey("Simulated Trading");
  
  //Token protocol names
  public static final String TOKEN_PROTOCOL_NAME_3         = registerKey("IB_TOKEN_PROTOCOL_NAME_3");
  public static final String TOKEN_PROTOCOL_NAME_4         = registerKey("IB_TOKEN_PROTOCOL_NAME_4");
  public static final String TOKEN_PROTOCOL_NAME_4_1       = registerKey("IB_TOKEN_PROTOCOL_NAME_4_1");
  public static final String TOKEN_PROTOCOL_NAME_4_2       = registerKey("IB_TOKEN_PROTOCOL_NAME_4_2");
  public static final String TOKEN_PROTOCOL_NAME_5         = registerKey("IB_TOKEN_PROTOCOL_NAME_5");
  public static final String TOKEN_PROTOCOL_NAME_5_1       = registerKey("IB_TOKEN_PROTOCOL_NAME_5_1");
  public static final String TOKEN_PROTOCOL_NAME_5_2A      = registerKey("IB_TOKEN_PROTOCOL_NAME_5_2a");
  public static final String TOKEN_PROTOCOL_NAME_5_2I      = registerKey("IB_TOKEN_PROTOCOL_NAME_5_2i");
  public static final String TOKEN_PROTOCOL_NAME_6         = registerKey("IB_TOKEN_PROTOCOL_NAME_6");
  
  public static final String TOKEN_PROTOCOL_NAME_5_2I_WHITE_LABEL = registerKey("IB_TOKEN_PROTOCOL_NAME_5_2i_WHITE_LABEL");
  public static final String TOKEN_PROTOCOL_NAME_5_2A_WHITE_LABEL = registerKey("IB_TOKEN_PROTOCOL_NAME_5_2a_WHITE_LABEL");
  public static final String PERFORMANCE_DETAILS             = registerKey("PERFORMANCE_DETAILS");

  // The same token protocol keys under the names the platform language table uses
  public static final String IB_TOKEN_PROTOCOL_NAME_3      = TOKEN_PROTOCOL_NAME_3;
  public static final String IB_TOKEN_PROTOCOL_NAME_4      = TOKEN_PROTOCOL_NAME_4;
  public static final String IB_TOKEN_PROTOCOL_NAME_4_1    = TOKEN_PROTOCOL_NAME_4_1;
  public static final String IB_TOKEN_PROTOCOL_NAME_4_2    = TOKEN_PROTOCOL_NAME_4_2;
  public static final String IB_TOKEN_PROTOCOL_NAME_5      = TOKEN_PROTOCOL_NAME_5;
  public static final String IB_TOKEN_PROTOCOL_NAME_5_1    = TOKEN_PROTOCOL_NAME_5_1;
  public static final String IB_TOKEN_PROTOCOL_NAME_5_2A   = TOKEN_PROTOCOL_NAME_5_2A;
  public static final String IB_TOKEN_PROTOCOL_NAME_5_2I   = TOKEN_PROTOCOL_NAME_5_2I;
  public static final String IB_TOKEN_PROTOCOL_NAME_6      = TOKEN_PROTOCOL_NAME_6;
  public static final String IB_TOKEN_PROTOCOL_NAME_5_2I_WHITE_LABEL = TOKEN_PROTOCOL_NAME_5_2I_WHITE_LABEL;
  public static final String IB_TOKEN_PROTOCOL_NAME_5_2A_WHITE_LABEL = TOKEN_PROTOCOL_NAME_5_2A_WHITE_LABEL;

  public static final String NO_STRIKE                       = registerKey("NO_STRIKE");
  public static final String READ_ONLY_LOGIN_FAILED          = registerKey("READ_ONLY_LOGIN_FAILED");
  public static final String STRUCTURED_PRODUCT_CALL         = registerKey("STRUCTURED_PRODUCT_CALL");
  public static final String STRUCTURED_PRODUCT_PUT          = registerKey("STRUCTURED_PRODUCT_PUT");
  
  /**
   * Installs the translator for all later lookups and discards the fallback table. From then on, a
   * key the platform lacks is found in neither source. Passing null leaves translateKey with no
   * source at all.
   */
  public static void setPlatform(Translator platformStrings) {
    g_platformStrings = platformStrings;

    // remove fall-back strings
    g_fallbackBundle = null;

    // Refreshes the ${support_contacts} brand token from the app resources each time a platform is
    // installed. This runs after the fallback table has been cleared.
    BrandTokens.setToken("${support_contacts}", ResourceLookup.getString(StringRes.support_contacts__));
  }

  /**
   * Long-form lookup through translateKey, so misses are logged and passed through nullToEmpty
   * rather than returned raw.
   */
  public static String translate(String key) {
    return translateKey(key, false);
  }

  /**
   * Long-form formatted lookup. Unlike translate, it has no fallback step and can return null.
   */
  public static String translateFormatted(String key, Object... args) {
    return translateKeyFormatted(key, false, args);
  }

  /**
   * Tries the platform translator (translateAlt when shortVersion is true), then the fallback
   * table, logging each miss. Example: before setPlatform, translateKey("BUY", false) reads only
   * the fallback table. After setPlatform with a translator that lacks "BUY", it logs once and
   * finds nothing, because the table is gone.
   */
  public static String translateKey(String key, boolean shortVersion) {
    String retVal = null;
    // Keys that fail LogUtils.isNotEmpty skip both lookups and log nothing.
    if (LogUtils.isNotEmpty(key)) {
      if (g_platformStrings != null) {
        retVal = shortVersion ? g_platformStrings.translateAlt(key) : g_platformStrings.translate(key);
        if (retVal == null) {
          // After setPlatform, this is the only log line for a miss, because the fallback step
          // below no longer runs.
          LogUtils.logFailure("no platform string translation for key=\'" + key + "\'");
        }
      }

      // setPlatform nulls this table, so this step runs only for lookups made before a translator
      // is installed.
      if (retVal == null && g_fallbackBundle != null) {
        // PropertyMap.get returns an Object that is cast here; a value that is not a String would
        // throw ClassCastException.
        retVal = (String) g_fallbackBundle.get(key);
        if (retVal == null) {
          LogUtils.logFailure("no string translation for key=\'" + key + "\'");
        }
      }
    }
    // Misses from both sources end here and are handed to nullToEmpty instead of being returned as
    // null.
    return LogUtils.nullToEmpty(retVal);
  }

  /**
   * Only the platform translator is consulted. There is no fallback-table step and no
   * null-to-empty conversion, so before setPlatform, or for a key the platform lacks, the result
   * is null. The key is not checked for emptiness before the lookup.
   */
  public static String translateKeyFormatted(String key, boolean shortVersion, Object... args) {
    String retVal = null;
    if (g_platformStrings != null) {
      retVal = shortVersion ? g_platformStrings.translateAltFormat(key, args) : g_platformStrings
          .translateFormat(key, args);
      if (retVal == null) {
        LogUtils.logFailure("no platform string translation for key=\'" + key + "\'");
      }
    }

    return retVal;
  }

  /**
   * Replaces each listed token everywhere in the message with its getCustomToken value. Unlike
   * expandCustomTokens, it touches only the tokens named in the call. Example: replaceTokens("Call
   * ${support_contacts}", "${support_contacts}") swaps the placeholder for that token's mapped
   * text. A null message throws from the StringBuilder constructor.
   */
  public static String replaceTokens(String message, String... tokens) {
    StringBuilder buff = new StringBuilder(message);
    // With no tokens passed, the loop does nothing and a copy of the message is returned.
    for (String each : tokens) {
      String customToken = getCustomToken(each);
      BaseUtils.replaceAll(buff, each, customToken);
    }
    return buff.toString();
  }

  /**
   * Delegates unchanged to replaceTokens. The message is used as given and is not looked up as a
   * key.
   */
  public static String translateAndReplace(String message, String[] tokens) {
    return replaceTokens(message, tokens);
  }

  /**
   * Replaces every token key in customTokens wherever it occurs. Iteration follows HashMap order,
   * which is unspecified. If one token's replacement text contains another token, whether that
   * inner token is also expanded depends on that order.
   */
  public static String expandCustomTokens(String message) {
    StringBuilder buff = new StringBuilder(message);
    for(Map.Entry <String, String> each : customTokens.entrySet()) {
      BaseUtils.replaceAll(buff, each.getKey(), each.getValue());
    }
    return buff.toString();
  }

  /**
   * Replaces every literal "%s"; String.replace is not a format call, so other specifiers are left
   * as they are. When LogUtils.isEmpty(message) holds or value is null, the result is "". Example:
   * ("%s shares", "10") gives "10 shares", and ("%s of %s", "5") gives "5 of 5".
   */
  public static String replacePlaceholder(String message, String value) {
    String retval = "";
    if (!LogUtils.isEmpty(message) && value != null) {
      retval = message.replace("%s", value);
    }
    return retval;
  }

  /**
   * Looks up the token in customTokens. An unmapped token's null result is passed through
   * nullToEmpty.
   */
  public static String getCustomToken(String token) {
    return LogUtils.nullToEmpty(customTokens.get(token));
  }

  /**
   * Does nothing until a platform translator is set. It then logs one failure for each registered
   * key whose long-form translation is null. Alias constants are covered under the key they share.
   */
  public static void reportMissingKeys() {
    if (g_platformStrings != null) {

      Enumeration<String> enumeration = registeredKeys.elements();
      while (enumeration.hasMoreElements()) {
        String key = enumeration.nextElement();
        // Checks only the long form through translate, not translateAlt.
        if (g_platformStrings.translate(key) == null) {
          LogUtils.logFailure("no resource for key \'" + key + "\' found in platform lang");
        }
      }
    }
  }

  /**
   * Set after every key constant above: UiStrings' table is built from those keys, so loading it
   * earlier would see them still null.
   */
  static {
    // Class initialization finishes before any static method body runs, so setPlatform always
    // clears this value after it has been set here.
    g_fallbackBundle = UiStrings.getTable();
  }
}
