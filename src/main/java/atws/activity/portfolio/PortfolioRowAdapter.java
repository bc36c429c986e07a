/*
 * Table adapter for portfolio rows that adds three placeholder rows: a P&L time zone intro, a base
 * currency intro and an empty footer. Each is created by view type and refreshed through
 * updateContent on bind. Row holders put all cells in one fixed part, and leg row layouts replace
 * the default cell layouts when partition details are available. An intro row hides its content
 * once dismissed: the dismiss writes a seen preference, then rebinds the row.
 */
package atws.activity.portfolio;

import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.LogUtils;

import atws.app.R;
import atws.shared.activity.config.TimeZoneSelectorDialog;
import atws.shared.activity.partitions.PartitionDetailsTable;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.table.ActivityHost;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.FixedColumnRowLayout;
import atws.shared.ui.table.ProxyTableModel;
import atws.shared.ui.table.TableModel;
import atws.shared.util.ViewUtils;
import data.table.model.RowUtils;
import app.rows.Row;
import app.market.Order;

public abstract class PortfolioRowAdapter<RowType extends RowUtils> extends TableModel<RowType> {

    public PortfolioRowAdapter(ActivityHost activity, ProxyTableModel model, int scrollableCell, int staticCell, int rowLayout, ColumnLayout<RowType> columns) {
        super(activity, model, scrollableCell, staticCell, rowLayout, columns);
    }

    protected RecyclerView.ViewHolder createRowHolder(ViewGroup parent, int viewType, int layout) {
        // The view type selects the column layout, so each row type gets its own cells.
        ColumnLayout<RowType> columns = getTableModelAt(viewType);
        View rowView = inflater.inflate(layout, parent, false);
        // The whole row is one fixed part holding all the cells; there is no scrollable part.
        return new RowHolder(rowView, createFixedRowHolder(rowView, createCellsFor(true, rowView, columns, viewType)), null);
    }

    @Override
    protected int getCellContainerId() {
        return R.id.row_scrollable;
    }

    @Override
    protected int getFirstCellLayoutId() {
        // Both cell layout ids switch on the same partitions check.
        return PartitionDetailsTable.isAvailable() ? R.layout.leg_row_layout_scrollable : super.getFirstCellLayoutId();
    }
    @Override
    protected int getSecondCellLayoutId() {
        return PartitionDetailsTable.isAvailable() ? R.layout.leg_row_layout_fixed : super.getSecondCellLayoutId();
    }

    @Override
    protected boolean hasSummaryRow() {
        return true;
    }

    protected void openLegDetails(RowType row) {
        // Rows without an order do nothing; a failed package lookup is only logged.
        Order r = row.getOrder();
        if (r != null) {
            try {
                ((BasePortfolioActivity) getActivity()).openContractDetails(r);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtils.logError("Failed to open contract details for leg.", e);
            }
        }
    }

    @Override
    protected RecyclerView.ViewHolder createPlaceholderHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // 7: P&L intro footer, 8: base currency intro footer, 5: empty footer
        switch (viewType) {
            case 7: {
                View root = inflater.inflate(R.layout.portfolio_recyclerview_intro_footer, parent, false);
                holder = new IntroFooterHolder(root);
                break;
            }
            case 8: {
                View baseCurrencyRoot = inflater.inflate(R.layout.portfolio_recyclerview_intro_footer, parent, false);
                holder = new BaseCurrencyIntroHolder(baseCurrencyRoot);
                break;
            }
            case 5: {
                View baseCurrencyRoot = inflater.inflate(R.layout.portfolio_recyclerview_empty_footer, parent, false);
                holder = new EmptyFooterHolder(baseCurrencyRoot);
                break;
            }
            default:
                // Any other view type falls back to the base placeholder.
                holder = super.createPlaceholderHolder(parent, viewType);
                break;
        }

