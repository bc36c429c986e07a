/*
 * Offers a server-farm text field with a suggestion dropdown. setupItems builds the server list:
 * the primary servers always, the cluster and test servers only on a simulator or dev build, and
 * the cluster servers alone on a rooted device. The private adapter shows each server's value, and
 * its filter narrows the list as the user types. Picking a suggestion puts the server's key, not
 * the shown value, into the field. The filter reads the full list, and the adapter shows whatever
 * list the filter last published.
 */
package atws.ui.preference;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import atws.shared.app.ClientEnvironment;
import atws.shared.persistent.AppPreferences;

import com.connection.connect.BaseConnectLogic;

import java.util.ArrayList;
import java.util.List;

public class FarmCompleteTextView extends AppCompatAutoCompleteTextView
{

	public FarmCompleteTextView( Context context )
	{
		super( context );
		setupItems();
	}

	public FarmCompleteTextView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		setupItems();
	}

	public FarmCompleteTextView( Context context, AttributeSet attrs, int defStyleAttr )
	{
		super( context, attrs, defStyleAttr );
		setupItems();
	}

	protected void setupItems()
	{
		// The shared PRIMARY_SERVERS list is copied, so the addAll calls below add to this copy
		// and leave the shared list unchanged; the order is primary, then cluster, then test.
		List<BaseConnectLogic.ServerOption> allItems = new ArrayList<BaseConnectLogic.ServerOption>( BaseConnectLogic.PRIMARY_SERVERS );
		// The simulator and dev builds get the cluster and test servers. Rooted devices get the cluster
		// servers only.
		if( ClientEnvironment.instance().isSimulator() || AppPreferences.instance.isDevBuild() )
		{
			allItems.addAll( BaseConnectLogic.CLUSTER_SERVERS );
			allItems.addAll( BaseConnectLogic.TEST_SERVERS );
		}
		else if( ClientEnvironment.instance().isRooted() )
		{
			allItems.addAll( BaseConnectLogic.CLUSTER_SERVERS );
		}

		FarmAdapter adapter = new FarmAdapter( getContext(), android.R.layout.simple_list_item_1, allItems );
		setAdapter( adapter );

		// The dropdown rows show getValue, but the click writes getKey into the field, so the
		// field holds the key while the list shows the readable value.
		setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id )
			{
				BaseConnectLogic.ServerOption server = (BaseConnectLogic.ServerOption)parent.getAdapter().getItem( position );
				setText( server.getKey() );
			}
		} );
	}

	/**
	 * Keeps two lists: allItems is the fixed full list that filtering searches, and items is the
	 * current filtered result that getCount, getItem and getView use.
	 */
	private static class FarmAdapter extends ArrayAdapter
	{
		private List<BaseConnectLogic.ServerOption> items;
		private final List<BaseConnectLogic.ServerOption> allItems;
		private final LayoutInflater inflater;
		private final int resourceId;

		private FarmFilter filterCache;

		private FarmAdapter( Context context, int resource, List<BaseConnectLogic.ServerOption> objects )
		{
			super( context, resource, 0, objects );
			this.resourceId = resource;
			this.inflater = LayoutInflater.from( context );
			this.allItems = objects;
		}

		@Override
		public Filter getFilter()
		{
			return getFarmFilter();
		}

		@Override
		public Object getItem( int position )
		{
			return getItemAt( position );
		}

		public BaseConnectLogic.ServerOption getItemAt( int position )
		{
			// items is set only in publishResults, so positions refer to the most recently
			// published filter result, not to allItems.
			return items.get( position );
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			final View view;
			// Reuses the recycled row when one is given and inflates a new row only when none
			// exists.
			if( convertView == null )
			{
				view = inflater.inflate( resourceId, parent, false );
			}
			else
			{
				view = convertView;
			}

			TextView textView;
			try
			{
				// The whole inflated layout must be a TextView; any other root fails here with an
				// IllegalStateException that carries the cast error.
				textView = (TextView)view;
			}
			catch( ClassCastException e )
			{
				throw new IllegalStateException( "FarmAdapter requires the resource ID to be a TextView", e );
			}

			BaseConnectLogic.ServerOption serverOption = getItemAt( position );
			if( serverOption != null )
			{
				textView.setText( serverOption.getValue() );
			}

			return view;
		}

		public FarmFilter getFarmFilter()
		{
			// One filter is created on first use and returned on every later call for this
			// adapter.
			if( filterCache == null )
			{
				filterCache = new FarmFilter();
			}

			return filterCache;
		}

		class FarmFilter extends Filter
		{
			@Override
			protected FilterResults performFiltering( CharSequence constraint )
			{
				FilterResults filterResults = new FilterResults();

				// The match is case-insensitive and ignores surrounding spaces: typing " Ab "
				// becomes "ab" and keeps any server whose key or value contains "ab" anywhere.
				String text = constraint.toString().toLowerCase().trim();
				List<BaseConnectLogic.ServerOption> filteredItems = new ArrayList<BaseConnectLogic.ServerOption>();

				for( BaseConnectLogic.ServerOption serverOption : allItems )
				{
					if( serverOption.getKey().toLowerCase().contains( text ) || serverOption.getValue().toLowerCase().contains( text ) )
					{
						filteredItems.add( serverOption );
					}
				}

				filterResults.count = filteredItems.size();
				filterResults.values = filteredItems;

				return filterResults;
			}

			@Override
			protected void publishResults( CharSequence constraint, FilterResults results )
			{
				// Any list result replaces items, even an empty one; a non-empty result refreshes
				// the dropdown, and an empty result invalidates it.
				if( results.values != null && results.values instanceof List )
				{
					items = (List)results.values;
					if( results.count > 0 )
					{
						notifyDataSetChanged();
					}
					else
					{
						notifyDataSetInvalidated();
					}
				}
			}
		}
	}
}
