/*
 * List row for one spread contract. The title and side texts come from the wrapped Contract, and
 * the start and end dates from epoch millisecond values given at construction. The selected flag
 * marks the contract the user picked; FutureSpreadAdapter toggles it and scans for it when
 * restoring state.
 */
package atws.shared.futurespread;

import ah.data.model.Contract;

import java.util.Date;

public class ContractRow extends ListItem {
    private Contract contract;
    private Date startDate;
    private Date endDate;
    private boolean selected;

    public String getConid() { return contract.getConid(); }
    public String getTitle() { return contract.getTitle(); }
    public String getRightText() { return contract.getRightText(); }
    public String getLeftText() { return contract.getLeftText(); }
    public String getSubtitle() { return contract.getSubtitle(); }
    public Date getStartDate() { return startDate; }
    public Date getEndDate() { return endDate; }
    public boolean isSelected () { return selected; }
    public void setSelected (boolean selected) { this.selected = selected;}

    public ContractRow (Contract contract, long startDate, long endDate)
    {
        super(CONTRACT);
        this.contract = contract;
        this.startDate = new Date(startDate);
        this.endDate = new Date(endDate);
        this.selected = false;
    }
}
