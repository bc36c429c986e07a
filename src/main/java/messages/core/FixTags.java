/*
 * Defines the catalogue of message field tags. Each public constant pairs a field name with a
 * numeric id, and its class decides which messages.core field type a received text value is parsed
 * into. Constructing a tag registers it in a shared id-to-tag table, so the constants fill that
 * table during class initialization in the order they are written. findRegisteredTag, resolveTag
 * and findTagById read the table later. Ids missing from it can become string tags described by
 * the columns descriptor, and those register themselves as well. The nested tag classes offer many
 * same-behaving read, create and append methods, each delegating to one core method per type,
 * while RequestKeys builds a comparison key for outgoing requests.
 */
package messages.core;

import app.LogUtils;

import app.columns.ColumnsDescriptor;

import com.connection.fix.FixUtils;

import com.connection.util.BaseUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import messages.FixFieldMap;
import messages.Message2;

import pricing.TradingControl;

import app.core.EscapeUtils;

public class FixTags {
	/**
	 * Id-to-tag table filled by the FixTag constructor. It must stay declared above every tag
	 * constant: static fields initialize in textual order, and if it were declared later it would
	 * still be null when the first constant tried to register. Hashtable synchronizes each get and
	 * put, and put replaces any entry already there, so for an id used by two registered
	 * constants, the one constructed later is the one lookups return.
	 */
	private static final Hashtable tagRegistry = new Hashtable();

	/**
	 * Constants built with a name and id only are registered with flags 0. A third int argument
	 * sets the flags (2 or 16 in this class). A third boolean argument of false builds a usable
	 * tag that never enters the registry.
	 */
	public static final StringTag comanRouting = new StringTag(
			"coman_routing", 96);
	public static final StringTag requestId = new StringTag("request_id", 320);
	public static final StringTag userName = new StringTag("username", 7001);
	public static final StringTag password = new StringTag("password", 7002);
	/**
	 * An EmailTag turns received text into an EncodedStringTag field, where a StringTag would give
	 * a plain messages.core.StringTag field.
	 */
	public static final EmailTag deviceTag = new EmailTag("device_tag", 7700);
	/**
	 * A StructuredTag parses received text into a DollarTag field rather than a plain string
	 * field.
	 */
	public static final StructuredTag statsInfo = new StructuredTag(
			"stats_info", 7701);
	public static final EmailTag emailAddress = new EmailTag("email_address",
			7702);
	/**
	 * IntTag values parse with Integer.parseInt. Empty text becomes a null-valued field; any other
	 * non-numeric text throws, so a tag's class must match what the peer actually sends.
	 */
	public static final IntTag competeState = new IntTag("compete_state", 7500);
	public static final LongTag clientId = new LongTag("client_id", 7999);
	/**
	 * Registered under 6034. serverVersion below reuses 6034 but passes false, so registry lookups
	 * of 6034 give this IntTag, and a 6034 value parsed through the registry becomes an integer
	 * field.
	 */
	public static final IntTag protocolVersion = new IntTag("version", 6034);

	/**
	 * Left out of the registry, so findRegisteredTag can never return it. Callers holding the
	 * constant still read and write id 6034 through it as text.
	 */
	public static final StringTag serverVersion = new StringTag(
			"server version", 6034, false);
	/**
	 * Also unregistered. No other constant here uses 6036, so the registry holds nothing under
	 * that id.
	 */
	public static final StringTag serverBuildRev = new StringTag(
			"server build and rev", 6036, false);

	public static final StringTag clientVersion = new StringTag(
			"client_version", 6035);
	public static final StringTag farmName = new StringTag("farm_name", 6145);
	/**
	 * BooleanTag values are converted with FixFieldMap.parseBoolean when parsed from text.
	 */
	public static final BooleanTag isOk = new BooleanTag("is_ok", 7000);
	public static final BooleanTag competition = new BooleanTag("competition",
			7501);
	public static final StringTag text = new StringTag("text", 58);
	public static final StringTag redirectPeer = new StringTag("redirect_peer",
			7010);
	public static final BooleanTag redirectParam = new BooleanTag(
			"redirect_param", 6651);
	public static final StringTag appName = new StringTag("app_name", 6058);
	public static final StringTag hbHostBasename = new StringTag(
			"hb_host_basename", 6059);
	public static final LongTag clientCapabilities = new LongTag(
			"client_capabilities", 6542);
	public static final StringTag clientCapabilitiesExtended = new StringTag(
			"client_capabilities_extended", 7111);
	public static final StringTag versionRange = new StringTag(
			"VERSION_RANGE", 8285);
	public static final StringTag authDataFlag = new StringTag(
			"auth_data_flag", 7186);
	public static final IntTag readOnlyAccessState = new IntTag(
			"read_only_access_state", 7012);
	public static final IntTag readOnlyAccessManagement = new IntTag(
			"read_only_acccess_management", 7013);
	public static final IntTag readOnlyEncryption = new IntTag(
			"read_only_encryption", 8030);
	public static final IntTag authSessionId = new IntTag("auth_session_id", 34);
	public static final StringTag ssoBaseUrl = new StringTag("sso_base_url",
			6507);
	public static final StringTag ssoServiceParams = new StringTag(
			"sso_service_params", 6508);
	public static final StringTag permissionTimestamp = new StringTag(
			"permission_timestamp", 7243);
	public static final BooleanTag hasOptionPermission = new BooleanTag(
			"has_option_permission", 7244);
	public static final StringTag storageVendorType = new StringTag(
			"storage_vendor_type", 6382);
	public static final StringTag storageVendorAccessKey = new StringTag(
			"storage_vendor_access_key", 6386);
	public static final StringTag storageVendorServer = new StringTag(
			"storage_vendor_server", 6387);
	public static final LongTag storageSignExpire = new LongTag(
			"storage_sign_expire", 6383);
	public static final StringTag storageSignPayload = new StringTag(
			"storage_sign_payload", 6384);
	public static final StringTag accountList = new StringTag("account_list",
			7005);
	public static final StringTag pendingAccountList = new StringTag(
			"pending_account_list", 8092);
	public static final StringTag paperUserName = new StringTag(
			"paper_user_name", 7044);
	public static final StringTag userNameFromAlias = new StringTag(
			"user_name_from_alias", 7047);
	public static final BooleanTag usePaperUser = new BooleanTag(
			"use_paper_user", 8104);
	public static final StringTag allowedFeatures = new StringTag(
			"allowed_features", 7007);
	public static final StringTag userAccountTypes = new StringTag(
			"user_account_types", 7041);
	public static final LongTag userTradingMode = new LongTag(
			"user_trading_mode", 7042);
	public static final IntTag heartbeatInterval = new IntTag(
			"heartbeat_interval", 108);
	public static final IntTag heartbeatTimeout = new IntTag(
			"heartbeat_timeout", 7098);
	public static final BooleanTag reconnect = new BooleanTag("reconnect", 6255);
	public static final StringTag watermark = new StringTag("watermark", 6254);

	public static final StringTag account = new StringTag("account", 1);
	public static final BooleanTag isOn = new BooleanTag("is_on", 7060);
	/**
	 * Flag 2 marks a one-time field: hasFlagTwo and isRequired return true for it. createCustomTag
	 * gives the same flag to ids that the columns descriptor reports as one-time fields.
	 */
	public static final StringTag conidex = new StringTag("conidex", 7094, 2);
	public static final StringTag secType = new StringTag("sec_type", 6070,
			2);
	public static final StringTag listingExchange = new StringTag(
			"listing_exchange", 7221, 2);
	public static final StringTag contractDescription1 = new StringTag(
			"contract_description_1", 7219, 2);
	public static final StringTag contractDescription2 = new StringTag(
			"contract_description_2", 7220, 2);
	public static final StringTag contractDescription3 = new StringTag(
			"contract_description_3", 7222, 2);
	public static final StringTag contractDescription4 = new StringTag(
			"contract_description_4", 7225, 2);
	public static final StringTag availableComboTypes = new StringTag(
			"available_combo_types", 6078, 2);
	public static final IntTag resetSnapshot = new IntTag("reset_snapshot",
			7224);
	public static final StringTag regularExpiry = new StringTag(
			"regular_expiry", 6073);
	public static final StringTag atmStrike = new StringTag("atm_strike", 203);
	public static final StringTag comboPremium = new StringTag(
			"combo_premium", 7223);
	public static final StringTag comboMultiplier = new StringTag(
			"combo_multiplier", 7231);
	/**
	 * Flag 16 does not count as flag 2, because 16 & 2 is 0, so isRequired stays false. This leg
	 * tag is one of the keys of tagAliases and maps to conidex.
	 */
	public static final StringTag legConidex = new StringTag("leg_conidex",
			7095, 16);
	public static final StringTag legMultiplier = new StringTag(
			"leg_multiplier", 7226);
	public static final StringTag companyName = new StringTag("company_name",
			7051, 2);
	public static final StringTag symbol = new StringTag("symbol", 55, 2);

	// auth
	public static final StringTag authParams = new StringTag("auth_params",
			7003);
	public static final StringTag authParamsExtra = new StringTag(
			"auth_params_extra", 7018);
	public static final StringTag serviceName = new StringTag("service_name",
			7008);
	public static final StringTag authMessage = new StringTag("auth_message",
			7006);
	public static final StringTag subType = new StringTag("sub_type", 6040);
	public static final StringTag columnName = new StringTag("column_name",
			7121);
	public static final StringTag genericAttributeName = new StringTag(
			"generic_attribute_name", 7100);
	public static final StringTag genericAttributeValue = new StringTag(
			"generic_attribute_value", 7101);

	public static final BooleanTag reqMore = new BooleanTag("req_more", 7218);
	public static final StringTag secTypeFilter = new StringTag(
			"sec_type_filter", 7240);
	public static final StringTag searchKey = new StringTag("search_key", 7077);

	public static final StringTag companyHeader = new StringTag(
			"company_header", 7004);
	public static final BooleanTag hasMore = new BooleanTag("has_more", 7217);

	public static final IntTag underConid = new IntTag("under_conid", 6457);
	public static final StringTag months = new StringTag("months", 6072);
	public static final StringTag contractMonth = new StringTag(
			"contract_month", 7535);
	public static final StringTag expirationDate = new StringTag(
			"expiration_date", 7536);

	public static final StringTag formattedMultiplier = new StringTag(
			"formatted_multiplier", 7069);
	public static final BooleanTag countFxPositions = new BooleanTag(
			"count_fx_positions", 7061);

