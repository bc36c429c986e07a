package atws.activity.liveorders;

/**
 * The action column ("o.ac") of the orders table, under the name the column registry uses.
 */
public class OrderActionColumn extends ActionColumn
{
}
