package atws.activity.combo;

import app.rows.Row;

import atws.shared.ui.table.TableColumn;

/**
 * Factory of the ask column of the option chain ("oc.a").
 */
public final class OptionChainAskColumn {

    private OptionChainAskColumn() {
    }

    public static TableColumn<? extends Row> createAskColumn() {
        return AskColumn.createAskColumn();
    }
}
