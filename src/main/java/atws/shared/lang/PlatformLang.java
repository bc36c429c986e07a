/*
 * Resolves the application's platform-neutral string keys to Android string resources by
 * implementing the Translator interface. Static tables map each AppStrings key to a StringRes id;
 * each translate method picks a table and passes the key to one of two private helpers. Those
 * helpers look up the id and hand it to ResourceLookup, which reads the text from the Android
 * Resources object it holds, so ResourceLookup.initialize must have run before a known key can be
 * turned into real text. Plain lookups return null for an unknown key without logging, while
 * formatted lookups also log the missing key.
 */
package atws.shared.lang;

import app.LogUtils;
import app.i18n.AppStrings;
import app.i18n.Translator;
import atws.shared.AppResources.StringRes;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no instance state: every instance reads the same static tables, so any number of
 * translators return the same text for a given key.
 */
public final class PlatformLang implements Translator {

   /**
    * Table behind translate and translateFormat, mapping each AppStrings key to the resource id to
    * read; a key absent here yields null rather than an exception.
    */
   private static final Map<String, Integer> primaryIds = new HashMap<>();
   /**
    * Same key-to-id shape as primaryIds but read only by the two Alt methods, so a key resolves
    * against this table independently of whether primaryIds holds it.
    */
   private static final Map<String, Integer> secondaryIds = new HashMap<>();
   static {
      // The pairing is by position on each line, not by matching names: the key on the left may be
      // spelled differently from the resource constant on the right. HashMap.put replaces an
      // earlier entry, so if two AppStrings constants held the same value only the later line's
      // resource id would survive. primaryIds is filled here during class initialization, before
      // any translate call can run, and is only read afterwards.
      primaryIds.put(AppStrings.BALANCES, StringRes.BALANCES);
      primaryIds.put(AppStrings.CLICK_TO_CREATE_SCANNER, StringRes.CLICK_TO_CREATE_SCANNER);
      primaryIds.put(AppStrings.FUNDS, StringRes.FUNDS);
      // Here the key without a suffix goes to LOADING_ and the DOTTED key goes to LOADING, so the
      // resource name cannot be derived from the key name.
      primaryIds.put(AppStrings.LOADING, StringRes.LOADING_);
      primaryIds.put(AppStrings.LOADING_DOTTED, StringRes.LOADING);
      primaryIds.put(AppStrings.MARGINS, StringRes.MARGINS);
      primaryIds.put(AppStrings.MKT_VALUE, StringRes.MKT_VALUE);
      primaryIds.put(AppStrings.SCANNER_NAME, StringRes.SCANNER_NAME);
      primaryIds.put(AppStrings.UNKNOWN, StringRes.UNKNOWN);
      primaryIds.put(AppStrings.NO_DATA, StringRes.NO_DATA);
      primaryIds.put(AppStrings.SORT_BY, StringRes.SORT_BY);
      primaryIds.put(AppStrings.ANY_WATERMARK, StringRes.ANY_WATERMARK);
      primaryIds.put(AppStrings.PRICE, StringRes.PRICE);
      primaryIds.put(AppStrings.PRICE_ALERT, StringRes.PRICE_ALERT);
      primaryIds.put(AppStrings.TRADE, StringRes.TRADE_NOUN);
      primaryIds.put(AppStrings.TRADE_ALERT, StringRes.TRADE_ALERT);
      primaryIds.put(AppStrings.MARGIN_CUSHION, StringRes.MARGIN_CUSHION);
      primaryIds.put(AppStrings.MARGIN, StringRes.MARGIN);
      primaryIds.put(AppStrings.UNKNOWN_CONDITION, StringRes.UNKNOWN_CONDITION);
      primaryIds.put(AppStrings.TIME_CONDITION, StringRes.TIME_CONDITION);
      primaryIds.put(AppStrings.VOLUME_CONDITION, StringRes.VOLUME_CONDITION);
      primaryIds.put(AppStrings.PERCENT_CHANGE, StringRes.PERCENT_CHANGE);
      primaryIds.put(AppStrings.TRADING_ACCOUNT, StringRes.TRADING_ACCOUNT);
      primaryIds.put(AppStrings.TWS_ACCOUNT, StringRes.TWS_ACCOUNT);
      primaryIds.put(AppStrings.INSTRUMENT, StringRes.INSTRUMENT);
      primaryIds.put(AppStrings.PNL, StringRes.PnL);
      primaryIds.put(AppStrings.ASSET_CLASS, StringRes.ASSET_CLASS);
      primaryIds.put(AppStrings.DATA_PROCESSING_ERROR, StringRes.DATA_PROCESSING_FAILURE);
      primaryIds.put(AppStrings.SEARCH_FOR_SYMBOL, StringRes.SEARCH_QUOTE);
      primaryIds.put(AppStrings.HALTED, StringRes.HALTED);
      primaryIds.put(AppStrings.COST, StringRes.COST);
      primaryIds.put(AppStrings.MV, StringRes.MV);
      primaryIds.put(AppStrings.UNRL_PNL, StringRes.UNRL_PNL);
      primaryIds.put(AppStrings.CONNECTING, StringRes.CONNECTING_);
      primaryIds.put(AppStrings.SERVER, StringRes.SERVER_);
      primaryIds.put(AppStrings.ATTEMPT, StringRes.ATTEMPT);
      primaryIds.put(AppStrings.CONNECTING_SECONDS, StringRes.CONNECTING_SECONDS);
      primaryIds.put(AppStrings.NEXT_RECONNECT_IN, StringRes.NEXT_RECONNECT_IN_);
      primaryIds.put(AppStrings.COMBO_TEXT, StringRes.COMBO);
      primaryIds.put(AppStrings.OPTION_CHAIN_COMBO_BUILDER, StringRes.OPTION_CHAIN_COMBO_BUILDER);
      primaryIds.put(AppStrings.STRUCTURED_PRODUCT, StringRes.STRUCTURED_PRODUCT);
      primaryIds.put(AppStrings.COMBO_LEGS, StringRes.COMBO_LEGS);
      primaryIds.put(AppStrings.STK, StringRes.STK);
      primaryIds.put(AppStrings.BUY, StringRes.BUY);
      primaryIds.put(AppStrings.SELL, StringRes.SELL);
      primaryIds.put(AppStrings.BOT, StringRes.BOT);
      primaryIds.put(AppStrings.BOUGHT, StringRes.BOUGHT);
      primaryIds.put(AppStrings.SOLD, StringRes.SOLD);
      primaryIds.put(AppStrings.SLD, StringRes.SLD);
      primaryIds.put(AppStrings.EXERCISE, StringRes.EXERCISE);
      primaryIds.put(AppStrings.EXERCISED, StringRes.EXERCISED);
      primaryIds.put(AppStrings.INVEST, StringRes.INVEST);
      primaryIds.put(AppStrings.DIVEST, StringRes.DIVEST);
      primaryIds.put(AppStrings.REBALANCE_SHORT, StringRes.REBALANCE_SHORT);
      primaryIds.put(AppStrings.SELECT_ACCOUNT, StringRes.SELECT_ACCOUNT);
      primaryIds.put(AppStrings.TOO_MANY_CONTRACTS, StringRes.TOO_MANY_CONTRACTS);
      primaryIds.put(AppStrings.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED, StringRes.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED);
      primaryIds.put(AppStrings.BAR, StringRes.BAR);
      primaryIds.put(AppStrings.LINE, StringRes.LINE);
      primaryIds.put(AppStrings.CANDLE, StringRes.CANDLE);
      primaryIds.put(AppStrings.EXPRESS_LOGIN_TITLE_ACTIVE, StringRes.EXPRESS_LOGIN_TITLE_ACTIVE);
      primaryIds.put(AppStrings.EXPRESS_LOGIN_TITLE_NOT_ACTIVE, StringRes.EXPRESS_LOGIN_TITLE_NOT_ACTIVE);
      primaryIds.put(AppStrings.EXPRESS_LOGIN_BODY_ACTIVE, StringRes.EXPRESS_LOGIN_BODY_ACTIVE);
      primaryIds.put(AppStrings.EXPRESS_LOGIN_BODY_NOT_ACTIVE, StringRes.EXPRESS_LOGIN_BODY_NOT_ACTIVE);
      primaryIds.put(AppStrings.EXPRESS_LOGIN_BODY_NOT_ACTIVE_AD, StringRes.EXPRESS_LOGIN_BODY_NOT_ACTIVE_AD);
      primaryIds.put(AppStrings.NO_THANKS, StringRes.NO_THANKS);
      primaryIds.put(AppStrings.LAUNCH_ACCOUNT_MANAGEMENT, StringRes.LAUNCH_ACCOUNT_MANAGEMENT);
      primaryIds.put(AppStrings.ACTIVATE, StringRes.ACTIVATE);
      primaryIds.put(AppStrings.TRADING_LOGIN, StringRes.TRADING_LOGIN);
      primaryIds.put(AppStrings.EXPRESS_LOGIN_ACTIVE, StringRes.EXPRESS_LOGIN_ACTIVE);
      primaryIds.put(AppStrings.ACTIVATING_EXPRESS_LOGIN, StringRes.ACTIVATING_EXPRESS_LOGIN);
      primaryIds.put(AppStrings.EXPRESS_LOGIN_FAILED, StringRes.EXPRESS_LOGIN_FAILED);
      primaryIds.put(AppStrings.TST_LOGIN_FAILED, StringRes.TST_LOGIN_FAILED);
      primaryIds.put(AppStrings.CONNECTION_LOST, StringRes.CONNECTION_LOST);
      primaryIds.put(AppStrings.UNABLE_TO_ESTABLISH_SECURE_CONNECT, StringRes.UNABLE_TO_ESTABLISH_SECURE_CONNECT);
      primaryIds.put(AppStrings.CERTIFICATE_NOT_YET_VALID_SYSTEM_TIME_POSSIBLY_OFF, StringRes.CERTIFICATE_NOT_YET_VALID_SYSTEM_TIME_POSSIBLY_OFF);
      primaryIds.put(AppStrings.CERTIFICATE_EXPIRED_SYSTEM_TIME_POSSIBLY_OFF, StringRes.CERTIFICATE_EXPIRED_SYSTEM_TIME_POSSIBLY_OFF);
      primaryIds.put(AppStrings.INVALID_QUANTITY, StringRes.INVALID_QUANTITY);
      primaryIds.put(AppStrings.OR, StringRes.OR);
      primaryIds.put(AppStrings.AND, StringRes.AND);
      primaryIds.put(AppStrings.ANY, StringRes.ANY);
      primaryIds.put(AppStrings.DEFAULT, StringRes.DEFAULT);
      primaryIds.put(AppStrings.DOUBLE_BID_ASK, StringRes.DOUBLE_BID_ASK);
      primaryIds.put(AppStrings.LAST, StringRes.LAST);
      primaryIds.put(AppStrings.DOUBLE_LAST, StringRes.DOUBLE_LAST);
      primaryIds.put(AppStrings.BID_ASK, StringRes.BID_ASK);
      primaryIds.put(AppStrings.LAST_OR_BID_ASK, StringRes.LAST_OR_BID_ASK);
      primaryIds.put(AppStrings.MID_POINT, StringRes.MID_POINT);
      primaryIds.put(AppStrings.INCORRECT_SECURITY_CODE, StringRes.INCORRECT_SECURITY_CODE);
      primaryIds.put(AppStrings.SECURE_CODE_CARD_HAS_EXPIRED, StringRes.SECURE_CODE_CARD_HAS_EXPIRED);
      primaryIds.put(AppStrings.CONNECTION_ERROR_MSG, StringRes.CONNECTION_ERROR_MSG);
      primaryIds.put(AppStrings.NO_COVERAGE_MSG, StringRes.NO_COVERAGE_MSG);
      primaryIds.put(AppStrings.CALL, StringRes.CALL);
      primaryIds.put(AppStrings.PUT, StringRes.PUT);
      primaryIds.put(AppStrings.REALTIME, StringRes.REALTIME);
      primaryIds.put(AppStrings.DELAYED, StringRes.DELAYED);
      primaryIds.put(AppStrings.FAUX_DATA, StringRes.FAUX_DATA);
      primaryIds.put(AppStrings.FROZEN, StringRes.FROZEN);
      primaryIds.put(AppStrings.FAILED_BY_TIMEOUT, StringRes.FAILED_BY_TIMEOUT);
      // The PREFIX keys use resources whose names end in an underscore, BUY_ and SELL_, separate
      // from the plain BUY and SELL entries above.
      primaryIds.put(AppStrings.BUY_PREFIX, StringRes.BUY_);
      primaryIds.put(AppStrings.SELL_PREFIX, StringRes.SELL_);
      primaryIds.put(AppStrings.CANCEL_ORDER_AT_PRICE, StringRes.CANCEL_ORDER_AT_PRICE);
      primaryIds.put(AppStrings.INVALID_USR_OR_PWD, StringRes.INVALID_USER_OR_PWD);
      primaryIds.put(AppStrings.AUTH_ERROR, StringRes.AUTH_ERROR);
      primaryIds.put(AppStrings.DISCONNECTED_BY_CONCURRENT, StringRes.DISCONNECTED_BY_CONCURRENT);
      primaryIds.put(AppStrings.UNKNOWN_ERROR, StringRes.UNKNOWN_ERROR);
      primaryIds.put(AppStrings.NSE_USER_REQUIRES_SSL, StringRes.NSE_USER_REQUIRES_SSL);
      primaryIds.put(AppStrings.UNREALIZED_P_L, StringRes.UNRLEALIZED_P_L);
      primaryIds.put(AppStrings.SNAPSHOT, StringRes.SNAPSHOT);
      primaryIds.put(AppStrings.CONSOLIDATED, StringRes.CONSOLIDATED);
      primaryIds.put(AppStrings.WHEEL, StringRes.WHEEL);
      primaryIds.put(AppStrings.LAPSE, StringRes.LAPSE);
      primaryIds.put(AppStrings.ASSIGNED, StringRes.ASSIGNED);
      primaryIds.put(AppStrings.EXPIRED, StringRes.EXPIRED);
      primaryIds.put(AppStrings.AUTOEXERCISE, StringRes.AUTOEXERCISE);
      primaryIds.put(AppStrings.PROD_PAPER_INVALID_CHOICE, StringRes.PROD_PAPER_INVALID_CHOICE);
      primaryIds.put(AppStrings.NO_PAPER_MAPPING, StringRes.NO_PAPER_MAPPING);
      primaryIds.put(AppStrings.MULTIPLE_PAPER_ERROR, StringRes.MULTIPLE_PAPER_ERROR);
      primaryIds.put(AppStrings.PAPER_TRADING_NOT_ALLOWED, StringRes.PAPER_TRADING_NOT_ALLOWED);
      primaryIds.put(AppStrings.UNCONFIRMED_EMAIL, StringRes.UNCONFIRMED_EMAIL);
      primaryIds.put(AppStrings.PROD_INVALID_FOR_PREVIEW, StringRes.PROD_INVALID_FOR_PREVIEW);
      primaryIds.put(AppStrings.FUTURES_SPREAD, StringRes.FUTURES_SPREAD);
      primaryIds.put(AppStrings.FUTURES_OPTION_CHAIN, StringRes.FUTURES_OPTION_CHAIN);
      primaryIds.put(AppStrings.INVALID_USR_OR_PWD_RESET_PWD, StringRes.INVALID_USER_OR_PWD_RESET_PWD);
      primaryIds.put(AppStrings.STOCK, StringRes.STOCK);
      primaryIds.put(AppStrings.FUTURES, StringRes.FUTURES);
      primaryIds.put(AppStrings.OPTIONS, StringRes.OPTIONS);
      primaryIds.put(AppStrings.INDEX, StringRes.INDEX);
      primaryIds.put(AppStrings.FUTURES_OPTIONS, StringRes.FUTURES_OPTIONS);
      primaryIds.put(AppStrings.WARRANT, StringRes.WARRANT);
      primaryIds.put(AppStrings.FOREX, StringRes.FOREX);
      primaryIds.put(AppStrings.INVALID, StringRes.INVALID);
      primaryIds.put(AppStrings.NONE, StringRes.NONE);
      primaryIds.put(AppStrings.DAY, StringRes.DAY);
      // The time-in-force abbreviations from GTC through AUC each resolve to a resource named by
      // the spelled-out term, for example GTC to GOOD_TILL_CANCEL and IOC to IMMEDIATE_OR_CANCEL,
      // while DAY just above keeps the same name on both sides.
      primaryIds.put(AppStrings.GTC, StringRes.GOOD_TILL_CANCEL);
      primaryIds.put(AppStrings.GTD, StringRes.GOOD_TILL_DATE);
      primaryIds.put(AppStrings.OPG, StringRes.AT_THE_OPENING);
      primaryIds.put(AppStrings.IOC, StringRes.IMMEDIATE_OR_CANCEL);
      primaryIds.put(AppStrings.DTC, StringRes.DAY_TILL_CANCEL);
      primaryIds.put(AppStrings.GTX, StringRes.GOOD_TILL_CROSSING);
      primaryIds.put(AppStrings.FOK, StringRes.FILL_OR_KILL);
      primaryIds.put(AppStrings.AUC, StringRes.AUCTION);
      primaryIds.put(AppStrings.TRAILING, StringRes.TRAILING);
      primaryIds.put(AppStrings.STOP_LIMIT, StringRes.STOP_LIMIT);
      primaryIds.put(AppStrings.STOP, StringRes.STOP);
      primaryIds.put(AppStrings.RELATIVE, StringRes.RELATIVE);
      primaryIds.put(AppStrings.MARKET, StringRes.MARKET);
      primaryIds.put(AppStrings.LIMIT, StringRes.LIMIT);
      primaryIds.put(AppStrings.MARKET_ON_CLOSE, StringRes.MARKET_ON_CLOSE);
      primaryIds.put(AppStrings.LIMIT_ON_CLOSE, StringRes.LIMITONCLOSE);
      primaryIds.put(AppStrings.MARKET_IF_TOUCHED, StringRes.MARKET_IF_TOUCHED);
      primaryIds.put(AppStrings.LIMIT_IF_TOUCHED, StringRes.LIMIT_IF_TOUCHED);
      primaryIds.put(AppStrings.MARKET_PROTECT, StringRes.MARKET_PROTECT);
      primaryIds.put(AppStrings.STOP_PROTECTION, StringRes.STOP_PROTECTION);
      primaryIds.put(AppStrings.TRAIL_LIMIT, StringRes.TRAIL_LIMIT);
      primaryIds.put(AppStrings.TRAIL, StringRes.TRAIL);
      primaryIds.put(AppStrings.DELTA, StringRes.DELTA);
      primaryIds.put(AppStrings.GAMMA, StringRes.GAMMA);
      primaryIds.put(AppStrings.VEGA, StringRes.VEGA);
      primaryIds.put(AppStrings.THETA, StringRes.THETA);
      primaryIds.put(AppStrings.RHO, StringRes.RHO);
      primaryIds.put(AppStrings.STREAMING, StringRes.STREAMING);
      primaryIds.put(AppStrings.MIDPRICE, StringRes.MIDPRICE);
      // The _TEXT keys drop that suffix on the resource side, for example OK_TEXT to OK and
      // CANCEL_TEXT to CANCEL.
      primaryIds.put(AppStrings.OK_TEXT, StringRes.OK);
      primaryIds.put(AppStrings.YES_TEXT, StringRes.YES);
      primaryIds.put(AppStrings.NO_TEXT, StringRes.NO);
      primaryIds.put(AppStrings.ACCEPT_TEXT, StringRes.ACCEPT);
      primaryIds.put(AppStrings.DECLINE_TEXT, StringRes.DECLINE);
      primaryIds.put(AppStrings.CONFIRM_TEXT, StringRes.CONFIRM);
      primaryIds.put(AppStrings.CANCEL_TEXT, StringRes.CANCEL);
      primaryIds.put(AppStrings.ACCEPT_AND_CONTINUE_TEXT, StringRes.ACCEPT_AND_CONTINUE);
      primaryIds.put(AppStrings.EQUAL_QUANTITY, StringRes.EQUAL_QUANTITY);
      primaryIds.put(AppStrings.AVAILABLE_EQUITY, StringRes.AVAILABLE_EQUITY);
      primaryIds.put(AppStrings.ALLOCATION_PCT_CHANGE, StringRes.ALLOCATION_PCT_CHANGE);
      primaryIds.put(AppStrings.NET_LIQ, StringRes.NET_LIQ);
      primaryIds.put(AppStrings.ALL_ACCOUNTS, StringRes.ALL_ACCOUNTS);
      // These two text keys resolve to resources carrying a WATERMARK suffix instead of TEXT.
      primaryIds.put(AppStrings.DEMO_SYSTEM_TEXT, StringRes.DEMO_SYSTEM_WATERMARK);
      primaryIds.put(AppStrings.SIMULATED_TRADING_TEXT, StringRes.SIMULATED_TRADING_WATERMARK);
      primaryIds.put(AppStrings.ORDER_TYPE, StringRes.ORDER_TYPE);
      primaryIds.put(AppStrings.TIF, StringRes.TIME_IN_FORCE);
      primaryIds.put(AppStrings.OUTSIDE_RTH, StringRes.OUTSIDE_RTH);
      primaryIds.put(AppStrings.LIMIT_PRICE, StringRes.LIMIT_PRICE);
      primaryIds.put(AppStrings.STOP_PRICE, StringRes.STOP_PRICE);
      primaryIds.put(AppStrings.TRAILING_AMOUNT, StringRes.TRAILING_AMOUNT);
      primaryIds.put(AppStrings.TRAILING_UNIT, StringRes.TRAILING_UNIT);
      primaryIds.put(AppStrings.RELATIVE_OFFSET_AMOUNT, StringRes.REL_OFFSET);
      primaryIds.put(AppStrings.TOUCH_TRIGGER_PRICE, StringRes.TRIGGER_PRICE);
      primaryIds.put(AppStrings.PROFIT_TAKER, StringRes.PROFIT_TAKER);
      primaryIds.put(AppStrings.STOP_LOSS, StringRes.STOP_LOSS);
      primaryIds.put(AppStrings.SIZE, StringRes.SIZE);
      primaryIds.put(AppStrings.DISPLAY_SIZE, StringRes.DISPLAY_SIZE);
      primaryIds.put(AppStrings.IB_TOKEN_PROTOCOL_NAME_3, StringRes.IB_TOKEN_PROTOCOL_NAME_3);
      primaryIds.put(AppStrings.IB_TOKEN_PROTOCOL_NAME_4, StringRes.IB_TOKEN_PROTOCOL_NAME_4);
      primaryIds.put(AppStrings.IB_TOKEN_PROTOCOL_NAME_4_1, StringRes.IB_TOKEN_PROTOCOL_NAME_4_1);
      primaryIds.put(AppStrings.IB_TOKEN_PROTOCOL_NAME_4_2, StringRes.IB_TOKEN_PROTOCOL_NAME_4_2);
      primaryIds.put(AppStrings.IB_TOKEN_PROTOCOL_NAME_5, StringRes.IB_TOKEN_PROTOCOL_NAME_5);
      primaryIds.put(AppStrings.IB_TOKEN_PROTOCOL_NAME_5_1, StringRes.IB_TOKEN_PROTOCOL_NAME_5_1);
      // The 5_2A and 5_2I keys are upper case while their resources end in lower-case a and i,
      // including the WHITE_LABEL variants; Java names are case sensitive, so the resource
      // spelling must be kept exactly.
      primaryIds.put(AppStrings.IB_TOKEN_PROTOCOL_NAME_5_2A, StringRes.IB_TOKEN_PROTOCOL_NAME_5_2a);
      primaryIds.put(AppStrings.IB_TOKEN_PROTOCOL_NAME_5_2I, StringRes.IB_TOKEN_PROTOCOL_NAME_5_2i);
      primaryIds.put(AppStrings.IB_TOKEN_PROTOCOL_NAME_5_2A_WHITE_LABEL, StringRes.IB_TOKEN_PROTOCOL_NAME_5_2a_WHITE_LABEL);
      primaryIds.put(AppStrings.IB_TOKEN_PROTOCOL_NAME_5_2I_WHITE_LABEL, StringRes.IB_TOKEN_PROTOCOL_NAME_5_2i_WHITE_LABEL);
      primaryIds.put(AppStrings.IB_TOKEN_PROTOCOL_NAME_6, StringRes.IB_TOKEN_PROTOCOL_NAME_6);
      primaryIds.put(AppStrings.PERFORMANCE_DETAILS, StringRes.PERFORMANCE_DETAILS);
   }

