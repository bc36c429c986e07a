/*
 * A list entry whose id serves as its code and which holds three child lists (plain, combo and
 * typed) that setItems sets together.
 */
package app.store;

import java.util.List;

public class ItemGroup extends ListItem {
    private List<ListItem> basicItems;
    private List<ComboItem> comboItems;
    private List<TypedItem> typedItems;

    public String getCode() {
        return getId();
    }

    public List<ListItem> getBasicItems() {
        return basicItems;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public List<TypedItem> getTypedItems() {
        return typedItems;
    }

    public ItemGroup(String s) {
        super(s);
    }

    /**
     * Stores the lists as given; before this call all three getters return null.
     */
    public void setItems(List<ListItem> basicItems, List<ComboItem> comboItems, List<TypedItem> typedItems) {
        this.basicItems = basicItems;
        this.comboItems = comboItems;
        this.typedItems = typedItems;
    }
}
