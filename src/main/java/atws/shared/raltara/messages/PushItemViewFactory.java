/*
 * Builds the list cells of push messages: the one table column creates a holder that finds the
 * cell's views once, and each bind shows the entry's time, text and detail. Expansion drives the
 * rest of the cell: an expanded item shows its details and open indicator under an up chevron, and
 * the title is bold while the entry is still open (unviewed) or no item is bound.
 */
package atws.shared.raltara.messages;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import app.rows.Row;

import atws.shared.AppResources.ViewIds;
import atws.shared.ui.component.ChevronDrawable;
import atws.shared.ui.component.ChevronView;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;

import com.raltara.service.LogEntry;

public class PushItemViewFactory extends TableColumn<PushMessageItem> {
    public CellHolder createHolder(View root) {
        return new PushItemViewHolder(root);
    }

    protected static class PushItemViewHolder extends CellHolder {
        private final TextView publishDate;
        private final TextView publishTime;
        private final TextView title;
        private final TextView details;
        private final ChevronView chevron;
        private final TextView showHtmlButton;
        private final View openIndicator;

        @Override
        public void bindRow(Row row) {
            bind((PushMessageItem) row);
        }

        public PushItemViewHolder(View root) {
            super(root);

            // The casts assume the layout ids name views of these types; an id missing from the
            // layout gives null, and the calls below then throw.
            publishDate =  (TextView) root.findViewById(ViewIds.tws_push_publish_date);
            publishTime =  (TextView) root.findViewById(ViewIds.tws_push_publish_time);
            title = (TextView) root.findViewById(ViewIds.tws_push_title);
            details = (TextView) root.findViewById(ViewIds.tws_push_expand_details);
            chevron = (ChevronView) root.findViewById(ViewIds.tws_push_chevron);
            showHtmlButton = (TextView) root.findViewById(ViewIds.tws_push_show_html_button);
            openIndicator = root.findViewById(ViewIds.tws_push_open_indicator);

            // The time and html button are hidden here and bind never shows them, so cells show
            // only the date.
            publishTime.setVisibility(View.GONE);
            showHtmlButton.setVisibility(View.GONE);
            // Null puts a fresh cell in the collapsed state with a bold title before any row is
            // bound.
            updateExpansion(null);
        }

        public void bind(PushMessageItem p) {
            final LogEntry item = p.getMessage();
            publishDate.setText(item.getTimeString());
            title.setText(item.getText());
            details.setText(item.getDetail());
            // Run on every bind so a recycled cell drops the expansion state of the row it showed
            // before.
            updateExpansion(p);
        }

        private void updateExpansion(PushMessageItem item) {
            final boolean selected = item != null && item.isExpanded();
            chevron.setDirection( selected ? ChevronDrawable.ChevronDirection.UP: ChevronDrawable.ChevronDirection.DOWN );
            details.setVisibility(selected ? View.VISIBLE : View.GONE);
            ViewUtils.setVisible(openIndicator, selected);
            // Bold marks entries still open, which PushSubscriptionManager counts as unviewed;
            // expanding a row closes its entry through PushMessageItem.setExpanded, so the title
            // turns normal on the next bind.
            title.setTypeface(Typeface.SERIF, (item == null || item.getMessage().isOpen()) ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
