/*
 * Cancelable dialog that lists a MenuItemsProvider's page-configuration items as
 * PageConfigItemView rows in a layout and container chosen by the subclass. Each rebuild reads the
 * items again. In debug mode it adds a Report problem action unless an item already has that name.
 * It then refills the container, hiding any titled item whose stored state is false.
 * applyPageStates records visibility per title and rebuilds. Cancelling, including a touch
 * outside, asks the provider to refresh its items.
 */
package atws.activity.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.LogUtils;

import atws.activity.pageconfig.PageConfigItemView;
import atws.app.R;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.pageconfig.MenuItemsProvider;
import atws.shared.activity.pageconfig.MenuPairsListener;
import atws.shared.app.SafeAlertDialog;
import atws.shared.errorreport.ErrorReportUploader;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PageConfigurationDialog extends SafeAlertDialog implements MenuPairsListener
{
    private final MenuItemsProvider pageModel;
    private final Map<String, Boolean> pageStates = new HashMap<String, Boolean>();
    private ViewGroup contentView2;
    private final Activity ownerActivity;

    public PageConfigurationDialog( Activity activity, MenuItemsProvider modelProvider, int theme )
    {
        super( activity, theme );
        ownerActivity = activity;
        // initViews runs before pageModel and contentView2 are assigned, so subclasses cannot use
        // them there.
        initViews();

        pageModel = modelProvider;
        contentView2 = (ViewGroup)getLayoutInflater().inflate( getLayoutResId(), null );
        setCanceledOnTouchOutside( true );
        setCancelable( true );
        setOnCancelListener( new OnCancelListener()
        {
            public void onCancel( DialogInterface dialog )
            {
                pageModel.refreshItems();
            }
        } );
        rebuildPages();
        setView( contentView2 );
    }

    public void rebuildPages()
    {
        List<PageConfigMenuItem<? extends Object>> items = pageModel.getItems();
        // In debug mode the Report problem action is appended to the list returned by getItems.
        if( items != null && AppPreferences.instance.isDebug() )
        {
            addReportProblemItem( ownerActivity, items );
        }
        addItemsTo( contentView2, items );
    }

    public void setContentWidth( int width )
    {
        // The width applies to the container found by getContainerId, not to the whole dialog
        // content.
        View contentView = contentView2.findViewById( getContainerId() );
        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        params.width = width;
        contentView.setLayoutParams( params );
    }

    private static void addReportProblemItem( final Activity activity, List<PageConfigMenuItem<? extends Object>> items )
    {
        // Matching is by the localized name, which keeps the list to one Report problem item if it
        // already holds one.
        for( PageConfigMenuItem menuItem2 : items )
        {
            if( LogUtils.stringsEqual( menuItem2.getName(), ResourceLookup.getString( R.string.REPORT_PROBLEM ) ) )
            {
                // the Report problem option is already present
                return;
            }
        }

        Runnable action = new Runnable()
        {
            public void run()
            {
                ErrorReportUploader.showDialog( activity, true, true );
            }
        };
        PageConfigMenuItem.MenuItemType actionType = PageConfigMenuItem.MenuItemType.ACTION;
        // An ACTION item whose runnable opens ErrorReportUploader's dialog for the owner activity.
        PageConfigMenuItem<?> item = new PageConfigMenuItem<String>( ResourceLookup.getString( R.string.REPORT_PROBLEM ), actionType, action, null, "UploadDiagnostics" );
        items.add( item );
    }

    private void addItemsTo( ViewGroup view, List<PageConfigMenuItem<? extends Object>> list )
    {
        ViewGroup container = (ViewGroup)view.findViewById( getContainerId() );
        // Old rows are removed first, so a rebuild replaces the rows rather than appending to
        // them.
        container.removeAllViews();

        LayoutInflater inflater = getLayoutInflater();
        List<PageConfigItemView> configs = new ArrayList<PageConfigItemView>( list.size() );
        for( PageConfigMenuItem<? extends Object> item : list )
        {
            String title = item.getName();
            boolean show = true;
            // Items with an empty title are always shown. A titled item is shown unless
            // applyPageStates stored false for it. Example: a pair ("Orders", false) hides the
            // item titled Orders on the next rebuild.
            if( LogUtils.isNotEmpty( title ) )
            {
                Boolean state = pageStates.get( title );
                show = state == null ? true : state.booleanValue();
            }
            if( show )
            {
                PageConfigItemView pageConfigItemView = new PageConfigItemView( item, inflater, container, pageModel );
                container.addView( pageConfigItemView.getView() );
                configs.add( pageConfigItemView );
            }

        }
    }

    public void applyPageStates( List<Pair> states )
    {
        for( Pair pair : states )
        {
            // The pairs are raw: first must be a String and second a Boolean, or the casts fail.
            String title = (String)pair.first;
            boolean showPage = (Boolean)pair.second;
            if( LogUtils.isNotEmpty( title ) )
            {
                // A later pair with the same title overwrites an earlier one, and stored states
                // carry over to all later rebuilds.
                pageStates.put( title, showPage );
            } else
            {
                LogUtils.logFailure( "PageConfigurationDialog: property 'title' is mandatory ." );
            }
        }
        rebuildPages();
    }

    protected abstract int getLayoutResId();

    protected abstract int getContainerId();

    protected abstract void initViews();

    @Override
    public boolean dispatchTouchEvent( MotionEvent ev )
    {
        // An exception during touch dispatch is logged, and the event is reported as unhandled
        // (false) instead of propagating.
        boolean res = false;
        try
        {
            res = super.dispatchTouchEvent( ev );
        } catch( Exception e )
        {
            LogUtils.logError( "error in PageConfigurationDialog.dispatchTouchEvent() Showing=" + isShowing() + e + "; ev=" + ev, e );
        }
        return res;
    }
}
