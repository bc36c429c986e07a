package atws.activity.liveorders;

/**
 * The contract column ("o.sy") of the orders table, under the name the column registry uses.
 */
public class ContractColumn extends OrderContractColumn
{
}