   /**
    * Returns the resource text for key from primaryIds, or null when the key is not in the table;
    * nothing is logged in that case, unlike translateFormat.
    */
   @Override
   public String translate(String key) {
      return lookup(key, primaryIds);
   }

   /**
    * Resolves key from primaryIds and fills args into the resource text through
    * ResourceLookup.getFormattedString; an unknown key logs a failure and returns null. For a
    * known key with resources not yet initialized this throws IllegalStateException, where
    * translate may instead return an empty string.
    */
   @Override
   public String translateFormat(String key, Object... args) {
      return lookupFormatted(key, primaryIds, args);
   }

   /**
    * Same as translate but reads secondaryIds, so a key missing there returns null even if
    * primaryIds has it; there is no fallback to the primary table.
    */
   @Override
   public String translateAlt(String key) {
      return lookup(key, secondaryIds);
   }

   /**
    * Formatted counterpart of translateAlt, with the same null-and-log behaviour as
    * translateFormat but against secondaryIds.
    */
   @Override
   public String translateAltFormat(String key, Object... args) {
      return lookupFormatted(key, secondaryIds, args);
   }

   /**
    * Shared by the plain translate methods. HashMap accepts a null key, so a null key finds an
    * entry only if some AppStrings constant put into the table is itself null; otherwise the
    * result is null.
    */
   private String lookup(String key, Map<String, Integer> map) {
      Integer id = map.get(key);
      // The id is boxed; checking it for null before the call avoids the NullPointerException that
      // unboxing a missing entry into getString's int parameter would throw.
      return id == null ? null : ResourceLookup.getString(id);
   }

   /**
    * Formatted lookup shared by the two format methods; it logs through LogUtils.logFailure on a
    * missing key so a failed formatted lookup leaves a trace, then returns the initial null.
    */
   private String lookupFormatted(String key, Map<String, Integer> map, Object... args) {
      String out = null;
      Integer id = map.get(key);
      if (id != null) {
         // ResourceLookup doubles single quotes before MessageFormat runs, so apostrophes in
         // translated text survive formatting.
         out = ResourceLookup.getFormattedString(id, args);
      } else {
         LogUtils.logFailure("APlatformLang: failed to find Android resource ID for key=" + key);
      }
      return out;
   }
}
