/*
 * Turns a security type group answer into a contract being built, works out which fields are still
 * missing, and then either asks the user to fill them in or requests contract details. applyGroup
 * wraps the group in a ContractInfo, presets the symbol and local symbol when exactly one choice
 * is offered, caches needsResolve, and then calls promptUser or resolveDetails. Server calls go
 * through the TradingControl singleton, and each callback hands its result to an abstract on...
 * hook that a subclass supplies. Detail, mass contract and strike requests all use keys from
 * buildRequestKey. applyGroup must run before the needs... checks, because they dereference
 * contractInfo.
 */
package contract;

import app.LogUtils;
import app.ObjectVector;
import app.StringUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import pricing.TradingControl;

public abstract class ContractController {

	/**
	 * Read-only snapshot of a SecurityTypeGroup. getExchanges, getExpiries, isWildcardExpiry and
	 * getSecTypeCode return the same fields as getValueGroup, getFieldList, isWildcard and
	 * getType.
	 */
	public static class ContractInfo {

		/**
		 * The group's legs; needsSymbolName and applyGroup look at its values as the symbol
		 * choices.
		 */
		private final TypeGroupSection.ValueGroup<String> valueGroup;

		/**
		 * The group's field list, replaced by an empty vector when it was the single "*" entry, so
		 * an empty list here can mean any value is accepted.
		 */
		private final ObjectVector fieldList;

		private final boolean wildcard;

		private final String type;

		private final String marketRule;

		private final int priority;

		private final String status;

		private final boolean enabled;


		public ObjectVector getFieldList() {

			return fieldList;
		}


		public TypeGroupSection.ValueGroup<String> getValueGroup() {

			return valueGroup;
		}


		public String getType() {

			return type;
		}


		public String getMarketRule() {

			return marketRule;
		}


		public int getPriority() {

			return priority;
		}


		public String getStatus() {

			return status;
		}


		public boolean isWildcard() {

			return wildcard;
		}


		public boolean isEnabled() {

			return enabled;
		}


		/**
		 * The listing exchanges offered for the contract.
		 */
		public TypeGroupSection.ValueGroup<String> getExchanges() {

			return valueGroup;
		}


		/**
		 * The expiries offered; empty when any expiry is accepted.
		 */
		public ObjectVector getExpiries() {

			return fieldList;
		}


		public boolean isWildcardExpiry() {

			return wildcard;
		}


		public String getSecTypeCode() {

			return type;
		}


		/**
		 * For example, a field list ["*"] gives wildcard true and an empty fieldList, while
		 * ["A","B"] is kept with wildcard false. A null or empty list is kept as given, with
		 * wildcard false.
		 */
		ContractInfo(SecurityTypeGroup group) {

			valueGroup = group.getLegs();
			ObjectVector fieldList = group.getFieldList();
			// a single "*" entry means any value is accepted
			wildcard = !LogUtils.isNullOrEmpty(fieldList) && fieldList.size() == 1
					&& LogUtils.safeEquals(fieldList.get(0), "*");
			this.fieldList = wildcard ? (new ObjectVector()) : fieldList;
			type = group.getType();
			marketRule = group.getMarketRule();
			priority = group.getPriority();
			status = group.getStatus();
			enabled = group.isEnabled();

		}

	}

	/**
	 * Types for which needsLookup asks for a lookup while no currency is known and no combo is
	 * chosen. This is a raw list, so contains compares with equals.
	 */
	private static final List resolvableTypes = new ArrayList(Arrays.asList(SecType.FUTURE, SecType.OPTION,
			SecType.FUTURE_OPTION, SecType.WARRANT, SecType.FOREX, SecType.BAG, SecType.BOND));

	/**
	 * Types that carry strikes; for these, needsExchangeName stays true until an exchange name is
	 * set.
	 */
	private static final List strikeTypes = new ArrayList(Arrays.asList(SecType.OPTION, SecType.FUTURE_OPTION,
			SecType.WARRANT));

	private ContractInfo contractInfo;

	private SecurityTypeGroupList secTypeInfo;

	private String symbolName;

	private String localSymbol;

	private ContractDescription comboInfo;

	private String tradingClass;

	private String exchangeName;

	private ContractDetails underlyingInfo;

	/**
	 * Cached result of computeNeedsResolve, refreshed by updateNeedsResolve. applyGroup and the
	 * mass contract callback read it.
	 */
	private boolean needsResolve;

	/**
	 * Taken from the group's priority. When it is not unset, buildRequestKey uses it as the
	 * contract id, and it keeps isCfdUnresolved false.
	 */
	private int expiryMonth;

