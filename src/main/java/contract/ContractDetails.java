/*
 * Holds descriptive data for a contract and works out which chart periods can be offered for it.
 * parse reads twelve tags and passes them by position to the twelve-argument constructor. If chart
 * periods are given, the constructor builds an AccessPolicy from them; getAvailableChartPeriods
 * later filters TimePeriods.PERIODS through that policy, or through the session info when there is
 * none, and caches the result. The chart source name and the three setters are the only state that
 * can change after construction.
 */
package contract;

import app.LogUtils;
import chart.AccessPolicy;
import messages.MessageProxy;
import messages.core.FixTags;
import pricing.TradingControl;
import timeseries.TimePeriods;

public class ContractDetails {
    private String availableChartPeriods;
    private String description;
    private String underlying;
    private String companyName;
    private String listingExchange;
    private String chartSourceName;
    private AccessPolicy periodsSource;
    private String timeZoneId;
    private String tradingHours;
    private String liquidHours;
    private String evRule;
    private String evMultiplier;
    private String mdSizeMultiplier;

    /**
     * Alias of getCompanyName.
     */
    public String companyName() {
        return getCompanyName();
    }

    /**
     * Returns the underlying, which parse fills from the symbol tag.
     */
    public String symbol() {
        return getUnderlying();
    }

    public String getCompanyName() {
        return this.companyName;
    }

    public String getDescription() {
        return this.description;
    }

    public String getListingExchange() {
        return this.listingExchange;
    }

    public String getUnderlying() {
        return this.underlying;
    }

    public String getTimeZoneId() {
        return this.timeZoneId;
    }

    public String getTradingHours() {
        return this.tradingHours;
    }

    public String getEvMultiplier() {
        return this.evMultiplier;
    }

    public String getLiquidHours() {
        return this.liquidHours;
    }

    public String getEvRule() {
        return this.evRule;
    }

    public String getMdSizeMultiplier() {
        return this.mdSizeMultiplier;
    }

    public void setListingExchange(String listingExchange) {
        this.listingExchange = listingExchange;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setUnderlying(String underlying) {
        this.underlying = underlying;
    }

    public void setChartSourceName(String chartSourceName) {
        this.chartSourceName = chartSourceName;
    }

    /**
     * By position, the secType tag becomes chartSourceName and the chartPeriods tag becomes the
     * chartPeriods argument. The industry, category, cusipAlt, cusip, couponRate and sector tags
     * fill timeZoneId, tradingHours, liquidHours, evRule, evMultiplier and mdSizeMultiplier, in
     * that order.
     */
    public static ContractDetails parse(MessageProxy proxy) {
        String description = FixTags.text.read(proxy.getFields());
        String underlying = FixTags.symbol.read(proxy.getFields());
        String companyName = FixTags.companyName.read(proxy.getFields());
        String listingExchange = FixTags.listingExchange.read(proxy.getFields());
        String chartSourceName = FixTags.chartPeriods.read(proxy.getFields());
        String contractId = FixTags.secType.read(proxy.getFields());
        String confirmSessionId = FixTags.industry.read(proxy.getFields());
        String verification = FixTags.category.read(proxy.getFields());
        String free = FixTags.cusipAlt.read(proxy.getFields());
        String unstableFreeformField = FixTags.cusip.read(proxy.getFields());
        String source = FixTags.couponRate.read(proxy.getFields());
        String tokenId = FixTags.sector.read(proxy.getFields());
        return new ContractDetails(description, underlying, companyName, listingExchange, contractId, chartSourceName, confirmSessionId, verification, free, unstableFreeformField, source, tokenId);
    }

    /**
     * Leaves every field null, so getAvailableChartPeriods returns null until setChartSourceName
     * is called.
     */
    public ContractDetails() {
    }

    /**
     * The six session fields, from timeZoneId on, stay null.
     */
    public ContractDetails(String description, String underlying, String companyName, String listingExchange, String chartSourceName, String chartPeriods) {
        this(description, underlying, companyName, listingExchange, chartSourceName, chartPeriods, null, null, null, null, null, null);
    }

    public ContractDetails(String description, String underlying, String companyName, String exchange, String chartSourceName, String chartPeriods, String timeZoneId, String tradingHours, String liquidHours, String evRule, String evMultiplier, String mdSizeMultiplier) {
        this.description = description;
        this.underlying = underlying;
        this.companyName = companyName;
        this.listingExchange = exchange;
        this.chartSourceName = chartSourceName;
        // Without chart periods, periodsSource stays null and getAvailableChartPeriods falls back
        // to the session info.
        this.periodsSource = !LogUtils.isEmpty((CharSequence) chartPeriods) ? new AccessPolicy(TradingControl.getInstance().getSessionInfo(), chartPeriods) : null;
        this.timeZoneId = timeZoneId;
        this.tradingHours = tradingHours;
        this.liquidHours = liquidHours;
        this.evRule = evRule;
        this.evMultiplier = evMultiplier;
        this.mdSizeMultiplier = mdSizeMultiplier;
    }

    // computed lazily, falling back to the session's policy when no chart periods were given
    public String getAvailableChartPeriods() {
        // The value is recomputed only while the cached one is empty and a chart source name is
        // set. A non-empty result is kept even if setChartSourceName changes the name later, while
        // an empty result is computed again on the next call.
        if (LogUtils.isEmpty((CharSequence) this.availableChartPeriods) && !LogUtils.isEmpty((CharSequence) this.chartSourceName)) {
            this.availableChartPeriods = (this.periodsSource != null ? this.periodsSource : TradingControl.getInstance().getSessionInfo()).joinFiltered(this.chartSourceName, TimePeriods.PERIODS);
        }
        return this.availableChartPeriods;
    }

    @Override
    public String toString() {
        // Shows only the cached periods and does not trigger their computation.
        return "ContractDetails[description=" + this.description + ", underlying=" + this.underlying + ", companyName=" + this.companyName + ", listingExchange=" + this.listingExchange + ", availableChartPeriods=" + this.availableChartPeriods + "]";
    }
}