        return holder;
    }

    @Override
    protected void onBindPlaceholder(RecyclerView.ViewHolder holder) {
        ((BaseRowHolder) holder).updateContent();
    }

    @Override
    protected void onRowBind(RowType row) {
        openLegDetails(row);
    }

    /**
     * P&L intro: learn more opens the intro bottom sheet with index 0, and dismissing marks the
     * P&L info as seen. The row is not horizontally scrollable.
     */
    private class IntroFooterHolder extends IntroViewHolder {
        IntroFooterHolder(View root) {
            super(root);
            actionButton.setText(R.string.PORTFOLIO_INTRO_LEARN_MORE);

            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm = ((FragmentActivity) getActivity()).getSupportFragmentManager();
                    IntroBottomSheetDialog.newInstance(0).show(fm, "");
                }
            });
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppPreferences.instance.setPnlInfoSeen(true);
                    // notifyItemChanged rebinds this row, so updateContent runs again and hides
                    // the content.
                    notifyItemChanged(getAdapterPosition());
                }
            });

            ((FixedColumnRowLayout) root).setScrollable(false);
        }

        @Override
        void updateContent() {
            // Once seen, only the content container is hidden; the row itself stays in the list.
            if (AppPreferences.instance.isPnlInfoSeen()) {
                contentContainer.setVisibility(View.GONE);
                return;
            }
            contentContainer.setVisibility(View.VISIBLE);

            // The restart note appears only when the time zone was changed in the selector dialog.
            restartMessage.setVisibility(TimeZoneSelectorDialog.getTimeZoneChanged() ? View.VISIBLE : View.GONE);

            // The title uses the plain message for the default time zone; otherwise it uses the
            // message formatted with the time zone's name.
            if (ViewUtils.isDefaultTimeZone()) {
                titleView.setText(R.string.PNL_TIMEZONE_INTRO_MESSAGE);
            } else {
                String timeZoneName = ViewUtils.getTimeZoneName(itemView.getContext(), true);
                titleView.setText(ResourceLookup.getFormattedString(R.string.PNL_TIMEZONE_INTRO_MESSAGE_WITH_TIME_ZONE, timeZoneName));
            }
        }
    }

    /**
     * Base currency intro, following the same pattern with bottom sheet index 1 and its own seen
     * flag.
     */
    private class BaseCurrencyIntroHolder extends IntroViewHolder {

        BaseCurrencyIntroHolder(View root) {
            super(root);
            titleView.setText(R.string.BASE_CURRENCY_INTRO_MESSAGE);
            actionButton.setText(R.string.PORTFOLIO_INTRO_LEARN_MORE);

            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm = ((FragmentActivity) getActivity()).getSupportFragmentManager();
                    IntroBottomSheetDialog.newInstance(1).show(fm, "");
                }
            });

            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppPreferences.instance.setBaseCurrencyIntroSeen(true);
                    notifyItemChanged(getAdapterPosition());
                }
            });
        }

        @Override
        void updateContent() {
            // The row becomes non-scrollable when this intro has been seen, or while it is shown
            // after the P&L intro was seen. In other cases its scrollability is left as the layout
            // set it.
            if (AppPreferences.instance.isBaseCurrencyIntroSeen()) {
                contentContainer.setVisibility(View.GONE);
                FixedColumnRowLayout layout = (FixedColumnRowLayout) itemView;
                layout.setScrollable(false);
            } else {
                contentContainer.setVisibility(View.VISIBLE);
                if (AppPreferences.instance.isPnlInfoSeen()) {
                    FixedColumnRowLayout layout = (FixedColumnRowLayout) itemView;
                    layout.setScrollable(false);
                }
            }
        }
    }

    /**
     * Looks up the shared intro footer views once per holder for the two intro rows.
     */
    private abstract class IntroViewHolder extends BaseRowHolder {

        final TextView titleView;
        final Button actionButton;
        final View dismissButton;
        final View contentContainer;
        final View restartMessage;

        IntroViewHolder(View root) {
            super(root);

            titleView = (TextView) root.findViewById(R.id.intro_message);
            actionButton = (Button) root.findViewById(R.id.intro_action);
            dismissButton = root.findViewById(R.id.intro_dismiss);
            contentContainer = root.findViewById(R.id.content_container);
            restartMessage = root.findViewById(R.id.restart_message);
        }
    }

    private abstract class BaseRowHolder extends RecyclerView.ViewHolder {

        BaseRowHolder(View rowView) {
            super(rowView);
        }

        /**
         * Called on every bind, so each placeholder reflects the current state.
         */
        abstract void updateContent();
    }

    private class EmptyFooterHolder extends BaseRowHolder {

        private final View fabPlaceholder;

        EmptyFooterHolder(View root) {
            super(root);
            fabPlaceholder = itemView.findViewById(R.id.fab_placeholder);

            FixedColumnRowLayout row = (FixedColumnRowLayout) itemView;

            row.setScrollable(false);
        }

        @Override
        void updateContent() {
            // The placeholder is visible exactly when a floating button is present.
            ViewUtils.setVisible(fabPlaceholder, ViewUtils.hasFloatingButton());
        }
    }
}