	private SecType secTypeEnum;

	private ContractType rightInfo;

	/**
	 * Taken from the group's status. When it is non-empty, getRequestKey returns it as the whole
	 * key, and computeNeedsResolve and needsLookup both return false.
	 */
	private String currencyName;

	private boolean hasPending;


	public ContractInfo getContractInfo() {

		return contractInfo;
	}


	public SecurityTypeGroupList getSecTypeInfo() {

		return secTypeInfo;
	}


	public String getSymbolName() {

		return symbolName;
	}


	public String getLocalSymbol() {

		return localSymbol;
	}


	public ContractDescription getComboInfo() {

		return comboInfo;
	}


	public String getTradingClass() {

		return tradingClass;
	}


	public String getExchangeName() {

		return exchangeName;
	}


	public ContractDetails getUnderlyingInfo() {

		return underlyingInfo;
	}


	public SecType getSecTypeEnum() {

		return secTypeEnum;
	}


	public ContractType getRightInfo() {

		return rightInfo;
	}


	public String getCurrencyName() {

		return currencyName;
	}


	public boolean isPending() {

		return hasPending;
	}


	public void setSymbolName(String ss) {

		this.symbolName = ss;
	}


	public void setLocalSymbol(String ss) {

		this.localSymbol = ss;
	}


	public void setComboInfo(ContractDescription comboDef) {

		this.comboInfo = comboDef;
	}


	public void setTradingClass(String ss) {

		this.tradingClass = ss;
	}


	public void setExchangeName(String ss) {

		this.exchangeName = ss;
	}


	public boolean isBond() {

		return LogUtils.safeEquals(SecType.BOND, secTypeEnum);
	}


	public boolean needsExchangeName() {

		return exchangeName == null && strikeTypes.contains(secTypeEnum);
	}


	/**
	 * A local symbol is wanted only when the group lists entries to pick from; a "*" group has an
	 * empty list and never asks.
	 */
	public boolean needsLocalSymbol() {

		return localSymbol == null && !contractInfo.getFieldList().isEmpty();
	}


	/**
	 * A symbol is wanted only while none is chosen and the leg group offers at least one value.
	 */
	public boolean needsSymbolName() {

		return symbolName == null && !contractInfo.getValueGroup().getValues().isEmpty();
	}


	/**
	 * True only when no currency is known, no combo has been chosen, and the type is listed in
	 * resolvableTypes or is an unresolved CFD.
	 */
	public boolean needsLookup() {

		return LogUtils.isEmpty(currencyName) && comboInfo == null
				&& (resolvableTypes.contains(secTypeEnum) || isCfdUnresolved());
	}


	/**
	 * A CFD counts as unresolved only while expiryMonth is unset and the currency is empty.
	 */
	private boolean isCfdUnresolved() {

		return SecType.CFD.equals(secTypeEnum) && LogUtils.isUnset(expiryMonth) && LogUtils.isEmpty(currencyName);
	}


	protected abstract boolean isResolvable();


	protected abstract void setRequestState(int state);


	protected abstract void onDetailsFail(String msg);


	protected abstract void onDetails(ContractDetails details);


	protected abstract void onDetailsLoaded();


	protected abstract void onMassFail(String msg);


	protected abstract void onMassContractsLoaded(ContractRequest2 request, TypeGroupSection response);


	protected abstract void onContractFail(String key, String message);


	protected abstract void onContractFound(String searchText, ContractResponse message);


	protected abstract void onGeneralFail(String message);


	protected abstract void onStrikesFail(String msg);


	protected abstract void onStrikesLoaded(String month, String right, ObjectVector calls, ObjectVector puts);


	protected abstract void promptUser(boolean repeat);


	protected void updateNeedsResolve() {

		needsResolve = computeNeedsResolve();
	}


	/**
	 * Nothing needs resolving once a currency is known. Otherwise resolution is needed if a
	 * symbol, local symbol or exchange is still missing, or if the subclass's isResolvable says
	 * so.
	 */
	protected boolean computeNeedsResolve() {

		return LogUtils.isEmpty(currencyName)
				&& (needsSymbolName() || needsLocalSymbol() || needsExchangeName() || isResolvable());
	}


