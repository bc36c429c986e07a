/*
 * Holds the per-contract record built from "i" messages. applyMessage merges each incoming message
 * into a running current message, replaces snapshot when the merge reports a change, and copies
 * selected tags into fields, returning the column ids those tags affect. Descriptive getters read
 * those fields or the lazily created ContractDetails, and getStatus derives and caches a value
 * from the settings and m_secType. Settings come from the session info at construction, can be
 * replaced by a named AccessPolicy when the availableChartPeriods tag arrives, and reset drops
 * both messages and, on request, the settings and cached status.
 */
package pricing;

import app.LogUtils;
import app.StringUtils;
import chart.AccessPolicy;
import contract.ComboContract;
import contract.ContractDetails;
import marketdata.ColumnIds;
import messages.Message2;
import messages.core.FixTags;
import timeseries.TimePeriods;

import java.util.ArrayList;
import java.util.List;

public class AccountInfo {
	/**
	 * Volatile and replaced by a new object in reset and applyMessage, so a reader sees the latest
	 * reference assigned.
	 */
	private volatile Message2 current = new Message2("i");
	private volatile Message2 snapshot = new Message2("i");
	private final ComboContract contract;
	private ContractDetails details;
	private boolean enabled;
	private String code;
	private AccessPolicy config;
	private String status;//cached result of getStatus()
	public AccountInfo(final ComboContract contract) {
		this.contract = contract;
		config = TradingControl.getInstance().getSessionInfo();
	} 
	public String getAccountId() {
		return contract != null ? contract.getFullName() : null;
	}
	/**
	 * The account the record belongs to, as the order requests name it.
	 */
	public String getAccountNumber() {
		return getAccountId();
	}
	public ComboContract getSession() {
		return contract;
	} 
	public String getLabel() {
		return m_contractDescription1;
	}
	public String getAddress() {
		return m_contractDescription2;
	}
	public String getCity() {
		return m_contractDescription3;
	}
	public String getRegion() {
		return m_contractDescription4;
	}
	public String getCountry() {
		return m_secType;
	}
	public ContractDetails getDetails() {
		return details;
	}	
	public boolean isEnabled() {
		return enabled;
	}
	public String getCode() {
		return code;
	}
	public String getDetailsId() {
		return details != null ? details.getUnderlying() : null;
	}
	public String getDetailsType() {
		return details != null ?  details.getEvMultiplier() : null;
	}
	public String getDetailsOwner() {
		return details != null ? details.getLiquidHours() : null;
	}
	public String getDetailsNote() {
		return details != null ? details.getEvRule() : null;
	}
	public String getDetailsUrl() {
		return details != null ? details.getMdSizeMultiplier() : null;
	}
	public String getDetailsAlias() {
		return details != null ? details.getTimeZoneId() : null;
	}
	public String getDetailsLabel() {
		return details != null ? details.getTradingHours() : null;
	}
	protected void setCity(String city) {
		m_contractDescription3 = city;
	}
	public void setLabel(String label) {
		m_contractDescription1 = label;
	}
	public void setSymbol(String symbol) {
		getOrCreateDetails().setUnderlying(symbol);
	}
	public void setCompanyName(String companyName) {
		getOrCreateDetails().setCompanyName(companyName);
	}
	public void setListingExchange(String listingExchange) {
		getOrCreateDetails().setListingExchange(listingExchange);
	}
	public void setSecType(String secType) {
		m_secType = secType;
	}
	public void setDetails(ContractDetails details) {
		this.details = details;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	protected void setCode(String code) {
		this.code = code;
	}
	protected void setAddress(String address) {
		// Writes the same field getLabel returns; when the contract has a trading class the input
		// separator is first replaced through StringUtils.
		m_contractDescription1 =  (contract != null && contract.hasTradingClass()) ? StringUtils.replaceInputSeparator(address) : address;
	}
	public void reset(boolean resetSession) {
		current = new Message2("i");
		snapshot = new Message2("i");
		if (resetSession) {
			config = null;
			status = null;
		}
	}
	/**
	 * Reads from snapshot, which changes only when a merge in applyMessage reports an update, or
	 * on reset.
	 */
	public String getSnapshotText(int field) {
		return snapshot.getFieldValue(field);
	}
	protected ContractDetails getOrCreateDetails() {
		if (details == null) {
			details = new ContractDetails();
		}
		return details;
	}

	/**
	 * Falls back in order: contract symbol, then the details' listing exchange, then "SMART"; with
	 * no contract and no details the result is "SMART".
	 */
	public String getMode() {
		final String ret = contract != null ? contract.getSymbol() : null;
		return LogUtils.isNotEmpty(ret)? ret : ((details != null && LogUtils.isNotEmpty(details.getListingExchange()))? details.getListingExchange() : "SMART");
	}
	/**
	 * Only bit 0 of flags is used to set enabled: flags 3 enables, flags 2 disables, and null
	 * leaves enabled unchanged.
	 */
	protected void applyFlags(Long flags) {
		if (flags != null) {
			final long oldflags = flags;
			final boolean wasEnabled = isEnabled();
			setEnabled((oldflags & 1L) != 0);
			/*
			 * First enabling, notify about the contract
			 */
			if (isEnabled() && !wasEnabled && details != null) {
				// With no contract the id falls back to Integer.MAX_VALUE; the change is announced
				// only when LogUtils.isUnset does not reject the id.
				final int conId = this.contract != null ? contract.getConId() : Integer.MAX_VALUE;
				if (!LogUtils.isUnset(conId)) {
					TradingControl.getInstance().onContractChanged(conId, details.getUnderlying());
				}
			}
		}

	}
	/**
	 * Computed only when the cache is empty and m_secType is set, by passing m_secType and
	 * TimePeriods.PERIODS to joinFiltered; setConfigName and reset(true) clear the cache so the
	 * next call recomputes.
	 */
	public String getStatus() {
		if (LogUtils.isEmpty(status) && !LogUtils.isEmpty(m_secType)) {
			status = getSettings().joinFiltered(m_secType, TimePeriods.PERIODS);
		}
		return status;
	}
	/**
	 * Falls back to the current session info whenever config is null, for example after
	 * reset(true).
	 */
	public AccessPolicy getSettings() {
		return config != null ? config : TradingControl.getInstance().getSessionInfo();
	}
	/**
	 * Replaces the settings by the named ones and drops the cached status
	 * @param configName
	 */
	public void setConfigName(String configName) {
		config = new AccessPolicy(TradingControl.getInstance().getSessionInfo(), configName);
		status = null;
	}
	public List<Integer> applyMessage(Message2 msg2) {
		// mergeFiltered reports whether current changed; only then is snapshot replaced by a new
		// Message2 built from current.
		final boolean updated = current.mergeFiltered(msg2, Boolean.TRUE);
		if (updated) {
			snapshot = new Message2(current);
		} 
		// Each tag present in msg2 updates its field and adds one column id, while a null tag
		// leaves the field untouched; contractDescription3 updates its field but adds no column
		// id.
		List<Integer> ret = new ArrayList<Integer>();
		String value = FixTags.secType.get(msg2);
		if (value != null) {
			m_secType = value;
			ret.add(ColumnIds.FIELD_18);
		}
		value = FixTags.symbol.get(msg2);
		if (value != null) {
			getOrCreateDetails().setUnderlying(value);
			ret.add(ColumnIds.FIELD_14);
		}
		value = FixTags.contractDescription1.get(msg2);
		if (value != null) {
			setAddress(value);
			ret.add(ColumnIds.FIELD_15);
		}
		value = FixTags.contractDescription2.get(msg2);
		if (value != null) {
			m_contractDescription2 = value;
			ret.add(ColumnIds.FIELD_16);
		}
		value = FixTags.contractDescription3.get(msg2);
		if (value != null) {
			m_contractDescription3 = value;
		}
		value = FixTags.contractDescription4.get(msg2);
		if (value != null) {
			m_contractDescription4 = value;
			ret.add(ColumnIds.FIELD_51);
		}
		value = FixTags.listingExchange.get(msg2);
		if (value != null) {
			getOrCreateDetails().setListingExchange(value);
			ret.add(ColumnIds.FIELD_19);
		}
		value = FixTags.companyName.get(msg2);
		if (value != null) {
			getOrCreateDetails().setCompanyName(value);
			ret.add(ColumnIds.FIELD_17);
		}
		value = FixTags.availableChartPeriods.get(msg2);
		if (value != null) {
			// setConfigName also drops the cached status, so getStatus recomputes with the new
			// settings.
			setConfigName(value);
			ret.add(ColumnIds.FIELD_23);
		}
		return ret;
	}
	private String m_secType;
	private String m_contractDescription1;
	private String m_contractDescription2;
	private String m_contractDescription3;
	private String m_contractDescription4;
	
}
