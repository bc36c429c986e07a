/*
 * Builds the column set a portfolio subscription asks for, and a key string of display flags sent
 * with it. The constructor fills the set through createColumns, which starts from a fixed default
 * set, adds the subclass's visible column ids, and adds up to three read-only columns according to
 * trading control state. refreshColumns rebuilds the set only while an account is present, and
 * swaps it in and calls onColumnsChanged only when the new set differs, so the subclass can
 * resubscribe.
 */
package atws.shared.portfolio;

import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;

import java.util.Collection;

import marketdata.ColumnIds;
import marketdata.Flags;
import messages.Strings;
import pricing.TradingControl;

public abstract class ColumnSetBase {
    protected Flags getColumns() {
        return m_columns;
    }

    /**
     * createColumns runs here, so a subclass override of getVisibleColumnIds runs before the
     * subclass's own fields are assigned.
     */
    protected ColumnSetBase() {
        m_columns = createColumns();
    }

    /**
     * Columns every set starts with; createColumns builds a new Flags from this set before adding
     * to it.
     */
    private static final Flags DEFAULT_COLUMNS = new Flags(
            ColumnIds.FIELD_0_ALT,
            ColumnIds.FIELD_48,
            ColumnIds.FIELD_14,
            ColumnIds.FIELD_15,
            ColumnIds.FIELD_16,
            ColumnIds.FIELD_18,
            ColumnIds.FIELD_19,
            ColumnIds.FIELD_46,
            ColumnIds.FIELD_23,
            ColumnIds.FIELD_50
    );

    /**
     * Yields "C", then "z=1" or "z=0", joined by Strings.SEPARATOR, e.g. "C" + SEPARATOR + "z=1";
     * with no persistent settings it yields an empty string.
     */
    protected final String buildKey() {
        StringBuilder builder = new StringBuilder();
        appendFlags(builder);
        return builder.toString();
    }

    protected void appendFlags(StringBuilder sb) {
        appendCFlag(sb);
        appendZFlag(sb);
    }

    protected void appendZFlag(StringBuilder sb) {
        if (UserPersistentStorage.getSettings() != null) {
            // The separator goes in only when a flag already precedes, so the key never starts
            // with one.
            if (sb.length() > 0) {
                sb.append(Strings.SEPARATOR);
            }

            sb.append(AppPreferences.INSTANCE.isPortfolioShowZeroPositions() ? "z=1" : "z=0");
        }
    }

    protected void appendCFlag(StringBuilder sb) {
        PersistentSettings settings = UserPersistentStorage.getSettings();
        if (settings != null && settings.isCFlagEnabled()) {
            if (sb.length() > 0) {
                sb.append(Strings.SEPARATOR);
            }
            sb.append("C");
        }
    }

    /**
     * Read-only state is checked on each call, so refreshColumns picks up toggles of these three
     * columns.
     */
    protected Flags createColumns() {
        Flags flags = new Flags(DEFAULT_COLUMNS);
        flags.addAll(getVisibleColumnIds());
        // Add read only columns if enabled
        if (TradingControl.getInstance().getReadOnlyState().isFieldBgEnabled()) {
            flags.add(ColumnIds.FIELD_186);
        }
        if (TradingControl.getInstance().getReadOnlyState().isFieldBhEnabled()) {
            flags.add(ColumnIds.FIELD_224);
        }
        if (TradingControl.getInstance().getReadOnlyState().isFieldBiEnabled()) {
            flags.add(ColumnIds.FIELD_228);
        }
        return flags;
    }

    /**
     * Without an account nothing is rebuilt or compared, and onColumnsChanged is not called.
     */
    public void refreshColumns() {
        if (hasAccount()) {
            Flags value = createColumns();
            if (ColumnIds.flagsDiffer(m_columns, value)) {
                m_columns = value;
                onColumnsChanged();
            }
        }
    }

    protected abstract boolean hasAccount();

    protected abstract Collection<Integer> getVisibleColumnIds();

    protected abstract void onColumnsChanged();

    private Flags m_columns;
}