	/**
	 * Sets request state 4, then requests details for getRequestKey. When isPriceLadder is true
	 * the details go straight to onDetails; otherwise they are stored as underlyingInfo before
	 * onDetailsLoaded is called. Both routes report failure through onDetailsFail.
	 */
	public void resolveDetails(boolean isPriceLadder) {

		setRequestState(4);
		String contractKey = getRequestKey();
		TradingControl.getInstance().contractDetails(contractKey).request(
				isPriceLadder ? new OcraHandler() {

					@Override
					public void onDetails(ContractDetails mr) {
						
						ContractController.this.onDetails(mr);
					}

					@Override
					public void onFail(String errorReason) {
						
						ContractController.this.onDetailsFail(errorReason);
					}

				}
				: new OcraHandler() {
					@Override
					public void onDetails(ContractDetails mr) {
						
						underlyingInfo = mr;
						onDetailsLoaded();
					}

					@Override
					public void onFail(String errorReason) {
						
						onDetailsFail(errorReason);
					}
				}
			, null);
	}


	/**
	 * Applies a group without quiet mode. noPrompt then reaches promptUser as its repeat flag, or
	 * resolveDetails as its isPriceLadder flag.
	 */
	public void update(SecurityTypeGroupList result, SecurityTypeGroup first, boolean noPrompt) {

		applyGroup(result, first, false, noPrompt);
	}


	/**
	 * Replaces all contract state from the group and clears any exchange and trading class picked
	 * earlier. For example, leg values ["X"] give symbolName "X", while two values leave it null,
	 * so needsSymbolName stays true. Quiet mode updates state only, with no prompt and no request.
	 */
	protected void applyGroup(SecurityTypeGroupList result, SecurityTypeGroup first, boolean quietMode,
			boolean noPrompt) {

		this.contractInfo = new ContractInfo(first);
		this.secTypeInfo = result;
		TypeGroupSection.ValueGroup<String> valueGroup = contractInfo.getValueGroup();
		this.symbolName = valueGroup.getValues().size() == 1 ? valueGroup.getValues().get(0) : null;
		this.localSymbol = contractInfo.getFieldList().size() == 1 ? (String) contractInfo.getFieldList().get(0)
				: null;
		this.exchangeName = null;
		this.tradingClass = null;
		// The security type comes from the type code, expiryMonth from the priority, rightInfo
		// from the market rule, and the currency from the status.
		this.secTypeEnum = SecType.fromCode(contractInfo.getType());
		this.expiryMonth = contractInfo.getPriority();
		this.rightInfo = ContractType.fromCode(contractInfo.getMarketRule());
		this.currencyName = contractInfo.getStatus();
		// This must come after every field above is set, because computeNeedsResolve reads the
		// currency, symbol, local symbol, exchange and security type.
		updateNeedsResolve();
		hasPending = contractInfo.isEnabled();
		if (!quietMode) {
			if (this.needsResolve || needsLookup()) {
				promptUser(noPrompt);
			} else {
				resolveDetails(noPrompt);
			}
		}
	}

	/**
	 * Clears the user's picks but keeps contractInfo. The security type is derived again from it,
	 * or set to null when no group was ever applied.
	 */
	public void reset() {

		this.localSymbol = null;
		this.symbolName = null;
		this.exchangeName = null;
		this.secTypeEnum = contractInfo == null ? null : SecType.fromCode(contractInfo.getType());
	}


	/**
	 * Stamps the request with a key that has its own request id as suffix, plus the current
	 * security type, before asking for mass contracts.
	 */
	public void resolveMassContracts(ContractRequest2 request) {

		request.setConidex(buildRequestKey(request.getRequestId())).setSecType(secTypeEnum);
		TradingControl.getInstance().requestMassContracts(request, new MessageSender() {
			@Override
			public void onResponse(TypeGroupSection response) {
				
				if (LogUtils.isRecording()) {
					LogUtils.logMessage(StringUtils.concat("MassContracts OK: ", response));
				}
				// Only when nothing is left to resolve and exactly one item came back is that item
				// taken directly. applyComboDescription then requests its details; any other
				// answer goes whole to onMassContractsLoaded.
				boolean singleDef = ContractController.this.needsResolve == false && response.getItemCount() == 1;
				if (singleDef) {
					ContractDescription comboInfo = response.getFirstItem();
					applyComboDescription(comboInfo);
				} else {
					onMassContractsLoaded(request, response);
				}
			}

			@Override
			public void onFail(String errorResponse) {
				
				if (LogUtils.isRecording()) {
					LogUtils.logMessage(StringUtils.concat("MassContracts FAIL: ", errorResponse));
				}
				onMassFail(errorResponse);
			}
		});
	}


