package app.market;

import contract.SecType;

/**
 * Read-only view of a tradable entry: name, contract, position, symbol and exchange.
 */
public interface Record {

  String getName();

  SecType getContract();

  Order getPosition();

  boolean isActive();

  String getSymbol();

  String getExchange();

  default SecType getSecType() {
    return getContract();
  }

  /**
   * The second contract description line of the position, or null without a position.
   */
  default String getDescription() {
    Order position = getPosition();
    return position != null ? position.getLabel() : null;
  }

  /**
   * The first contract description line of the position, or null without a position.
   */
  default String getDetails() {
    Order position = getPosition();
    return position != null ? position.getTimeStamp() : null;
  }

  /**
   * True when the position has legs to expand.
   */
  default boolean showLegArrow() {
    Order position = getPosition();
    return position != null && !position.getChildren().isEmpty();
  }

}
