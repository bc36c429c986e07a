/*
 * Lays out an order as one full-row column whose holder fills all the row's views.
 * DetailedOrderRowHolder chooses between two binding paths based on the layout style. The
 * configurable style hides the last, fill, top and description views once in the constructor, then
 * binds only the note, status colour, description and indent. The other style runs the base bind
 * and then fills the fill price and a "last" line, which becomes a bid/ask pair for combo
 * contracts. BaseOrderRowHolder sets the status colour, title, symbol, side-coloured description
 * and child gap, and limits text to 90% of the screen width.
 */
package atws.shared.activity.liveorders;

import app.order.OrderReport;

import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import app.LogUtils;

import app.color.Color2;
import app.rows.ContractRow;
import app.rows.Row;
import app.orders.ListItem;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.table.AbstractDescriptionColumn;
import atws.shared.ui.table.AccountUtils;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.PriceDecorations;
import atws.shared.ui.table.RowLayout;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;

import contract.ComboContract;

/**
 * This class is used to display Order rows as Table Column.
 */
public class LiveOrderRowColumn extends TableColumn {

    private final RowLayout.LayoutStyle order;

    public LiveOrderRowColumn(RowLayout.LayoutStyle order) {
        super(100, 3, -1, new String[]{""});
        this.order = order;
    }

    @Override
    public CellHolder createHolder(View view) {
        return new DetailedOrderRowHolder(view, order);
    }

    private static class DetailedOrderRowHolder extends BaseOrderRowHolder {

        /**
         * Fixed per holder; both the constructor and bind() branch on isConfigurable(), so the
         * views hidden at construction are never filled or shown again.
         */
        RowLayout.LayoutStyle order;

        private final TextView contractDetails;
        private final TextView fillText;
        private final AdjustableTextView lastText;
        private final TextView lastLabel;
        private final TextView fillLabel;
        private final TextView descriptionText;

        public DetailedOrderRowHolder(View vh, RowLayout.LayoutStyle order) {
            super(vh);
            this.order = order;
            contractDetails = (TextView) vh.findViewById(AppResources.ViewIds.text_contract_details);
            fillText = (TextView) vh.findViewById(AppResources.ViewIds.text_fill);
            lastText = (AdjustableTextView) vh.findViewById(AppResources.ViewIds.text_last);
            lastLabel = (TextView) vh.findViewById(AppResources.ViewIds.label_last);
            fillLabel = (TextView) vh.findViewById(AppResources.ViewIds.label_fill);
            descriptionText = (TextView) vh.findViewById(AppResources.ViewIds.DESCRIPTION);

            if (order.isConfigurable()) {
                lastText.setVisibility(View.GONE);
                lastLabel.setVisibility(View.GONE);
                fillText.setVisibility(View.GONE);
                vh.findViewById(AppResources.ViewIds.order_row_top).setVisibility(View.GONE);
                descriptionText.setVisibility(View.GONE);
                int cl = ViewUtils.resolveColor(vh, AppResources.ColorIds.secondary_text);
                // In configurable style the fill label holds the note, so it takes the secondary
                // text colour.
                fillLabel.setTextColor(cl);

            }

            // The layout must hold a FixedColumnTextView under this id, or the cast throws. Its
            // current text size is fixed and its width set to 100 percent. If its parent is an
            // AccountUtils, that parent becomes its measure source.
            FixedColumnTextView textDesc = (FixedColumnTextView) vh.findViewById(AppResources.ViewIds.text_description);
            textDesc.setFixedTextSize(textDesc.getTextSize());
            textDesc.setWidthPercent(100);
            ViewParent parent = textDesc.getParent();
            if (parent instanceof AccountUtils) {
                textDesc.setMeasureSource((AccountUtils) parent);
            }
        }

