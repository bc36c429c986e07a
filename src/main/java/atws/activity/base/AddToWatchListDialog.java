/*
 * Dialog that lets the user pick one or more writable watchlists from the watchlist storage and
 * adds the instruments given to setPages to each of them. The constructor builds a multi-choice
 * list sorted by name, and Add is enabled only while something is checked. On Add, the checked
 * items are matched against storage and sent one after another. When sending completes, work moves
 * to the UI thread: the items are matched against storage again and each gets any instruments it
 * lacks, within QuotePage.MAX_ROWS. Subclasses decide how the result message is shown, and
 * navigateToQuotes can open the quotes screen.
 */
package atws.activity.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.LogUtils;

import app.quote.QuotePersistentItem;

import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.quotes.QuotesActivity;
import atws.activity.quotes.QuotesSubscription;
import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.base.ActivityBinder;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.watchlistsync.WatchlistSyncHelper;
import atws.shared.app.SafeAlertDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.CommonPersistentStorage;
import atws.shared.persistent.WatchlistPersistentItem;
import atws.shared.util.ViewUtils;
import atws.shared.watchlist.WatchlistStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class AddToWatchListDialog extends SafeAlertDialog
{

	protected final Activity activity;
	private final ListView pagesList;
	/**
	 * Instruments to add, set by setPages. addPagesAndGetIndex and the result message both read
	 * it, so it must be set before Add is pressed.
	 */
	private List<QuotePersistentItem> pages;

	/**
	 * Can be used to restore selection state of the list items
	 */
	private SparseBooleanArray checkedPositions = new SparseBooleanArray();
	private final ArrayList<PageItem> selectedItems = new ArrayList<PageItem>();

	/**
	 * Every lookup fetches the storage from WatchlistSyncHelper again on each call.
	 */
	protected static CommonPersistentStorage getStorage()
	{
		return WatchlistSyncHelper.getWatchlistStorage();
	}

	public AddToWatchListDialog( Activity activity )
	{
		super( activity );
		View view = LayoutInflater.from( getContext() ).inflate( R.layout.pages_dlg, null );
		pagesList = (ListView) view.findViewById( R.id.pages_list );
		pagesList.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			public void onItemClick( AdapterView<?> parent, View view, int position, long id )
			{
				// Add stays enabled only while at least one row is checked.
				getButton( DialogInterface.BUTTON_POSITIVE ).setEnabled( pagesList.getCheckedItemCount() > 0 );
				checkedPositions = pagesList.getCheckedItemPositions();
			}
		} );

		pagesList.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE );

		this.activity = activity;
		setTitle( ResourceLookup.getString( R.string.ADD_TO_WATCH_LIST ) );
		setButton( BUTTON_POSITIVE, ResourceLookup.getString( R.string.ADD ), new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog, int which )
			{
				// The dialog is dismissed first. The checked rows are still held in
				// checkedPositions, which the loop below reads.
				dismiss();
				ListAdapter adapter = pagesList.getAdapter();
				selectedItems.clear();
				// Only positions whose value is true are taken. Each key is an adapter position
				// holding a PageItem.
				for( int i = 0; i < checkedPositions.size(); i++ )
				{
					int key = checkedPositions.keyAt( i );
					if( checkedPositions.valueAt( i ) )
					{
						selectedItems.add( (PageItem) adapter.getItem( key ) );
					}
				}

				// selected pages are resolved against the storage again
				// once the watchlists have been sent
				final ArrayList<WatchlistPersistentItem> matches = new ArrayList<WatchlistPersistentItem>();
				for( PageItem pageItem : selectedItems )
				{
					// A selected item that no longer equals any stored watchlist becomes null
					// here.
					matches.add( findMatchingPage( pageItem.getPage() ) );
				}
				WatchlistStorage.sendWatchlistsSequentially( matches, new Runnable()
				{
					@Override
					public void run()
					{
						// Completion work is posted to the UI thread, where addPagesToWatchList
						// shows its message.
						ViewUtils.postOnUi( new Runnable()
						{
							@Override
							public void run()
							{
								List<WatchlistPersistentItem> pages = new ArrayList<WatchlistPersistentItem>();
								for( WatchlistPersistentItem match : matches )
								{
									WatchlistPersistentItem page = findMatchingPage( match );
									// Watchlists that can no longer be found are dropped, so the
									// message total counts only those still present.
									if( page != null )
									{
										pages.add( page );
									}
								}
								addPagesToWatchList( pages );
								getStorage().runWhenReady( null );
							}
						} );
					}
				} );
				// The selection is reset right after the send starts, without waiting for its
				// callback.
				pagesList.clearChoices();
				getButton( BUTTON_POSITIVE ).setEnabled( false );
			}
		} );
		setButton( BUTTON_NEGATIVE, ResourceLookup.getString( R.string.CANCEL ), new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog, int which )
			{
				dismiss();
				pagesList.clearChoices();
				getButton( DialogInterface.BUTTON_POSITIVE ).setEnabled( false );
			}
		} );
		populatePageList();
		setView( view );
	}

	public void setPages( List<QuotePersistentItem> instruments )
	{
		pages = instruments;
		// The Add button reflects any selection recorded before the instruments arrived.
		getButton( BUTTON_POSITIVE ).setEnabled( checkedPositions.size() > 0 );
	}

	@Override
	public void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
		// Once super has restored the list, the checked positions are read again so that Add
		// matches the restored checks.
		checkedPositions = pagesList.getCheckedItemPositions();
		getButton( BUTTON_POSITIVE ).setEnabled( checkedPositions.size() > 0 );
	}

	protected abstract void showMessage( String message );

	protected abstract void showMessageWithAction( String message, String symbol, int page );

	protected void populatePageList()
	{
		List<QuotePage> allPages = getAllPageItems();

		// With no stored watchlists, no adapter is set and the list stays blank.
		if( allPages.size() == 0 )
		{
			return;
		}

		List<PageItem> pageItems = new ArrayList<PageItem>();
		for( WatchlistPersistentItem p : getStorage().getItems() )
		{
			// read-only pages are not offered
			if( !p.isReadOnly() )
			{
				pageItems.add( new PageItem( p ) );
			}
		}
		// Sorts case-insensitively by name, e.g. "alpha", "Beta", "gamma".
		Collections.sort( pageItems, new Comparator()
		{
			public int compare( Object object, Object object1 )
			{
				return compareItems( (PageItem) object, (PageItem) object1 );
			}

			public int compareItems( PageItem i1, PageItem i2 )
			{
				return i1.getPage().getName().compareToIgnoreCase( i2.getPage().getName() );
			}
		} );

		// ArrayAdapter shows each PageItem through its toString, which is the watchlist name.
		ArrayAdapter<PageItem> pageNames = new ArrayAdapter<PageItem>( getContext(), android.R.layout.simple_list_item_multiple_choice, pageItems );
		pagesList.setAdapter( pageNames );
	}

	private void addPagesToWatchList( List<WatchlistPersistentItem> watchlists )
	{
		int pagesAddedCount = 0;
		// Holds the storage index of the first watchlist that gained instruments, in selection
		// order. Example: three are selected, and the second and third gain rows at indices 4 and
		// 1. The count is then 2, the index is 4, and the message is formatted with 2 and 3.
		int firstAddedPageIndex = -1;
		for( WatchlistPersistentItem watchlist : watchlists )
		{
			int index = addPagesAndGetIndex( watchlist );
			if( index != -1 )
			{
				pagesAddedCount++;
				firstAddedPageIndex = firstAddedPageIndex == -1 ? index : firstAddedPageIndex;
			}
		}

		if( pagesAddedCount != 0 )
		{
			// Any addition switches the quotes subscription, if one exists, to visible-only.
			QuotesSubscription subscription = AppRegistry.getQuotesPage();
			if( subscription != null )
			{
				subscription.setVisibleOnly( true );
			}
		}

		String message = String.format( ResourceLookup.getString( R.string.ADDED_TO_COUNT_WATCHLIST ), pagesAddedCount, watchlists.size() );
		if( pagesAddedCount > 0 )
		{
			// The action carries the first instrument's conIdEx symbol (null when there are none)
			// and the first changed index.
			showMessageWithAction( message, pages != null && !pages.isEmpty() ? pages.get( 0 ).getConIdExSymbol() : null, firstAddedPageIndex );
		} else
		{
			showMessage( message );
		}
	}

	public List<QuotePage> getAllPageItems()
	{
		// Returns one QuotePage per stored item, in storage order, read-only items included.
		CommonPersistentStorage storage = getStorage();
		List<QuotePage> allPages = new ArrayList<QuotePage>();
		for( WatchlistPersistentItem p : storage.getItems() )
		{
			QuotePage page = new QuotePage( p );
			allPages.add( page );
		}
		return allPages;
	}

	/**
	 * @return index of the page if successful, otherwise -1
	 */
	private int addPagesAndGetIndex( WatchlistPersistentItem watchlist )
	{
		// The whole watchlist is rejected before duplicates are removed. The check adds every
		// candidate to the current rows, not just the new ones. So a watchlist one row below the
		// limit fails with two candidates even if one of them is already present.
		if( watchlist.getInstruments().size() + pages.size() > QuotePage.MAX_ROWS )
		{
			return -1;
		}
		// New instruments are appended to the list that getInstruments returns. size1 records its
		// size before any are added.
		List<QuotePersistentItem> additionalPages = watchlist.getInstruments();
		int size1 = additionalPages.size();
		for( QuotePersistentItem page : pages )
		{
			boolean add = true;
			for( QuotePersistentItem watchlistInstrument : additionalPages )
			{
				// A candidate is skipped when its conidEx matches one already in the list,
				// compared via LogUtils.equalsIgnoreEmpty.
				if( LogUtils.equalsIgnoreEmpty( watchlistInstrument.getConIdEx().conidEx(), page.getConIdEx().conidEx() ) )
				{
					add = false;
					break;
				}
			}
			if( add )
			{
				additionalPages.add( page );
			}
		}
		// result is the number of instruments appended. Example: 3 existing rows and 2 candidates,
		// one a duplicate, gives 4 - 3 = 1.
		int result = additionalPages.size() - size1;
		if( result > 0 )
		{
			// Zero additions also return -1, so such a watchlist is not counted as added.
			int index = indexOfPage( watchlist );
			if( index >= 0 )
			{
				return index;
			}
			LogUtils.logFailure( "Page index is wrong. page=" + watchlist );
		}
		return -1;
	}

	/**
	 * Page in storage should match exactly our selected page item.
	 */
	private static WatchlistPersistentItem findMatchingPage( WatchlistPersistentItem watchlist )
	{
		for( WatchlistPersistentItem pp : getStorage().getItems() )
		{
			if( pp.equals( watchlist ) )
			{
				return pp;
			}
		}
		return null;
	}

	/**
	 * Uses identity comparison, so only the exact instance held by storage matches. That holds for
	 * items returned by findMatchingPage.
	 */
	protected int indexOfPage( WatchlistPersistentItem page )
	{
		List<WatchlistPersistentItem> storagePages = getStorage().getItems();
		for( int i = 0; i < storagePages.size(); i++ )
		{
			if( storagePages.get( i ) == page )
			{
				return i;
			}
		}
		return -1;
	}

	protected void navigateToQuotes( final String conIdEx, final int page )
	{
		ActivityBinder binder = new ActivityBinder()
		{
			// The flag makes sure only the first setActive starts QuotesActivity.
			private boolean done;

			public void setActive( Activity activity, boolean isBound )
			{
				if( !done )
				{
					done = true;
					Intent intent = new Intent( activity, QuotesActivity.class );
					if( conIdEx != null )
					{
						// When an instrument is given, its conIdEx goes into the intent and the
						// quotes subscription is unpaused.
						intent.putExtra( "atws.quotes.addedquoteconidex", conIdEx );
						QuotesSubscription quotesPage = AppRegistry.getQuotesPage();
						if( quotesPage != null )
						{
							quotesPage.setPaused( false );
						}
					}
					if( page != -1 )
					{
						// A page index of -1 leaves the storage version unchanged.
						getStorage().setVersion( page );
					}
					activity.startActivity( intent );
				}
			}

			public boolean isBound( Activity activity )
			{
				return false;
			}
		};

		CollapseManager manager = CollapseManager.getInstance();
		// The binder is passed as the callback, and its setActive starts quotes from the activity
		// it receives.
		manager.collapseToWithCallback( activity, NavMenuBlankActivity.class, binder );
	}

	/**
	 * List entry for one writable watchlist. Its toString supplies the name shown in the list.
	 */
	public static class PageItem
	{
		private final WatchlistPersistentItem page;

		private WatchlistPersistentItem getPage()
		{
			return page;
		}

		private PageItem( WatchlistPersistentItem page )
		{
			this.page = page;
		}

		public String toString()
		{
			return page.getName();
		}
	}
}