	public static final StringTag exchange = new StringTag("exchange", 6004);
	public static final StringTag serverId = new StringTag("server_id", 6119);
	public static final LongTag dataFlags = new LongTag("data_flags", 7091);
	public static final StringTag dataFlagsExtended = new StringTag(
			"data_flags_extended", 7176);
	public static final IntTag tradesDays = new IntTag("trades_days", 7054);
	public static final LongTag secondaryDataFlags = new LongTag(
			"secondary_data_flags", 7036);
	public static final LongTag orderInfoFlags = new LongTag(
			"order_info_flags", 7090);
	/**
	 * The name "last_price" is used again by lastPriceAlt with id 7059. Only ids key the registry,
	 * so both constants stay registered and lookups never go by name.
	 */
	public static final StringTag lastPrice = new StringTag("last_price", 31);
	public static final StringTag lastPriceAlt = new StringTag("last_price",
			7059);
	public static final StringTag bidSize = new StringTag("bid_size", 88);
	public static final StringTag askSize = new StringTag("ask_size", 85);
	public static final StringTag changePrice = new StringTag("change_price",
			82);
	public static final StringTag askNbboExchangeCodes = new StringTag(
			"ask_nbbo_exchange_codes", 7057);
	public static final StringTag bidNbboExchangeCodes = new StringTag(
			"bid_nbbo_exchange_codes", 7068);
	public static final StringTag lastNbboExchangeCodes = new StringTag(
			"last_nbbo_exchange_codes", 7058);
	public static final StringTag bboExchange = new StringTag("bbo_exchange",
			7065);
	public static final StringTag snapshotTime = new StringTag("snapshot_time",
			7066);
	public static final StringTag bboExchangeMap = new StringTag(
			"bbo_exchange_map", 7067);

	public static final StringTag vwap = new StringTag("vwap", 7083);

	public static final StringTag impVolLastHistoricalVolPct = new StringTag(
			"imp_vol_last_historical_vol_pct", 7084);
	public static final StringTag putCallInterest = new StringTag(
			"put_call_interest", 7085);
	public static final StringTag putCallVolume = new StringTag(
			"put_call_volume", 7086);

	public static final StringTag historicVolumePercent = new StringTag(
			"historic_volume_percent", 7087);

	public static final StringTag historicVolumeClosePercent = new StringTag(
			"historic_volume_close_percent", 7088);

	public static final StringTag optVolume = new StringTag("opt_volume", 7089);

	public static final StringTag optVolumeChange = new StringTag(
			"opt_volume_change", 7607);

	public static final StringTag impliedVolumeLast = new StringTag(
			"implied_volume_last", 7608);

	public static final StringTag impliedVolumeClose = new StringTag(
			"implied_volume_close", 7612);
	public static final StringTag impliedVolumeChange = new StringTag(
			"implied_volume_change", 7613);
	public static final StringTag orderInfoOrderAction = new StringTag(
			"order_info_order_action", 7614);
	public static final StringTag orderInfoExerciseAction = new StringTag(
			"order_info_exercise_action", 7615);
	public static final StringTag ivForExpiry = new StringTag(
			"iv_for_expiry", 7628);
	public static final StringTag midPrice = new StringTag("mid_price", 7629);
	public static final StringTag daysToExpiration = new StringTag(
			"days_to_expiration", 7630);

	public static final StringTag relatedPositionData = new StringTag(
			"related_position_data", 7617);
	public static final StringTag markPrice = new StringTag("mark_price", 7635);

	public static final StringTag futuresOpenInterest = new StringTag(
			"futures_open_interest", 7697);

	public static final StringTag lastYield = new StringTag("last_yield", 7698);

	public static final StringTag changePriceFormatted = new StringTag(
			"change_price_formatted", 999999);

	public static final StringTag changePercent = new StringTag(
			"change_percent", 83);
	public static final StringTag bidPrice = new StringTag("bid_price", 84);
	public static final StringTag askPrice = new StringTag("ask_price", 86);
	public static final StringTag volume = new StringTag("volume", 87);

	public static final StringTag yieldBid = new StringTag("yield_bid", 7699);

	public static final StringTag yieldAsk = new StringTag("yield_ask", 7703);

	public static final StringTag bondIssuer = new StringTag("bond_issuer",
			7713);

	public static final StringTag optTimeValue = new StringTag(
			"opt_time_value", 7631);
	public static final StringTag partialCloseComboPosition = new StringTag(
			"partial_close_combo_position", 7632);

	public static final StringTag high = new StringTag("high", 70);
	public static final StringTag low = new StringTag("low", 71);
	public static final StringTag week52High = new StringTag("52_week_high",
			7293);
	public static final StringTag week52Low = new StringTag("52_week_low", 7294);
	public static final StringTag openPrice = new StringTag("open_price", 7295);
	public static final StringTag closePrice = new StringTag("close_price", 7296);

	public static final StringTag pcRatio = new StringTag("pc_ratio", 7285);

	public static final StringTag mktCap = new StringTag("mkt_cap", 7289);
	public static final StringTag industry = new StringTag("industry", 7280);
	public static final StringTag category = new StringTag("category", 7281);
	public static final StringTag dividend = new StringTag("dividend", 7286);
	public static final StringTag dividendYield = new StringTag(
			"dividend_yield", 7287);
	public static final StringTag exDate = new StringTag("ex_date", 7288);

	public static final StringTag position = new StringTag("position", 72);
	public static final StringTag formattedPosition = new StringTag(
			"formatted_position", 76);
	public static final StringTag marketValue = new StringTag("market_value",
			73);
	public static final StringTag averagePrice = new StringTag("average_price",
			74);
	public static final StringTag unrealizedPnl = new StringTag(
			"unrealized_pnl", 75);
	public static final StringTag dailyPnl = new StringTag("daily_pnl", 78);
	public static final StringTag realizedPnl = new StringTag("realized_pnl",
			79);
	public static final StringTag unrealizedPnlPerc = new StringTag(
			"unrealized_pnl_perc", 80);
	/**
	 * An int-valued tag that still carries flag 2. The flags are independent of the value type.
	 */
	public static final IntTag priceRenderingHint = new IntTag(
			"price_rendering_hint", 7512, 2);
	public static final StringTag formattedUnrealizedPnl = new StringTag(
			"formatted_unrealized_pnl", 77);

	public static final StringTag marketDataAvailability = new StringTag(
			"market_data_availability", 6509);
	public static final StringTag availableChartPeriods = new StringTag(
			"available_chart_periods", 6510, 2);

	public static final StringTag strike = new StringTag("strike", 202);
	public static final StringTag right = new StringTag("right", 201);
	public static final IntTag conid = new IntTag("conid", 6008);
	public static final StringTag strikesCall = new StringTag("strikes_call",
			7093);
	public static final StringTag strikesPut = new StringTag("strikes_put",
			7092);

	public static final StringTag timePeriod = new StringTag("time_period",
			7131);
	public static final StringTag howToShow = new StringTag("how_to_show", 9920);
	public static final StringTag dataFormat = new StringTag("data_format",
			7133);
	public static final IntTag priceFactor = new IntTag("price_factor", 7127);
	public static final IntTag volumeFactor = new IntTag("volume_factor", 7146);
	public static final StringTag chartAnnotations = new StringTag(
			"chart_annotations", 7134);
	public static final StringTag startTime = new StringTag("start_time", 7116);
	public static final StringTag dataPoints = new StringTag("data_points",
			7130);
	public static final LongTag barLength = new LongTag("bar_length", 7136);
	public static final IntTag tradingDayTime = new IntTag("trading_day_time",
			7143);

	public static final IntTag mktDataDelay = new IntTag("mkt_data_delay", 9887);

	public static final LongTag orderId = new LongTag("order_id", 11);
	/**
	 * CharTag values are converted with FixFieldMap.parseChar and wrapped as messages.core.CharTag
	 * fields.
	 */
	public static final CharTag side = new CharTag("side", 54);
	public static final StringTag formattedSide = new StringTag(
			"formatted_side", 7073);
	public static final LongTag orderExtraAttributes = new LongTag(
			"order_extra_attributes", 7017);
	public static final StringTag orderDescription = new StringTag(
			"order_description", 7099);
	public static final StringTag orderTime = new StringTag("order_time", 7109);
	public static final StringTag orderOrigin = new StringTag("order_origin",
			7177);
	public static final StringTag dominantPrice = new StringTag(
			"dominant_price", 7278);
	public static final StringTag priceWandOrderDescription = new StringTag(
			"price_wand_order_description", 7279);

	/**
	 * NumberTag values are kept as FractionTag fields, which are built from the received text as
	 * it is.
	 */
	public static final NumberTag cumFill = new NumberTag("cum_fill", 14);

	public static final StringTag fgColor = new StringTag("fg_color", 7115);
	public static final StringTag bgColor = new StringTag("bg_color", 7114);
	public static final CharTag optionAcct = new CharTag("option_acct", 6122);

	public static final NumberTag size = new NumberTag("size", 151);
	public static final StringTag formattedSize = new StringTag(
			"formatted_size", 7071);

	public static final IntTag requiredMultiple = new IntTag(
			"required_multiple", 152);

	public static final IntTag displaySize = new IntTag("display_size", 7103);

	/**
	 * Three constants share the name "order_type" under ids 7113, 7157 and 7015. Each id has its
	 * own registry entry.
	 */
	public static final StringTag orderType = new StringTag("order_type", 7113);
	public static final StringTag orderTypeAlt1 = new StringTag("order_type",
			7157);
	public static final StringTag orderTypeAlt2 = new StringTag("order_type",
			7015);

	/**
	 * Constructed with false, so it is not registered. limitPriceDecimal below registers 7104,
	 * which means a received 7104 value parsed through the registry becomes a double field, not
	 * text.
	 */
	public static final StringTag limitPrice = new StringTag("limit_price",
			7104, false);
	/**
	 * Unregistered for the same reason. stopPriceDecimal owns id 7105 in the registry.
	 */
	public static final StringTag stopPrice = new StringTag("stop_price", 7105,
			false);
	public static final DoubleTag offsetAmount = new DoubleTag("offset_amount",
			7106);
	public static final DoubleTag offsetPct = new DoubleTag("offset_pct", 7112);

	public static final StringTag averageDailyVolume = new StringTag(
			"average_daily_volume", 7282);
	public static final StringTag optionsImplVol = new StringTag(
			"options_impl_vol", 7283);
	public static final StringTag historicVol = new StringTag("historic_vol",
			7284);
	public static final StringTag pe = new StringTag("pe", 7290);
	public static final StringTag eps = new StringTag("eps", 7291);
	public static final StringTag costBasis = new StringTag("cost_basis", 7292);

	public static final DoubleTag trailingAmount = new DoubleTag(
			"trailing_amount", 7107);
	public static final StringTag trailingAmountUnit = new StringTag(
			"trailing_amount_unit", 7023);

	public static final StringTag orderStatus = new StringTag("order_status",
			7108);

	public static final StringTag tif = new StringTag("tif", 7110);
	public static final StringTag endTime = new StringTag("end_time", 7117);

	public static final BooleanTag orderNotEditable = new BooleanTag(
			"order_not_editable", 7096);
	public static final BooleanTag cannotCancelOrder = new BooleanTag(
			"cannot_cancel_order", 7616);

	public static final BooleanTag outsideRth = new BooleanTag("outside_rth",
			6433);
	public static final BooleanTag usePriceManagementAlgo = new BooleanTag(
			"use_price_management_algo", 7374);

