/*
 * Base for fragments that show direct-debit list items in a vertical RecyclerView with dividers,
 * keeping the item list and passing row clicks to a typed listener. The adapter is created on
 * first attach from any list set earlier, and setRequests pushes new lists to it once it exists,
 * so data may arrive before or after attach. Subclasses supply the RecyclerView and a readiness
 * check that gates clicks. findRequestPosition, getDataItem and updateItem let a controller find a
 * request by id and redraw its row.
 */
package atws.activity.ibkey.directdebit;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.ibkey.model.directdebit.DirectDebitRequest;
import atws.ibkey.model.directdebit.RequestType;
import atws.shared.ui.SelectableAdapter;

import java.util.Arrays;
import java.util.List;

public abstract class IbKeyDdRequestsFragment<L extends IbKeyDdRequestsFragment.OnItemClickListener> extends IbKeyBaseFragment
{

    private IbKeyDdDataItemAdapter m_adapter;

    private List<RequestType> m_requests;
    private L m_listener;

    protected L getListener()
    {
        return m_listener;
    }

    public void setListener( L listener )
    {
        m_listener = listener;
    }

    interface OnItemClickListener
    {
        void onItemClicked( RequestType item, View view );
    }

    @Override
    public void onAttach( Context context )
    {
        super.onAttach( context );
        // Created once and kept across later attaches, so the list and click handling survive the
        // fragment being detached and attached again.
        if( m_adapter == null )
        {
            if( m_requests != null )
            {
                m_adapter = new IbKeyDdDataItemAdapter( context, m_requests );
            } else
            {
                m_adapter = new IbKeyDdDataItemAdapter( context );
            }
            m_adapter.setItemClickListener(
                    new SelectableAdapter.OnItemClickListener<RequestType>()
                    {
                        @Override
                        public void onItemClick( SelectableAdapter adapter, RequestType item, View view )
                        {
                            // Clicks are dropped when no listener is set or the subclass reports
                            // the data isn't ready.
                            if( m_listener != null && isDataReady() )
                            {
                                m_listener.onItemClicked( item, view );
                            }
                        }
                    }
            );
        }
    }

    @Override
    protected void onViewReady( View view, Bundle savedInstanceState )
    {
        super.onViewReady( view, savedInstanceState );
        RecyclerView rv = getRecyclerView();
        rv.setHasFixedSize( true );

        LinearLayoutManager llm = new LinearLayoutManager( rv.getContext(), LinearLayoutManager.VERTICAL, false );
        rv.setLayoutManager( llm );

        rv.setAdapter( m_adapter );
        rv.addItemDecoration( new DividerItemDecoration( rv.getContext(), llm.getOrientation() ) );
    }

    public void setRequests( RequestType[] requests )
    {
        // Arrays.asList wraps the array without copying, so changes to its elements show in the
        // list.
        m_requests = Arrays.asList( requests );
        if( m_adapter != null )
        {
            // Before attach there is no adapter; onAttach hands the stored list to it.
            m_adapter.setItems( m_requests );
        }
    }

    public int findRequestPosition( long id )
    {
        if( m_requests != null )
        {
            for( int i = 0; i < m_requests.size(); i++ )
            {
                RequestType request = m_requests.get( i );
                // only these item types are direct debit requests carrying an id
                if( request.getType() == 2 || request.getType() == 3 || request.getType() == 1 )
                {
                    // The cast is only made for those types. Returns the first match, or -1 when
                    // nothing matches or no list is set.
                    if( ( ( DirectDebitRequest ) request ).getRequestId() == id )
                    {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    protected abstract RecyclerView getRecyclerView();

    protected abstract boolean isDataReady();

    public RequestType getDataItem( int position )
    {
        if( m_requests == null )
        {
            // With a list set, a position outside it throws from List.get as well.
            throw new IndexOutOfBoundsException( "getDataItem(position = " + position + ") is called on a null list" );
        }
        return m_requests.get( position );
    }

    public void updateItem( int position )
    {
        if( m_adapter != null )
        {
            // Redraws one row only; does nothing before the adapter exists.
            m_adapter.notifyItemChanged( position );
        }
    }
}
