/*
 * Takes an order type spec as a value and reports its separator character.
 */
package atws.shared.activity.orderentry;

import app.order.OrderTypeSpec;

public interface CharValueHolder {

    public void setValue(OrderTypeSpec spec);

    public char getSeparator();
}
