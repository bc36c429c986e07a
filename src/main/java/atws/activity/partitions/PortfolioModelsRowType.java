/*
 * Defines a table column whose cell holder binds the partition rows that are not plain columns:
 * cash and position rows get a hide control, wizard rows get link buttons and a stepped
 * background, and pie rows get a chart with a legend holding one row per slice. The holder caches
 * the child views it finds on first bind and reuses them afterwards. Tapping the hide control
 * finds the enclosing recycler view and asks its PartitionedPortfolioAdapter to animate collapsing
 * the row's parent section or subsection.
 */
package atws.activity.partitions;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.LogUtils;

import atws.app.R;
import atws.app.SessionClient;
import atws.helper.ActivityUtils;
import atws.shared.activity.partitions.PartitionType;
import atws.shared.activity.partitions.PartitionedPortfolioRow;
import atws.shared.activity.partitions.PieData;
import atws.shared.activity.partitions.PieSlice;
import atws.shared.activity.partitions.PieView;
import atws.shared.chart.ChartStyle;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.component.LinkButton;
import atws.shared.ui.component.LinkTextView;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.ui.table.BlockingTouchListener;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;

import java.util.List;

public class PortfolioModelsRowType extends TableColumn<PartitionedPortfolioRow> {

    public PortfolioModelsRowType() {
        // The header text is the generic unknown string resource.
        super(50, 5, R.id.column_1, new String[]{ResourceLookup.getString(R.string.UNKNOWN)});
    }

    @Override
    public CellHolder createHolder(View cellRoot) {
        return new PortfolioModelsRowViewHolder(cellRoot);
    }

    /**
     * Holds lazily found child views; each is looked up on the first bind that needs it and reused
     * for later rows bound to the same holder.
     */
    public static class PortfolioModelsRowViewHolder extends BasePartitionPortfolioRowViewHolder {
        private View hideView;
        private LayoutInflater inflater;
        private LinearLayout legendContainer;
        private AdjustableTextView headingView;
        private PieView pieView;

        public PortfolioModelsRowViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public String toString() {
            return (new StringBuilder()).append("PortfolioModelsRowViewHolder[").append("rowType=").append(getRowType()).append("]").toString();
        }

        @Override
        protected View getSectionView(PartitionType partitionType) {
            // Wizard rows expose their whole content view as the section view and pie rows their
            // pie parent; other types have none.
            if(partitionType == PartitionType.WIZARD) {
                return getContentView();
            } else if (partitionType == PartitionType.PIE) {
                return itemView.findViewById(R.id.pieRowParent);
            }else {
                return null;
            }
        }

        @Override
        protected View createRowView(PartitionedPortfolioRow partitionedPortfolioRow, PartitionType type) {
            View rowView = null;
            switch (type) {
                case CASH:
                    bindRow(partitionedPortfolioRow);
                    rowView = itemView;
                    break;

                case POSITION:
                    bindRow(partitionedPortfolioRow);
                    // Position cells sit inside a parent row layout, so the parent is returned as
                    // the row view, while cash rows return the cell itself.
                    rowView = (View) itemView.getParent();
                    break;

                case WIZARD:
                    rowView = bindWizardRow(partitionedPortfolioRow);
                    break;

                case PIE:
                    bindPieRow(partitionedPortfolioRow);
                    // Pie rows are bound but return no row view.
                    break;

                case LEG:
                default:
                    break;
            }

            return rowView;
        }

        /**
         * The hide control shows only on the last position of an expanded parent, and for sections
         * only when it has no details. A position with no parent never shows it.
         */
        private void bindRow(PartitionedPortfolioRow partitionedportfoliorow) {
            boolean isSingleSubRow = false;
            PartitionedPortfolioRow.PositionData positionData = partitionedportfoliorow.getPositionData();
            // The parent may be null for a position outside any section.
            final PartitionedPortfolioRow.ExpandableRowData rowData = positionData.getParent();
            isSingleSubRow = positionData.isLast();
            if (isSingleSubRow) {
                if (rowData != null) {
                    isSingleSubRow = rowData.isExpanded();
                    // For an expanded parent that is a section, the control is shown only when the
                    // section has no details.
                    if (isSingleSubRow && (rowData instanceof PartitionedPortfolioRow.SectionData)) {
                        isSingleSubRow = !((PartitionedPortfolioRow.SectionData)rowData).hasDetails();
                    }
                } else {
                    isSingleSubRow = false;
                }
            }

            // The hide view is cached from the first cash or position row bound; for a position it
            // lives in the parent layout, for cash in the cell itself.
            if(hideView == null) {
                PartitionType partitiontype = partitionedportfoliorow.getType();
                if (partitiontype == PartitionType.POSITION) {
                    hideView = ((ViewGroup) itemView.getParent()).findViewById(R.id.hide);
                }else if(partitiontype == PartitionType.CASH){
                    hideView = itemView.findViewById(R.id.hide);
                }
            }

            ActivityUtils.setVisibleOrGone(hideView, isSingleSubRow);
            if (isSingleSubRow) {
                // A fresh touch listener is set on each bind where the control shows, so a tap
                // collapses the parent of the row currently bound, not an earlier one.
                hideView.setOnTouchListener(new BlockingTouchListener(hideView) {
                    @Override
                    protected void onTap() {
                        hidePositions(hideView, rowData);
                    }
                });
            }
        }