        @Override
        protected void applyDescription(final ListItem i) {
            setTitle(i.getTitle());

            // Fallback order for the details text: the symbol, then the order type when the
            // display name matches an account, then the route from getAddInfo() when company names
            // are shown and the row is a LiveOrder. If all of these are empty, the view is hidden.
            String sym = i.getSymbol();
            if (LogUtils.isEmptyText(sym) && ContractRow.matchesAccount(i.getItem().getDisplayName())) {
                sym = i.getItem().getOrderType();
            }
            if (LogUtils.isEmptyText(sym) && AppPreferences.instance.isShowCompanyName() && i instanceof LiveOrder) {
                sym = ((LiveOrder) i).getAddInfo();
            }
            if (LogUtils.isNotEmptyText(sym)) {
                contractDetails.setText(sym);
                // ViewUtils.applyText receives the holder's gapWidth, which is 90% of the screen
                // width.
                ViewUtils.applyText(contractDetails, sym, gapWidth);
                contractDetails.setVisibility(View.VISIBLE);
            } else {
                contractDetails.setVisibility(View.GONE);
            }
        }

        @Override
        public void bind(Row _rd) {
            // Unchecked cast: any row that is not a ListItem throws here.
            ListItem i = (ListItem) _rd;
            if (order.isConfigurable()) {
                fillLabel.setText(i.getNote());

                applyQuantity(i);
                applyDescription(i);
                // This path skips super.bind, so the symbol and description views are left
                // untouched and the gap must be updated here.
                gapCell.updateGap(i);
            } else {
                super.bind(_rd);
                fillText.setText(i.getPriceLabel());

                OrderReport report = i.getItem();
                ComboContract contract = report.getDetails();
                // Details are null for non-combo orders, and a contract with no legs is also shown
                // as a single instrument.
                boolean isCombo = contract != null && contract.hasLegs();
                if (isCombo) {
                    StringBuilder sbLabel = new StringBuilder(ResourceLookup.getString(AppResources.StringRes.BID));
                    sbLabel.append("/").append(ResourceLookup.getString(AppResources.StringRes.ASK)).append(":");
                    lastLabel.setText(sbLabel.toString());
                } else {
                    lastLabel.setText(ResourceLookup.getString(AppResources.StringRes.LAST_LABEL));
                }
                StringBuilder sb;
                if (isCombo) {
                    // The values from getCreatedAt and getUpdatedAt fill the two halves, with "--"
                    // for an empty one. For example, "1.25" and an empty value give "1.25/--".
                    String bid = report.getCreatedAt();
                    String ask = report.getUpdatedAt();
                    sb = new StringBuilder();
                    sb.append(LogUtils.isEmptyText(bid) ? "--" : bid).append("/");
                    sb.append(LogUtils.isEmptyText(ask) ? "--" : ask);
                } else {
                    String s = LogUtils.nullToEmpty(report.getOrderTitle());
                    sb = new StringBuilder();
                    sb.append(s);
                }

                String labelText = sb.toString();
                boolean automated = report.isAutomated();
                // The count from PriceDecorations.countDecimals, taken from the built text and the
                // report's priority, is handed to setAvailableWidth.
                int decimals = PriceDecorations.countDecimals(sb.toString(), report.getPriority());
                lastText.setAvailableWidth(decimals);
                // Automated orders use the halted foreground here and the halted background below.
                // Other orders get their colour from applyStatusText and a transparent background.
                if (automated) {
                    int color = ViewUtils.resolveColor(lastText, AppResources.ColorIds.halted_fg);
                    lastText.setTextColor(color);
                    lastText.setText(sb.toString());
                } else {
                    ViewUtils.applyStatusText(report.getCorrelationId(), labelText, this.lastText, getTextColor());
                }
                int backgroundColor = automated ? ViewUtils.resolveColor(lastText, AppResources.ColorIds.halted_bg)
                        : getTransparentBlack();
                this.lastText.setBackgroundColor(backgroundColor);
            }

        }
    }

