/*
 * A list entry with a market data type that stays MIXED until setType changes it; ResponseData
 * sets it from the delivery tag.
 */
package app.store;

public class TypedItem extends ListItem {
    private MarketDataType type = MarketDataType.MIXED;

    public MarketDataType getType() {
        return type;
    }

    public void setType(MarketDataType type) {
        this.type = type;
    }

    public TypedItem(String s) {
        super(s);
    }
}
