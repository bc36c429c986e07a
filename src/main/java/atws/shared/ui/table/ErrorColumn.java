/*
 * Supplies a table column whose holder shows an error label in an overlapping panel. The holder
 * computes the panel width once from the display. bind then shows the panel with fitted text for a
 * LabelRow and hides it for any other row.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.AppResources.ViewIds;
import atws.shared.util.ViewUtils;
import app.rows.LabelRow;
import app.rows.Row;

/**
 * Column implementation which displays an error status by putting a text in an overlapping panel.
 */
public class ErrorColumn extends TableColumn {

    public ErrorColumn() {
        super( 90, 3, ViewIds.column_0, new String[]{ "error" } );
    }

    @Override
    public CellHolder createHolder( View parent ) {
        // The 90 matches the width percent passed to the superclass constructor.
        return new ErrorHolder( parent, 90 );
    }

    private class ErrorHolder extends CellHolder {
        private TextCell errorRenderer;
        private View errorPanel;
        private int panelWidth;

        public ErrorHolder( View parent, int rowWidth ) {
            super( parent );
            // Twice the row's share of the screen: 1080 px at 90 percent gives 1080 * 90 / 100 * 2
            // = 1944 px.
            panelWidth = ViewUtils.getDisplayMetrics( parent.getContext() ).widthPixels * rowWidth / 100 * 2;
            errorRenderer = new TextCell( parent, atws.shared.AppResources.ViewIds.ERROR ) {
                @Override
                protected String getText( Row rowData ) {
                    // Supplies no text itself; bind writes the label into the view directly.
                    return null;
                }
            };
            errorPanel = parent.findViewById( ViewIds.ERROR_PANEL );
        }

        @Override
        public void bind( Row rowData ) {
            if ( !( rowData instanceof LabelRow ) ) {
                errorPanel.setVisibility( View.GONE );
            } else {
                LabelRow error = ( LabelRow )rowData;
                ViewUtils.fitText( errorRenderer.getTextView(), error.getLabel(), panelWidth );
                errorRenderer.getTextView().setText( error.getLabel() );
                errorPanel.setVisibility( View.VISIBLE );
            }
        }
    }
}
