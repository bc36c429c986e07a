/*
 * Describes one entry of a page configuration menu: its label, its type, the actions run for it, a
 * typed value and an id. Every field is fixed at construction except value, which setValue may
 * replace. The shorter constructors default dismissOnSelect to true and leave out the secondary
 * action, then delegate to the full constructor; separators have a constructor of their own. The
 * nested type enum gives each entry its layout and says whether it is selectable, dismisses on tap
 * or is checkable.
 */
package atws.shared.activity.pageconfig;

import app.LogUtils;

import atws.shared.R;

/**
 * One page-config menu entry; only value is mutable after construction.
 */
public class PageConfigMenuItem<T> {

    private final String name;
    private final MenuItemType type;
    private final Runnable action;
    private T value;
    private final boolean dismissOnSelect;
    private final Runnable secondaryAction;
    private final String itemId;

    public String getName() {
        return name;
    }

    public MenuItemType getType() {
        return type;
    }

    public Runnable getAction() {
        return action;
    }

    public T getValue() {
        return value;
    }

    public boolean getDismissOnSelect() {
        return dismissOnSelect;
    }

    public Runnable getSecondaryAction() {
        return secondaryAction;
    }

    /**
     * Null unless the entry was built with a constructor that takes a secondary action and was
     * given one.
     */
    public boolean hasSecondaryAction() {
        return (secondaryAction != null);
    }

    public String getItemId() {
        return itemId;
    }

    public void setValue(T value) {
        this.value = value;
    }

    /**
     * Reserved for separators; any other type throws IllegalArgumentException.
     */
    public PageConfigMenuItem(MenuItemType menuItemType) {
        // Rejects every type except SEPARATOR, so a separator never carries a name, action or
        // value.
        if (menuItemType != MenuItemType.SEPARATOR) {
            throw new IllegalArgumentException("Use this constructor only for separator menu item");
        }

        name = null;
        type = menuItemType;
        action = null;
        value = null;
        dismissOnSelect = true;
        secondaryAction = null;
        // A fixed id, so all separators share the id "Separator".
        itemId = "Separator";
    }

    public PageConfigMenuItem(String name, MenuItemType type, Runnable action, T value, String itemId) {
        // Defaults dismissOnSelect to true and leaves no secondary action.
        this(name, type, action, value, true, itemId, null);
    }

    public PageConfigMenuItem(String name, MenuItemType type, Runnable action, T value, String itemId, Runnable secondaryAction) {
        this(name, type, action, value, true, itemId, secondaryAction);
    }

    public PageConfigMenuItem(String name, MenuItemType type, Runnable action, T value, boolean dismissOnSelect, String itemId) {
        this(name, type, action, value, dismissOnSelect, itemId, null);
    }

    public PageConfigMenuItem(String name, MenuItemType type, Runnable action, T value, boolean dismissOnSelect, String itemId, Runnable secondaryAction) {
        this.name = name;
        this.type = type;
        this.action = action;
        this.value = value;
        this.dismissOnSelect = dismissOnSelect;
        this.secondaryAction = secondaryAction;
        // A null or empty id is replaced by "NULL" and logged, so getItemId never returns null.
        if (LogUtils.isEmpty(itemId)) {
            LogUtils.logVerbose("Trying to create PageConfigContext in " + name + " with no id!");
            this.itemId = "NULL";
        } else {
            this.itemId = itemId;
        }
    }

    public enum MenuItemType {
        ACTION,
        ACTION_DO_NOT_DISMISS,
        TEXT_FIELD,
        CHECK_BOX,
        CHECK_BOX_DISMISS,
        /**
         * Separators alone override the layout; every other type uses page_config_item.
         */
        SEPARATOR {
            @Override
            public int getLayoutResource() {
                return R.layout.separator_1dp_with_margin;
            }
        };

        /**
         * Every constant shares this layout; SEPARATOR changes its layout by overriding the
         * getter, not this field.
         */
        private final int layoutResource = R.layout.page_config_item;

        public int getLayoutResource() {
            return layoutResource;
        }

        /**
         * CHECK_BOX entries are not selectable, CHECK_BOX_DISMISS dismisses on tap, and
         * ACTION_DO_NOT_DISMISS is selectable without dismissing.
         */
        public boolean isSelectable() {
            // SEPARATOR and both check box types return false.
            return (this == ACTION) || (this == ACTION_DO_NOT_DISMISS) || (this == TEXT_FIELD);
        }

        public boolean dismissesOnTap() {
            // ACTION, TEXT_FIELD and CHECK_BOX_DISMISS dismiss on tap; ACTION_DO_NOT_DISMISS,
            // CHECK_BOX and SEPARATOR do not.
            return (this == ACTION) || (this == TEXT_FIELD) || (this == CHECK_BOX_DISMISS);
        }

        public boolean isCheckable() {
            return (this == CHECK_BOX) || (this == CHECK_BOX_DISMISS);
        }
    }
}