	/**
	 * The registered holder of 7104. Parsing goes through Double.parseDouble, so text such as
	 * "12.5" yields 12.5.
	 */
	public static final DoubleTag limitPriceDecimal = new DoubleTag(
			"limit_price", 7104);
	public static final IntTag priceDisplayRule = new IntTag(
			"price_display_rule", 7213);
	public static final StringTag priceDisplayValue = new StringTag(
			"price_display_value", 7214);
	public static final IntTag sizeIncrement = new IntTag("size_increment",
			7122);
	public static final StringTag optAccounts = new StringTag("opt_accounts",
			7250);
	public static final StringTag lowEdge = new StringTag("low_edge", 7215);
	public static final StringTag priceIncrement = new StringTag(
			"price_increment", 7216);
	public static final StringTag messageOptions = new StringTag(
			"message_options", 7021);
	public static final StringTag allocationProperties = new StringTag(
			"allocation_properties", 7606);
	/**
	 * The registered holder of 7105, parsed as a double.
	 */
	public static final DoubleTag stopPriceDecimal = new DoubleTag(
			"stop_price", 7105);
	public static final IntTag attachOrderTypes = new IntTag(
			"attach_order_types", 7270);

	public static final StringTag warningMessage = new StringTag(
			"warning_message", 7132);
	public static final BooleanTag defaultChecked = new BooleanTag(
			"default_checked", 7144);
	public static final StringTag title = new StringTag("title", 7145);

	public static final StringTag failureList = new StringTag("failure_list",
			7097);
	public static final StringTag infoType = new StringTag("info_type", 7118);

	public static final StringTag suffix = new StringTag("SUFFIX", 7056);

	public static final StringTag executionId = new StringTag("execution_id",
			17);
	public static final StringTag tradeTime = new StringTag("trade_time", 60);
	public static final StringTag investTradeName = new StringTag(
			"invest_trade_name", 7072);

	public static final StringTag price = new StringTag("price", 44);
	public static final DoubleTag realPnl = new DoubleTag("real_pnl", 6099);
	public static final StringTag orderRef = new StringTag("order_ref", 19);
	public static final StringTag submitter = new StringTag("submitter", 109);
	public static final DoubleTag commission = new DoubleTag("commission", 6506);
	public static final DoubleTag netAmount = new DoubleTag("net_amount", 7050);
	public static final IntTag sessionTimeout = new IntTag("session_timeout",
			6511);

	public static final StringTag predefinedContracts = new StringTag(
			"predefined_contracts", 7129);
	public static final BooleanTag firstTimeUser = new BooleanTag(
			"first_time_user", 7123);

	public static final StringTag upgradeType = new StringTag("upgrade_type",
			7140);
	public static final StringTag upgradeMessage = new StringTag(
			"upgrade_message", 7141);
	public static final StringTag upgradeUrl = new StringTag("upgrade_url",
			7142);
	public static final StringTag advertiseUrl = new StringTag("advertise_url",
			7152);

	public static final StringTag localOrderId = new StringTag(
			"local_order_id", 7228);
	public static final StringTag parentOrderId = new StringTag(
			"parent_order_id", 7229);

	public static final StringTag url = new StringTag("url", 7259);
	public static final StringTag urlType = new StringTag("url_type", 7258);
	public static final StringTag linkProperty = new StringTag("link_property",
			7261);
	public static final StringTag exchExecId = new StringTag("exch_exec_id",
			7052);
	public static final StringTag exchOrderId = new StringTag("exch_order_id",
			7053);
	public static final StringTag ccpOrderId = new StringTag("ccp_order_id",
			37);

	public static final StringTag decisionMaker = new StringTag(
			"decision_maker", 7236);

	public static final StringTag positionProperty = new StringTag(
			"position_property", 7377);
	public static final StringTag availableCurrencySymbol = new StringTag(
			"available_currency_symbol", 7378);

	/* alert/condition fields */
	public static final StringTag alertName = new StringTag("alert_name", 6228);
	public static final BooleanTag alertActive = new BooleanTag(
			"alert_active", 6241);
	public static final BooleanTag alertTriggered = new BooleanTag(
			"alert_triggered", 6229);
	public static final StringTag expireTime = new StringTag("expire_time", 126);
	public static final BooleanTag alertRepeatable = new BooleanTag(
			"alert_repeatable", 6265);
	public static final BooleanTag conditionOutsideRth = new BooleanTag(
			"condition_outside_rth", 6128);
	public static final StringTag alertEmail = new StringTag("alert_email",
			6647);

	public static final BooleanTag alertSendMessage = new BooleanTag(
			"alert_send_message", 6224);
	public static final StringTag alertMessage = new StringTag("alert_message",
			6226);
	public static final StringTag alertMtaCurrency = new StringTag(
			"alert_mta_currency", 6223);
	public static final StringTag alertMtaDefaults = new StringTag(
			"alert_mta_defaults", 6225);
	public static final BooleanTag alertShowPopup = new BooleanTag(
			"alert_show_popup", 6227);
	public static final StringTag alertPlayAudio = new StringTag(
			"alert_play_audio", 7227);

	public static final IntTag conditionSize = new IntTag("condition_size",
			6136);
	public static final IntTag conditionType = new IntTag("condition_type",
			6222);
	public static final StringTag conditionOperator = new StringTag(
			"condition_operator", 6126);
	public static final IntTag conditionTriggerMethod = new IntTag(
			"condition_trigger_method", 6127);
	public static final StringTag conditionValue = new StringTag(
			"condition_value", 6125);
	public static final StringTag conditionLogicBind = new StringTag(
			"condition_logic_bind", 6137);
	public static final StringTag conditionTimeZone = new StringTag(
			"condition_time_zone", 6945);

	public static final CharTag queryType = new CharTag("query_type", 7135);

	public static final StringTag timeZones = new StringTag("time_zones", 6947);
	public static final IntTag alertDefaultType = new IntTag(
			"alert_default_type", 6948);
	public static final StringTag alertDefaultDestination = new StringTag(
			"alert_default_destination", 6949);

	/* scanner */
	public static final BooleanTag predefinedScanners = new BooleanTag(
			"predefined_scanners", 7137);
	public static final StringTag instrumentType = new StringTag(
			"instrument_type", 7119);
	public static final StringTag scanType = new StringTag("scan_type", 7120);
	public static final StringTag filterType = new StringTag("filter_type",
			7125);
	public static final StringTag exchangeType = new StringTag("exchange_type",
			7126);
	public static final StringTag delivery = new StringTag("delivery", 7138);
	public static final StringTag filterList = new StringTag("filter_list",
			7128);
	public static final IntTag maxRows = new IntTag("max_rows", 7520);
	public static final StringTag lastColumnName = new StringTag(
			"last_column_name", 7251);
	public static final StringTag scanData = new StringTag("scan_data", 7124);

	public static final StringTag colAskColor = new StringTag("col_ask_color",
			7529);
	public static final StringTag colBidColor = new StringTag("col_bid_color",
			7530);
	public static final StringTag toolId = new StringTag("tool_id", 7253);
	public static final IntTag rowNumber = new IntTag("row_number", 7521);
	public static final BooleanTag hasFocus = new BooleanTag("has_focus", 7522);
	public static final StringTag rowPrice = new StringTag("row_price", 7523);
	public static final StringTag rowPriceColor = new StringTag(
			"row_price_color", 7524);
	public static final StringTag rowBid = new StringTag("row_bid", 7525);
	public static final StringTag rowBidOrders = new StringTag(
			"row_bid_orders", 7255);
	public static final StringTag rowBidStatusColor = new StringTag(
			"row_bid_status_color", 7526);
	public static final StringTag rowAsk = new StringTag("row_ask", 7527);
	public static final StringTag rowAskOrders = new StringTag(
			"row_ask_orders", 7256);
	public static final StringTag rowAskStatusColor = new StringTag(
			"row_ask_status_color", 7528);
	public static final BooleanTag modifyChildren = new BooleanTag(
			"modify_children", 7257);
	public static final LongTag widePriceAttributes = new LongTag(
			"wide_price_attributes", 9909);
	/**
	 * Unregistered, so the registry keeps widePriceAttributes (a LongTag) for 9909. This constant
	 * gives callers text access to the same field.
	 */
	public static final StringTag widePriceAttributesStr = new StringTag(
			"wide_price_attributes_str", 9909, false);

	public static final IntTag autoLogoutTimeout = new IntTag(
			"auto_logout_timeout", 6940);

	public static final StringTag blobType = new StringTag("blob_type", 7043);

	// white labeled fields
	public static final StringTag whiteLabeledShortName = new StringTag(
			"white_labeled_short_name", 6322);
	public static final StringTag whiteLabeledImageIcon = new StringTag(
			"white_labeled_image_icon", 6141);
	public static final StringTag whiteLabeledPhone = new StringTag(
			"white_labeled_phone", 6057);
	public static final StringTag whiteLabeledDetails = new StringTag(
			"white_labeled_details", 6321);
	public static final BooleanTag whiteLabeledWbTws = new BooleanTag(
			"white_labeled_wb_tws", 6056);

	/**
	 * Registered under 9901 first. viewportPref, constructed later with the same id, replaces it
	 * in the registry, so findTagById(9901) returns viewportPref, not this IntTag.
	 */
	public static final IntTag viewportStart = new IntTag("viewport_start", 9901);
	public static final IntTag viewportHeight = new IntTag("viewport_height",
			9902);
	public static final CharTag listSortingType = new CharTag(
			"list_sorting_type", 9903);
	public static final BooleanTag listSortingReversed = new BooleanTag(
			"list_sorting_reversed", 9904);
	public static final IntTag listSize = new IntTag("list_size", 9905);
	public static final IntTag generationId = new IntTag("generation_id", 9906);
	public static final IntTag preloadingSize = new IntTag("preloading_size",
			9907);
	public static final IntTag preloadingInterval = new IntTag(
			"preloading_interval", 9908);
	public static final IntTag partitionRowType = new IntTag("partitionRowType",
			7158, 2);
	public static final StringTag rowTypesFlags = new StringTag("rowTypesFlags",
			7159);
	public static final StringTag partitionRowId = new StringTag(
			"partitionRowId", 7160);
	public static final IntTag groupingType = new IntTag("groupingType", 7161);
	public static final StringTag partitionFlags = new StringTag(
			"partitionFlags", 7162);
	public static final IntTag colorSchemeId = new IntTag("colorSchemeId", 7163);
	public static final IntTag expanded = new IntTag("expanded", 7164);
	public static final StringTag postionsHolderId = new StringTag(
			"postionsHolderId", 7165);
	public static final StringTag viewportTopRowId = new StringTag(
			"viewportTopRowId", 7166);
	public static final StringTag viewportBottomRowId = new StringTag(
			"viewportBottomRowId", 7167);
	public static final StringTag partitionedPositionData = new StringTag(
			"partitionedPositionData", 7168);
	public static final IntTag partitionRowSubType = new IntTag(
			"partitionRowSubType", 7169);
	public static final IntTag portfolioHolder = new IntTag("portfolioHolder",
			7170);
	public static final StringTag expandedPartitionRowIds = new StringTag(
			"expandedPartitionRowIds", 7171);

	/**
	 * Its construction overwrites viewportStart's registry entry for 9901, so registry parsing of
	 * 9901 yields string fields.
	 */
	public static final StringTag viewportPref = new StringTag("viewport_pref",
			9901);

