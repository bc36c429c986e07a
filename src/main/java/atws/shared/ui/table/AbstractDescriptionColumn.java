/*
 * Extends the symbol-and-exchange cell with a description text view and two theme colours, all
 * read once at construction. The description text size is fitted to the column by
 * FixedWidthColumn.fitTextSize, using a width factor of 95 unless a constructor supplies another.
 * Subclasses fill the description themselves and use getColorFor to pick the primary or secondary
 * colour for a contract type.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import app.rows.ContractRow;
import atws.shared.AppResources;
import atws.shared.util.ViewUtils;

/**
 * Abstract column with symbol, exchange and description.
 */
public abstract class AbstractDescriptionColumn extends AbstractSymbolColumn {

    private final TextView descriptionView;
    private final int primaryColor;
    private final int secondaryColor;

    protected TextView getDescriptionView() {
        return descriptionView;
    }

    protected int getPrimaryColor() {
        return primaryColor;
    }

    protected int getSecondaryColor() {
        return secondaryColor;
    }

    public AbstractDescriptionColumn(View view) {
        this(view, AppResources.ViewIds.SYMBOL, AppResources.ViewIds.ADD_INFO, AppResources.ViewIds.DESCRIPTION, 95);
    }

    AbstractDescriptionColumn(View view, int widthFactor) {
        this(view, AppResources.ViewIds.SYMBOL, AppResources.ViewIds.ADD_INFO, AppResources.ViewIds.DESCRIPTION, widthFactor);
    }

    /**
     * The layout may lack a description view. In that case no fitting happens and
     * getDescriptionView returns null, so subclasses must check it before use.
     */
    public AbstractDescriptionColumn(View view, int symbolViewId, int exchangeViewId, int descriptionViewId, int widthFactor) {
        super(view, symbolViewId, exchangeViewId);

        descriptionView = (TextView) ViewUtils.findView(view, descriptionViewId);
        primaryColor = ViewUtils.getColor(view, AppResources.ColorIds.primary_text);
        secondaryColor = ViewUtils.getColor(view, AppResources.ColorIds.secondary_text);

        if (descriptionView != null) {
            FixedWidthColumn.fitTextSize(view, widthFactor, descriptionView.getTextSize(), descriptionView);
        }
    }

    /**
     * Contract types that ContractRow.isSpecialType accepts get the secondary colour; every other
     * type gets the primary one.
     */
    protected int getColorFor(String contractType) {
        return ContractRow.isSpecialType(contractType) ? secondaryColor : primaryColor;
    }
}
