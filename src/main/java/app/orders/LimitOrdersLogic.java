/*
 * Order list whose feed subscription is tied to a combo contract given at construction.
 */
package app.orders;

import app.allocation.Account;
import contract.ComboContract;
import app.rows.RowModel;

import java.util.List;

public class LimitOrdersLogic extends OrdersLogic {
  private final ComboContract limit;

  public Integer getLimitValue() {
    // Null when built without a contract.
    return limit != null ? limit.getConId() : null;
  }

  public LimitOrdersLogic(RowModel dataSource, OrdersHost host, ComboContract option, long tag, List<Integer> data, int type, String source, String scope) {
    super(dataSource, host, tag, data, type, source, scope);
    this.limit = option;
  }

  @Override
  public void applyAccount(Account current) {
    // Subscribes the live-orders feed with the contract plus the state and tag kept by
    // OrdersLogic.
    getFeed().subscribe(current, limit, isActive(), getSymbol(), getFlags(), getIds(), getChangeListener(), getTag());
  }
}