	public static final StringTag conidexOld = new StringTag("conidex_old",
			7020);

	public static final IntTag expiryType = new IntTag("expiry_type", 6319);
	public static final IntTag expiryTypeNext = new IntTag("expiry_type_next",
			6320);

	// study
	public static final StringTag studyId = new StringTag("study_id", 7149);
	/**
	 * studyError and lineName both use 7151. lineName is constructed afterwards and is the one the
	 * registry returns for 7151.
	 */
	public static final StringTag studyError = new StringTag("study_error", 7151);
	public static final StringTag lineName = new StringTag("line_name", 7151);
	public static final StringTag lineData = new StringTag("line_data", 7153);
	public static final IntTag lineScale = new IntTag("line_scale", 7147);
	public static final StringTag lineAttributes = new StringTag(
			"line_attributes", 7148);
	public static final StringTag chartPanStartTime = new StringTag(
			"chart_pan_start_time", 7074);
	public static final StringTag customStringKey = new StringTag(
			"custom_string_key", 7155);
	public static final StringTag customStringValue = new StringTag(
			"custom_string_value", 7156);

	// news
	public static final StringTag newsId = new StringTag("id", 9100);
	public static final StringTag receiptTime = new StringTag("receipt_time",
			9101);
	public static final StringTag displayTime = new StringTag("display_time",
			9102);
	public static final StringTag tickers = new StringTag("tickers", 9103);
	public static final StringTag headline = new StringTag("headline", 9104);
	public static final StringTag newsSource = new StringTag("news_source",
			9105);
	public static final LongTag newsAttrib = new LongTag("news_attrib", 9106);
	/**
	 * BinaryTag parsing decodes the received text to bytes with
	 * messages.core.BinaryTag.decodeBytes.
	 */
	public static final BinaryTag newsContent = new BinaryTag("news_content",
			9107);
	public static final StringTag newsNextChainId = new StringTag(
			"news_next_chain_id", 9109);
	public static final StringTag newsPrevChainId = new StringTag(
			"news_prev_chain_id", 9110);
	public static final StringTag newsProvider = new StringTag("news_provider",
			9111);
	public static final StringTag newsTopics = new StringTag("news_topics",
			9112);
	public static final StringTag newsMaxCount = new StringTag(
			"news_max_count", 9113);
	public static final LongTag newsBulkAttrib = new LongTag("news_bulk_attrib",
			9114);
	public static final StringTag newsMoreFromDate = new StringTag(
			"news_more_from_date", 9115);
	public static final LongTag newsRequestMask = new LongTag(
			"news_request_mask", 9116);

	public static final StringTag nseLinks = new StringTag("nse_links", 7260);

	public static final BooleanTag usedSsl = new BooleanTag("used_ssl", 6397);

	public static final IntTag errorCode = new IntTag("error_code", 7014);
	public static final StringTag changeableCapability = new StringTag(
			"changeable_capability", 7016);
	public static final DoubleTag limitPriceOffset = new DoubleTag(
			"limit_price_offset", 7019);
	public static final CharTag workingIndicator = new CharTag(
			"working_indicator", 7022);

	public static final IntTag timeSeriesSourceWidget = new IntTag(
			"time_series_source_widget", 7027);
	public static final LongTag tickNum = new LongTag("tick_num", 7028);
	public static final StringTag continuousFuture = new StringTag(
			"continuous_future", 7049);

	public static final StringTag pdfExpiries = new StringTag("pdf_expiries",
			9801);
	public static final DoubleTag pdfStrikeWidth = new DoubleTag(
			"pdf_strike_width", 9802);
	public static final DoubleTag pdfForwardPrice = new DoubleTag(
			"pdf_forward_price", 9803);
	public static final DoubleTag pdfVolatility = new DoubleTag(
			"pdf_volatility", 9804);
	public static final DoubleTag pdfCustomForwardPrice = new DoubleTag(
			"pdf_custom_forward_price", 9817);
	public static final DoubleTag pdfCustomVolatility = new DoubleTag(
			"pdf_custom_volatility", 9818);
	public static final DoubleTag pdfVolIncrement = new DoubleTag(
			"pdf_vol_increment", 9805);
	public static final DoubleTag pdfForwardPriceIncrement = new DoubleTag(
			"pdf_forward_price_increment", 9806);
	public static final StringTag pdfProbabilities = new StringTag(
			"pdf_probabilities", 9807);
	public static final IntTag pdfMultiplier = new IntTag("pdf_multiplier",
			9808);
	public static final StringTag pdfModification = new StringTag(
			"pdf_modification", 9809);
	public static final BooleanTag pdfDeltaNeutral = new BooleanTag(
			"pdf_delta_neutral", 9810);
	public static final IntTag pdfNumberOfLegs = new IntTag(
			"pdf_number_of_legs", 9811);
	public static final IntTag pdfProbabilityBasis = new IntTag(
			"pdf_probability_basis", 9812);
	public static final BooleanTag pdfUseUnderlyingLeg = new BooleanTag(
			"pdf_use_underlying_leg", 9813);
	public static final StringTag pdfRowIdentifier = new StringTag(
			"pdf_row_identifier", 9814);
	public static final StringTag pdfRowContent = new StringTag(
			"pdf_row_content", 9815);
	public static final StringTag pdfScannerType = new StringTag(
			"pdf_scanner_type", 9816);
	public static final DoubleTag pdfCumulativeProbabilityStart = new DoubleTag(
			"pdf_cumulative_probability_start", 9819);
	public static final StringTag symbolEntered = new StringTag(
			"symbol_entered", 9820);
	/**
	 * Shares 9821 with contractResearchType below. The later constant owns the registry entry.
	 */
	public static final StringTag pdfUiCapabilities = new StringTag(
			"pdf_ui_capabilities", 9821);

	public static final StringTag contractResearchType = new StringTag(
			"contract_research_type", 9821);

	public static final IntTag baseHtmlFontSize = new IntTag(
			"base_html_font_size", 7998);

	public static final IntTag contractResearchCapabilities = new IntTag(
			"contract_research_capabilities", 7039);

	// check margin
	public static final IntTag checkMarginMsgVersion = new IntTag(
			"check_margin_msg_version", 7029);
	public static final StringTag checkMarginAmount = new StringTag(
			"check_margin_amount", 7030);
	public static final StringTag checkMarginEquity = new StringTag(
			"check_margin_equity", 7031);
	public static final StringTag checkMarginMargin = new StringTag(
			"check_margin_margin", 7032);
	public static final StringTag checkMarginMaintenance = new StringTag(
			"check_margin_maintenance", 7033);
	public static final StringTag checkMarginError = new StringTag(
			"check_margin_error", 7034);
	public static final StringTag checkMarginWarning = new StringTag(
			"check_margin_warning", 7035);
	public static final EmailTag pushServerId = new EmailTag("push_server_id",
			7040);
	/**
	 * Values written through this tag are escaped with EscapeUtils.escapeUnicode when the field is
	 * created. decode reverses them with EscapeUtils.unescapeJava.
	 */
	public static final EscapedStringTag jsonPayload = new EscapedStringTag(
			"json_payload", 8082);
	public static final StringTag jsonSessionId = new StringTag(
			"json_session_id", 7721);
	public static final StringTag jsonString = new StringTag("json_string",
			7045);
	public static final StringTag comboLegType = new StringTag("combo_leg_type",
			7297, 16);
	public static final IntTag versionSecondary = new IntTag("version", 7233);
	public static final StringTag gcmRegistrationId = new StringTag(
			"gcm_registration_id", 7046);
	public static final BooleanTag advancedPrompt = new BooleanTag(
			"advanced_prompt", 7048);
	public static final IntTag shown = new IntTag("shown", 7055);

	public static final StringTag clientPortfolioCapabilities = new StringTag(
			"client_portfolio_capabilities", 7305);

	public static final IntTag dataTicker = new IntTag("data ticker", 7262);

	public static final StringTag authTokensName = new StringTag(
			"auth_tokens_name", 7078);
	public static final LongTag authParamsBitMask = new LongTag(
			"auth_params_bit_mask", 7079);
	public static final LongTag authKeepSessionTokensBitMask = new LongTag(
			"auth_keep_session_tokens_bit_mask", 7102);

	public static final StringTag deltaGreek = new StringTag("delta_greek", 7308);
	public static final StringTag gammaGreek = new StringTag("gamma_greek", 7309);
	public static final StringTag thetaGreek = new StringTag("theta_greek", 7310);
	public static final StringTag vegaGreek = new StringTag("vega_greek", 7311);
	public static final EmailTag demoEmail = new EmailTag("demo_email", 7550);

	public static final IntTag legPosition = new IntTag("leg_position", 7234,
			16);
	// same as formattedPosition, but for legs
	public static final StringTag legFormattedPosition = new StringTag(
			"leg_formatted_position", 7235, 16);
	// same as contractDescription2, but for legs
	public static final StringTag legContractDescription = new StringTag(
			"leg_contract_description", 7237, 16);
	// same as symbol, but for legs
	public static final StringTag legSymbol = new StringTag("leg_symbol", 7239,
			16);
	// conidex of the parent combo
	public static final StringTag parentComboConidex = new StringTag(
			"parent_combo_conidex", 7238, 16);
	public static final IntTag percentAmount = new IntTag("percent_amount", 7600);
	public static final StringTag closePositionSide = new StringTag(
			"close_position_side", 7601);
	public static final StringTag altOrderType = new StringTag(
			"alt_order_type", 7602);
	public static final StringTag priceType = new StringTag("price_type", 7603);
	public static final DoubleTag priceTypeOffset = new DoubleTag(
			"price_type_offset", 7604);
	public static final StringTag privLabel = new StringTag("priv_label", 8141);

	public static final CharTag allocationType = new CharTag("allocation_type",
			7298);

	public static final StringTag allowedAllocations = new StringTag(
			"allowed_allocations", 7299);

	public static final StringTag allocIds = new StringTag("alloc_ids", 7300);
	public static final StringTag accountCodeList = new StringTag(
			"account_code_list", 7301);

	public static final StringTag allowedAllocationTypes = new StringTag(
			"allowed_allocation_types", 7302);

	public static final StringTag desiredAllocation = new StringTag(
			"desired_allocation", 7303);
	public static final StringTag actualAllocationPercentage = new StringTag(
			"actual_allocation_percentage ", 7304);
	public static final CharTag allocationMethod = new CharTag(
			"allocation_method", 7306);
	public static final DoubleTag allocationPercentage = new DoubleTag(
			"allocation_percentage", 7307);
	public static final StringTag defaultAllocationMethods = new StringTag(
			"default_allocation_methods", 7313);
	public static final StringTag parentLevelAllocationId = new StringTag(
			"parent_level_allocation_id", 7175);

	public static final StringTag dividendAmount = new StringTag(
			"dividend_amount", 7610);

