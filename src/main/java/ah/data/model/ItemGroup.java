/*
 * Holds a list of contracts together with a name and a time, all set once in the constructor and
 * returned as given by the getters.
 */
package ah.data.model;

import java.util.List;

public class ItemGroup {
    private final List<Contract> items;
    private final String name;
    private final Long time;

    public List<Contract> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

    public Long getTime() {
        return time;
    }

    public ItemGroup(List<Contract> items, String name, Long time) {
        this.items = items;
        this.name = name;
        this.time = time;
    }
}
