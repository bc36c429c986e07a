/*
 * Each layout type registers itself in a static map under its id while it is constructed, so forId
 * can find it later. EMPTY is the type that has no layouts.
 */
package atws.shared.ui.table;

import app.LogUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * LayoutType describes a layout; instances register themselves by id.
 * Use findLayout to find the ColumnLayout for the specific purpose.
 */
public abstract class LayoutType {
    private final String id;

    /**
     * Declared before EMPTY so the map exists when EMPTY's constructor registers it; with the
     * order reversed, class initialization would throw NullPointerException.
     */
    static private final Map<String, LayoutType> REGISTRY = new HashMap<String, LayoutType>();

    public static final LayoutType EMPTY = new LayoutType("") {
        @Override
        public ColumnLayout findLayout(String id) {
            return null;
        }

        @Override
        public List<TableColumn> getLayouts() {
            return null;
        }
    };

    public String getId() {
        return id;
    }

    protected LayoutType(String layoutTypeId) {
        id = layoutTypeId;
        // A duplicate id is only logged, and the newer instance replaces the older one in the
        // registry.
        if (REGISTRY.put(id, this) != null) {
            LogUtils.logFailure("Duplicate layout type id: " + id);
        }
    }

    /**
     * Returns null for an id that no constructed type registered.
     */
    public static LayoutType forId(String id) {
        return REGISTRY.get(id);
    }

    public enum LayoutStyle {
        ADVANCED_STYLE,
        CONFIGURABLE_COLUMNS_STYLE {
            @Override
            public boolean isConfigurable() {
                return true;
            }
        };

        public boolean isConfigurable() {
            return false;
        }
    }

    public abstract List<TableColumn> getLayouts();

    public abstract ColumnLayout findLayout(String id);
}
