package data.table.model;

import app.market.Order;
import app.market.PositionData;
import app.session.ServerRecord;
import contract.ComboContract;
import contract.SecType;

/**
 * A portfolio table row showing one position. Updates replace the position in place.
 */
public class ColumnModel extends RowUtils {
    private final PositionData record;

    public ColumnModel(Order position) {
        this(toPositionData(position));
    }

    public ColumnModel(PositionData record) {
        this.record = record;
    }

    private static PositionData toPositionData(Order position) {
        PositionData data = new PositionData();
        data.setPosition(position);
        return data;
    }

    public PositionData getRecord() {
        return record;
    }

    public void update(Order position) {
        record.setPosition(position);
    }

    public boolean isSelectable() {
        return true;
    }

    /** A row that is not selectable (an option exercise row) is not expanded first: a tap opens its position. */
    @Override
    public boolean isPlain() {
        return isSelectable() && super.isPlain();
    }

    public int getPositionCount() {
        Order order = getOrder();
        return order != null ? order.getCount() : 0;
    }

    /**
     * The contract the row's position is in.
     */
    public ComboContract getInstrument() {
        return record.getConidEx();
    }

    @Override
    public Order getOrder() {
        return record.getPosition();
    }

    @Override
    public boolean isLeg() {
        return false;
    }

    @Override
    public boolean isCash() {
        Order order = getOrder();
        return order != null && order.isTypeSixteen();
    }

    @Override
    public String getName() {
        return record.getDisplayName();
    }

    @Override
    public Object getPositionModelObject() {
        return record.getConidEx();
    }

    /**
     * Null for a position without an id.
     */
    @Override
    public Object getSummaryModelObject() {
        Order order = getOrder();
        return order == null || order.isIdEmpty() ? null : new ServerRecord(order);
    }

    @Override
    public SecType getSecType() {
        return record.getSecType();
    }

    @Override
    public String getSymbol() {
        return record.getSymbol();
    }

    @Override
    public String getDisplayName() {
        return record.getDisplayName();
    }
}