        private View bindWizardRow(PartitionedPortfolioRow partitionedportfoliorow) {
            View view = itemView.findViewById(R.id.wizard_row_contents);
            final PartitionedPortfolioRow.WizardData wizard = partitionedportfoliorow.getWizard();
            int step = wizard.getStep();
            int backgroundColor = wizard.getBackgroundColor();
            LinkButton linkButton1 = (LinkButton)itemView.findViewById(R.id.investmentStrategyWizardLinkButton);
            LinkButton linkButton2 = (LinkButton)itemView.findViewById(R.id.findMoneyManagerLinkButton);
            LinkTextView linkTextView = (LinkTextView)itemView.findViewById(R.id.wizardAdMoneyManagerText);
            linkButton1.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View view1) {
                    // The wizard's title value is what is passed to openUrl, and the subtitle for
                    // the second button.
                    SessionClient.getInstance().openUrl(wizard.getTitle(), true);
                }

            });
            linkButton2.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View view1) {
                    SessionClient.getInstance().openUrl(wizard.getSubtitle(), true);
                }

            });
            linkTextView.setClickable(true);
            linkTextView.setText(ViewUtils.formatHtml(wizard.getDescription()));
            // Clearing the movement method keeps the text from handling link scrolling itself
            // while the view stays clickable.
            linkTextView.setMovementMethod(null);
            // The background is rebuilt on every bind from the wizard's step and colour.
            itemView.setBackgroundDrawable(new SectionBackgroundDrawable(step, backgroundColor));
            // While a rows animation is attached to the row, visibility is left to the animation;
            // otherwise it follows the wizard's visible flag and is set only when it differs.
            if (partitionedportfoliorow.getRowsAnimation() == null) {
                int contentlayoutVisibility = wizard.isVisible() ? View.VISIBLE : View.GONE;
                if(view.getVisibility() != contentlayoutVisibility) {
                    view.setVisibility(contentlayoutVisibility);
                }
            }

            return view;
        }

        private void bindPieRow(PartitionedPortfolioRow partitionedportfoliorow) {
            if (legendContainer == null) {
                legendContainer = (LinearLayout)itemView.findViewById(R.id.parentLegendView);
            }
            if (headingView == null) {
                headingView = (AdjustableTextView)itemView.findViewById(R.id.pieRowHeading);
            }
            if (pieView == null) {
                pieView = (PieView)itemView.findViewById(R.id.pieview);
            }
            PieData pieData = partitionedportfoliorow.getPieData();
            // The heading takes the palette's default colour so it matches the chart.
            headingView.setTextColor(pieData.getPalette().getDefaultColor());
            pieView.setModel(pieData);
            // The pie is redrawn after its model changes.
            pieView.invalidate();
            bindLegend(pieData);
        }

        private void bindLegend(PieData piedata) {
            List<PieSlice> list = piedata.getSlices();
            int firstLegendIndex;
            int size = list.size();
            int childCount = legendContainer.getChildCount();
            // The first child is the header; one legend row follows per slice.
            if (childCount - 1 != list.size()) {
                if (childCount > 1) {
                    LinearLayout linearlayout = legendContainer;
                    firstLegendIndex = 1;
                    int legendCount = childCount - 1;
                    linearlayout.removeViews(firstLegendIndex, legendCount);
                }

                for (int index = 0; index < size; index++) {
                    if (inflater == null) {
                        // The inflater is fetched once from the layout inflater system service and
                        // kept for later rebuilds.
                        inflater = (LayoutInflater)itemView.getContext().getSystemService("layout_inflater");
                    }
                    View view = inflater.inflate(R.layout.legend_row, legendContainer, false);
                    legendContainer.addView(view);
                }

            }
            ChartStyle style = piedata.getPalette();
            int percentColor = style.getPercentColor();
            int captionColor = style.getCaptionColor();
            Typeface typeface = style.getTypeface();
            int index = 0;
            while (index < size) {
                PieSlice pieslice = list.get(index);
                // Child index + 1 skips the header, so slice 0 fills child 1.
                View legendRow = legendContainer.getChildAt(index + 1);
                legendRow.findViewById(R.id.colorIndicator).setBackgroundColor(pieslice.getColor());
                AdjustableTextView percentView = (AdjustableTextView)legendRow.findViewById(R.id.percentage);
                percentView.setTextColor(percentColor);
                percentView.setTypeface(typeface);
                percentView.setText(pieslice.getPercent());
                AdjustableTextView captionView = (AdjustableTextView)legendRow.findViewById(R.id.legendCaption);
                captionView.setTextColor(captionColor);
                captionView.setText(pieslice.getName());
                index++;
            }
        }

        static void hidePositions(View view, PartitionedPortfolioRow.ExpandableRowData rowData) {
            LogUtils.logMessage((new StringBuilder()).append("hidePositionsClick for row ").append(rowData).toString());
            // Returns quietly when the view is not inside a recycler view.
            OneWayScrollPaceableRecyclerView recyclerView = OneWayScrollPaceableRecyclerView.fromView(view);
            if (recyclerView == null) {
                return;
            }

            ((PartitionedPortfolioAdapter)recyclerView.getAdapter()).animateCollapseItem(rowData);
        }
    }
}
