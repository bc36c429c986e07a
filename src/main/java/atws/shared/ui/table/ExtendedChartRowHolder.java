/*
 * Extends the expanded chart row with a two-by-two block of values under two titles: today's high
 * and low on the first line, and on the second a pair that depends on the contract's security
 * type. bind lets ChartRowHolder fill the shared views first. It then colours and writes the first
 * line and picks the second title and values. With no data it clears the four values. The four
 * value views are size-adjusted together once in the constructor.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import atws.shared.AppResources.ColorIds;
import atws.shared.AppResources.StringRes;
import atws.shared.AppResources.ViewIds;
import atws.shared.util.ViewUtils;
import contract.SecType;
import app.rows.Row;
import pricing.MarketRecord;
import app.session.ServerRecord;
import app.LogUtils;

/**
 * Expanded chart row.
 */
public class ExtendedChartRowHolder extends ChartRowHolder {
    private final AdjustableTextView value11View;
    private final AdjustableTextView value12View;
    private final AdjustableTextView value21View;
    private final AdjustableTextView value22View;
    private final TextView title2View;

    public ExtendedChartRowHolder( View parent ) {
        super( parent );
        value11View = ( AdjustableTextView )parent.findViewById( ViewIds.value_1_1 );
        value12View = ( AdjustableTextView )parent.findViewById( ViewIds.value_1_2 );
        value21View = ( AdjustableTextView )parent.findViewById( ViewIds.value_2_1 );
        value22View = ( AdjustableTextView )parent.findViewById( ViewIds.value_2_2 );
        TextView title1View = (TextView )parent.findViewById( ViewIds.title_1 );
        title1View.setText( StringRes.TODAY_HL );
        title2View = (TextView )parent.findViewById( ViewIds.title_2 );

        ViewUtils.adjustTextViews( parent, new AdjustableTextView[]{ value11View, value12View, value21View, value22View } );
    }

    @Override public void bind( Row<ExpanderCell, ServerRecord> rowData ) {
        // The base bind runs first and handles the shared views for both null and non-null data.
        super.bind( rowData );
        ExpanderCell data = rowData.getData();
        if ( data != null ) {
            MarketRecord record = data.getRecord();
            // State 6 paints the first line in the frozen foreground colour; any other state uses
            // the theme's text colour.
            int recordState = ViewUtils.resolveState( record, record.getStatus(), false );

            int color = recordState == 6
                    ? ViewUtils.getColorFor( getItemView(), ColorIds.frozen_fg )
                    : getDefaultColor();
            updateValues( rowData, color );
            updateLabels( record );
        } else {
            value11View.setText( "" );
            value12View.setText( "" );
            value21View.setText( "" );
            value22View.setText( "" );
        }
    }

    /**
     * The state argument carries the colour bind picked. Decorations are applied before the colour
     * and text are set.
     */
    private void updateValues( Row<ExpanderCell, ServerRecord> rowData, int state ) {
        MarketRecord record = rowData.getData().getRecord();
        TextColorProvider source = new TextColorSource( record );
        PriceDecorations.applyColor( source, value11View, record.getSettlement() );
        PriceDecorations.applyColor( source, value12View, record.getBondRating() );
        value11View.setTextColor( state );
        value11View.setText( record.getSettlement() );
        value12View.setTextColor( state );
        value12View.setText( record.getBondRating() );
    }

    private void updateLabels( MarketRecord record ) {
        SecType secType = SecType.fromCode( record.getSecType() );
        // Runs before every branch, so each security type starts from the same base size.
        value21View.setBaseTextSize( 0 );
        // Each branch sets the title and both values, clearing unused ones, so nothing from a
        // previous security type remains in the views.
        if ( secType == SecType.FUTURE ) {
            title2View.setText( StringRes.FUT_OI );
            value21View.setText( record.getPriceHint() );
            value22View.setText( "" );
        } else if ( secType == SecType.OPTION || secType == SecType.FUTURE_OPTION ) {
            title2View.setText( StringRes.GREEKS );
            // An option's delta or gamma is written only when present, and an empty value clears
            // the text of a recycled view.
            if ( LogUtils.hasText( record.getExchange() ) ) {
                value21View.setText( "\u03b4 " + record.getExchange() );
            } else {
                value21View.setText( "" );
            }
            if ( LogUtils.hasText( record.getPrimaryExchange() ) ) {
                value22View.setText( "\u03b3 " + record.getPrimaryExchange() );
            } else {
                value22View.setText( "" );
            }
        } else if ( secType == SecType.WARRANT || secType == SecType.IOPTION ) {
            title2View.setText( StringRes.MRK_PR );
            value21View.setText( record.getValidExchanges() );
            value22View.setText( "" );
        } else if ( secType == SecType.COMMODITY || secType == SecType.FOREX ) {
            title2View.setText( StringRes.PRIOR_CLOSE );
            // Only commodities and forex get price decorations on the second line; its colour is
            // still reset to the default below.
            PriceDecorations.applyColor( new TextColorSource( record ), value21View, record.getDelta() );
            value21View.setText( record.getDelta() );
            value22View.setText( "" );
        } else if ( secType == SecType.BOND || secType == SecType.BILL ) {
            title2View.setText( StringRes.LST_YILD );
            value21View.setText( record.getSizeHint() );
            value22View.setText( "" );
        } else if ( secType == SecType.NONE ) {
            // leave all fields empty
            title2View.setText( "" );
            value21View.setText( "" );
            value22View.setText( "" );
        } else {
            // Every security type not listed above shows the HL_52 title with two values.
            title2View.setText( StringRes.HL_52 );
            value21View.setText( record.getBidSize() );
            value22View.setText( record.getAskSize() );
        }

        // The second line always ends in the theme colour, whatever the branch or decorations set
        // before.
        value21View.setTextColor( getDefaultColor() );
        value22View.setTextColor( getDefaultColor() );
    }

    /**
     * Feeds the record's provider code to the price decorations as the text colour; ChartRowHolder
     * passes the same value to formatPrice.
     */
    private static class TextColorSource implements TextColorProvider {
        private final MarketRecord record;

        private TextColorSource( MarketRecord _record ) {
            record = _record;
        }

        @Override public int getTextColor() {
            return record.getProviderCode();
        }
    }
}
