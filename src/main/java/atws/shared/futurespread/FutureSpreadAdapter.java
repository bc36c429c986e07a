/*
 * Drives the vertical futures-spread list. The list starts as front months and gains extra rows
 * below one front month when a back month is picked: that back month's contracts, then an expander
 * row, and when expanded its further contracts just above the expander. Taps flow up from the view
 * holders into onBackMonthClicked, onExpanderToggled and onContractClicked, which insert or remove
 * rows, update the selected and active flags on the model objects and refresh every
 * BackMonthAdapter. The selection point, extraRowCount and each front month's scroll state are
 * written by saveState and read back by the constructor.
 */
package atws.shared.futurespread;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import atws.shared.AppResources;
import atws.shared.ui.component.ChevronDrawable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FutureSpreadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ExpanderViewHolder.Listener, ContractViewHolder.Listener, FrontMonthViewHolder.Listener {
    private List<ListItem> items;
    private Listener listener;
    /**
     * activeBackMonth is the back month holding the picked contract, and selectedBackMonth is the
     * one whose contracts are currently shown. They differ once the user opens a different back
     * month without picking one of its contracts.
     */
    private BackMonth activeBackMonth;
    private BackMonth selectedBackMonth;
    private ContractRow selectedContract;

    private SimpleDateFormat monthFormat;
    private SimpleDateFormat dayFormat;
    private SimpleDateFormat yearFormat;

    /**
     * Every BackMonthAdapter created for a front-month row is kept here, so a change to selection
     * or to the active back month can refresh the underline in all rows at once.
     */
    private ArrayList<BackMonthAdapter> adapters;

    /**
     * Number of rows currently inserted into items: contracts, the expander and any more
     * contracts. It is used for row parity and is saved so a restore can tell whether the expander
     * was open.
     */
    private int extraRowCount;
    /**
     * x is the front month's position in items and y is the back month's index within that front
     * month; -1, -1 means nothing is selected.
     */
    private Point selection;

    public interface Listener
    {
        void onScrollRequested(int position);
        void onContractSelected(ContractRow row);
    }

    public FutureSpreadAdapter (List<ListItem> items, Listener listener, Bundle bundle)
    {
        // The list is copied, so inserting and removing rows never changes the caller's list.
        this.items = new ArrayList<>(items);
        this.listener = listener;

        monthFormat = new SimpleDateFormat("MMM");
        dayFormat = new SimpleDateFormat("dd");
        yearFormat = new SimpleDateFormat("yyyy");
        adapters = new ArrayList<>();
        selection = new Point(-1, -1);
        extraRowCount = 0;
        // Runs after the copy is made, so restored rows go into this adapter's own list.
        restoreState(bundle);
    }

    private void restoreState (Bundle bundle)
    {
        if (bundle == null)
        {
            return;
        }
        Parcelable[] backMonthStates = bundle.getParcelableArray("backstates");
        // Scroll states are applied only when their count matches items, which at this point holds
        // just the front months, in the order saveState wrote them.
        if (backMonthStates != null && backMonthStates.length == items.size())
        { //Restore scroll position of all front month rows
            for (int i = 0; i < items.size(); i++)
            {
                ((FrontMonth)items.get(i)).setState(backMonthStates[i]);
            }
        }

        //Restore selection.
        selection.x = bundle.getInt("selectedFront");
        selection.y = bundle.getInt("selectedBack");
        if (selection.x > -1 && selection.y > -1)
        { //Recover selected back month and show its contracts
            // selection.x indexes the list as it is before any rows are inserted. This works
            // because the saved front month lies above its own expanded rows, so its saved
            // position equals its index in the collapsed list.
            selectedBackMonth = ((FrontMonth)items.get(selection.x)).getBackMonths().get(selection.y);
            selectedBackMonth.setSelected(true);
            // The active flag lives on the model objects, so every back month is scanned for it.
            // The picked contract is looked for first in the main contracts and then in the more
            // contracts.
            for (ListItem item : items)
            {
                ArrayList<BackMonth> bms = ((FrontMonth) item).getBackMonths();
                for (BackMonth bm : bms)
                {
                    if (bm.isActive())
                    {   //Save reference to the back month of the active contract and find the selected contract in it.
                        activeBackMonth = bm;
                        for (ContractRow contract : bm.getContracts())
                        {
                            if (contract.isSelected())
                            {
                                selectedContract = contract;
                                break;
                            }
                        }
                        if (selectedContract == null)
                        {
                            for (ContractRow contract : bm.getMoreContracts())
                            {
                                if (contract.isSelected())
                                {
                                    selectedContract = contract;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            //Expand affected front month
            ArrayList<ContractRow> contracts = selectedBackMonth.getContracts();
            for (int i = 0; i < contracts.size(); i++) {
                // The contracts go right after the selected front month, in the same places
                // onBackMonthClicked puts them.
                items.add(selection.x + 1 + i, contracts.get(i));
                extraRowCount++;
            }
            //Restore exapnder position
            ArrayList<ContractRow> moreContracts = selectedBackMonth.getMoreContracts();
            if (moreContracts != null && !moreContracts.isEmpty())
            {
                int expanderState = bundle.getInt("expandLenght");
                // A saved extraRowCount above the contract count plus one expander means the more
                // contracts were showing. For example, 3 contracts with 2 more contracts give 4
                // when collapsed and 6 when expanded; 6 > 4, so the expanded form is rebuilt.
                if (expanderState > contracts.size() + 1)
                {
                    for (int i = 0; i < moreContracts.size(); i++) {
                        // The more contracts follow the main contracts directly, and the up
                        // expander comes after them, matching the layout onExpanderToggled
                        // produces.
                        items.add(selection.x + contracts.size() + 1 + i, moreContracts.get(i));
                        extraRowCount++;
                    }
                    items.add(selection.x + contracts.size() + moreContracts.size() + 1, new ListItem(ListItem.EXPANDER_UP));
                    extraRowCount++;
                } else {
                    items.add(selection.x + contracts.size() + 1, new ListItem(ListItem.EXPANDER_DOWN));
                    extraRowCount++;
                }
            } else {
                // With no more contracts, a MORE_BUTTON row takes the expander's slot, and its
                // layout is hidden at bind time.
                items.add(selection.x + contracts.size() + 1, new ListItem(ListItem.MORE_BUTTON));
                extraRowCount++;
            }
        }
    }
    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        RelativeLayout v = null;
        // The three expander types share one layout and holder class; onBindViewHolder then sets
        // the chevron, the text and the visibility according to the type.
        switch (viewType)
        {
            case ListItem.FRONT_MONTH:
                v = (RelativeLayout)inf.inflate(AppResources.LayoutIds.futures_spread_frontmonth_row, parent, false);
                vh = new FrontMonthViewHolder(v, parent.getContext(), this);
                break;
            case ListItem.CONTRACT:
                v = (RelativeLayout)inf.inflate(AppResources.LayoutIds.futures_spread_contract_row, parent, false);
                vh = new ContractViewHolder(v, this);
                break;
            case ListItem.EXPANDER_DOWN:
                v = (RelativeLayout)inf.inflate(AppResources.LayoutIds.futures_spread_expander_row, parent, false);
                vh = new ExpanderViewHolder(v, this);
                break;
            case ListItem.EXPANDER_UP:
                v = (RelativeLayout)inf.inflate(AppResources.LayoutIds.futures_spread_expander_row, parent, false);
                vh = new ExpanderViewHolder(v, this);
                break;
            case ListItem.MORE_BUTTON:
                v = (RelativeLayout)inf.inflate(AppResources.LayoutIds.futures_spread_expander_row, parent, false);
                vh = new ExpanderViewHolder(v, this);
                break;
        }
        return vh;
    }

    @Override public int getItemCount() {
        return items.size();
    }

    @Override public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListItem item = items.get(position);
        switch (item.getType())
        {
            case ListItem.FRONT_MONTH:
                // For row colour, a front month below the expansion sits extraRowCount places
                // lower than its original index. For example, original index 5 lies at position 9
                // when 4 rows are inserted; 9 + 4 = 13 is odd, like 5, so the colour stays with
                // the front month.
                FrontMonth frontMonth = (FrontMonth)items.get(position);
                FrontMonthViewHolder frontMonthHolder = (FrontMonthViewHolder)holder;
                frontMonthHolder.getMonthText().setText(monthFormat.format(frontMonth.getDate()).toUpperCase());
                frontMonthHolder.getDayText().setText(dayFormat.format(frontMonth.getDate()));
                frontMonthHolder.getYearText().setText(yearFormat.format(frontMonth.getDate()));
                //Rows below the selected front month are shifted by the expanded rows.
                frontMonthHolder.setOddRow((position>selection.x?position+extraRowCount:position)%2==0?false:true);

                BackMonthAdapter backAdapter = (BackMonthAdapter)frontMonthHolder.getRecycler().getAdapter();
                ArrayList<BackMonth> backMonths = ((FrontMonth)items.get(position)).getBackMonths();

                // A recycled holder keeps its adapter, which just receives the new back months. A
                // new holder gets a new adapter, which is registered in adapters.
                if (backAdapter != null)
                {
                    backAdapter.setMonths(backMonths);
                } else {
                    backAdapter = new BackMonthAdapter(backMonths, frontMonthHolder);
                    adapters.add(backAdapter);
                }
                frontMonthHolder.getRecycler().setAdapter(backAdapter);

                // Restored after setAdapter, so the inner list shows this front month's own saved
                // scroll position rather than the one left by the recycled holder.
                frontMonthHolder.getLayoutManager().onRestoreInstanceState(frontMonth.getState());
                break;
            case ListItem.CONTRACT:
                // Start and end dates print with the full month name, the day and the year in the
                // default locale.
                SimpleDateFormat sdfContractDate = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
                ContractRow row = (ContractRow)items.get(position);
                ContractViewHolder cvh = (ContractViewHolder)holder;
                cvh.getLeftMonthText().setText(sdfContractDate.format(row.getStartDate()));
                cvh.getRightMonthText().setText(sdfContractDate.format(row.getEndDate()));

                TextView tvLeft = cvh.getLeftDescText();
                TextView tvRight = cvh.getRightDescText();
                // A missing side text clears the view and hides it, so a recycled row never shows
                // text left over from another contract.
                if (row.getLeftText() != null)
                {
                    tvLeft.setText(row.getLeftText());
                    tvLeft.setVisibility(View.VISIBLE);
                } else {
                    tvLeft.setText("");
                    tvLeft.setVisibility(View.GONE);
                }
                if (row.getRightText() != null)
                {
                    tvRight.setText(row.getRightText());
                    tvRight.setVisibility(View.VISIBLE);
                } else {
                    tvRight.setText("");
                    tvRight.setVisibility(View.GONE);
                }

                break;
            case ListItem.EXPANDER_DOWN:
                ExpanderViewHolder emh = (ExpanderViewHolder)holder;
                // A down chevron means collapsed, and the flag value true tells onExpanderToggled
                // to expand on the next tap.
                emh.setExpanded(true);
                emh.getChevron().setDirection(ChevronDrawable.Direction.DOWN);
                emh.getMoreText().setText(AppResources.StringRes.FUTURESCOMBO_MOREOPTS_);
                emh.getMoreLayout().setVisibility(View.VISIBLE);
                break;
            case ListItem.EXPANDER_UP:
                ExpanderViewHolder evh = (ExpanderViewHolder)holder;
                // An up chevron means expanded, and the flag value false tells onExpanderToggled
                // to collapse on the next tap.
                evh.setExpanded(false);
                evh.getChevron().setDirection(ChevronDrawable.Direction.UP);
                evh.getMoreText().setText(AppResources.StringRes.FUTURESCOMBO_LESSOPTS_);
                evh.getMoreLayout().setVisibility(View.VISIBLE);
                break;
            case ListItem.MORE_BUTTON:
                ((ExpanderViewHolder)holder).getMoreLayout().setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Walks from the end so that each removal leaves the lower indices valid, and lowers the
     * threshold by one for each removed row above it. For example, with extra rows at 3 to 6 and a
     * tap on the front month at 7, it returns 3, that front month's index once they are gone.
     */
    private int removeExpandedRows (int frontMonthTreshold) {
        //Remove all expanded rows, shifting the given position by the rows removed above it
        for (int i = items.size() - 1; i > -1; i--) {
            if (items.get(i).getType() == ListItem.CONTRACT || items.get(i).getType() == ListItem.EXPANDER_DOWN || items.get(i).getType() == ListItem.EXPANDER_UP || items.get(i).getType() == ListItem.MORE_BUTTON) {
                items.remove(i);
                notifyItemRemoved(i);
                extraRowCount--;
                if (i < frontMonthTreshold) {
                    frontMonthTreshold--;
                }
            }
        }
        return frontMonthTreshold;
    }

    public void clearSelection() {
        // This runs before selection is updated. The old front month lies above its own extra
        // rows, so selection.x still points at it after removeExpandedRows.
        if (selection.x > -1 && selection.y > -1) {
            BackMonth oldSelection = ((FrontMonth)items.get(selection.x)).getBackMonths().get(selection.y);
            oldSelection.setSelected(false);
        }
    }

    @Override
    public void onBackMonthClicked (final int frontMonthPosition, int backMonthPosition)
    {
        //Remove expanded front month - rows if have
        int finalFrontMonthPosition = removeExpandedRows (frontMonthPosition);
        clearSelection();
        selectedBackMonth = ((FrontMonth)items.get(finalFrontMonthPosition)).getBackMonths().get(backMonthPosition);
        selectedBackMonth.setSelected(true);

        //Update all BackMonthAdapters to refresh views
        for (BackMonthAdapter a : adapters)
        {
            // Refreshing every adapter clears the old underline, which may be in another front
            // month, and draws the new one.
            a.notifyDataSetChanged();
        }

        //Show new contracts.
        selection.x = finalFrontMonthPosition;
        selection.y = backMonthPosition;
        ArrayList<ContractRow> contracts = selectedBackMonth.getContracts();
        for (int i = 0; i < contracts.size(); i++)
        {
            // Each insertion is notified at its own index so RecyclerView stays in step with
            // items.
            items.add(finalFrontMonthPosition + 1 + i, contracts.get(i));
            notifyItemInserted(finalFrontMonthPosition + 1 + i);
            extraRowCount ++;
        }
        //Create Expander row, hidden if there are no more contracts
        ArrayList<ContractRow> moreContracts = selectedBackMonth.getMoreContracts();
        // The expander always follows the contracts. When there are no more contracts, a hidden
        // MORE_BUTTON fills that slot, so every expansion ends with exactly one trailing row.
        items.add(finalFrontMonthPosition + contracts.size() + 1, new ListItem(moreContracts != null && !moreContracts.isEmpty() ? ListItem.EXPANDER_DOWN : ListItem.MORE_BUTTON));
        notifyItemInserted(finalFrontMonthPosition + contracts.size() + 1);
        extraRowCount++;
        // Passes the position of the trailing row, the last one inserted, to the listener's scroll
        // request.
        listener.onScrollRequested(finalFrontMonthPosition + contracts.size() + 1);
    }

    @Override public void onExpanderToggled(int position, boolean expanded) {
        if (selectedBackMonth != null)
        {
            ArrayList<ContractRow> moreContracts = selectedBackMonth.getMoreContracts();
            if (moreContracts != null)
            {
                // The flag is true for a down expander. The more contracts are inserted at its
                // position, which pushes the expander down to position plus their count. For
                // example, an expander at 10 with 2 more contracts ends with the contracts at 10
                // and 11 and the expander at 12.
                if (expanded)
                {
                    //Expand
                    items.get(position).setType(ListItem.EXPANDER_UP);
                    notifyItemChanged(position);
                    //Show more contracts
                    for (int i = 0; i < moreContracts.size(); i++) {
                        items.add(position + i, moreContracts.get(i));
                        notifyItemInserted(position + i);
                        extraRowCount++;
                    }
                    listener.onScrollRequested(position + moreContracts.size());
                } else {
                    //Collapse
                    items.get(position).setType(ListItem.EXPANDER_DOWN);
                    notifyItemChanged(position);
                    //Hide more contracts
                    for (int i = 0; i < moreContracts.size(); i++) {
                        items.remove(position - 1 - i);
                        notifyItemRemoved(position - 1 - i);
                        extraRowCount--;
                    }
                }
            }
        }
    }

    @Override
    public void onStateChanged(int position, Parcelable state) {
        // The position is a front-month row's layout position, so the item there is a FrontMonth.
        FrontMonth frontMonth = ((FrontMonth)items.get(position));
        frontMonth.setState(state);
    }

    /**
     * Makes the open back month the active one and moves the picked-contract flag from the
     * previous row to the tapped row.
     */
    @Override public void onContractClicked(int position) {
        if (activeBackMonth != null)
        {
            activeBackMonth.setActive(false);
        }
        selectedBackMonth.setActive(true);
        // selection always points at the open back month, so this is the same object as
        // selectedBackMonth.
        activeBackMonth = ((FrontMonth)items.get(selection.x)).getBackMonths().get(selection.y);

        //Refresh all related front months.
        for (BackMonthAdapter a : adapters)
        {
            a.notifyDataSetChanged();
        }

        if (selectedContract != null)
        {
            selectedContract.setSelected(false);
            // The previous contract may belong to a back month that is no longer expanded. In that
            // case it is not in items and no row is refreshed.
            int selectedPosition = items.indexOf(selectedContract);
            if (selectedPosition > -1)
            {
                notifyItemChanged(selectedPosition);
            }
        }
        ContractRow selectedRow = (ContractRow)items.get(position);
        selectedRow.setSelected(true);
        notifyItemChanged(position);
        selectedContract = selectedRow;

        listener.onContractSelected((ContractRow)items.get(position));
    }

    /**
     * Front-month states are written in list order and inserted rows are skipped, which gives the
     * array length and order that restoreState checks for.
     */
    public void saveState (Bundle outState) {
        //Save scroll positions of recyclerview's of all front months.
        int backMonthCount = 0;
        for (ListItem item : items)
        {
            if (item.getType() == ListItem.FRONT_MONTH)
            {
                backMonthCount ++;
            }
        }
        Parcelable[] backMonthStates = new Parcelable[backMonthCount];
        int count = 0;
        for (ListItem item : items)
        {
            if (item.getType() == ListItem.FRONT_MONTH)
            {
                backMonthStates[count] = ((FrontMonth)item).getState();
                count ++;
            }
        }
        outState.putParcelableArray("backstates", backMonthStates);

        //Save selection
        outState.putInt("selectedFront", selection.x);
        outState.putInt("selectedBack", selection.y);
        //Save expander state
        outState.putInt("expandLenght", extraRowCount);
    }

    /**
     * Clears the active back month, all inserted rows and the selection flags, then sets the
     * selection back to -1, -1.
     */
    public void reset() {
        if (activeBackMonth != null)
        {
            activeBackMonth.setActive(false);
        }
        //Refresh all related front months.
        for (BackMonthAdapter a : adapters)
        {
            a.notifyDataSetChanged();
        }
        // The picked contract's index serves only as the threshold. The result of
        // removeExpandedRows is not needed here because every inserted row is removed regardless.
        int thressholdPosition = items.indexOf(selectedContract);
        removeExpandedRows(thressholdPosition);
        clearSelection();
        if (selectedContract != null)
        {
            selectedContract.setSelected(false);
            int selectedPosition = items.indexOf(selectedContract);
            if (selectedPosition > -1)
            {
                notifyItemChanged(selectedPosition);
            }
        }
        activeBackMonth = null;
        selectedContract = null;
        selection.x = -1;
        selection.y = -1;
    }
}
