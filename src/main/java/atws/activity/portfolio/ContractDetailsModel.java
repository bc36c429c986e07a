/*
 * Defines a non-sortable table column headed with the instrument label, whose cell value is the
 * row's instrument. It also defines a view holder base that binds only position records: it sets
 * the exchange and then passes the record to onBindPosition for subclasses.
 */
package atws.activity.portfolio;

import android.view.View;

import app.LogUtils;

import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.AbstractDescriptionColumn;
import atws.shared.ui.table.TableColumn;
import data.table.model.ColumnModel;
import app.rows.Row;
import app.market.Record;

public abstract class ContractDetailsModel extends TableColumn {

    public ContractDetailsModel(String databaseDescription, int fieldForWidth, int type, int titleId) {
        // The column id and header string are fixed. The type argument sets the header style and
        // titleId sets the saved index.
        super(databaseDescription, fieldForWidth, 3, R.id.COLUMN_0, new String[]{ResourceLookup.getString(R.string.INSTRUMENT)});
        setSavedIndex(titleId);
        setValueColumn(R.id.SYMBOL);
        setHeaderStyle(type);
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public String getDisplayText() {
        return ResourceLookup.getString(R.string.CONTRACT_DETAILS);
    }

    @Override
    public Object getCellValue(Row um) {
        // Rows that are not a ColumnModel get null.
        return !(um instanceof ColumnModel) ? null : ((ColumnModel) um).getInstrument();
    }

    public abstract static class ContractDetailsViewHolder extends AbstractDescriptionColumn {

        protected ContractDetailsViewHolder(View convertView) {
            super(convertView);
        }

        @Override
        public final void bind(Row row) {
            if (row instanceof Record) {
                Record position = (Record) row;
                // Records without a position are logged and left unbound; rows that are not a
                // Record are skipped silently.
                if (position.getPosition() != null) {
                    setExchange(position.getExchange());
                    onBindPosition(position);
                } else {
                    LogUtils.logFailure("no position for row: " + row);
                }
            }
        }

        protected void onBindPosition(Record p) {
        }
    }
}
