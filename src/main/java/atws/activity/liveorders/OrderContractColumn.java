/*
 * Contract column for live orders. It prefers the order's own contract info text over the base
 * contract value and indents child orders. Its holder finds a left gap view in the cell layout.
 * For each bound LiveOrder it hides that view when the indent is 0; otherwise it sets the view's
 * width from ChildOrderGapCell.gapWidth and shows it.
 */
package atws.activity.liveorders;

import android.view.View;
import android.view.ViewGroup;

import app.LogUtils;

import atws.app.R;
import atws.shared.activity.liveorders.ChildOrderGapCell;
import atws.shared.activity.liveorders.LiveOrder;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.ContractColumn;

import app.rows.Row;

public class OrderContractColumn extends ContractColumn
{
    protected static final int weight = ResourceLookup.getInteger(R.integer.orders_contracct_det_column_weight);

    public OrderContractColumn()
    {
        super("o.sy", weight);
        // Registers the contract-and-additional-info layout resource for this column through
        // setSavedIndex.
        setSavedIndex(R.layout.live_orders_contract_and_addinfo_new);
    }

    /**
     * Shows the order's own contract info when present, otherwise the default contract value.
     */
    @Override public Object getCellValue(Row row)
    {
        // The cast assumes only LiveOrder rows reach this column. An empty or null contract info
        // string falls back to the base value.
        LiveOrder order = (LiveOrder) row;
        String contractInfo = order.getContractInfo();
        return LogUtils.isNotEmpty(contractInfo) ? contractInfo : super.getCellValue(row);
    }

    @Override public CellHolder createHolder(View view)
    {
        return new ContractViewHolder(view);
    }

    /**
     * Contract cell that adds the child order indent.
     */
    public static final class ContractViewHolder extends ContractColumn.ContractCell
    {
        private final View leftGapView;

        public ContractViewHolder(View view)
        {
            super(view);
            // The layout must contain child_order_left_gap, because every LiveOrder bind
            // dereferences this view.
            leftGapView = view.findViewById(R.id.child_order_left_gap);
        }

        @Override public void bindRow(int position, Row row)
        {
            super.bindRow(position, row);
            if (row instanceof LiveOrder) {
                int indent = ((LiveOrder) row).getIndent();
                // Both branches set the visibility. A holder bound first to an indented child and
                // then to a top-level order therefore loses its gap, and GONE removes it from the
                // layout instead of leaving a zero-width view.
                if (indent == 0) {
                    leftGapView.setVisibility(View.GONE);
                } else {
                    ViewGroup.LayoutParams layoutParams = leftGapView.getLayoutParams();
                    // Width is recomputed on every bind from the current indent.
                    layoutParams.width = ChildOrderGapCell.gapWidth(indent);
                    leftGapView.setLayoutParams(layoutParams);
                    leftGapView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