	public static final StringTag totalBenefits = new StringTag(
			"total_benefits", 7080);
	/**
	 * Shares 7081 with exerciseOptimalAction, which is constructed later and so is the one
	 * registry lookups return.
	 */
	public static final StringTag optimalAction = new StringTag(
			"optimal_action", 7081);
	public static final StringTag calendarsDaysToLtd = new StringTag(
			"calendars_days_to_ltd", 7242);

	public static final StringTag dividendProtected = new StringTag(
			"dividend_protected", 7314);
	public static final StringTag multiplier = new StringTag("multiplier", 7538);
	public static final StringTag tradingClass = new StringTag(
			"trading_class", 7539);
	public static final StringTag underlyingIds = new StringTag(
			"underlying_ids", 7625);

	public static final IntTag direction = new IntTag("direction", 7064);
	public static final StringTag logSeverity = new StringTag("log severity",
			7075);
	public static final StringTag logComponent = new StringTag("log component",
			7076);

	public static final StringTag strikes = new StringTag("strikes", 7620);
	public static final StringTag standardDeviation = new StringTag(
			"standard deviation", 7621);
	public static final StringTag timePeriodLabel = new StringTag(
			"time period", 7622);
	public static final StringTag tradingClassLabel = new StringTag(
			"trading class", 7623);
	public static final StringTag expirationTypeLabel = new StringTag(
			"expiration type", 7624);
	public static final DoubleTag inTheMoney = new DoubleTag("in the money",
			7609);

	public static final StringTag orderSubtype = new StringTag("order_subtype",
			7172);
	public static final StringTag algoAttribs = new StringTag("algo_attribs",
			7173);
	public static final StringTag editableFields = new StringTag(
			"editable_fields", 7174);

	public static final StringTag futUnderlyings = new StringTag(
			"fut_underlyings", 7626);
	public static final StringTag oeZigZag = new StringTag("oe_zig_zag", 7082);

	/**
	 * Replaces optimalAction in the registry for 7081. Both constants still read and write the
	 * same field id.
	 */
	public static final StringTag exerciseOptimalAction = new StringTag(
			"exercise_optimal_action", 7081);
	public static final StringTag linksCapabilityFlags = new StringTag(
			"links_capability_flags", 7717);
	public static final StringTag sizeDisplayFormatter = new StringTag(
			"size_display_formatter", 7179);
	public static final StringTag sizeDisplayName = new StringTag(
			"size_display_name", 7180);
	public static final BooleanTag encryptionDataFlag = new BooleanTag(
			"ENCRYPTION_DATA_FLAG", 8098);
	public static final StringTag tradingIneligibilityReasons = new StringTag(
			"trading_ineligibility_reasons", 7183);
	public static final BooleanTag canBeTraded = new BooleanTag(
			"can_be_traded", 7184);
	public static final StringTag currency = new StringTag("currency", 7534);

	public static final StringTag cusip = new StringTag("cusip", 7537);
	/**
	 * Same name "cusip" as the constant above it, but a separate id, 7542, and so a separate
	 * registry entry.
	 */
	public static final StringTag cusipAlt = new StringTag("cusip", 7542);

	public static final StringTag sector = new StringTag("sector", 7549);

	public static final StringTag organizationType = new StringTag(
			"organization_type", 7704);
	public static final StringTag debtClass = new StringTag("debt_class", 7705);
	public static final StringTag bondRating = new StringTag("bond_rating", 7706);
	public static final StringTag stateCode = new StringTag("state_code", 7707);
	public static final StringTag bondType = new StringTag("bond_type", 7708);
	public static final StringTag isin = new StringTag("isin", 7709);
	public static final StringTag bondFixedData = new StringTag(
			"bond_fixed_data", 7710);

	public static final StringTag couponRate = new StringTag("coupon_rate",
			7543);
	public static final StringTag lastTradingDate = new StringTag(
			"last_trading_date", 7714);
	public static final StringTag issueDate = new StringTag("issue_date", 7715);

	public static final StringTag bondReport = new StringTag("bond_report", 7182);

	public static final BooleanTag allowSellLong = new BooleanTag(
			"allow_sell_long", 7545);
	public static final StringTag muniCompliance = new StringTag(
			"muni_compliance", 7178);
	public static final StringTag muniComplianceStr = new StringTag(
			"muni_compliance_str", 6710);
	public static final BooleanTag canClosePosition = new BooleanTag(
			"can_close_position", 7194);
	public static final StringTag positionContext = new StringTag(
			"position_context", 7191);
	public static final BooleanTag showPositionContext = new BooleanTag(
			"show_position_context", 7320);
	public static final BooleanTag gdprAllowed = new BooleanTag("gdpr_allowed",
			7189);

	public static final StringTag requestedAcct = new StringTag(
			"requested_acct", 7719);
	public static final BooleanTag noAccountChange = new BooleanTag(
			"no_account_change", 7723);

	// watchlist
	public static final StringTag watchlistAction = new StringTag(
			"watchlist_action", 7187);
	public static final StringTag watchlistName = new StringTag(
			"watchlist_name", 7188);
	public static final StringTag watchlistHash = new StringTag(
			"watchlist_hash", 7190);
	public static final StringTag watchlistId = new StringTag("watchlist_id",
			7192);
	public static final LongTag watchlistFlags = new LongTag("watchlist_flags",
			7193);

	public static final StringTag snapshotSub = new StringTag("snapshot_sub",
			9910);

	public static final BooleanTag baseValueConversion = new BooleanTag(
			"base_value_conversion", 7373);

	/**
	 * Names other code uses for tags declared above; each is the same tag object.
	 */
	public static final StringTag REQUEST_ID = requestId;
	/**
	 * These aliases assign existing objects and construct nothing. Nothing is registered twice,
	 * and each alias is reference-equal to its source, so it works as a key wherever the source
	 * does.
	 */
	public static final StringTag SERVERID = serverId;
	public static final StringTag SUBTYPE = subType;
	public static final StringTag SUB_TYPE = subType;
	public static final StringTag description1 = contractDescription1;
	public static final StringTag description2 = contractDescription2;
	public static final StringTag chartPeriods = availableChartPeriods;
	public static final StringTag allowedFeaturesTag = allowedFeatures;
	public static final StringTag extendedDataFlags = dataFlagsExtended;
	public static final StringTag positionsHolderId = postionsHolderId;
	public static final StringTag futUnderlyingIds = futUnderlyings;
	public static final IntTag loginHeartbeatTimeout = heartbeatTimeout;

	public static final StringTag accountAlias = new StringTag("account_alias",
			7009);
	public static final StringTag sessionId = new StringTag("session_id", 7062);
	public static final StringTag alertGroupName = new StringTag(
			"alert_group_name", 6230);
	public static final StringTag alertOrderRef = new StringTag(
			"alert_order_ref", 6231);
	public static final StringTag alertSourceTag = new StringTag(
			"alert_source_tag", 6232);
	public static final IntTag alertTriggerMethod = new IntTag(
			"alert_trigger_method", 6233);
	public static final StringTag alertTriggerValue = new StringTag(
			"alert_trigger_value", 6234);
	public static final StringTag legExchange = new StringTag("leg_exchange",
			7241);
	public static final StringTag legTradingClass = new StringTag(
			"leg_trading_class", 7245);
	public static final StringTag underlyingSymbol = new StringTag(
			"underlying_symbol", 7246);
	public static final StringTag maxValue = new StringTag("max_value", 7247);
	public static final StringTag nextTradingPeriod = new StringTag(
			"next_trading_period", 7248);
	public static final StringTag tradingPeriod = new StringTag(
			"trading_period", 7249);
	public static final StringTag tradingPlatform = new StringTag(
			"trading_platform", 7252);
	public static final IntTag priceTickDirection = new IntTag(
			"price_tick_direction", 7254);
	public static final StringTag orderTypeAlt1_Value_Decimal = new StringTag(
			"order_type_alt1_value_decimal", 7139);
	public static final StringTag orderTypeAlt2_Value_Decimal = new StringTag(
			"order_type_alt2_value_decimal", 7150);
	public static final IntTag pageSize = new IntTag("page_size", 9911);
	public static final IntTag sortIndex = new IntTag("sort_index", 9912);
	public static final StringTag rowId = new StringTag("row_id", 9913);

	/**
	 * Builds a string tag for an id that no constant declares, using the columns descriptor's name
	 * and one-time flag. Returns null when the descriptor singleton is null or does not list the
	 * id. The new tag registers itself in its constructor, so later registry lookups of the same
	 * id find it.
	 */
	public static StringTag createCustomTag(Integer tagId) {
		StringTag stringTag = null;
		ColumnsDescriptor descriptor = ColumnsDescriptor.getInstance();
		if (descriptor != null && descriptor.hasFixTag(tagId)) {
			// For example, if id 7400 is a one-time field id, the tag gets flags 2 and isRequired
			// returns true; otherwise it gets flags 0.
			int flags = descriptor.isOneTimeFieldId(tagId) ? 2 : 0;
			String name = descriptor.getIdForFixTag(tagId);
			// This constructor registers the tag, so this call adds to or replaces the entry for
			// tagId in the shared registry.
			stringTag = new StringTag(name, tagId.intValue(), flags);
		}

		return stringTag;
	}

	/** leg tags mapped to the corresponding base tags */
	public static final Map<FixTag, FixTag> tagAliases;

	static {
		// The map is built only after every tag it uses exists, because static initializers run in
		// textual order. A tag declared below this block would still be null at this point.
		Map map = new HashMap();
		map.put(legConidex, conidex);
		map.put(legFormattedPosition, formattedPosition);
		map.put(legContractDescription, contractDescription2);
		map.put(legSymbol, symbol);
		map.put(comboLegType, secType);
		// Only the unmodifiable view is published, so callers cannot add or remove alias pairs.
		tagAliases = Collections.unmodifiableMap(map);
	}

	// returns FixTag by registered id; tag 35 is never resolved
	public static FixTag findRegisteredTag(Integer tagId) {
		FixTag fixTag = null;
		// A null id, or id 35, returns null without touching the registry or logging anything.
		if ((tagId != null) && (tagId.intValue() != 35)) {

			// When FixUtils.isAllowedCode accepts the id, the method returns null with no lookup
			// and no log entry. Only ids it rejects are looked up.
			if (!FixUtils.isAllowedCode(tagId)) {
				// The key is an Integer, and Hashtable matches keys with equals, so any boxed copy
				// of the id finds the entry stored by the constructor.
				fixTag = (FixTag) tagRegistry.get(tagId);

				if (fixTag == null) {
					// whether the missing tag should be logged
					boolean logMissingFixTag = true;

					// A miss is logged unless the read-only state reports a conflict and the
					// columns descriptor knows the id. In that case createCustomTag can still
					// supply a tag, so the miss is expected.
					TradingControl tc = TradingControl.getInstance();
					if (tc.getReadOnlyState().isConflictFlag()) {
						ColumnsDescriptor columnsDescriptor = ColumnsDescriptor
								.getInstance();

						if (null != columnsDescriptor
								&& columnsDescriptor.hasFixTag(tagId)) {
							logMissingFixTag = false;
						}
					}

					if (logMissingFixTag) {
						// The miss is only logged. The caller still receives null.
						LogUtils.logFailure("No FixTag found for id=" + tagId);
					}
				}
			}
		}

		return fixTag;
	}

