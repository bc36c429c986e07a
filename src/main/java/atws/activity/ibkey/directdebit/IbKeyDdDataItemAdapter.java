/*
 * Shows a RecyclerView list of RequestType items, picking a row layout for each item from the
 * number its getType() returns (0 to 6) and building the matching view holder in
 * createViewHolderForType. The holder for type 0 binds an Account's display name. Types 1 to 3
 * bind DirectDebitRequest text through the shared RequestViewHolder, styled with two colors that
 * are resolved from the theme once in the constructor and handed to every request holder. Types 4
 * to 6 only inflate a layout. setItems swaps the whole list and redraws, and row buttons pass
 * their taps on to the row view.
 */
package atws.activity.ibkey.directdebit;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.ibkey.model.directdebit.Account;
import atws.ibkey.model.directdebit.DirectDebitRequest;
import atws.ibkey.model.directdebit.RequestType;
import atws.shared.ui.SelectableAdapter;
import atws.shared.ui.TypedAdapter;
import atws.shared.util.ViewUtils;

import java.util.Collections;
import java.util.List;

/**
 * The base class reaches the data only through findPosition, getItemAt and getItemViewType, so all
 * three read the same adapterDataItems list.
 */
public class IbKeyDdDataItemAdapter extends TypedAdapter {

    private final LayoutInflater inflater;
    private List<RequestType> adapterDataItems;

    private final int negativeRedColor;
    private final int secondaryTextColor;
    
    /**
     * The cast means any object that is not a RequestType throws ClassCastException. The lookup
     * uses equals, so a missing item gives -1.
     */
    @Override
    protected int findPosition(Object o) {
        return indexOfItem((RequestType) o);
    }

    @Override
    protected Object getItemAt(int i) {
        // An index outside 0..getItemCount()-1 throws from List.get.
        return selectPosition(i);
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createViewHolderForType(parent, viewType);
    }
    
    public IbKeyDdDataItemAdapter(Context context) {
        // Starts with zero rows. Collections.emptyList() cannot be changed, but the adapter only
        // ever replaces the list, never adds to it.
        this(context, Collections.<RequestType>emptyList());
    }
    
    public IbKeyDdDataItemAdapter(Context context, List<RequestType> initialList) {
        super(false);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list is kept by reference, not copied. Changes made to it from outside show up only
        // after a notify call, for example through setItems.
        adapterDataItems = initialList;
        // Resolved once here rather than on every bind. They are passed as plain ints into each
        // request view holder.
        negativeRedColor = ViewUtils.resolveAttrColor(context, R.attr.negative_red_100);
        secondaryTextColor = ViewUtils.resolveAttrColor(context, R.attr.secondary_text);
    }

    /**
     * Return the size of the dataSet (invoked by the layout manager)
     */
    @Override
    public int getItemCount() {
        return adapterDataItems.size();
    }

    protected RequestType selectPosition(int itemPosition) {
        return adapterDataItems.get(itemPosition);
    }

    protected int indexOfItem(RequestType o) {
        return adapterDataItems.indexOf(o);
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own getType() value becomes the view type. It must be one of the cases in
        // createViewHolderForType, or creating the row throws.
        return selectPosition(position).getType();
    }

    /**
     * Maps each view type to its holder. For example, an item whose getType() returns 2 gets an
     * UpdatableViewHolder with the updatable request layout, and 3 gets the same binding with the
     * updating layout.
     */
    public TypedViewHolder createViewHolderForType(ViewGroup vg, int viewType) {
        TypedViewHolder viewHolder;
        switch (viewType) {
            case 0:
                viewHolder = new AccountGroupViewHolder(vg, inflater, this);
                break;
            case 1:
                viewHolder = new ConstantViewHolder(vg, inflater, this, negativeRedColor, secondaryTextColor);
                break;
            case 2:
                viewHolder = new UpdatableViewHolder(vg, inflater, this, negativeRedColor, secondaryTextColor);
                break;
            case 3:
                viewHolder = new UpdatingViewHolder(vg, inflater, this, negativeRedColor, secondaryTextColor);
                break;
            case 4:
                viewHolder = new EnrollViewHolder(vg, inflater, this);
                break;
            case 5:
                viewHolder = new LoadMoreViewHolder(vg, inflater, this);
                break;
            case 6:
                viewHolder = new EmptyViewHolder(vg, inflater, this);
                break;
            default:
                // Reached for any type outside 0 to 6, so adding a new RequestType type needs a
                // new case here.
                throw new IllegalArgumentException(
                        "IbKeyDdDataItemAdapter.onCreateViewHolder() is called with an unknown viewType = "
                                + viewType);
        }
        return viewHolder;
    }

    public void setItems(List<RequestType> items) {
        adapterDataItems = items;
        // Redraws every row with no per-item change tracking, so rows are not animated.
        notifyDataSetChanged();
    }

    /**
     * Holders for types 4 to 6 only inflate a fixed layout. bindData ignores the item.
     */
    public static class EmptyViewHolder extends TypedViewHolder<RequestType> {
        public EmptyViewHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter) {
            super(inflater.inflate(R.layout.ibkey_directdebit_recyclerview_empty, parent, false), adapter);
        }

