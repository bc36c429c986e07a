/*
 * Generic contract for a subscription keyed by Key whose Param is taken from a table row.
 */
package atws.shared.activity.base;

import app.rows.Row;

public interface ExpandableSubscriptionHost<Key, Param> {

    Key getKey();

    void unsubscribe(Key key, boolean force);

    Param extractParam(Row<?, Param> row);

    void forceUpdate(Key compositeKey);

    void updateAndSubscribe(Key key, Param param);

    Key keyFromString(String s);
}
