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

}
