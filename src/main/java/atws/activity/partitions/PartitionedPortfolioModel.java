/*
 * Table model for the partitioned portfolio that hands section building, filtering, searching,
 * sorting and subscription to a PartitionsDelegate created with the two grouping levels. It tracks
 * whether the table is shown, so UI posts made while it is hidden get logged. It forwards show and
 * hide to the delegate after the base class handles them, and tells the delegate when the table
 * view is detached. Sorting changes are accepted only after the delegate has received its first
 * snapshot.
 */
package atws.activity.partitions;

import java.util.List;

import app.LogUtils;
import app.portfolio.PortfolioType;
import app.portfolio.SortOrder;
import atws.activity.portfolio.PortfolioTableModel;
import atws.shared.activity.partitions.PartitionedPortfolioRow;
import atws.shared.activity.partitions.PartitionedRowsAnimation;
import atws.shared.activity.partitions.PartitionsCallback;
import atws.shared.activity.partitions.PartitionsDelegate;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.ProxyTableModel;
import atws.shared.ui.table.TableView;

public class PartitionedPortfolioModel extends PortfolioTableModel implements PartitionsCallback {

    /**
     * Built in the constructor and never replaced; every section operation goes through it.
     */
    private PartitionsDelegate delegate;
    /**
     * True between onShow and onHide; only post reads it, for diagnostics.
     */
    private boolean subscribed;
    private List<Integer> conids;

    public List<Integer> getConids() {
        return conids;
    }

    public void setConids(List<Integer> conids) {
        this.conids = conids;
    }

    PartitionedPortfolioModel( PartitionedPortfolioAdapter adapter, int groupBy1, int groupBy2 ) {
        super( adapter );
        delegate = new PartitionsDelegate( this, groupBy1, groupBy2 );
    }

    @Override public void onShow() {
        // The flag is set before the base show, so posts triggered during the show are not
        // reported as unsubscribed.
        subscribed = true;
        super.onShow();
        delegate.onShow();
    }

    @Override public void onHide() {
        subscribed = false;
        super.onHide();
        delegate.onHide();
    }

    @Override
    public void post( Runnable r ) {
        // A post made while hidden is logged with a stack trace but still runs.
        if ( !subscribed ) {
            LogUtils.logError( "runInUIThread for un_subscribed fableModel", new Exception( "TRACE" ) );
        }
        super.post( r );
    }

    @Override
    public void setListener( TableView listener ) {
        super.setListener ( listener );
        // A null listener means the table view was detached, and the delegate is told through
        // onListenerCleared.
        if ( listener == null ) {
            delegate.onListenerCleared();
        }
    }

    public void updateSection( int index, PartitionedPortfolioRow row, PartitionedRowsAnimation animation, boolean updateSubsections ) {
        delegate.updateSection( index, row, animation, updateSubsections );
    }

    public void updateSection( int index, PartitionedPortfolioRow row, PartitionedRowsAnimation animation ) {
        delegate.updateSection( index, row, animation );
    }

    public void createRow( PartitionedPortfolioRow.SectionData data ) {
        delegate.createRow( data );
    }

    public void selectSection( int section ) {
        delegate.selectSection( section );
    }

    public void refreshDelegate() {
        delegate.refresh();
    }

    /** The sections are built again from the delegate's data. */
    @Override
    public void reload() {
        refreshDelegate();
    }

    public void setSearchText( String searchText ) {
        delegate.setSearchText( searchText );
    }

    public void setFilter( String selectedFilter ) {
        delegate.setFilter( selectedFilter );
    }

    public void subscribeModel() {
        delegate.subscribe();
    }

    public boolean hasData() {
        return delegate.hasData();
    }

    public void setExpanded( int section, boolean expanded ) {
        delegate.setExpanded( section, expanded );
    }

    public void setSortListener( PortfolioType sortListener ) {
        delegate.setSortListener( sortListener );
    }

    public SortOrder getSortingType() {
        return delegate.getSortingType();
    }

    public boolean isSortable() {
        return delegate.isSortable();
    }

    @Override public void setLoading( boolean loading ) {
        // The listener is expected to be the partitioned adapter; when there is no listener, the
        // loading state is dropped.
        PartitionedPortfolioAdapter adapter = (PartitionedPortfolioAdapter) getListener();
        if( adapter != null ) {
            adapter.updateActivityState( loading );
        }
    }

    @Override public ProxyTableModel getTable() {
        return this;
    }

    /**
     * Returns true only when the change was applied. Before the first snapshot it returns false
     * and does not save the choice. After the snapshot it saves the order to preferences, applies
     * it in the delegate, clears the cached partitioned layouts and rebuilds the sections, in that
     * order, so the rebuild sees the new order and fresh layouts.
     */
    boolean applySortingType( SortOrder stype, boolean topLevel ) {
        if ( delegate.isSnapshotReceived() ) {
            AppPreferences.INSTANCE.setPortfolioSorting( stype, topLevel );
            delegate.applySortingType( stype, topLevel );
            BaseLayoutManager.getPartitionedPortfolioLayout().clearCache();
            refreshDelegate();
            return true;
        } else {
            LogUtils.logVerbose( "sortingTypeChanged ignored - snapshot not yet received" );
        }
        return false;
    }

    public void refreshSections() {
        delegate.refreshSections();
    }
}