        @Override
        public void bindData(RequestType value) {
            // stub
        }
    }

    public static class LoadMoreViewHolder extends TypedViewHolder<RequestType> {
        public LoadMoreViewHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter) {
            super(inflater.inflate(R.layout.ibkey_directdebit_recyclerview_loadmore, parent, false), adapter);
        }

        @Override
        public void bindData(RequestType value) {
            // stub
        }
    }

    public static class EnrollViewHolder extends TypedViewHolder<RequestType> {
        public EnrollViewHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter) {
            super(inflater.inflate(R.layout.ibkey_directdebit_recyclerview_enroll, parent, false), adapter);
            // The button takes its own clicks, so without this a tap on it would not reach the
            // click handling attached to the whole row.
            itemView.findViewById(R.id.manageButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // forward the button click to the row
                    itemView.performClick();
                }
            });
        }

        @Override
        public void bindData(RequestType value) {
            // stub
        }
    }

    public static class AccountGroupViewHolder extends TypedViewHolder<Account> {
        /**
         * A field initializer runs after the super constructor has set itemView. The inflated
         * layout's root must itself be a TextView, or this cast fails.
         */
        private final TextView groupText = (TextView) itemView;
        
        public AccountGroupViewHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter) {
            super(inflater.inflate(R.layout.ibkey_directdebit_recyclerview_account_group, parent, false), adapter);
        }

        @Override
        public void bindData(Account value) {
            groupText.setText(value.getAccountDisplayName());
        }
    }

    /**
     * Same binding as UpdatableViewHolder, but with a different layout. That layout must also
     * contain dateTextView and reviewButton, or the constructor fails on a null view.
     */
    public static class UpdatingViewHolder extends UpdatableViewHolder {
        public UpdatingViewHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter, int negativeRedColor, int secondaryTextColor) {
            super(R.layout.ibkey_directdebit_recyclerview_request_updating, parent, inflater, adapter, negativeRedColor, secondaryTextColor);
        }
    }    
    
    public static class UpdatableViewHolder extends RequestViewHolder {
        private final TextView dateView;

        public UpdatableViewHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter, int negativeRedColor, int secondaryTextColor) {
            this(R.layout.ibkey_directdebit_recyclerview_request_updatable, parent, inflater, adapter, negativeRedColor, secondaryTextColor);
        }

        /**
         * Private, yet it can still be called from UpdatingViewHolder because both are nested in
         * the same outer class.
         */
        private UpdatableViewHolder(int layoutId, ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter, int negativeRedColor, int secondaryTextColor) {
            super(inflater.inflate(layoutId, parent, false), adapter, negativeRedColor, secondaryTextColor);
            dateView = (TextView) itemView.findViewById(R.id.dateTextView);
            itemView.findViewById(R.id.reviewButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // forward the button click to the row
                    itemView.performClick();
                }
            });
        }

        @Override
        public void bindData(DirectDebitRequest value) {
            // The super call fills in the bank, status and amount texts first, then the date is
            // added.
            super.bindData(value);
            dateView.setText(value.getDateText());
        }
    }

    public static class ConstantViewHolder extends RequestViewHolder {
        private final TextView monthView;
        private final TextView dayView;

        public ConstantViewHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter, int negativeRedColor, int secondaryTextColor) {
            super(inflater.inflate(R.layout.ibkey_directdebit_recyclerview_request_constant, parent, false), adapter, negativeRedColor, secondaryTextColor);
            monthView = (TextView) itemView.findViewById(R.id.monthTextView);
            dayView = (TextView) itemView.findViewById(R.id.dayTextView);
        }

        @Override
        public void bindData(DirectDebitRequest value) {
            super.bindData(value);
            monthView.setText(value.getMonthName());
            dayView.setText(value.getDayOfMonth());
        }
    }
    
    /**
     * Shared base for request rows. Each layout used with it needs bankTextView, infoTextView and
     * amountTextView.
     */
    public static abstract class RequestViewHolder extends TypedViewHolder<DirectDebitRequest> {
        private final TextView bankView;
        private final TextView infoView;
        private final TextView amountView;
        private final int negativeColor;
        private final int secondaryColor;

        public RequestViewHolder(View view, SelectableAdapter adapter, int negativeRedColor, int secondaryTextColor) {
            super(view, adapter);
            negativeColor = negativeRedColor;
            secondaryColor = secondaryTextColor;
            bankView = (TextView) itemView.findViewById(R.id.bankTextView);
            infoView = (TextView) itemView.findViewById(R.id.infoTextView);
            amountView = (TextView) itemView.findViewById(R.id.amountTextView);
        }

        @Override
        public void bindData(DirectDebitRequest value) {
            // The request builds each text itself, given the colors to use for its secondary or
            // negative parts.
            bankView.setText(value.getDisplayText(secondaryColor));
            infoView.setText(value.getStatusText(negativeColor, secondaryColor));
            amountView.setText(value.getDetailText(secondaryColor));
        }
    }
}
