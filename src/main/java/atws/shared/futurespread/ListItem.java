/*
 * Base list row that carries only a type code, which FutureSpreadAdapter uses as the RecyclerView
 * view type. When toggled, an expander row switches between the down and up codes in place rather
 * than being replaced.
 */
package atws.shared.futurespread;

public class ListItem {
    public static final int FRONT_MONTH = 0;
    public static final int BACK_MONTH = 1;
    public static final int CONTRACT = 2;
    public static final int EXPANDER_DOWN = 3;
    public static final int EXPANDER_UP = 4;
    public static final int MORE_BUTTON = 5;

    private int type;
    public int getType() { return type; }
    public void setType (int type) { this.type = type; }

    public ListItem (int type)
    {
        this.type = type;
    }
}
