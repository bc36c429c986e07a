/*
 * Defines the symbol column of the exercise table, with id "oe.sy", a width read from an integer
 * resource, and its own header and cell layouts. Its cells use a contract-details holder whose
 * per-position binding is replaced by an empty method.
 */
package atws.activity.exercise;

import android.view.View;

import app.market.Record;
import atws.activity.portfolio.ContractDetailsModel;
import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.CellHolder;

public class OptionExerciseSymbolColumn extends ContractDetailsModel {

    public OptionExerciseSymbolColumn() {
        this(
                "oe.sy",
                symbolWidth,
                R.layout.symbol_header_cell_new,
                R.layout.option_exercise_contract
        );
    }

    private OptionExerciseSymbolColumn(final String id, int width, final int titleLayout, final int cellLayout) {
        super(id, width, titleLayout, cellLayout);
    }

    /**
     * Static fields are initialised when the class loads, so this value is set before the public
     * constructor passes it on, even though it is declared later.
     */
    private final static int symbolWidth = ResourceLookup.getInteger(R.integer.option_exercise_symbol_width_port);

    private static class SymbolCellHolder extends ContractDetailsViewHolder {
        SymbolCellHolder(final View cell) {
            super(cell);
        }

        @Override
        protected void onBindPosition(final Record p) {
            // do nothing
        }
    }

    @Override
    public CellHolder createHolder(View cell) {
        return new SymbolCellHolder(cell);
    }
}