	/**
	 * Sets request state 1 and starts a symbol search. Failures are always logged, and successes
	 * only while recording.
	 */
	public void fetchContract(final String searchText, SymbolSearchRequest.SearchPattern pattern, final String match) {

		setRequestState(1);
		ClientSession sessionCallback = new ClientSession() {
			@Override
			public void onFail(String errorMessage) {
				
				LogUtils.logFailure(StringUtils.concat("ContractCommand.fail for text '", searchText, "', reason=",
						errorMessage));
				onContractFail(searchText, errorMessage);
			}

			@Override
			public void onResponse(ContractResponse contractResponse) {
				
				if (LogUtils.isRecording()) {
					LogUtils.logMessage(StringUtils.concat("ContractCommand.OK message=", contractResponse));
				}
				onContractFound(searchText, contractResponse);
			}
		};
		TradingControl.getInstance().searchContracts(searchText, pattern, match, sessionCallback);
	}


	/**
	 * Stores the combo. A non-null combo triggers resolveDetails(false), so its details land in
	 * underlyingInfo; null only clears the field.
	 */
	public void applyComboDescription(ContractDescription comboDef) {

		this.comboInfo = comboDef;
		if (comboDef != null) {
			resolveDetails(false);
		}
	}


	/**
	 * The key carries the expiry as its suffix, and the callback echoes the expiry and strike type
	 * back to onStrikesLoaded.
	 */
	public void fetchStrikes(final String expiry, final String strikeType) {

		String contractKey = buildRequestKey(expiry);
		TradingControl.getInstance().requestStrikes(contractKey, secTypeEnum, strikeType, new StrikesCallback() {
			@Override
			public void onResult(ObjectVector strikesCall, ObjectVector strikesPut) {
				
				onStrikesLoaded(expiry, strikeType, strikesCall, strikesPut);
			}

			@Override
			public void onError(String errorMessage) {
				
				LogUtils.logFailure(StringUtils.concat("StrikesCommand.fail reason=", errorMessage));
				onStrikesFail(errorMessage);
			}
		});
	}


	/**
	 * A non-empty currency is returned as it is. Otherwise the suffix is symbolName, or the
	 * combo's listing exchange when symbolName is empty. For example, with no currency, symbolName
	 * "X", expiryMonth 123 and no combo, the key is "123@X".
	 */
	public String getRequestKey() {

		String listingExchange = symbolName;
		if (LogUtils.isEmpty(listingExchange)) {
			ContractDescription comboDef = getComboInfo();
			if (comboDef != null) {
				listingExchange = comboDef.getListingExchange();
			}
		}
		return LogUtils.isNotEmpty(currencyName) ? currencyName : buildRequestKey(listingExchange);
	}


	/**
	 * The contract id is expiryMonth when set, else the combo's conId, or the secTypeInfo's when
	 * there is no combo. Parts are appended as id, ":CF:" plus primary exchange, then "@" plus
	 * suffix, each skipped when unset or empty. For example, 42, "P" and "S" give "42:CF:P@S".
	 */
	private String buildRequestKey(String suffix) {

		int contractId = !LogUtils.isUnset(expiryMonth) ? expiryMonth
				: comboInfo == null ? secTypeInfo.getConId() : comboInfo.getConId();
		String primaryExchange = comboInfo != null ? comboInfo.getPrimaryExchange() : null;
		StringBuilder keyBuilder = new StringBuilder();
		if (!LogUtils.isUnset(contractId)) {
			keyBuilder.append(contractId);
		}
		if (LogUtils.isNotEmpty(primaryExchange)) {
			keyBuilder.append(":CF:").append(primaryExchange);
		}
		if (LogUtils.isNotEmpty(suffix)) {
			keyBuilder.append('@').append(suffix);
		}
		return keyBuilder.toString();
	}


	/**
	 * Copies every field except hasPending by assignment, so both controllers share the same
	 * ContractInfo, group list, combo and details objects.
	 */
	protected void copyTo(ContractController other) {

		other.contractInfo = this.contractInfo;
		other.secTypeInfo = this.secTypeInfo;
		other.symbolName = this.symbolName;
		other.localSymbol = this.localSymbol;
		other.comboInfo = this.comboInfo;
		other.tradingClass = this.tradingClass;
		other.exchangeName = this.exchangeName;
		other.underlyingInfo = this.underlyingInfo;
		other.needsResolve = this.needsResolve;
		other.expiryMonth = this.expiryMonth;
		other.secTypeEnum = this.secTypeEnum;
		other.rightInfo = this.rightInfo;
		other.currencyName = this.currencyName;
	}

}