    /**
     * The shared row holder that binds the status marker, symbol, title line, description and
     * child indent for every order row.
     */
    private static class BaseOrderRowHolder extends AbstractDescriptionColumn {

        private final StatusView statusView;
        /** The add-info line, which shows the order's title. */
        private final TextView titleView;

        protected StatusView getStatusView() {
            return statusView;
        }

        protected TextView getTitleView() {
            return titleView;
        }

        protected void setTitle(String title) {
            // The add-info view may be absent from the layout, so every use is null-checked.
            if (titleView != null) {
                titleView.setText(title);
            }
        }

        /** The symbol text size from the layout. */
        protected float getFontSize() {
            return getSymbolTextSize();
        }

        protected void setSymbolVisibility(int visibility) {
            if (getSymbolView() != null) {
                getSymbolView().setVisibility(visibility);
            }
        }

        /** Gap implementation to be applied for the row. */
        protected final ChildOrderGapCell gapCell;
        /**
         * Computed once at construction. For example, a 1080px-wide display gives 972.
         */
        protected final int gapWidth;

        public BaseOrderRowHolder(View vh) {
            super(vh,
                    AppResources.ViewIds.text_symbol,
                    AppResources.ViewIds.text_add_info,
                    AppResources.ViewIds.text_description,
                    90);
            setSymbolColor(Color2.GRAY);
            titleView = (TextView) vh.findViewById(AppResources.ViewIds.text_add_info);
            statusView = (StatusView) vh.findViewById(AppResources.ViewIds.view_status);
            // computeGapWidth is called from this constructor, so an override runs before any
            // subclass field is assigned and must not read those fields.
            gapCell = new ChildOrderGapCell(vh);
            // calculate gap width
            gapWidth = computeGapWidth(vh);
        }

        protected int computeGapWidth(View vh) {
            // The cast truncates: a 1081px display gives 972.9, which becomes 972.
            return (int) (ViewUtils.getDisplayMetrics(vh.getContext()).widthPixels * 0.90);
        }

        @Override
        public void bind(Row _rd) {
            if (_rd instanceof ListItem) {
                ListItem i = (ListItem) _rd;
                applyQuantity(i);
                applyDescription(i);
                OrderReport report = i.getItem();
                String compositeSymbol = report.getSymbolName();

                // When getSymbolName is empty, the symbol view is set to GONE so it takes no space
                // in the row.
                if (LogUtils.isNotEmptyText(compositeSymbol)) {
                    setSymbolVisibility(View.VISIBLE);
                    setSymbol(compositeSymbol);
                } else {
                    setSymbolVisibility(View.GONE);
                }
                // A null short name is shown as empty text. The description is coloured by the
                // order side.
                String desc = i.getShortName() != null ? i.getShortName() : "";

                TextView descriptionView = getDescriptionView();
                descriptionView.setText(desc);
                descriptionView.setTextColor(ViewUtils.sideColor(report.getSide(), descriptionView.getContext()));

                gapCell.updateGap(i);
            }
        }

        protected void applyQuantity(final ListItem i) {
            // The status colour is the int from getOrderType(). In dark mode, a "PreSubmitted"
            // status lightens it by 0.2. resetShape=true lets StatusView pick its shape again
            // whenever the colour changes.
            int color = i.getOrderType();
            if (ViewUtils.isDarkMode() && LogUtils.equalsText(i.getItem().getDescriptionText(), "PreSubmitted")) {
                color = Color2.lighten(color, 0.2);
            }
            getStatusView().applyColor(color, true);
        }

        protected void applyDescription(final ListItem i) {
            String desc = i.getDisplayName();
            TextView titleView = getTitleView();
            if (titleView != null) {
                // The title view takes the symbol text size before the text is set and fitted to
                // gapWidth.
                titleView.getPaint().setTextSize(getFontSize());
                titleView.setText(desc);
                ViewUtils.applyText(titleView, desc, gapWidth);
            }
        }
    }
}
