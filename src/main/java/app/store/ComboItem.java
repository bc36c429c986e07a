/*
 * A typed list entry that also carries choice legs parsed from one delimited string, plus the
 * index of the default leg.
 */
package app.store;

import app.LogUtils;
import com.connection.util.FieldTokenizer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ComboItem extends TypedItem {
    private List<ListItem> legs;
    /**
     * Stays 0 when no leg is flagged; when several legs are flagged, the last one wins.
     */
    private int defaultIndex;

    public List<ListItem> getLegs() {
        return legs;
    }

    /**
     * The key the filter value is stored under: the item id.
     */
    public String getKey() {
        return getId();
    }

    public int getDefaultIndex() {
        return defaultIndex;
    }

    public ComboItem(String s) {
        super(s);
    }

    // entries are separated by '|', each one is "id[;label[;isDefault]]"
    public void parseLegs(String s) {
        // Each call replaces the legs but does not reset defaultIndex, so an earlier default
        // remains if the new string flags none.
        legs = new CopyOnWriteArrayList();
        FieldTokenizer ft = new FieldTokenizer(s, "|");
        int i = 0;
        while (ft.hasMoreTokens()) {
            String item = ft.nextToken();
            int dividerIndex = item.indexOf(';');
            String id;
            String label;
            // With no ';' the whole entry serves as both id and label.
            if (dividerIndex == -1) {
                id = item;
                label = item;
            } else {
                id = item.substring(0, dividerIndex);
                int nextDividerIndex = item.indexOf(';', dividerIndex + 1);
                if (nextDividerIndex != -1) {
                    label = item.substring(dividerIndex + 1, nextDividerIndex);
                    // Only the text after the second ';' is compared, ignoring case. For example,
                    // "a;A;TRUE" as the third entry sets defaultIndex to 2.
                    if (item.substring(nextDividerIndex + 1).equalsIgnoreCase("true")) {
                        defaultIndex = i;
                    }
                } else {
                    label = item.substring(dividerIndex + 1);
                }
            }
            // An empty id, as in ";Label", falls back to the label.
            id = LogUtils.isEmpty(id) ? label : id;
            ListItem listItem = new ListItem(id, label);
            legs.add(listItem);
            ++i;
        }
    }
}
