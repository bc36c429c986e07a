/*
 * Abstract row over one order report, mapping its fields to display text, colors and the Row and
 * CounterSource getters. History ids and level are taken from the row being replaced, so rows
 * rebuilt during updates keep them.
 */
package app.orders;

import app.CounterSource;
import app.LogUtils;
import app.StringUtils;
import app.color.Color2;
import contract.ComboContract;
import contract.SecType;
import app.order.OrderReport;
import app.rows.ContractRow;
import app.rows.Row;

public abstract class ListItem extends Row implements CounterSource {
  private final OrderReport item;
  private Long[] extraIds;
  private int level;

  public OrderReport getItem() {
    return item;
  }

  public int getLevel() {
    return level;
  }

  @Override
  public Long[] getHistory() {
    return extraIds;
  }

  @Override
  public void setLevel(int newLevel) {
    level = newLevel;
  }

  @Override
  public void setHistory(Long[] list) {
    extraIds = list;
  }

  public ListItem(OrderReport item, ListItem prev) {
    this.item = item;
    // With no previous row, history stays null and level stays 0.
    if (prev != null) {
      extraIds = prev.getHistory();
      level = prev.getLevel();
    }
  }

  public String getDisplayName() {
    String option = item.getDisplayName();
    String value;
    // The security type code in the report's display name picks the text: futures use the label or
    // fall back to order type, stocks and SBL use the account, and anything else joins order type
    // and time in force with a space, using empty text when there is no time in force.
    if (SecType.FUTURE.matchesCode(option)) {
      value = item.getDisplayLabel();
      if (!LogUtils.hasText(value)) {
        value = item.getOrderType();
      }
    } else if (SecType.STOCK.matchesCode(option) || SecType.SBL.matchesCode(option)) {
      value = item.getAccount();
    } else {
      Object orderType = item.getOrderType();
      String orderTif = item.getTimeInForce();
      Object additionalContent = !LogUtils.hasText(orderTif) ? "" : orderTif;
      value = StringUtils.concat(orderType, " ", additionalContent);
    }
    return value;
  }

  public String getTitle() {
    String message;
    // Account-matching names show the account; others use the label, then the order type, then the
    // account, whichever first has text.
    if (ContractRow.matchesAccount(item.getDisplayName())) {
      message = item.getAccount();
    } else {
      message = item.getDisplayLabel();
      if (!LogUtils.hasText(message)) {
        message = item.getOrderType();
      }
      if (!LogUtils.hasText(message)) {
        message = item.getAccount();
      }
    }
    ComboContract items = item.getDetails();
    // Only multi-leg contracts get the limit price appended after a space, and only when it has
    // text.
    if (items != null && items.hasLegs()) {
      String additionalNote = item.getLimitPrice();
      if (!LogUtils.isEmptyText(additionalNote)) {
        message = StringUtils.concat(message, " ", additionalNote);
      }
    }
    return message;
  }

  public String getSymbol() {
    return item.getTimeInForce();
  }

  public String getPriceLabel() {
    Number number = item.getQuantity();
    String text = item.getTicker();
    Object primaryQuantity = "--";
    // A null or zero quantity and an empty ticker each show "--"; for example quantity 0 and
    // ticker "ABC" give "-- @ ABC".
    if (number != null && number.intValue() != 0) {
      primaryQuantity = number.toString();
    }
    Object secondaryTicker = LogUtils.isEmptyText(text) ? "--" : text;
    return StringUtils.concat(primaryQuantity, " @ ", secondaryTicker);
  }

  public String getShortName() {
    return item.getOrderReference();
  }

  public String getComment() {
    return item.getDestination();
  }

  public int getOrderType() {
    String value = item.getCurrency();
    // Parsed from the report's currency text, white when absent; getBackgroundColor uses it.
    return value == null ? Color2.WHITE : Color2.parse(value);
  }

  public int getTimeInForce() {
    String value = item.getCommission();
    // Parsed from the commission text, black when absent; getTextColor uses it.
    return value == null ? Color2.BLACK : Color2.parse(value);
  }

  public int getBackgroundColor() {
    return getOrderType();
  }

  public int getTextColor() {
    return getTimeInForce();
  }

  public String getNote() {
    return item.getSource();
  }

  @Override
  public Long getBid() {
    return item.getRecordId();
  }

  @Override
  public Long getAsk() {
    // OrdersLogic.isItemChanged compares this sequence number with the incoming report's to detect
    // a changed order.
    return item.getSequenceNumber();
  }

  @Override
  public Long getLast() {
    return item.getNumericKey();
  }

  @Override
  public boolean isActive() {
    // A row counts as active when its report has a sequence number.
    return item.hasSequenceNumber();
  }
}