	// Same as findRegisteredTag(), but creates a custom tag if necessary
	public static FixTag resolveTag(Integer tagId) {
		// When the registry has no tag, it falls back to a descriptor-built string tag. That tag
		// registers itself, so a second call for the same id finds it in the registry and no
		// longer logs a miss. For id 35, or for ids FixUtils.isAllowedCode accepts, the descriptor
		// is consulted on every call.
		FixTag fixTag = findRegisteredTag(tagId);

		if (null == fixTag) {
			fixTag = createCustomTag(tagId);
		}

		return fixTag;
	}

	/**
	 * The tag definition for an id, a custom one when the columns descriptor knows the id.
	 */
	public static TagDefinition findTagDefinition(Integer tagId) {
		// A FixTag implements TagDefinition, so the resolved tag, or null, is returned as is.
		return resolveTag(tagId);
	}

	/** The ids of every tag registered so far. */
	public static Vector registeredTagIds() {
		// The Vector is a copy of the key set at the time of the call, so tags registered later do
		// not appear in it, and changing it does not affect the registry.
		return new Vector(tagRegistry.keySet());
	}

	public static FixTag findTagById(int tag) {
		// The primitive id is boxed, so the null check in findRegisteredTag never applies here. Id
		// 35 still returns null.
		return findRegisteredTag(new Integer(tag));
	}

	/**
	 * Inside FixTags, the simple names StringTag and FixTag refer to these nested definitions. The
	 * value-holding field classes of the package therefore have to be written as
	 * messages.core.StringTag and messages.core.FixTag.
	 */
	public static class StringTag extends FixTag {

		public StringTag(String name, int tag, boolean registered) {
			super(name, tag, registered);
		}

		public StringTag(String name, int tag) {
			super(name, tag);
		}

		public StringTag(String name, int tag, int flags) {
			super(name, tag, flags);
		}

		/**
		 * Every creation and append path of this class goes through this method. Overriding it, as
		 * EscapedStringTag does, changes all of those paths at once.
		 */
		public messages.core.FixTag wrapString(String data) {
			return new messages.core.StringTag(this, data);
		}

		/**
		 * Reads the value stored under this tag's id in a received field map.
		 */
		public String readStringIn(FixFieldMap map) {
			return messages.core.StringTag.readString(map, getTag());
		}

		/**
		 * Reads the occurrence at the given index, for tags that repeat in one message, such as
		 * the leg tags with flag 16.
		 */
		public String readStringAt(FixFieldMap map, int index) {
			return messages.core.StringTag.readStringRange(map, getTag(),
					index);
		}

		public String readStringAlias(FixFieldMap map) {
			return readStringIn(map);
		}

		@Override
		public messages.core.FixTag parseValue(String s) {
			return wrapString(s);
		}

		/**
		 * Creates a field from the data and lets that field append itself, so any wrapString
		 * override also applies to appended text.
		 */
		public void appendString(StringBuffer sb, String data) {
			wrapString(data).appendTo(sb);
		}

		/**
		 * Looks the field up by this tag object. The stored field must be a
		 * messages.core.StringTag, or the cast throws ClassCastException.
		 */
		public String readStringValue(Message2 map) {
			messages.core.StringTag tag = (messages.core.StringTag) map
					.getField(this);
			return tag != null ? tag.getValue() : null;
		}

		// Value reads under the names the callers use: a field map gives the received text, a
		// message the value of its field; both give null when the tag is absent.

		public String get(FixFieldMap map) {
			return readStringIn(map);
		}

		public String get(FixFieldMap map, int index) {
			return readStringAt(map, index);
		}

		/**
		 * Goes by numeric id through Message2.getFieldValue rather than through getField and a
		 * cast, so no field class is assumed.
		 */
		public String get(Message2 message) {
			return message.getFieldValue(getTag());
		}

		public String getValue(FixFieldMap map) {
			return readStringIn(map);
		}

		public String getValue(Message2 message) {
			return message.getFieldValue(getTag());
		}

		public String read(FixFieldMap map) {
			return readStringIn(map);
		}

		public String read(Message2 message) {
			return message.getFieldValue(getTag());
		}

		public String readFrom(FixFieldMap map) {
			return readStringIn(map);
		}

		public String readFrom(Message2 message) {
			return message.getFieldValue(getTag());
		}

		public String readValue(FixFieldMap map) {
			return readStringIn(map);
		}

		public String readValue(Message2 message) {
			return message.getFieldValue(getTag());
		}

		public String extract(FixFieldMap map) {
			return readStringIn(map);
		}

		public String extractValue(FixFieldMap map) {
			return readStringIn(map);
		}

		public String extractValue(Message2 message) {
			return message.getFieldValue(getTag());
		}

		public String extractField(FixFieldMap map) {
			return readStringIn(map);
		}

		public String lookup(FixFieldMap map) {
			return readStringIn(map);
		}

		public String findIn(FixFieldMap map) {
			return readStringIn(map);
		}

		/**
		 * Despite sharing the name of the static registry lookup, this reads a value from the map.
		 * It never consults the registry.
		 */
		public String findRegisteredTag(FixFieldMap map) {
			return readStringIn(map);
		}

		public String readString(FixFieldMap map) {
			return readStringIn(map);
		}

		public String readRawValue(FixFieldMap map) {
			return readStringIn(map);
		}

		/**
		 * An overload of parseValue(String). This one reads from a map and returns text; the
		 * String version returns a field object.
		 */
		public String parseValue(FixFieldMap map) {
			return readStringIn(map);
		}

		/**
		 * The received text as a number; null when absent.
		 */
		public Integer readInteger(FixFieldMap map) {
			// Converts through FixFieldMap.getInteger. How non-numeric text is handled is up to
			// that method.
			return map.getInteger(getTag());
		}

		// Field creation under the names the callers use; all go through wrapString.

		public messages.core.FixTag create(String value) {
			return wrapString(value);
		}

		public messages.core.FixTag createField(String value) {
			return wrapString(value);
		}

		public messages.core.FixTag createTag(String value) {
			return wrapString(value);
		}

		public messages.core.FixTag createToken(String value) {
			return wrapString(value);
		}

		public messages.core.FixTag field(String value) {
			return wrapString(value);
		}

		public messages.core.FixTag fieldOf(String value) {
			return wrapString(value);
		}

		public messages.core.FixTag fromString(String value) {
			return wrapString(value);
		}

		public messages.core.FixTag of(String value) {
			return wrapString(value);
		}

		public messages.core.FixTag toField(String value) {
			return wrapString(value);
		}

		public messages.core.FixTag toValue(String value) {
			return wrapString(value);
		}

		public messages.core.FixTag withValue(String value) {
			return wrapString(value);
		}

		/**
		 * Creates a string field holding the text as given. No boolean conversion happens here,
		 * unlike BooleanTag.parseValue.
		 */
		public messages.core.FixTag parseBoolean(String value) {
			return wrapString(value);
		}

		/**
		 * Also wraps the text unchanged as a string field.
		 */
		public messages.core.FixTag parseWideValue(String value) {
			return wrapString(value);
		}

		// Writing "tag=value" into a message text; empty values are left out.

		public void append(StringBuffer sb, String value) {
			appendString(sb, value);
		}

		public void appendTo(StringBuffer sb, String value) {
			appendString(sb, value);
		}

		public void appendValue(StringBuffer sb, String value) {
			appendString(sb, value);
		}

		public void write(StringBuffer sb, String value) {
			appendString(sb, value);
		}
	}

	/**
	 * A string tag whose created fields hold escaped text. Reads through readStringIn return the
	 * escaped form, and only decode undoes it.
	 */
	public static class EscapedStringTag extends StringTag {

		public EscapedStringTag(String name, int tag) {
			super(name, tag);
		}

		@Override
		public void appendString(StringBuffer sb, String s) {
			// The call still escapes, because super.appendString calls wrapString and that call
			// dispatches to the override below.
			super.appendString(sb, s);
		}

		@Override
		public messages.core.FixTag wrapString(String data) {
			// Escaping happens before the field exists, so every create, field or append method
			// inherited from StringTag stores escaped text.
			return super.wrapString(escapeString(data));
		}

		private String escapeString(String s) {
			// Text that BaseUtils.isEmptyText counts as empty is passed through unchanged and
			// never reaches EscapeUtils.
			if (!BaseUtils.isEmptyText(s)) {
				s = EscapeUtils.escapeUnicode(s);
			}

			return s;
		}

		/**
		 * Returns the stored escaped text at the index without unescaping it.
		 */
		public String readAt(FixFieldMap map, int index) {
			return readStringAt(map, index);
		}

		/**
		 * Field whose value is escaped as every value of this tag is.
		 */
		public messages.core.FixTag encode(String value) {
			return wrapString(value);
		}

		/**
		 * The received value with the escapes undone; null when absent.
		 */
		public String decode(FixFieldMap map) {
			// Empty text is returned as read. Any other text goes through
			// EscapeUtils.unescapeJava, the reverse step for escapeString's output.
			String value = readStringIn(map);
			return BaseUtils.isEmptyText(value) ? value : EscapeUtils.unescapeJava(value);
		}
	}

	/**
	 * Tag whose fields hold a Boolean. The read helpers differ on absence: some return null,
	 * others report false.
	 */
	public static class BooleanTag extends FixTag {
		public BooleanTag(String name, int tag) {
			super(name, tag);
		}

		public messages.core.FixTag wrapBoolean(boolean value) {
			// Boxes the primitive so that both wrap methods build the field the same way.
			return new messages.core.BooleanTag(this, new Boolean(value));
		}

		public messages.core.FixTag wrapBooleanValue(Boolean value) {
			return new messages.core.BooleanTag(this, value);
		}

		public Boolean readBooleanIn(FixFieldMap map) {
			return messages.core.BooleanTag.readBoolean(map, getTag());
		}

		public boolean isTrueIn(FixFieldMap map) {
			// Absent and null both become false. For example, a map without the field gives false,
			// not an exception.
			Boolean value = readBooleanIn(map);
			return ((value != null) && value.booleanValue());
		}

		@Override
		public messages.core.FixTag parseValue(String s) {
			// A null result from parseBoolean is wrapped as is, producing a field with no value.
			return wrapBooleanValue(FixFieldMap.parseBoolean(s));
		}

		public Boolean readBooleanValue(Message2 map) {
			messages.core.BooleanTag tag = (messages.core.BooleanTag) map
					.getField(this);
			// The field stored under this tag must be a messages.core.BooleanTag, or the cast
			// throws ClassCastException.
			return tag == null ? null : tag.getValue();
		}

		public void appendBoolean(StringBuffer sb, boolean value) {
			wrapBoolean(value).appendTo(sb);
		}

		/**
		 * True only when the field is present and true.
		 */
		public boolean get(FixFieldMap map) {
			return isTrueIn(map);
		}

		public boolean getValue(FixFieldMap map) {
			return isTrueIn(map);
		}

		public boolean matches(FixFieldMap map) {
			return isTrueIn(map);
		}

