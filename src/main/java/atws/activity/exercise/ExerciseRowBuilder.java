/*
 * Supplies the portfolio base logic used by the exercise model. It passes the sort and paging
 * arguments through and takes the visible columns from the option exercise layout. It also adds
 * exercise filter flags to the request flag string. Those flags read the stored filter type and
 * day count on every call, so a value saved in the expiry dialog reaches the next request.
 */
package atws.activity.exercise;

import app.portfolio.PortfolioType;
import app.portfolio.SortOrder;

import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.portfolio.PortfolioBaseLogic;
import atws.shared.ui.table.BaseLayoutManager;

import messages.Strings;

import java.util.Collection;

class ExerciseRowBuilder extends PortfolioBaseLogic {

    @Override
    protected Collection<Integer> getVisibleColumnIds() {
        return BaseLayoutManager.getOptionExerciseLayout().getBondColumnIds();
    }

    ExerciseRowBuilder(
            OptionExerciseModel dataProvider,
            PortfolioType action,
            SortOrder order,
            boolean serverSort,
            int topN,
            int columnNumber,
            Integer beganItem,
            Integer endItem) {
        super(
                dataProvider,
                action,
                order,
                serverSort,
                topN,
                columnNumber,
                beganItem,
                endItem,
                null,
                null
        );
    }

    @Override
    protected void appendFlags(StringBuilder builder) {
        super.appendFlags(builder);
        
        // The separator is added only when the base class has already written flags, so the string
        // never starts with one.
        if (builder.length() > 0) {
            builder
            .append(Strings.FIELD_SEPARATOR);
        }

        PersistentSettings settings = UserPersistentStorage.getSettings();
        // 0 - all, 1 - ex dividend, 2 - expiring in days
        int filterType = settings != null ? settings.getExerciseFilterType() : 0; 
        if (filterType == 0) {
            builder.append("OE=ALL");
        } else if (filterType == 1) {
            builder.append("OE=EX_DIV");
        } else if (filterType == 2) {
            // Example: with the days filter and a stored count of 30, the builder receives
            // "OE=EXP_DAYS", a separator and "DAYS=30".
            builder.append("OE=EXP_DAYS");
            int days = getDaysSetting();
            builder
              .append(Strings.FIELD_SEPARATOR)
              .append("DAYS=").append(days);
        }
    }

    static int getDaysSetting() {
        PersistentSettings settings = UserPersistentStorage.getSettings();
        // With no stored settings the count falls back to 10. The expiry dialog also uses this
        // value to preselect its spinner.
        return settings != null ? settings.getExpiringInDays() : 10;
    }

    @Override
    protected Boolean isComboPositionsEnabled() {
        return null;
    }
}
