/*
 * Models one back month inside a front-month row. It is a named item group dated from the group's
 * time, with a main list of contract rows and a second list of further contracts that the expander
 * reveals. Two flags drive the UI: selected marks the back month whose contracts are shown, and
 * active marks the back month that holds the picked contract.
 */
package atws.shared.futurespread;

import ah.data.model.ItemGroup;

import java.util.ArrayList;
import java.util.Date;

public class BackMonth extends ListItem {
    ItemGroup group;
    private Date date;
    private ArrayList<ContractRow> contracts;
    private ArrayList<ContractRow> moreContracts;
    private boolean selected;
    private boolean active;

    public Date getDate() { return date; }
    public ArrayList<ContractRow> getContracts() { return contracts; }
    public ArrayList<ContractRow> getMoreContracts() { return moreContracts; }
    public String getName() { return group.getName(); }
    public boolean isSelected () { return selected; }
    public boolean isActive () { return active; }
    public void setSelected (boolean selected) { this.selected = selected; }
    public void setActive (boolean active) { this.active = active; }

    public BackMonth(ItemGroup group, ArrayList<ContractRow> contracts, ArrayList<ContractRow> moreContracts)
    {
        super(BACK_MONTH);
        this.group = group;
        // The group time is taken as epoch milliseconds, which is what java.util.Date expects.
        date = new Date(group.getTime());
        this.contracts = contracts;
        this.moreContracts = moreContracts;
        this.selected = false;
        this.active = false;
    }
}
