/*
 * Supplies a row's text; textFor returns getText's result unchanged.
 */
package atws.shared.ui.table;

import app.rows.Row;

public interface TextProvider {
    String getText( Row rowData );

    default String textFor( Row rowData ) {
        return getText( rowData );
    }
}
