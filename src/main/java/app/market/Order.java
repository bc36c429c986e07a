/*
 * Holds one order row as a field message, with accessors that read each value through a FixTags
 * definition. An instance is either a top-level row or a leg copy made with Order(Order), which
 * records the parent and sets the copy flag. Leg children are kept in an insertion-ordered map
 * keyed by conid hash. loadContract should run after the fields are set, because it resolves the
 * MarketRecord from the conidex key and, for copies, from the parent's key as well. Several
 * accessors consult TradingControl's read-only state, so their results follow the current session
 * settings.
 */
package app.market;

import chart.AccessPolicy;
import app.LogUtils;
import app.StringUtils;
import timeseries.TimePeriods;
import contract.ComboContract;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import messages.Message2;
import messages.core.FixTag;
import pricing.MarketRecord;
import pricing.TradingControl;

public class Order extends Message2 {
  /**
   * Filled by getSymbol on the first call that is allowed to compute it.
   */
  private String cachedSymbol;
  /**
   * LinkedHashMap keeps legs in arrival order; keys come from getKeyHash.
   */
  private final Map<Integer, Order> children;
  private MarketRecord contract;
  /**
   * Read once from positionProperty when the feed is partitioned; a null read is tried again on
   * the next call.
   */
  private String cachedTags;
  private Order parent;
  /**
   * Set only by the copy constructor; loadContract uses it to choose the parent-aware lookup.
   */
  private boolean isCopyFlag;

  public Order() {
    super("");
    this.children = new LinkedHashMap<>();
  }

  public Order(Order source) {
    this();
    this.parent = source;
    this.isCopyFlag = true;
  }

  public Map<Integer, Order> getChildren() {
    return this.children;
  }

  public boolean isCopy() {
    return this.isCopyFlag;
  }

  public Order getParent() {
    return this.parent;
  }

  public MarketRecord getContract() {
    return this.contract;
  }

  public void setParent(Order pos) {
    this.parent = pos;
  }

  public void setContract(MarketRecord record) {
    this.contract = record;
  }

  /**
   * Does nothing when the conidex key is null. A non-copy, or a copy with no parent, uses the
   * single-key lookup. A copy with a parent uses the three-argument lookup with the parent's key
   * and the account-scoped alt key. If the parent's key is empty, the contract is left as it was.
   */
  public void loadContract() {
    Order source;
    String id = getKey();
    if (id != null) {
      if (!this.isCopyFlag || this.parent == null) {
        this.contract = TradingControl.getInstance().lookupContract(id);
        return;
      }
      String parentId = this.parent.getKey();
      if (LogUtils.isNotEmpty(parentId) && (source = this.parent) != null) {
        this.contract = TradingControl.getInstance().lookupContract(id, parentId, source.getKeyAlt());
      }
    }
  }

  public boolean isIdEmpty() {
    return LogUtils.isEmpty(getKey());
  }

  /**
   * Compares the partitionRowType value returned by getQuantity with 16.
   */
  public boolean isTypeSixteen() {
    return LogUtils.isEqualTo(16, getQuantity());
  }

  /**
   * The server id of the position.
   */
  public String getPositionId() {
    return getSubsystem();
  }

  public String getCompanyName() {
    return getSuffix();
  }

  public String getAvailableChartPeriods() {
    return getLocale();
  }

  public String getLastExchangeCodes() {
    return getDestination();
  }

  public String getAverageVolume() {
    return getAverageDailyVolume();
  }

  public String getKey() {
    return messages.core.FixTags.conidex.readValue(this);
  }

  /**
   * Parses the conid part of the conidex key through ComboContract; this hash is the key in the
   * parent's children map.
   */
  public int getKeyHash() {
    return ComboContract.parseConId(messages.core.FixTags.conidex.readValue(this));
  }

  /**
   * The exchange part of the same conidex key.
   */
  public String getKeyText() {
    return ComboContract.extractExchange(messages.core.FixTags.conidex.readValue(this));
  }

  public String getSecondaryCode() {
    return messages.core.FixTags.listingExchange.readValue(this);
  }

  public String getPrimaryCode() {
    return messages.core.FixTags.secType.readValue(this);
  }

  public String getTimeStamp() {
    return messages.core.FixTags.contractDescription1.readValue(this);
  }

  public String getLabel() {
    return messages.core.FixTags.contractDescription2.readValue(this);
  }

