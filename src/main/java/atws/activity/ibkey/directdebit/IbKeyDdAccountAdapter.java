/*
 * Feeds a RecyclerView with Account rows followed by one footer row. The item count is the account
 * count plus one, and the position equal to the list size maps to view type 1 and a null item.
 * Account rows show the display name and an enroll switch; a toggle of the switch is passed on as
 * a click on the row, so it goes through the base adapter's click handling. setAccounts replaces
 * the list and redraws everything.
 */
package atws.activity.ibkey.directdebit;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import atws.app.R;
import atws.ibkey.model.directdebit.Account;
import atws.shared.ui.SelectableAdapter;
import atws.shared.ui.TypedAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class IbKeyDdAccountAdapter extends TypedAdapter
{

    private final LayoutInflater inflater;

    /**
     * Replaced as a whole by setAccounts. It can be an immutable empty list or a fixed-size view
     * over an array, so it is only read here, never changed.
     */
    private List<Account> items;
    
    @Override
    protected Object getItemAt( int position )
    {
        // The position just past the last account is the footer, which has no item behind it.
        // Example: with 3 accounts, positions 0 to 2 return accounts and position 3 returns null.
        if( items.size() != position )
        {
            return items.get( position );
        } else
        {
            return null;
        }
    }

    @Override
    protected int findPosition( Object item )
    {
        // Gives -1 for anything not in the list, such as the footer's null item.
        return items.indexOf( item );
    }
    
    @Override
    public int getItemViewType( int position )
    {
        if( items.size() != position )
        {
            // position of RecycleView and Account match
            return 0;
        } else
        {
            // Footer view is flowing after accounts
            return 1;
        }
    }

    @Override
    public TypedViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
    {
        TypedViewHolder tvh = null;

        // View type 0 builds an account row and 1 builds the footer; these numbers must match
        // getItemViewType.
        switch( viewType )
        {
            case 0:
                tvh = new AccountViewHolder( parent, inflater, this );
                break;
            case 1:
                tvh = new FooterViewHolder( parent, inflater, this );
                break;
            default:
                throw new IllegalArgumentException( "IbKeyDdAccountAdapter.onCreateViewHolder() is called with an unknown viewType = " + viewType );
        }
        return tvh;
    }

    public static class FooterViewHolder extends TypedViewHolder<Account>
    {

        public FooterViewHolder( ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter )
        {
            super( inflater.inflate( R.layout.ibkey_directdebit_recyclerview_footer, parent, false ), adapter );
        }

        @Override
        public void bindData( Account item )
        {

        }
    }

    public static class AccountViewHolder extends TypedViewHolder<Account>
    {
        private final TextView titleView;
        private final SwitchCompat enrollSwitch;
        private final CompoundButton.OnCheckedChangeListener checkListener;

        public AccountViewHolder( ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter )
        {
            super( inflater.inflate( R.layout.ibkey_directdebit_recyclerview_account_config, parent, false ), adapter );
            titleView = ( TextView ) itemView.findViewById( R.id.titleTextView );
            enrollSwitch = ( SwitchCompat ) itemView.findViewById( R.id.enrollSwitch );
            checkListener = new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
                {
                    // a toggle of the switch is handled as a click on the whole row
                    itemView.performClick();
                }
            };
            enrollSwitch.setOnCheckedChangeListener( checkListener );
        }

        @Override
        public void bindData( Account item )
        {
            titleView.setText( item.getAccountDisplayName() );
            // The listener is removed while the switch is set from the model; otherwise setChecked
            // would fire onCheckedChanged and fake a row click on every bind or recycle.
            enrollSwitch.setOnCheckedChangeListener( null );
            enrollSwitch.setChecked( item.isEnabled() );
            enrollSwitch.setOnCheckedChangeListener( checkListener );
        }
    }

    public IbKeyDdAccountAdapter( Context context )
    {
        // Starts with no accounts, so only the footer shows until setAccounts is called.
        this( context, Collections.<Account>emptyList() );
    }

    public IbKeyDdAccountAdapter( Context context, Account[] items )
    {
        this( context, Arrays.asList( items ) );
    }

    public IbKeyDdAccountAdapter( Context context, List<Account> items )
    {
        super( false );
        // The inflater is fetched once from the context and shared by every view holder this
        // adapter creates.
        inflater = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        this.items = items;
    }

    @Override
    public int getItemCount()
    {
        // 1 is added for Footer view
        return items.size() + 1;
    }

    public void setAccounts( Account[] items )
    {
        setAccounts( Arrays.asList( items ) );
    }

    public void setAccounts( List<Account> items )
    {
        this.items = items;
        // The whole data set is invalidated because the new list may differ in size and order.
        notifyDataSetChanged();
    }
}
