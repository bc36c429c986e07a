package data.table.model;

import app.market.Order;
import app.market.Record;
import app.rows.Row;
import atws.shared.app2.LabelFormatter;
import atws.shared.columns.Flag;
import contract.SecType;

/**
 * Base of the portfolio table rows: a row shows a position (its order), or groups other rows. It
 * also holds the checks the tables make on any such row.
 */
public abstract class RowUtils extends Row implements Record, LabelFormatter {

    /**
     * The order of the row's position; null for a row without one, such as a section.
     */
    public abstract Order getOrder();

    public abstract boolean isLeg();

    public abstract boolean isCash();

    public abstract String getName();

    public abstract Object getPositionModelObject();

    public abstract Object getSummaryModelObject();

    public abstract SecType getSecType();

    public abstract String getSymbol();

    public abstract String getDisplayName();

    public Order getPosition() {
        return getOrder();
    }

    /**
     * The field of the row's position as the server sent it (the columns' values); null for a row
     * without a position.
     */
    @Override
    public String getCellText(int id, Flag flags) {
        Order order = getOrder();
        return order != null ? order.getFieldValue(id) : null;
    }

    @Override
    public SecType getContract() {
        return getSecType();
    }

    /**
     * A leg row is marked active: its symbol cell shows the leg arrow.
     */
    @Override
    public boolean isActive() {
        return isLeg();
    }

    /**
     * The exchange of the position's contract id, as given after '@' (e.g. SMART); read only for
     * rows with a position.
     */
    @Override
    public String getExchange() {
        return getOrder().getKeyText();
    }

    /**
     * A row is empty when it has no position, or only a placeholder position without an id.
     */
    public static boolean isEmptyRow(RowUtils row) {
        Order order = row != null ? row.getOrder() : null;
        return order == null || order.isIdEmpty();
    }

    /**
     * A row is inactive when it shows a placeholder position without an id; rows without a
     * position (sections) stay active.
     */
    public static boolean isInactive(RowUtils row) {
        Order order = row.getOrder();
        return order != null && order.isIdEmpty();
    }
}
