/*
 * Callbacks the order logic needs: build rows, post work, show errors.
 */
package app.orders;

import app.BaseDataRecord;
import app.rows.Row;

public interface OrdersHost {
  Row createItem(BaseDataRecord data, Row view);

  void post(Runnable runnable);

  void showError(String message);
}