  public String getRegion() {
    return messages.core.FixTags.contractDescription3.readValue(this);
  }

  public String getGroup() {
    return messages.core.FixTags.contractDescription4.readValue(this);
  }

  public String getSuffix() {
    return messages.core.FixTags.companyName.readValue(this);
  }

  public String getDescriptionText() {
    return messages.core.FixTags.symbol.readValue(this);
  }

  public String getCode() {
    return messages.core.FixTags.formattedUnrealizedPnl.readValue(this);
  }

  public String getTitle() {
    return messages.core.FixTags.marketValue.readValue(this);
  }

  public int getCount() {
    return messages.core.FixTags.priceRenderingHint.readValue(this);
  }

  public String getNote() {
    return messages.core.FixTags.formattedPosition.readValue(this);
  }

  public String getOwnerName() {
    return messages.core.FixTags.volume.readValue(this);
  }

  public String getAliasName() {
    return messages.core.FixTags.askPrice.readValue(this);
  }

  public String getExpiry() {
    return messages.core.FixTags.askSize.readValue(this);
  }

  public String getOption() {
    return messages.core.FixTags.bidPrice.readValue(this);
  }

  public String getStrike() {
    return messages.core.FixTags.bidSize.readValue(this);
  }

  public String getBookTag() {
    return messages.core.FixTags.openPrice.readValue(this);
  }

  public String getBookTagSecond() {
    return messages.core.FixTags.closePrice.readValue(this);
  }

  public String getLocation() {
    return messages.core.FixTags.high.readValue(this);
  }

  public String getVenue() {
    return messages.core.FixTags.low.readValue(this);
  }

  public String getAverageDailyVolume() {
    return messages.core.FixTags.averageDailyVolume.readValue(this);
  }

  public String getSettleDate() {
    return messages.core.FixTags.costBasis.readValue(this);
  }

  public String getCurrencyPair() {
    return messages.core.FixTags.dailyPnl.readValue(this);
  }

  public String getSource() {
    return messages.core.FixTags.realizedPnl.readValue(this);
  }

  public String getTarget() {
    return messages.core.FixTags.unrealizedPnlPerc.readValue(this);
  }

  public String getPortfolio() {
    return messages.core.FixTags.dividendYield.readValue(this);
  }

  public String getFund() {
    return messages.core.FixTags.exDate.readValue(this);
  }

  public String getDetail() {
    return messages.core.FixTags.dividendAmount.readValue(this);
  }

  public String getSeries() {
    return messages.core.FixTags.deltaGreek.readValue(this);
  }

  public String getSeriesGroup() {
    return messages.core.FixTags.gammaGreek.readValue(this);
  }

  public String getLot() {
    return messages.core.FixTags.thetaGreek.readValue(this);
  }

  public String getRoute() {
    return messages.core.FixTags.vegaGreek.readValue(this);
  }

  /**
   * Passes the secType value and TimePeriods.PERIODS to a fresh policy from getFormatter.
   */
  public String getFormattedValue() {
    return getFormatter().joinFiltered(getPrimaryCode(), TimePeriods.PERIODS);
  }

  /**
   * Built anew on every call from the current session info and this row's availableChartPeriods
   * value.
   */
  public AccessPolicy getFormatter() {
    return new AccessPolicy(TradingControl.getInstance().getSessionInfo(), getLocale());
  }

  public String getLocale() {
    return messages.core.FixTags.availableChartPeriods.readValue(this);
  }

  /**
   * Tests the lowest bit of widePriceAttributes. For example, 5 (binary 101) gives true and 4
   * (binary 100) gives false; an absent value also gives false.
   */
  public boolean isHalted() {
    Long value = messages.core.FixTags.widePriceAttributes.readValue(this);
    return value != null && (value.longValue() & 1) != 0;
  }

  public String getSubsystem() {
    return messages.core.FixTags.serverId.readValue(this);
  }

  public String getQualifier() {
    return messages.core.FixTags.lastPrice.readValue(this);
  }

  public String getOrderCategory() {
    return messages.core.FixTags.lastPriceAlt.readValue(this);
  }

  public String getRemark() {
    return messages.core.FixTags.calendarsDaysToLtd.readValue(this);
  }

  public String getFlag() {
    return messages.core.FixTags.changePrice.readValue(this);
  }

  public String getTradeType() {
    return messages.core.FixTags.changePriceFormatted.readValue(this);
  }

