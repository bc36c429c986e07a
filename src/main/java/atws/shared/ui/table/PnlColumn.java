/*
 * Shows a row's daily profit and loss next to a prefix label. getColumnIds picks the requested
 * field from the open-position preference. On each flag change, the cell reads getDailyPnl,
 * decides whether the value and prefix may show, and sets the prefix wording from the same
 * preference. Selected rows hide both views, and the color comes from the record's color key
 * rather than the standard adjustment.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import app.LogUtils;
import app.rows.ContractRow;
import app.rows.Row;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.util.ViewUtils;
import marketdata.ColumnIds;
import pricing.CachedRecord;
import pricing.MarketRecord;
import pricing.TradingControl;

public class PnlColumn extends SimpleColumn {
    public PnlColumn() {
        super(Integer.MAX_VALUE, 1, AppResources.ViewIds.pnl,
                "");
    }

    @Override
    public Integer[] getColumnIds() {
        // The preference is read on every call, so flipping it changes the field used by later
        // requests.
        return new Integer[]{AppPreferences.instance.isPnlIncludeOpenPosition() ? ColumnIds.FIELD_54 : ColumnIds.FIELD_55};
    }

    @Override
    public CellHolder createHolder(View cellView) {
        // This is looked up once per holder. The layout must contain pnl_prefix, since the holder
        // sets its text and visibility without a null check.
        final TextView prefixView = (TextView) cellView.findViewById(AppResources.ViewIds.pnl_prefix);
        return new AbstractTextCell(cellView, AppResources.ViewIds.pnl, getCellStyle()) {
            @Override
            protected String onFlagChanged(CachedRecord rec) {
                MarketRecord rec2 = (MarketRecord) rec;
                String text = rec2.getDailyPnl();
                ViewUtils.tagView(cellView.findViewById(AppResources.ViewIds.pnl), text, "DAILY_PNL");

                int visibility;
                // Both views show only when the record has prices, the text is non-empty and does
                // not start with "e:", and the read-only state allows trading. For example, an
                // empty text hides both.
                if (rec2.hasPrices() && LogUtils.isNotEmpty(text) && !text.startsWith("e:") && TradingControl.getInstance().getReadOnlyState().isAllowed()) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }

                getValueView().setVisibility(visibility);

                if (AppPreferences.instance.isPnlIncludeOpenPosition()) {
                    // This overload takes the string resource id directly, while the other branch
                    // joins the header, the suffix and a colon.
                    prefixView.setText(AppResources.StringRes.P_AND_L);
                } else {
                    prefixView.setText(ResourceLookup.getString(AppResources.StringRes.DAILY_P_L_HEADER) +
                            ResourceLookup.getString(AppResources.StringRes.DAILY_PNL_SUFFIX) + ":");
                }
                prefixView.setVisibility(visibility);

                applyItalicStyle(rec2);
                return text;
            }

            @Override
            public void bindRow(Row row) {
                // Selected rows skip the normal bind entirely, so no record text or color is
                // applied to them.
                if (row.isSelected()) {
                    getValueView().setVisibility(View.GONE);
                    prefixView.setVisibility(View.GONE);
                } else {
                    super.bindRow(row);
                }
            }

            @Override
            protected boolean shouldAdjustColor() {
                return false;
            }

            @Override
            protected int getBaseColor(Row row) {
                // A row with no detail record passes a null color key to resolveColor.
                CachedRecord detail = SimpleColumn.getDetail(row);
                return ViewUtils.resolveColor(
                        detail == null ? null : detail.getColorKey(),
                        getRowValue(row),
                        getTextViewId());
            }

            @Override
            protected boolean shouldHighlight(ContractRow row) {
                return true;
            }
        };
    }
}