		/**
		 * True when the field is present and false.
		 */
		public boolean hasError(FixFieldMap map) {
			// Because it tests !isTrueIn rather than an explicit false, a present field whose read
			// yields null also makes this return true.
			return isSetIn(map) && !isTrueIn(map);
		}

		// Reads giving null for an absent field.

		public Boolean extract(FixFieldMap map) {
			return readBooleanIn(map);
		}

		public Boolean parse(FixFieldMap map) {
			return readBooleanIn(map);
		}

		/**
		 * The flag of a received field map; an absent field reads as false, as get does.
		 */
		public Boolean readValue(FixFieldMap map) {
			// Autoboxes isTrueIn, so it never returns null, unlike extract and parse on the same
			// map.
			return isTrueIn(map);
		}

		public Boolean read(Message2 message) {
			return readBooleanValue(message);
		}

		public Boolean readFrom(Message2 message) {
			return readBooleanValue(message);
		}

		public Boolean readValue(Message2 message) {
			return readBooleanValue(message);
		}

		public messages.core.FixTag create(Boolean value) {
			return wrapBooleanValue(value);
		}

		public messages.core.FixTag createBooleanTag(Boolean value) {
			return wrapBooleanValue(value);
		}

		public messages.core.FixTag createTag(Boolean value) {
			return wrapBooleanValue(value);
		}

		public messages.core.FixTag field(Boolean value) {
			return wrapBooleanValue(value);
		}

		public messages.core.FixTag toBooleanField(Boolean value) {
			return wrapBooleanValue(value);
		}

		public messages.core.FixTag withValue(Boolean value) {
			return wrapBooleanValue(value);
		}

		public void append(StringBuffer sb, boolean value) {
			appendBoolean(sb, value);
		}

		public void appendValue(StringBuffer sb, boolean value) {
			appendBoolean(sb, value);
		}

		public void write(StringBuffer sb, boolean value) {
			appendBoolean(sb, value);
		}
	}

	/**
	 * Tag whose fields hold a single Character, converted from text with FixFieldMap.parseChar.
	 */
	public static class CharTag extends FixTag {
		public CharTag(String name, int tag) {
			super(name, tag);
		}

		public messages.core.FixTag wrapChar(char value) {
			return new messages.core.CharTag(this, new Character(value));
		}

		public messages.core.FixTag wrapCharValue(Character value) {
			return new messages.core.CharTag(this, value);
		}

		public Character readCharIn(FixFieldMap map) {
			return messages.core.CharTag.readChar(map, getTag());
		}

		@Override
		public messages.core.FixTag parseValue(String s) {
			return wrapCharValue(FixFieldMap.parseChar(s));
		}

		public Character readCharValue(Message2 map) {
			// The stored field must be a messages.core.CharTag for the cast to succeed.
			messages.core.CharTag tag = (messages.core.CharTag) map
					.getField(this);
			return tag == null ? null : tag.getValue();
		}

		public Character readCharAlias(FixFieldMap map) {
			return readCharIn(map);
		}

		public void appendChar(StringBuffer sb, char c) {
			wrapChar(c).appendTo(sb);
		}

		public Character get(FixFieldMap map) {
			return readCharIn(map);
		}

		public Character getValue(Message2 message) {
			return readCharValue(message);
		}

		public Character read(Message2 message) {
			return readCharValue(message);
		}

		public Character readFrom(Message2 message) {
			return readCharValue(message);
		}

		public messages.core.FixTag createTag(Character value) {
			return wrapCharValue(value);
		}

		/**
		 * Builds the field directly from a char. The inherited parseField(String) goes through
		 * parseValue instead.
		 */
		public messages.core.FixTag parseField(char value) {
			return wrapChar(value);
		}

		public messages.core.FixTag withValue(char value) {
			return wrapChar(value);
		}

		public void appendValue(StringBuffer sb, char value) {
			appendChar(sb, value);
		}

		public void write(StringBuffer sb, char value) {
			appendChar(sb, value);
		}
	}

	/**
	 * Tag whose fields hold an Integer. The id lookups use IntegerTag's static readers.
	 */
	public static class IntTag extends FixTag {
		public IntTag(String name, int tag, int flags) {
			super(name, tag, flags);
		}

		public IntTag(String name, int tag) {
			super(name, tag);
		}

		public messages.core.FixTag wrapInt(int value) {
			return new IntegerTag(this, new Integer(value));
		}

		public messages.core.FixTag wrapIntValue(Integer value) {
			return new IntegerTag(this, value);
		}

		public Integer readIntIn(FixFieldMap map) {
			return IntegerTag.readInteger(map, getTag());
		}

		public Integer readIntAt(FixFieldMap map, int index) {
			// Reads the occurrence at the index, for tags that repeat within one message.
			return IntegerTag.readIntegerRange(map, getTag(), index);
		}

		public int readIntPrimitive(FixFieldMap map) {
			return IntegerTag.readInt(map, getTag());
		}

		@Override
		public messages.core.FixTag parseValue(String s) {
			// Text rejected by LogUtils.isNotEmpty gives a null-valued field. Other text must be a
			// decimal int: "42" gives 42, while "4.2" or "3000000000" makes Integer.parseInt throw
			// NumberFormatException, which is not caught here.
			return wrapIntValue(LogUtils.isNotEmpty(s) ? new Integer(
					Integer.parseInt(s)) : null);
		}

		public void appendInt(StringBuffer sb, int value) {
			wrapInt(value).appendTo(sb);
		}

		public int readIntOrMax(Message2 map) {
			// Uses Integer.MAX_VALUE as the absent marker, so a field that really holds that value
			// cannot be told apart from a missing one.
			Integer tagValue = readIntegerValue(map);
			return tagValue != null ? tagValue.intValue() : Integer.MAX_VALUE;
		}

		public Integer readIntegerValue(Message2 map) {
			// The field stored under this tag must be an IntegerTag, or the cast throws.
			IntegerTag tag = (IntegerTag) map.getField(this);
			return tag == null ? null : tag.getValue();
		}

		// Reads giving null for an absent field.

		public Integer get(FixFieldMap map) {
			return readIntIn(map);
		}

		public Integer get(FixFieldMap map, int index) {
			return readIntAt(map, index);
		}

		public Integer getValue(FixFieldMap map) {
			return readIntIn(map);
		}

		public Integer getInt(FixFieldMap map) {
			return readIntIn(map);
		}

		public Integer extract(FixFieldMap map) {
			return readIntIn(map);
		}

		public Integer lookup(FixFieldMap map) {
			return readIntIn(map);
		}

		public Integer parse(FixFieldMap map) {
			return readIntIn(map);
		}

		public Integer parseValue(FixFieldMap map) {
			return readIntIn(map);
		}

		public Integer read(FixFieldMap map) {
			return readIntIn(map);
		}

		public Integer readValue(FixFieldMap map) {
			return readIntIn(map);
		}

		public Integer getValue(Message2 message) {
			return readIntegerValue(message);
		}

		public Integer getInteger(Message2 message) {
			return readIntegerValue(message);
		}

		public Integer read(Message2 message) {
			return readIntegerValue(message);
		}

		public Integer readInteger(Message2 message) {
			return readIntegerValue(message);
		}

		public Integer readValue(Message2 message) {
			return readIntegerValue(message);
		}

		/**
		 * Integer.MAX_VALUE when the message has no such field.
		 */
		public int getInt(Message2 message) {
			return readIntOrMax(message);
		}

		public messages.core.FixTag create(Integer value) {
			return wrapIntValue(value);
		}

		public messages.core.FixTag createField(Integer value) {
			return wrapIntValue(value);
		}

		public messages.core.FixTag createTag(Integer value) {
			return wrapIntValue(value);
		}

		public messages.core.FixTag field(Integer value) {
			return wrapIntValue(value);
		}

		public messages.core.FixTag fromInt(Integer value) {
			return wrapIntValue(value);
		}

		public messages.core.FixTag ofInt(Integer value) {
			return wrapIntValue(value);
		}

		public messages.core.FixTag intField(Integer value) {
			return wrapIntValue(value);
		}

		public messages.core.FixTag toIntField(Integer value) {
			return wrapIntValue(value);
		}

		public messages.core.FixTag withIntValue(Integer value) {
			return wrapIntValue(value);
		}

		public messages.core.FixTag withValue(Integer value) {
			return wrapIntValue(value);
		}

		/**
		 * Unlike the write(StringBuffer, int) overload below, this one appends nothing. It only
		 * returns the new field.
		 */
		public messages.core.FixTag write(Integer value) {
			return wrapIntValue(value);
		}

		public void append(StringBuffer sb, int value) {
			appendInt(sb, value);
		}

		public void appendValue(StringBuffer sb, int value) {
			appendInt(sb, value);
		}

		public void write(StringBuffer sb, int value) {
			appendInt(sb, value);
		}
	}

	/**
	 * Tag whose fields hold a Double. There is no primitive wrap variant, so callers pass a boxed
	 * value or null.
	 */
	public static class DoubleTag extends FixTag {
		public DoubleTag(String name, int tag) {
			super(name, tag);
		}

		public messages.core.FixTag wrapDouble(Double value) {
			return new messages.core.DoubleTag(this, value);
		}

		public Double readDoubleIn(FixFieldMap map) {
			return messages.core.DoubleTag.readDouble(map, getTag());
		}

		public Double readDoubleAt(FixFieldMap map, int index) {
			return messages.core.DoubleTag.readDoubleRange(map, getTag(), index);
		}

		@Override
		public messages.core.FixTag parseValue(String s) {
			// Double.parseDouble trims surrounding whitespace and accepts forms such as "1e3"
			// (giving 1000.0) and "NaN". Malformed text throws NumberFormatException, while text
			// rejected by LogUtils.isNotEmpty gives a null-valued field.
			return wrapDouble(LogUtils.isNotEmpty(s) ? new Double(
					Double.parseDouble(s)) : null);
		}

		public Double readDoubleValue(Message2 map) {
			// The stored field must be a messages.core.DoubleTag for this cast to succeed.
			messages.core.DoubleTag tag = (messages.core.DoubleTag) map
					.getField(this);
			return tag == null ? null : tag.getValue();
		}

		public Double get(FixFieldMap map) {
			return readDoubleIn(map);
		}

		public Double get(FixFieldMap map, int index) {
			return readDoubleAt(map, index);
		}

		public Double extract(FixFieldMap map) {
			return readDoubleIn(map);
		}

		public Double getValue(Message2 message) {
			return readDoubleValue(message);
		}

		public Double readFrom(Message2 message) {
			return readDoubleValue(message);
		}

		public Double readValue(Message2 message) {
			return readDoubleValue(message);
		}

		public messages.core.FixTag create(Double value) {
			return wrapDouble(value);
		}

		public messages.core.FixTag createTag(Double value) {
			return wrapDouble(value);
		}
	}

	/**
	 * Tag whose fields hold a Long, used among others for the flag and bit-mask fields declared
	 * above.
	 */
	public static class LongTag extends FixTag {
		public LongTag(String name, int tag) {
			super(name, tag);
		}

		public messages.core.FixTag wrapLong(long value) {
			return new messages.core.LongTag(this, new Long(value));
		}