  public String getTradeBook() {
    return messages.core.FixTags.changePercent.readValue(this);
  }

  public String getBasis() {
    return messages.core.FixTags.optTimeValue.readValue(this);
  }

  public String getAdjustment() {
    return messages.core.FixTags.averagePrice.readValue(this);
  }

  public String getPriceCode() {
    return messages.core.FixTags.marketDataAvailability.readValue(this);
  }

  /**
   * Returns 0 when dataTicker is absent, so an absent value reads the same as zero.
   */
  public int getCountValue() {
    Integer value = messages.core.FixTags.dataTicker.readInteger(this);
    if (value == null) {
      return 0;
    }
    return value.intValue();
  }

  public String getCurrency() {
    return messages.core.FixTags.availableComboTypes.readValue(this);
  }

  public String getExecutionId() {
    return messages.core.FixTags.bidNbboExchangeCodes.readValue(this);
  }

  public String getVersion() {
    return messages.core.FixTags.askNbboExchangeCodes.readValue(this);
  }

  public String getDestination() {
    return messages.core.FixTags.lastNbboExchangeCodes.readValue(this);
  }

  public String getSide() {
    return messages.core.FixTags.bboExchange.readValue(this);
  }

  /**
   * While TradingControl reports the conflict flag, the literal "true" is returned instead of the
   * oeZigZag field.
   */
  public String getAccountLabel() {
    if (TradingControl.getInstance().isConflictFlag()) {
      return "true";
    }
    return messages.core.FixTags.oeZigZag.readValue(this);
  }

  public Double getPriceValue() {
    return messages.core.FixTags.inTheMoney.readValue(this);
  }

  public String getRiskClass() {
    return messages.core.FixTags.totalBenefits.readValue(this);
  }

  public String getRiskLimit() {
    return messages.core.FixTags.optimalAction.readValue(this);
  }

  /**
   * Computes the short description from secType and the first description line, and caches it.
   * While the read-only state reports cached streams, nothing is computed and the current cached
   * value is returned as is.
   */
  public String getSymbol() {
    if (LogUtils.isEmpty(this.cachedSymbol) && !TradingControl.getInstance().getReadOnlyState().isCachedStreams()) {
      this.cachedSymbol = StringUtils.extractShortDescription(getPrimaryCode(), messages.core.FixTags.contractDescription1.readValue(this));
    }
    return this.cachedSymbol;
  }

  public Integer getQuantity() {
    return messages.core.FixTags.partitionRowType.readInteger(this);
  }

  /**
   * Null unless the session is account scoped; this value feeds the parent-aware lookup in
   * loadContract.
   */
  public String getKeyAlt() {
    if (!TradingControl.getInstance().getReadOnlyState().isAccountScoped()) {
      return null;
    }
    return messages.core.FixTags.positionContext.readValue(this);
  }

  public String getTagsText() {
    if (this.cachedTags == null && TradingControl.getInstance().getReadOnlyState().isPartitionedFeed()) {
      this.cachedTags = messages.core.FixTags.positionProperty.readValue(this);
    }
    return this.cachedTags;
  }

  private boolean containsMarker(String marker) {
    String text = getTagsText();
    return text != null && text.contains(marker);
  }

  /**
   * True when the positionProperty text contains the letter T anywhere.
   */
  public boolean isTransfer() {
    return containsMarker("T");
  }

  /**
   * False outside account-scoped sessions or when showPositionContext is absent; otherwise the
   * flag's own value.
   */
  public boolean isStopped() {
    if (!TradingControl.getInstance().getReadOnlyState().isAccountScoped()) {
      return false;
    }
    boolean flag = false;
    Boolean value = messages.core.FixTags.showPositionContext.readValue(this);
    if (value != null) {
      flag = value.booleanValue();
    }
    return flag;
  }

  /**
   * Copies every field of other into this row: a tag not yet present is added, and an existing tag
   * is replaced, so other's values win. Children, contract, parent and the cached symbol and tags
   * are left untouched, so the caches can still hold values from before the merge.
   */
  public void mergeFrom(Order other) {
    Vector<FixTag> vector = other.getFields();
    int count = vector.size();
    for (int index = 0; index < count; index++) {
      FixTag field = vector.elementAt(index);
      if (getFieldValue(field.getDefinition().getTag()) == null) {
        addField(field);
      } else {
        replaceField(field);
      }
    }
  }
}
