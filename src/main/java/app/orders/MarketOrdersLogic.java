/*
 * Order list whose feed subscription is keyed by a Long id given at construction.
 */
package app.orders;

import app.allocation.Account;
import app.rows.RowModel;

import java.util.List;

public class MarketOrdersLogic extends OrdersLogic {
  private final Long price;

  public MarketOrdersLogic(RowModel dataSource, OrdersHost host, Long priceIn, long tag, List<Integer> data, int type, String scope) {
    super(dataSource, host, tag, data, type, scope);
    this.price = priceIn;
  }

  @Override
  public void applyAccount(Account account) {
    // Uses subscribeById with that id plus the state and tag kept by OrdersLogic.
    getFeed().subscribeById(account, price, isActive(), getSymbol(), getFlags(), getIds(), getChangeListener(), getTag());
  }
}