		public messages.core.FixTag wrapLongValue(Long value) {
			return new messages.core.LongTag(this, value);
		}

		public Long readLongIn(FixFieldMap map) {
			return messages.core.LongTag.readLong(map, getTag());
		}

		@Override
		public messages.core.FixTag parseValue(String s) {
			// Long.parseLong rejects values beyond the long range. "9223372036854775807" parses,
			// but "9223372036854775808" throws NumberFormatException. Text rejected by
			// LogUtils.isNotEmpty gives a null-valued field.
			return wrapLongValue(LogUtils.isNotEmpty(s) ? new Long(
					Long.parseLong(s)) : null);
		}

		public Long readLongAlias(FixFieldMap map) {
			return readLongIn(map);
		}

		public void appendLongValue(StringBuffer sb, Long value) {
			wrapLongValue(value).appendTo(sb);
		}

		public void appendLong(StringBuffer sb, long value) {
			wrapLong(value).appendTo(sb);
		}

		public Long readLongValue(Message2 map) {
			// The stored field must be a messages.core.LongTag for the cast to succeed.
			messages.core.LongTag tag = (messages.core.LongTag) map
					.getField(this);
			return tag == null ? null : tag.getValue();
		}

		// Reads giving null for an absent field.

		public Long get(FixFieldMap map) {
			return readLongIn(map);
		}

		public Long getValue(FixFieldMap map) {
			return readLongIn(map);
		}

		public Long read(FixFieldMap map) {
			return readLongIn(map);
		}

		public Long readFrom(FixFieldMap map) {
			return readLongIn(map);
		}

		public Long readValue(FixFieldMap map) {
			return readLongIn(map);
		}

		public Long getValue(Message2 message) {
			return readLongValue(message);
		}

		public Long getLong(Message2 message) {
			return readLongValue(message);
		}

		public Long read(Message2 message) {
			return readLongValue(message);
		}

		public Long readFrom(Message2 message) {
			return readLongValue(message);
		}

		public Long readValue(Message2 message) {
			return readLongValue(message);
		}

		public messages.core.FixTag create(Long value) {
			return wrapLongValue(value);
		}

		public messages.core.FixTag createTag(Long value) {
			return wrapLongValue(value);
		}

		public messages.core.FixTag withValue(Long value) {
			return wrapLongValue(value);
		}

		public messages.core.FixTag write(Long value) {
			return wrapLongValue(value);
		}

		public void appendTo(StringBuffer sb, Long value) {
			appendLongValue(sb, value);
		}

		public void appendValue(StringBuffer sb, Long value) {
			appendLongValue(sb, value);
		}

		public void write(StringBuffer sb, Long value) {
			appendLongValue(sb, value);
		}
	}

	/**
	 * Tag whose fields are FractionTag objects that keep the received text next to the numeric
	 * value.
	 */
	public static class NumberTag extends FixTag {
		public NumberTag(String name, int tag) {
			super(name, tag);
		}

		@Override
		public messages.core.FixTag parseValue(String s) {
			// Passes the text to FractionTag untouched, so this method does no numeric parsing of
			// its own.
			return new FractionTag(this, s);
		}

		public FractionTag wrapNumber(Number value) {
			// Builds from a number with no received text; the third argument is passed as null.
			return new FractionTag(this, value, null);
		}

		public Number readNumber(FixFieldMap map, int index) {
			return FractionTag.readFraction(map, getTag(), index);
		}

		public Number readNumberValue(Message2 map) {
			FractionTag tag = (FractionTag) map.getField(this);
			return tag == null ? null : tag.getValue();
		}

		public String readNumberString(Message2 map) {
			// Returns FractionTag.getRawValue, the text form kept by the field, instead of the
			// converted Number.
			FractionTag tag = (FractionTag) map.getField(this);
			return tag == null ? null : tag.getRawValue();
		}

		public Number get(FixFieldMap map, int index) {
			return readNumber(map, index);
		}

		public Number read(Message2 message) {
			return readNumberValue(message);
		}

		public Number readFrom(Message2 message) {
			return readNumberValue(message);
		}

		/**
		 * The value as it was received.
		 */
		public String getAsString(Message2 message) {
			return readNumberString(message);
		}

		public messages.core.FixTag createTag(Number value) {
			return wrapNumber(value);
		}
	}

	/**
	 * Tag whose fields are EncodedStringTag objects. Reading also goes through
	 * EncodedStringTag.readEncodedString rather than a plain string read.
	 */
	public static class EmailTag extends FixTag {
		public EmailTag(String name, int tag) {
			super(name, tag);
		}

		public messages.core.FixTag wrapEmail(String value) {
			return new EncodedStringTag(this, value);
		}

		public String readEmailIn(FixFieldMap map) {
			return EncodedStringTag.readEncodedString(map, getTag());
		}

		@Override
		public messages.core.FixTag parseValue(String s) {
			return wrapEmail(s);
		}

		public messages.core.FixTag create(String value) {
			return wrapEmail(value);
		}

		public String get(FixFieldMap map) {
			return readEmailIn(map);
		}
	}

	/**
	 * Tag whose fields hold bytes decoded from the received text. Only a message read is offered,
	 * with no field-map read.
	 */
	public static class BinaryTag extends FixTag {
		public BinaryTag(String name, int tag) {
			super(name, tag);
		}

		@Override
		public messages.core.FixTag parseValue(String s) {
			return new messages.core.BinaryTag(this,
					messages.core.BinaryTag.decodeBytes(s));
		}

		public byte[] readBinaryValue(Message2 map) {
			messages.core.BinaryTag tag = (messages.core.BinaryTag) map
					.getField(this);
			// The stored field must be a messages.core.BinaryTag. The array returned is whatever
			// that field's getValue returns.
			return tag != null ? tag.getValue() : null;
		}

		public byte[] getValue(Message2 message) {
			return readBinaryValue(message);
		}
	}

	/**
	 * Tag whose text values are wrapped in DollarTag fields, both when parsed and when created.
	 */
	public static class StructuredTag extends FixTag {
		public StructuredTag(String name, int tag) {
			super(name, tag);
		}

		public messages.core.FixTag wrapStructured(String s) {
			return new DollarTag(this, s);
		}

		@Override
		public messages.core.FixTag parseValue(String s) {
			return wrapStructured(s);
		}

		public messages.core.FixTag create(String value) {
			return wrapStructured(value);
		}
	}

	/**
	 * What a field knows of its tag: id, name, flags, and how to parse a received value.
	 */
	public interface TagDefinition {
		int getTag();

		String getName();

		int getFlags();

		boolean isRequired();

		/**
		 * Each implementation decides which field class a received text becomes, and so which
		 * exceptions a malformed value can raise.
		 */
		messages.core.FixTag parseValue(String s);
	}

	/**
	 * Definition of a tag, meaning its id, name and flags. A messages.core.FixTag, by contrast, is
	 * one field instance carrying a value. Subclasses only add typed wrap and read helpers on top
	 * of parseValue.
	 */
	public static abstract class FixTag implements TagDefinition {
		private final String name;
		private final int tag;
		private final int flags;

		public int getTag() {
			return tag;
		}

		public int getFlags() {
			return flags;
		}

		public boolean hasFlagTwo() {
			// Tests bit 2 of the flags: flags 2 gives true, 16 gives false, and 18 gives true.
			return (getFlags() & 2) > 0;
		}

		/**
		 * The one-time (flag 2) fields describe the item itself, so a merge can keep them apart
		 * from the live values.
		 */
		@Override
		public boolean isRequired() {
			return hasFlagTwo();
		}

		public FixTag(String name, int tag) {
			// The three shorter constructors all end in the four-argument one. Only the boolean
			// variant can skip registration, and only the int variant sets flags.
			this(name, tag, true);
		}

		public FixTag(String name, int tag, int flags) {
			this(name, tag, flags, true);
		}

		public FixTag(String name, int tag, boolean registerTag) {
			this(name, tag, 0, registerTag);
		}

		public FixTag(String tagName, int tagId, int flags,
				boolean registerTag) {
			name = tagName;
			tag = tagId;
			this.flags = flags;

			if (registerTag) {
				// Registration happens inside the constructor, so building any tag object with
				// registration on, including a custom one, changes what findRegisteredTag returns
				// for that id.
				FixTags.tagRegistry.put(new Integer(tagId), this);
			}
		}

		public boolean isSetIn(FixFieldMap map) {
			// Checks presence by id only. It says nothing about whether the value parses under
			// this tag's type.
			return map.containsField(getTag());
		}

		@Override
		public String toString() {
			// For example, symbol prints as FixTagDescription[symbol,55].
			return "FixTagDescription[" + name + "," + tag + "]";
		}

		public messages.core.FixTag readTagValue(FixFieldMap map) {
			// Fetches the raw text for this id and hands it to the subclass's parseValue. The same
			// received text therefore becomes an int, boolean or string field depending on which
			// tag object reads it.
			return parseValue(map.getString(tag));
		}

		public String getName() {
			return name;
		}

		public abstract messages.core.FixTag parseValue(String s);

		// The tag id under the names the callers use.

		public int tag() {
			return tag;
		}

		public int tagId() {
			return tag;
		}

		public int getId() {
			return tag;
		}

		public int getTagId() {
			return tag;
		}

		public int getDefinition() {
			return tag;
		}

		public int fixId() {
			return tag;
		}

		public int getKey() {
			return tag;
		}

		/**
		 * Returns the numeric id, not a field value. The value reads in the subclasses are
		 * overloads that take a map or message.
		 */
		public int getValue() {
			return tag;
		}

		// Presence of the field in a received message.

		public boolean isPresent(FixFieldMap map) {
			return isSetIn(map);
		}

		public boolean contains(FixFieldMap map) {
			return isSetIn(map);
		}

		public boolean has(FixFieldMap map) {
			return isSetIn(map);
		}

		public messages.core.FixTag parseField(String s) {
			// Delegates to parseValue, so its result and exceptions follow the concrete tag type.
			return parseValue(s);
		}
	}

	/**
	 * Keys of outgoing requests: two requests asking for the same thing get the same key.
	 */
	public static final RequestKeys REQUEST_KEYS = new RequestKeys();

	public static class RequestKeys {
		/**
		 * The request class and every field but the request id, as "tag=value" in field order.
		 */
		public String keyOf(Message2 request) {
			// Starts from the request's class name, so two requests of different classes never
			// share a key. For example, a request of class a.Req with fields 320=7, 55=ABC and
			// 6008=12 gives "a.Req;55=ABC;6008=12".
			StringBuilder key = new StringBuilder(request.getClass().getName());
			for (Object element : request.getFields()) {
				messages.core.FixTag field = (messages.core.FixTag) element;
				// Null entries are skipped, and so is the request id, so repeating a request with
				// a new id gives the same key. Fields are taken in stored order, so the same
				// fields in a different order give a different key.
				if (field != null && field.getTagNumber() != requestId.getTag()) {
					key.append(';').append(field.getTagNumber()).append('=').append(field.getValueString());
				}
			}
			return key.toString();
		}
	}
}
