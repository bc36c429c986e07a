/*
 * Base activity that every screen extends: it seals the Android lifecycle callbacks (onCreate,
 * onResume, onSaveInstanceState, onActivityResult, onNewIntent, onConfigurationChanged) and
 * forwards each one to an overridable "guarded" hook only when the screen is allowed to show.
 * onCreate builds an ActivityDialogController delegate that later lifecycle steps notify. Screen
 * content passed to setContentView is wrapped in three layers: a root layout with a toolbar stub,
 * an optional tooltip wrapper, and finally a nav menu drawer. Started intents are tagged with a
 * process-wide counter, which later forms the key of the screen's subscription. The lifecycleState
 * mask and an optional static LifecycleListener record the phase of every callback.
 */
package atws.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import app.LogUtils;
import app.quote.QuotePersistentItem;

import atws.activity.config.LoginOptionsActivity;
import atws.activity.menu.NavMenu;
import atws.activity.menu.PendingActionHost;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.navmenu.NavMenuDrawer;
import atws.activity.navmenu.NavMenuDrawerConfig;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.AppRegistry;
import atws.app.LoginSubscription;
import atws.app.R;
import atws.app.TwsApp;
import atws.app.TwsPlatform;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.Marker;
import atws.shared.activity.base.ReceiverProvider;
import atws.shared.activity.login.LocaleHelper;
import atws.shared.activity.options.ContractSelection;
import atws.shared.activity.pageconfig.MenuItemsProvider;
import atws.shared.app.ClientEnvironment;
import atws.shared.app.CrashHandler;
import atws.shared.app.MainActivityHost;
import atws.shared.bulletin.BulletinHost;
import atws.shared.bulletin.BulletinsHandler;
import atws.shared.fyi.FyiCounter;
import atws.shared.fyi.FyiListLogic;
import atws.shared.app2.ComponentLocator;
import atws.shared.raltara.messages.PushSubscriptionManager;
import atws.shared.persistent.AppPreferences;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.component.VerticalEllipsisForConfig;
import atws.shared.util.ValueProvider;
import atws.shared.util.ViewUtils;
import atws.ui.tooltip.BaseTooltip;
import atws.helper.ActivityUtils;
import atws.helper.RootActivityHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base activity for all activities.
 */
public abstract class BaseActivity<T extends BaseSubscription<?>> extends AppCompatActivity implements ActivityHost, ConfigurableActivity, LegacyViewCallbacks,
                                                                                                       ReceiverProvider, BulletinHost, ValueProvider{

    /**
     * Observer with empty default methods, so an implementation overrides only the steps it needs.
     * The single static listener is called after the activity's own handling in each lifecycle
     * method, and onReset is reached through the static reset helpers.
     */
    public static class LifecycleListener {

        public void onCreate( BaseActivity o ) {}

        public void onPause( BaseActivity o ) {}

        public void onDestroy( BaseActivity o ) {}

        public void onSaveInstanceState( BaseActivity baseActivity ) {}

        public void onResume( BaseActivity baseActivity ) {}

        public void onStart( BaseActivity baseActivity ) {}

        public void onNewIntent( BaseActivity baseActivity ) {}

        public void onConfigurationChanged( BaseActivity baseActivity ) {}

        public void onInflateError( BaseActivity baseActivity, InflateException inflateException ) {}

        public void onReset() {}
    }

    /**
     * One listener for the whole process, shared by every BaseActivity instance; every call site
     * checks it for null first.
     */
    private static LifecycleListener listener;

    /**
     * Reads delegate when it runs, not when it is created, so a nav menu click that arrives while
     * no delegate exists does nothing. onNavMenuClick may defer it through PendingActionHost.
     */
    private final Runnable navMenuClickRunnable = new Runnable() {
        @Override
        public void run() {
            if( delegate != null ) {
                delegate.onStartNavMenu();
            }
        }
    };

    /**
     * Created in onCreate only when the screen is allowed to show and
     * RootActivityHolder.handleBack accepts it; otherwise it stays null. For that reason every use
     * checks for null, and the hooks that depend on it become no-ops.
     */
    private ActivityDialogController delegate;

    /**
     * Read from the "atws.activity.transparent" intent extra in onCreate and reported to the
     * delegate as isSubscriptionHeld.
     */
    private boolean transparent;

    /**
     * Read from the "from_nav_menu" intent extra; keepInBackStack returns its negation.
     */
    private boolean fromNavMenu;

    /**
     * Set only when onResume finds the screen allowed to show. onPause checks it, so every
     * setActiveState(false) follows a setActiveState(true).
     */
    private boolean active;

    /**
     * Re-entry flag of onActivityResult; it is true while onActivityResultGuarded and the super
     * call run.
     */
    private boolean inActivityResult;

    /**
     * Records the lifecycle phase. getReceiver exposes it, handleBackKey reads its save flag, and
     * hasPendingState reads its paused and destroyed flags.
     */
    private final ActivityStateMask lifecycleState = new ActivityStateMask();

    /**
     * Cleared by disableWindowTitle. From then on requestFeatureIfNeeded stops requesting the
     * feature and returns false, so content is no longer wrapped in the toolbar root.
     */
    private boolean windowFeatureEnabled = true;

    /**
     * Shared by all activities and starting at 1, so it never equals the -1 default that
     * getActivityState uses to mean "no counter". prepareIntent increments it once per intent that
     * arrives without a counter.
     */
    private static int intentCounter = 1;

    /**
     * Set by attachToolbar only when the header stub inflates to a TwsToolbar; it stays null for
     * screens without a toolbar or with another header type.
     */
    private TwsToolbar toolbar;

    /**
     * Guards onDestroyLogic, which is reached both from onPause on a finishing screen and from
     * onDestroy.
     */
    private boolean destroyed;

    /**
     * The content tree before the nav menu drawer is wrapped around it. findViewByIdSafe,
     * findChildView and the tooltips search this tree, and onDestroy recycles it.
     */
    private View rootView;

    /**
     * The theme applied in onCreate for custom-theme screens; onResume compares it with the
     * current theme id and recreates the screen when they differ.
     */
    private int themeId;

    /**
     * Cached subscription key built lazily by getActivityState from the launching intent.
     */
    private BaseSubscription.SubscriptionKey activityState;

    /**
     * Live instance count for each activity component. It goes up at the end of onCreate and down
     * in finalize, which runs on the finalizer thread, so the map is accessed from more than one
     * thread.
     */
    private static Map<ComponentName, Integer> instanceCounts = new ConcurrentHashMap<ComponentName, Integer>();

    /**
     * Returns the process-wide listener, or null when none is set.
     */
    public static LifecycleListener getListener() {
        return listener;
    }

    /**
     * Backing store of the ValueProvider methods: onCountChanged records a count under an index,
     * and getValueAt reads it back.
     */
    private final Map<Integer, Integer> viewIds = new ConcurrentHashMap<Integer, Integer>();

    @Override
    public TwsPlatform getAppHost() {
        // Falls back to the platform singleton before onCreate has built the delegate, or when it
        // never does.
        return (delegate != null) ? delegate.getPlatform() : TwsPlatform.getInstance();
    }

    public PlatformReadyHelper getDelegateContext() {
        // Returns null whenever the delegate was not created.
        return (delegate != null) ? delegate.getPlatformHelper() : null;
    }

    /**
     * Returns null until attachToolbar has inflated a TwsToolbar header.
     */
    public TwsToolbar getToolbar() {
        return toolbar;
    }

    protected boolean isTransparent() {
        return transparent;
    }

    protected boolean usesCustomTheme() {
        return false;
    }

    protected boolean allowsMaxWidth() {
        return true;
    }

    protected boolean supportsTooltips() {
        return false;
    }

    protected NavMenuDrawerConfig getNavMenuConfig() {
        return null;
    }

    /**
     * Only an exact portrait configuration counts; landscape and undefined orientations both give
     * false.
     */
    public boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * True only while a delegate exists and reports a connection; isPageConfigurable uses it by
     * default.
     */
    public boolean isFilterable() {
        return (delegate != null) && delegate.isConnected();
    }

    /**
     * Returns null without a delegate, or when the delegate has no nav menu.
     */
    public NavMenuDrawer getNavMenuState() {
        return (delegate != null) ? delegate.getNavMenu() : null;
    }

    @Override
    public ActivityDialogController getConfig() {
        return delegate;
    }

    /**
     * Put your creation code here. By default the screen content is built by onCreateContent.
     */
    protected void onCreateGuarded( Bundle savedInstanceState ) {
        // Runs after the delegate exists and the lifecycle mask is marked created. The default
        // chain is initActivity, then initFragment, then onCreateContent, then setUpViews;
        // overriding any step without calling super skips every step after it.
        initActivity( savedInstanceState );
    }

    /**
     * Creation hook of the screen, run from onCreateGuarded; by default it builds the screen as a
     * fragment host would.
     */
    protected void initActivity( Bundle savedInstanceState ) {
        initFragment( savedInstanceState );
    }

    /**
     * Creation hook of screens built like a fragment; by default the content comes from
     * onCreateContent.
     */
    protected void initFragment( Bundle savedInstanceState ) {
        onCreateContent( savedInstanceState );
    }

    /**
     * Told true when the screen resumes and false when it pauses, so a screen can start and stop
     * its live data with it.
     */
    protected void setActiveState( boolean active ) {
    }

    /**
     * Whether the content is embedded into the standard root layout with the toolbar.
     */
    protected boolean hasToolbar() {
        return true;
    }

    /**
     * Whether the toolbar's navigation icon is a back button, which closes a screen that has no
     * nav menu.
     */
    protected boolean showsBackButton() {
        return false;
    }

    /**
     * Whether the toolbar search opens the general contract search; screens answering false give
     * their search view their own listener or none.
     */
    protected boolean isSearchEnabled() {
        return true;
    }

    /**
     * Lets a screen wrap its whole content view (for example into a sliding panel) before it is
     * set; by default the view is used as it is.
     */
    protected View wrapContentView( View view ) {
        return view;
    }

    /**
     * Builds the screen content; by default sets up the views.
     */
    protected void onCreateContent( Bundle savedInstanceState ) {
        setUpViews( savedInstanceState );
    }

    /**
     * Sets up the views of screens that have their content view set elsewhere.
     */
    protected void setUpViews( Bundle savedInstanceState ) {
    }

    /**
     * Page items can be changed and saved only while connected.
     */
    protected boolean isPageConfigurable() {
        return isFilterable();
    }

    /**
     * A screen opened from the navigation menu is a root page and may be replaced; one opened
     * from another screen stays in the back stack.
     */
    public boolean keepInBackStack() {
        return !isFromNavMenu();
    }

    /**
     * Returns this instance, so code that takes a host can reach the Activity.
     */
    public Activity getActivity() {
        return this;
    }

    /**
     * Searches the content tree held in rootView, which does not include the nav menu drawer.
     */
    public View findChildView( int id ) {
        return ViewUtils.findChildView( getRootView(), id );
    }

    /**
     * Redraws the screen's views.
     */
    public void refresh() {
        ViewUtils.refreshViews( this );
    }

    /**
     * Alias of refresh; requestPendingUpdate calls it on the current screen.
     */
    public void refreshView() {
        refresh();
    }

    /**
     * Package-level entry that passes a collapse result to the public onCollapseResult.
     */
    void handleCollapseResult( CollapseManager.CollapseResult result ) {
        onCollapseResult( result );
    }

    /**
     * Put here your pre-creation code here.
     */
    protected void onPreCreate( Bundle savedInstanceState ) {
    }

    /**
     * Takes a pending notification's log id from the launch; runs before the login check, so a
     * screen that finishes for the login still hands it on.
     */
    protected void checkPendingLogId( Bundle savedInstanceState ) {
    }

    /**
     * Reached from onNewIntent only while allowedToShow is true.
     */
    protected void handleNewIntent( Intent newIntent ) {
    }

    /**
     * Reached from onConfigurationChanged only while allowedToShow is true.
     */
    protected void handleConfigurationChange( Configuration newConfig ) {
    }

    protected void recycleRootIfNeeded() {
        // Runs from onDestroyLogic, and only there when a delegate exists. The tree is stripped
        // only once the client environment is ready.
        if( ClientEnvironment.isReady() ) {
            clearViewTree( rootView );
        }
    }

    /**
     * Called from onCreate after finish() when the screen may not show, a crash report is pending,
     * and this screen is not the login activity.
     */
    protected void onLoginRequired() {}

    /**
     * Together with the Marker interface, decides whether wrapWithNavMenu adds the drawer; it also
     * gates the one-time hint dialog in onResume.
     */
    protected boolean hasNavMenu() {
        return false;
    }

    /**
     * Returns the tooltip-wrapped content tree, or null before setContentView.
     */
    protected View getRootView() {
        return rootView;
    }

    /**
     * This method indicates whether we allows rotation of particular screen or not.
     */
    protected boolean allowsRotation(){
        return true;
    }

    /**
     * Default allows it; nothing shown here reads it.
     */
    protected boolean allowsBackground(){ return true; }

    /**
     * Fixed in onCreate from the launching intent's extras.
     */
    public boolean isFromNavMenu() {
        return fromNavMenu;
    }

    /**
     * Runs after onCreateGuarded and after the nav and search click listeners are attached, and
     * only on the allowed path.
     */
    protected void onPostCreateGuarded() {}

    public BaseSubscription.SubscriptionKey getActivityState() {
        if( activityState == null ) {
            // The key combines the class name with the counter that prepareIntent put on the
            // intent. For example, a screen started as the fifth intent gets (class name, 5),
            // while one launched without the extra gets a key made of the name alone. It is
            // cached, so later intents delivered through onNewIntent do not change it.
            int counter = getIntent().getIntExtra( "atws.intent.counter", -1 );
            String name = getClass().getName();
            activityState = counter == -1 ? new BaseSubscription.SubscriptionKey( name )
                    : new BaseSubscription.SubscriptionKey( name, counter );
        }
        return activityState;
    }

    /**
     * Return root BaseSubscription for window.
     */
    public T getWindowComponent() {
        // Each call looks the subscription up in the registry again; nothing is cached here.
        return createSection( getSubscriptionKey() );
    }

    /**
     * The key the screen's subscription is registered under; by default the key made from the
     * class name and intent counter. Screens with one fixed subscription return its key.
     */
    public BaseSubscription.SubscriptionKey getSubscriptionKey() {
        return getActivityState();
    }

    /**
     * Create BaseSubscription for selected activity or fragment.
     */
    public T createSection( BaseSubscription.SubscriptionKey activityState  ) {
        // The cast to T is unchecked, so the caller receives whatever subscription the registry
        // holds for the key. Callers such as notifyDelegate and refreshDelegate check the result
        // for null.
        return (T) AppRegistry.getSubscription( activityState );
    }

    /**
     * Layout inflated into the toolbar header stub; attachToolbar expects it to produce a
     * TwsToolbar.
     */
    protected int getTitleLayoutId() {
        return R.layout.window_title_default;
    }

    /**
     * Same as createBackgroundDrawable without the dark-theme filter.
     */
    protected Drawable loadBackground( int idRes ) {
        return createBackgroundDrawable( idRes, false );
    }

    /**
     * Decodes the image scaled to the display size, then crops it to the screen's aspect ratio.
     * For example, a 1080x1920 display gives a ratio of 0.5625. When cropping returns a new
     * bitmap, the decoded one is recycled to release its memory; when it returns the same object,
     * that bitmap is kept because the drawable uses it. The result is also installed as the window
     * background.
     */
    protected Drawable createBackgroundDrawable( int idRes, boolean canAllowHaveShaderFilter ) {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
        final Bitmap bitmap0 = ViewUtils.decodeScaledBitmap( getResources(), idRes, displayMetrics.widthPixels, displayMetrics.heightPixels );
        double screenRatio = (double) displayMetrics.widthPixels / displayMetrics.heightPixels;
        Bitmap bitmap = ViewUtils.cropToAspectRatio( bitmap0, screenRatio );
        if( bitmap0 != bitmap ) {
            bitmap0.recycle();
        }
        final BitmapDrawable drawable = new BitmapDrawable( getResources(), bitmap );
        if( canAllowHaveShaderFilter && ViewUtils.isDarkTheme() ) {
            drawable.setColorFilter( ResourceLookup.getColor( R.color.ibkey_white_bg_filter ), PorterDuff.Mode.SRC_OVER );
        }
        getWindow().setBackgroundDrawable( drawable );
        return drawable;
    }

    /**
     * Must be called before any content is set, because Android accepts window feature requests
     * only before setContentView. Afterwards setContentView skips the toolbar root.
     */
    protected void disableWindowTitle() {
        supportRequestWindowFeature( Window.FEATURE_NO_TITLE );
        windowFeatureEnabled = false;
    }

    /**
     * This always requests FEATURE_NO_TITLE when enabled, because the app's own toolbar takes the
     * place of the title bar. It returns whether the standard root layout with a toolbar should
     * wrap the content: true when the screen has a toolbar. After disableWindowTitle it returns
     * false and the content is used bare.
     */
    private boolean requestFeatureIfNeeded( Window window ) {
        boolean result = hasToolbar();
        if( windowFeatureEnabled ) {
            supportRequestWindowFeature( Window.FEATURE_NO_TITLE );
        } else {
            result = false;
        }
        return result;
    }

    /**
     * With a title, the root layout is inflated, the toolbar is attached to its header stub, and
     * the screen layout replaces the content stub; the root is returned. Without a title, the
     * layout is inflated with no parent, so the layout_ attributes on its root element have no
     * parent to apply to. In both cases the tooltip wrapper goes on last when the screen supports
     * tooltips.
     */
    private View inflateContentView( int layoutResId, boolean hasTitle ) {
        View layout = null;

        if( hasTitle ) {
            layout = inflateRootView();
            attachToolbar( layout );
            setContentStub( layoutResId, layout );
        } else {
            layout = getLayoutInflater().inflate( layoutResId, null );
        }

        if( supportsTooltips() ) {
            layout = ViewUtils.wrapWithTooltipSupport( this, layout );
        }
        return layout;
    }

    /**
     * Chooses the max-width root when isMaxWidthLayout holds; both variants must contain the
     * header and content stubs that the callers look up.
     */
    private View inflateRootView() {
        final boolean shouldLimitWidth = isMaxWidthLayout();
        return getLayoutInflater().inflate( shouldLimitWidth ? R.layout.tws_root_max_width : R.layout.tws_root, null );
    }

    protected void setContentStub( int layoutResId, View layout ) {
        // A ViewStub can be inflated only once, because inflating removes it from its parent, so
        // each root instance gets exactly one content layout.
        ViewStub stub = (ViewStub) layout.findViewById( R.id.contentViewStub );
        stub.setLayoutResource( layoutResId );
        stub.inflate();
    }

    public View findViewByIdSafe( int id ) {
        // Returns null instead of failing when called before any content was set.
        return rootView == null ? null : rootView.findViewById( id );
    }

    /**
     * Used when the content is an already built view: it takes the content stub's place in the
     * root. The explicit params win; otherwise the stub's own layout params carry over. In the
     * max-width root the stub sits inside the content container, otherwise directly in the root.
     * The view is appended after the container's other children rather than at the stub's index.
     */
    private View wrapContentView( View view, final ViewGroup.LayoutParams params, boolean hasTitle ) {
        View resultView = view;
        if( hasTitle ) {
            resultView = inflateRootView();
            attachToolbar( resultView );

            final ViewStub stub = (ViewStub) resultView.findViewById( R.id.contentViewStub );

            ViewGroup container = (ViewGroup) resultView;

            if( isMaxWidthLayout() ) {
                container = (ViewGroup) resultView.findViewById( R.id.content );
            }

            ViewGroup.LayoutParams resultParams = ( params == null ? stub.getLayoutParams() : params );

            // Remove empty stub
            container.removeView( stub );

            // Add view
            if( resultParams != null ) {
                container.addView( view, resultParams );
            } else {
                container.addView( view );
            }
        }
        if( supportsTooltips() ) {
            resultView = ViewUtils.wrapWithTooltipSupport( this, resultView );
        }
        return resultView;
    }

    private void attachToolbar( View rootView ) {
        // A ClassCastException is caught, so a header layout that is not a TwsToolbar still
        // inflates into the root; the toolbar then stays null and only the log records it.
        final ViewStub headerViewStub = (ViewStub) rootView.findViewById( R.id.headerViewStub );
        headerViewStub.setLayoutResource( getTitleLayoutId() );
        try {
            toolbar = (TwsToolbar) headerViewStub.inflate();
        } catch( ClassCastException e ) {
            LogUtils.logRecord( "Custom window title is not a TwsToolbar." );
        }
    }

    @Override
    public void setContentView( int layoutResId ) {
        // The window feature request must run first, before any content exists. The layout is then
        // inflated into the root, passed through the subclass wrapContentView hook, and only then
        // wrapped with the nav menu. rootView keeps the tree without the drawer.
        rootView = wrapContentView( inflateContentView( layoutResId, requestFeatureIfNeeded( getWindow() ) ) );
        setContentViewDrawer( rootView );
    }

    /**
     * @see #setContentView(android.view.View, android.view.ViewGroup.LayoutParams)
     */
    @Override
    public void setContentView( View view ) {
        setContentView( view, null );
    }

    /**
     * Embeds the content into the standard layout.
     *
     * @param view   - content that should be embedded into standard layout.
     * @param params - params for this content
     */
    @Override
    public void setContentView( View view, ViewGroup.LayoutParams params ) {
        // Same order as the layout-id variant: the private three-argument wrapper embeds the view
        // in the root, then the subclass hook and the nav menu wrap it.
        rootView = wrapContentView( wrapContentView( view, params, requestFeatureIfNeeded( getWindow() ) ) );
        setContentViewDrawer( rootView );
    }

    @Override
    public void setTitle( CharSequence title ) {
        // A null title goes only to the framework; the toolbar text changes only when both the
        // toolbar and the title exist.
        super.setTitle( title );
        if( toolbar != null && title != null ) {
            toolbar.setTitleText( title.toString() );
        }
    }

    private boolean isMaxWidthLayout() {
        // The screen must be at least 550 dp wide and 731 dp high, in either orientation. For
        // example, a 600x960 dp tablet qualifies, while a 411x731 dp phone fails on width and uses
        // the plain root.
        return allowsMaxWidth()
                && ViewUtils.getScreenWidthDp( this ) >= 550
                && ViewUtils.getScreenHeightDp( this ) >= 731;
    }

    /**
     * Screens with a nav menu open it from the toolbar's navigation icon; a screen without one
     * that shows a back button closes on it.
     */
    protected void attachNavMenuClick() {
        // Marker screens open the nav menu from the navigation icon; other screens close on it
        // only when showsBackButton is true. Nothing is attached when there is no toolbar or
        // navigation view. onCreate calls this after onCreateGuarded, because the toolbar exists
        // only after content has been set.
        if( this instanceof Marker ) {
            if( toolbar != null && toolbar.getNavigationView() != null ) {
                toolbar.getNavigationView().setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        onNavMenuClick( view );
                    }
                } );
            }
        } else if( showsBackButton() ) {
            if( toolbar != null && toolbar.getNavigationView() != null ) {
                toolbar.getNavigationView().setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        onBackPressed();
                    }
                } );
            }
        }
    }

    /**
     * Hook that attachSearchClick uses; by default it returns the listener from
     * getSearchClickListener.
     */
    protected View.OnClickListener createSearchClickListener() {
        return getSearchClickListener();
    }

    /**
     * The listener of the toolbar search; by default it opens the contract search.
     */
    protected View.OnClickListener getSearchClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                openQueryContract();
            }
        };
    }

    protected void openQueryContract() {
        // Goes through this class's startActivity, so the intent receives a counter and log-id
        // extra.
        startActivity( new Intent( BaseActivity.this, QueryContractActivity.class ) );
    }

    private void attachSearchClick() {
        // One listener is shared: it goes on the search view and, in MINI search mode, also on the
        // title. Nothing is attached when the toolbar has no search view.
        if( toolbar != null ) {
            View.OnClickListener searchListener = createSearchClickListener();
            View navView = toolbar.getSearchView();
            if( navView != null ) {
                navView.setOnClickListener( searchListener );
                if( toolbar.getSearchMode() == TwsToolbar.SearchMode.MINI ) {
                    toolbar.getTitleView().setOnClickListener( searchListener );
                }
            }
        }
    }

    @Override
    protected final void onCreate( Bundle savedInstanceState ) {
        // The locale is reapplied before the theme and before super.onCreate, so every resource
        // loaded from here on uses it.
        LocaleHelper.reapplyLocale( (Context) this );
        if( usesCustomTheme() ) {
            themeId = ViewUtils.getThemeId();
            setTheme( themeId );
        }
        // The log shows only whether a saved state exists, not its contents.
        logState( "onCreate(" + ( savedInstanceState == null ? "null" : "savedInstanceState" ) + ")" );
        final View rootView = this.getWindow().getDecorView();
        // Autofill is turned off on the decor view before any content exists.
        ActivityUtils.disableAutofill( rootView );
        try {
            // The only hook that runs before super.onCreate, so screen-wide settings that must
            // come first belong here; savedInstanceState is null on a fresh start.
            onPreCreate( savedInstanceState );
            super.onCreate( savedInstanceState );
            checkPendingLogId( savedInstanceState );
            // On a create call, checkAllowedToShow by default just returns allowedToShow(), which
            // asks ActivityUtils.canShowDialog.
            if( checkAllowedToShow( true ) ) {
                // When RootActivityHolder rejects the screen, a toast is shown and the screen
                // finishes without a delegate.
                if( RootActivityHolder.handleBack( this ) ) {
                    Intent intent = getIntent();
                    Bundle extras = intent != null ? intent.getExtras() : null;
                    if( extras != null ) {
                        transparent = extras.getBoolean( "atws.activity.transparent", false );
                        fromNavMenu = extras.getBoolean( "from_nav_menu", false );
                    }
                    // The delegate reaches back into this activity through the host callbacks. Its
                    // base subscription is getDefaultState(), which is NULL_SUBSCRIPTION unless a
                    // subclass overrides it.
                    delegate = createDialogController( new ActivityDialogController.DialogHost() {
                        @Override
                        public Activity getActivity() {
                            return BaseActivity.this;
                        }

                        @Override
                        public BaseActivity getBaseActivity() {
                            return BaseActivity.this;
                        }

                        @Override
                        public BaseSubscription getBaseSubscription() {
                            return BaseActivity.this.getDefaultState();
                        }

                        @Override
                        public boolean isSubscriptionHeld() {
                            // A transparent screen shows over the previous one, whose
                            // subscriptions are only hidden, not cleared.
                            return BaseActivity.this.isTransparent();
                        }

                        @Override
                        public boolean isPageConfigurable() {
                            return BaseActivity.this.isPageConfigurable();
                        }
                    } );
                    // The mask is marked created before onCreateGuarded, so subclass creation code
                    // sees the created state.
                    lifecycleState.onCreate();
                    logState( "onCreateGuarded()" );
                    onCreateGuarded( savedInstanceState );

                    attachNavMenuClick();

                    attachSearchClick();

                    onPostCreateGuarded();
                    // After the first failed registration or clear, a static flag stops further
                    // attempts for every activity in the process.
                    if( !ViewUtils.hotKeyAccessFailed ) {
                        try {
                            HotKeyHelper.registerHotKeys( (LegacyViewCallbacks) this );
                        } catch( Exception e ) {
                            ViewUtils.hotKeyAccessFailed = true;
                            LogUtils.logError( "PrivateHotKeyManager access error: " + e, e );
                        }
                    }
                } else {
                    showMaxScreensReached();
                    finish();
                }
            } else {
                // When a crash report is pending, the screen finishes: the login activity restarts
                // the app, and any other screen calls onLoginRequired. Otherwise the bindings are
                // reset, but only if the collapse can complete, and the screen is finished through
                // ActivityUtils.
                if( CrashHandler.shouldReport() ) {
                    finish();
                    if( CollapseManager.isActivityOf( this, LoginSubscription.getLoginActivityClass() ) ) {
                        CrashHandler.restartApp( false );
                    } else {
                        onLoginRequired();
                    }
                } else {
                    updateWhenAllowed( true );
                    ActivityUtils.finishActivity( this );
                }
            }
            // Reached on every path that throws nothing, including the paths that finished the
            // screen.
            if( listener != null ) {
                listener.onCreate( this );
            }
        } catch( InflateException e ) {
            // An inflate failure shows an error alert, finishes the screen and then tells the
            // listener.
            Log.e( "aTws", "Low memory : " + e, e );
            ViewUtils.newAlertBuilder( BaseActivity.this ).setTitle( "Error" )
                    .setMessage( "Low memory. Please restart application." ).create().show();
            finish();
            if( listener != null ) {
                listener.onInflateError( this, e );
            }
        } catch( Throwable e ) {
            // Any other error is only logged; the activity keeps whatever state was set before the
            // failure.
            Log.e( "aTws", "Error in onCreate() on " + this + " : " + e, e );
        }
        // Runs on every path, including failures, so each instance is counted once.
        updateInstanceCount( true );
    }

    /**
     * Factory hook, so a subclass can supply its own controller type for the same host callbacks.
     */
    protected ActivityDialogController createDialogController( ActivityDialogController.DialogHost dialogHost ) {
        return new ActivityDialogController( dialogHost );
    }

    @Override
    protected void finalize() throws Throwable {
        // Pairs with the increment in onCreate; because it runs on garbage collection, the counts
        // fall only some time after a screen is destroyed.
        updateInstanceCount( false );
        super.finalize();
    }

    protected View wrapWithNavMenu( View contentView ) {
        // The drawer is added only for Marker or hasNavMenu screens, and only once a delegate
        // exists; otherwise the content view is returned unchanged.
        return ( ( this instanceof Marker || hasNavMenu() ) && delegate != null )
                ? delegate.createNavMenuViewWithCallbacks( contentView, getNavMenuConfig(), this )
                : contentView;
    }

    public void setContentViewDrawer( View view ) {
        // Calls the framework setContentView directly, so this class's overrides do not wrap the
        // view a second time.
        super.setContentView( wrapWithNavMenu( view ) );
    }

    /**
     * Alias of showTooltip.
     */
    public void attachTooltip( BaseTooltip tooltip, View anchor ) {
        showTooltip( tooltip, anchor );
    }

    public void showTooltip( final BaseTooltip tooltip, final View anchor ) {
        // The root must be a FrameLayout, because it is cast to one when shown. If the anchor has
        // no layout yet, the tooltip waits for its first layout change, then shows 500 ms later;
        // the listener removes itself, so it shows once. The Handler uses the looper of the thread
        // that called this.
        if( !supportsTooltips() ) {
            LogUtils.logFailure( "Tooltips are not supported by screen" );
        } else if( tooltip == null || anchor == null ) {
            // do nothing
        } else if( anchor.isLaidOut() ) {
            tooltip.show( (FrameLayout) getRootView(), anchor );
        } else {
            final Handler handler = new Handler();
            View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange( View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                                            int oldBottom ) {
                    handler.postDelayed( new Runnable() {
                        @Override
                        public void run() {
                            tooltip.show( (FrameLayout) getRootView(), anchor );
                        }
                    }, 500 );
                    anchor.removeOnLayoutChangeListener( this );
                }
            };
            anchor.addOnLayoutChangeListener( listener );
        }
    }

    @Override
    public void onHostStateChanged() {
        // The market data dialog takes priority; the startup dialogs are shown only when that
        // dialog was not needed.
        if( delegate != null && !delegate.showMarketDataDialogIfNeeded( this ) ) {
            onDialogNeeded( delegate );
        }
    }

    protected void onDialogNeeded( ActivityDialogController delegate ) {
        delegate.showStartupDialogs( this );
    }

    public void showMaxScreensReached() {
        Toast.makeText( BaseActivity.this, R.string.MAX_SCREENS_REACHED, Toast.LENGTH_LONG ).show();
    }

    /**
     * The memory snapshot is logged on every call; the toast appears only in debug mode.
     */
    protected void showDebugToast( String toast ) {
        final String fullText = ClientEnvironment.logMemorySnapshot( toast );
        if( ClientEnvironment.debugEnabled ) {
            Toast.makeText( this, fullText, Toast.LENGTH_SHORT ).show();
        }
    }

    @Override
    protected final void onActivityResult( int requestCode, int resultCode, Intent data ) {
        if( inActivityResult ) {
            LogUtils.logVerbose( "invalid onActivityResult() call - children of BaseActivity should override onActivityResultGuarded() only" );
        } else {
            inActivityResult = true;
            onActivityResultGuarded( requestCode, resultCode, data );
            super.onActivityResult( requestCode, resultCode, data );
            inActivityResult = false;
        }
    }

    /**
     * @see #onActivityResult(int, int, Intent)
     */
    protected void onActivityResultGuarded( int requestCode, int resultCode, Intent data ) {
        handleActivityResult( requestCode, resultCode, data );
    }

    /**
     * Handles a result of a screen this one started; called by onActivityResultGuarded.
     */
    protected void handleActivityResult( int requestCode, int resultCode, Intent data ) {}

    @Override
    protected void onStart() {
        // Tells the listener after the framework's start.
        logState( "onStart()" );
        super.onStart();
        if( listener != null ) {
            listener.onStart( this );
        }
    }

    @Override
    protected final void onResume() {
        // The mask is marked resumed before any other work, including the framework call.
        lifecycleState.onResume();
        logState( "onResume()" );
        showDebugToast( "resume" );
        super.onResume();
        // When the app theme changed while this screen was away, recreate() is requested.
        // NavMenuBlankActivity is exempt. The rest of this method still runs for the current
        // instance.
        if( usesCustomTheme() && themeId != ViewUtils.getThemeId() && !(this instanceof NavMenuBlankActivity) ) {
            recreate();
        }

        // An allowed screen binds the delegate, then runs onResumeGuarded, becomes active and is
        // recorded as the root. A screen that may not show has its bindings reset only if the
        // collapse can complete, and is finished.
        if( allowedToShow() ) {
            resumeDelegate();
            active = true;
            setActiveState( true );
            RootActivityHolder.recordActivity( this );
        } else {
            updateWhenAllowed( false );
            ActivityUtils.finishActivity( this );
        }

        if( listener != null ) {
            listener.onResume( this );
        }
        // Nav menu screens show dialog id 105 once; the preference is set right away, so no later
        // resume shows it again.
        if( hasNavMenu() && !AppPreferences.instance.isNavMenuHint() ) {
            showDialog( 105 );
            AppPreferences.instance.setNavMenuHint( true );
        }
    }

    @Override
    protected final void onNewIntent( Intent intent ) {
        logState( "onNewIntent()" );
        // The new intent is handed to handleNewIntent but not stored, so getIntent() and the
        // cached subscription key keep the launching intent.
        super.onNewIntent( intent );
        if( allowedToShow() ) {
            handleNewIntent( intent );
        } else {
            LogUtils.logValue( "onNewIntent is ignored since allowedToShow() is false", true );
        }
        if( listener != null ) {
            listener.onNewIntent( this );
        }
    }

    @Override
    public final void onConfigurationChanged( Configuration newConfig ) {
        logState( "onConfigurationChanged()" );
        super.onConfigurationChanged( newConfig );
        // The change is handled only while allowedToShow is true; the listener is told in either
        // case.
        if( allowedToShow() ) {
            handleConfigurationChange( newConfig );
        } else {
            LogUtils.logValue( "onConfiguartionChanged is ignored since allowedToShow() is false", true );
        }
        if( listener != null ) {
            listener.onConfigurationChanged( this );
        }
    }

    private void updateWhenAllowed( boolean created ) {
        // The bindings are reset only when the collapse check lets this screen complete. The flag
        // is true from onCreate and false from onResume.
        if( isAccessAllowed() ) {
            notifyDelegate( created );
        }
    }

    protected void notifyDelegate( boolean created ) {
        // The subscription is looked up again and skipped when the registry has none.
        final BaseSubscription<?> section = getWindowComponent();
        if( section != null ) {
            section.resetBindings( created );
        }
    }

    protected boolean checkAllowedToShow( boolean onCreate ) {
        // The flag is true from onCreate and false from saveDelegateState; the default ignores it.
        return allowedToShow();
    }

    protected boolean allowedToShow() {
        return ActivityUtils.canShowDialog( this );
    }

    protected boolean isAccessAllowed() {
        // Asks CollapseManager whether a pending collapse can complete for this screen;
        // updateWhenAllowed relies on it.
        return CollapseManager.getInstance().tryCompleteCollapse( this );
    }

    protected void resumeDelegate() {
        // Without a delegate, only the subclass resume hook runs.
        if( delegate != null ) {
            delegate.onActivityCreated();
        }
        onResumeGuarded();
    }

    /**
     * Resume code of the screen, run once the delegate has bound it.
     */
    protected void onResumeGuarded() {
    }

    @Override
    protected void onPostResume() {
        // The login check runs after all resume work, including the framework's post-resume step.
        super.onPostResume();
        if( delegate != null ) {
            delegate.checkLoginOnResume();
        }
    }

    public static void resetListenerState() {
        // Only informs the listener; no activity state is touched here.
        final LifecycleListener lifecycleListener = getListener();
        if( lifecycleListener != null ) {
            lifecycleListener.onReset();
        }
    }

    public static void handleReset() {
        // Alias of resetListenerState.
        resetListenerState();
    }

    public static void resetActivityState() {
        // Alias of resetListenerState.
        resetListenerState();
    }

    /**
     * Redraws the current screen so that pending subscription changes show.
     */
    public static void requestPendingUpdate() {
        // Does nothing when the current activity is not a BaseActivity.
        Activity activity = ActivityBaseTracker.getCurrentActivity();
        if( activity instanceof BaseActivity ) {
            ( (BaseActivity<?>) activity ).refreshView();
        }
    }

    protected void applyNoActionBarTheme() {
        // Must be called before the content is inflated for the theme to take effect on it.
        setTheme( R.style.Theme_AppCompat_NoActionBar );
    }

    protected void setStatusBarColorCompat( int color ) {
        // Does nothing below Lollipop. Drawing the system bar backgrounds and clearing the
        // translucent flag are both needed for the color to show.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            Window window = getWindow();
            window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
            window.clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
            window.setStatusBarColor( color );
        }
    }

    @Override
    protected final void onSaveInstanceState( Bundle outState ) {
        // Marked first, so a back key arriving after this point is ignored by handleBackKey. The
        // subclass state and the delegate pause run before the framework saves the views, and the
        // listener is told last.
        lifecycleState.onSaveInstanceState();
        logState( "onSaveInstanceState()" );
        saveDelegateState( outState );
        putWorkaroundKey( outState );
        super.onSaveInstanceState( outState );
        if( listener != null ) {
            listener.onSaveInstanceState( this );
        }
    }

    protected void saveDelegateState( Bundle outState ) {
        // Reached both from onSaveInstanceState and from onPause with a throwaway Bundle.
        // onSaveInstanceStateGuarded and the delegate pause can therefore run twice as a screen
        // goes to the background, and the onPause copy is discarded.
        if( checkAllowedToShow( false ) ) {
            RootActivityHolder.onAppForeground();
            onSaveState( outState );
            if( delegate != null ) {
                delegate.onActivityPaused();
            }
        }
    }

    /**
     * Adds one fixed key/value pair to any non-null bundle; a null bundle is skipped. It is static
     * so other code can call it.
     */
    public static void putWorkaroundKey( Bundle outState ) {
        if( outState != null ) {
            outState.putString( "WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE" );
        }
    }

    protected void onSaveState( Bundle outState ) {
        onSaveInstanceStateGuarded( outState );
    }

    /**
     * Saves the screen state; called by onSaveState.
     */
    protected void onSaveInstanceStateGuarded( Bundle outState ) {
    }

     private void onDestroyLogic() {
        // The root is recycled and the delegate stopped only when a delegate exists. Errors are
        // logged, so the listener may be skipped but the pause or destroy callback still
        // completes.
        if( !destroyed ) { // call only once
            destroyed = true;
            logState( "onDestroyLogic()" );
            try {
                if( delegate != null ) {
                    recycleRootIfNeeded();
                    delegate.onActivityStopped();
                }
                if( listener != null ) {
                    listener.onDestroy( this );
                }
            } catch( Throwable e ) {
                LogUtils.logError( "Error in onDestroyLogic() on " + this + " : " + e, e );
            }
        }
    }

    @Override
    protected void onPause() {
        logState( "onPause(isFinishing=" + isFinishing() + ")" );
        // The mask is marked paused before the delegate and the framework are told.
        lifecycleState.onPause();
        // Only a screen that was resumed as allowed is told it is no longer active.
        if( active ) {
            active = false;
            setActiveState( false );
        }
        if( delegate != null ) {
            // The delegate's onActivityDestroyed is called on every pause, whether or not the
            // screen is finishing.
            delegate.onActivityDestroyed();
        }
        if( !isFinishing() ) {
            // State is saved into a throwaway Bundle only when the screen will come back; a
            // finishing screen skips it.
            saveDelegateState( new Bundle() );
        }
        RootActivityHolder.onAppBackground();
        super.onPause();
        if( listener != null ) {
            listener.onPause( this );
        }
        showDebugToast( "pause" );
        // A finishing screen runs its destroy logic here instead of waiting for onDestroy, which
        // then finds the destroyed flag set.
        if( isFinishing() ) {
            onDestroyLogic();
        }
    }

    @Override
    protected void onDestroy() {
        logState( "onDestroy()" );
        // The mask is marked destroyed after the framework call. The root tree is recycled even
        // when onDestroyLogic already ran from onPause.
        super.onDestroy();
        lifecycleState.onDestroy();
        onDestroyLogic();
        if( rootView != null ){
            ViewUtils.recycleView( rootView );
        }
    }

    // counts live instances per activity component
    private void updateInstanceCount( boolean increment ) {
        // For example, a fourth live instance of one screen raises its count to 4 and is logged,
        // while the third (count 3) is not. A decrement never goes below zero and never creates an
        // entry.
        final ComponentName thisClass = getComponentName();
        Integer count = instanceCounts.get( thisClass );
        if( increment ) {
            count = count == null ? 0 : count;
            count += 1;
            instanceCounts.put( thisClass, count );
            if( count > 3 ) {
                LogUtils.logMessage( thisClass + " has " + count + " instances" );
            }
        } else {
            if( count != null && count > 0 ) {
                instanceCounts.put( thisClass, count - 1 );
            }
        }
    }

    protected BaseSubscription<?> getDefaultState(){
        // The base subscription the delegate uses when a subclass does not override this.
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    protected void logState( String stateName ) {
        // Before the app is ready, the message goes to the platform log instead of LogUtils.
        final String msg = "ActivityState:(" + this + ")." + stateName;
        if( TwsApp.isReady() ) {
            LogUtils.logValue( msg, true );
        } else {
            Log.i( "aTws", msg );
        }
    }

    @Override
    protected Dialog onCreateDialog( int id, Bundle args ) {
        // The delegate gets the first chance at every id; the framework default is used when there
        // is no delegate or it returns null.
        final Dialog dialog = delegate != null ? delegate.createDialogWithArgs( id, args ) : null;
        return dialog == null ? super.onCreateDialog( id, args ) : dialog;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog, Bundle args ) {
        // The framework prepares the dialog first, then the delegate.
        super.onPrepareDialog( id, dialog, args );
        if( delegate != null ) {
            delegate.onPrepareDialog( id, dialog, args );
        }
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // handleBackKey returns false when the back key was consumed or ignored; the method then
        // returns true without the framework call, so the default back handling does not run.
        // Other keys go to the framework.
        boolean result = true;
        if( handleBackKey( keyCode, this, this, getNavMenuState() ) ) {
            result = super.onKeyDown( keyCode, event );
        }
        return result;
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event ) {
        // The delegate sees every key release before the framework does.
        if( delegate != null ) {
            delegate.onKeyEvent( event );
        }
        return super.onKeyUp( keyCode, event );
    }

    /**
     * Does nothing without a delegate.
     */
    public void refreshMarketHalt() {
        if( delegate != null ) {
            delegate.refreshMarketHaltDialog();
        }
    }

    public boolean isMenuVisible() {
        // False when there is no nav menu.
        NavMenuDrawer navMenu = getNavMenuState();
        return navMenu != null && navMenu.isMenuVisible();
    }

    @Override
    public void startActivity( Intent intent ) {
        // prepareIntent returns true on every path, so the start always proceeds after the extras
        // are added.
        if( prepareIntent( intent ) ) {
            super.startActivity( intent );
        }
    }

    @Override
    public void startActivityForResult( Intent intent, int requestCode ) {
        if( prepareIntent( intent ) ) {
            super.startActivityForResult( intent, requestCode );
        }
    }

    private boolean prepareIntent( Intent intent ) {
        // For example, the first intent started without a counter gets 1 and the next gets 2,
        // shared across all screens. An intent that already carries a counter keeps it. The log id
        // extra is added in every case.
        final Bundle extras = intent.getExtras();
        if( extras == null || extras.get( "atws.intent.counter" ) == null ) {
            intent.putExtra( "atws.intent.counter", intentCounter++ );
        }
        FyiListLogic.putLogIdExtra( this, intent );
        return true;
    }

    @Override
    public boolean hasLegacyState() {
        // False while the preferences are not yet loaded.
        return AppPreferences.instance != null && AppPreferences.instance.isDebugKeys();
    }

    @Override
    public View getLegacyView() {
        return null;
    }

    @Override
    public void clearLegacyState() {
        // Shares the static failure flag with the registration in onCreate.
        if( !ViewUtils.hotKeyAccessFailed ) {
            try {
                HotKeyHelper.clearHotKeys( (Activity) this );
            } catch( Exception e ) {
                ViewUtils.hotKeyAccessFailed = true;
                LogUtils.logError( "PrivateHotKeyManager access error: " + e, e );
            }
        }
    }

    public static void openLoginOptions( Activity activity ) {
        // Does nothing when the activity already is the login options screen.
        if( !(activity instanceof LoginOptionsActivity) ) {
            activity.startActivity( new Intent( activity, LoginOptionsActivity.class ) );
        }
    }

    // Page config mechanism.

    /**
     * To be invoked when page config menu item is selected.
     */
    public void onPageConfigMenuClick( View view ) {
        // The delegate builds this dialog through onCreateDialog; refreshItems removes the same
        // id.
        showDialog( 82 );
    }

    public void onNavMenuClick( View view ) {
        // PendingActionHost screens run the click once they report ready; others run it at once.
        if( this instanceof PendingActionHost ) {
            ( (PendingActionHost) this ).runWhenReady( navMenuClickRunnable );
        } else {
            navMenuClickRunnable.run();
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // MenuItemsProvider screens show dialog id 82 instead; returning false keeps the system
        // options menu from showing.
        if( this instanceof MenuItemsProvider ) {
            showDialog( 82 );
            return false;
        } else {
            return super.onCreateOptionsMenu( menu );
        }
    }

    public void onCollapseResult( CollapseManager.CollapseResult result ) {
        // Goes through onActivityResult, so the re-entry guard also applies to collapse results.
        onActivityResult( result.getRequestCode(), result.getResultCode(), result.getResultIntent() );
    }

    @Override
    protected void onUserLeaveHint() {
        logState( "onUserLeaveHint()" );
        super.onUserLeaveHint();
    }

    @Override
    protected void onStop() {
        // Logs whether state was saved before the stop.
        logState( "onStop() saved=" + getReceiver().isSaveInstance() );
        super.onStop();
    }

    @Override
    public void onLowMemory() {
        logState( "onLowMemory()" );
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory( int level ) {
        // Logs the whole lifecycle mask with the trim level.
        logState( "onTrimMemory(level=" + level + ") states=" + getReceiver() );
        super.onTrimMemory( level );
    }

    protected static void clearViewTree( View view ) {
        // Each error is swallowed, so clearing a partly built tree never throws out of
        // onDestroyLogic.
        if( view != null ) {
            try {
                clearViewListeners( view );
                if( view instanceof ViewGroup ) {
                    final ViewGroup group = (ViewGroup) view;
                    clearGroupChildren( group );
                }
            } catch( Throwable e ) {
                // ignore
        	}
        }
    }

    private static void clearGroupChildren( ViewGroup group ) {
        // Depth-first: each child's listeners are cleared and its own children emptied before this
        // group is emptied. WebViews among the direct children are destroyed only after
        // removeAllViews, so each one is detached before destroy; nested WebViews are handled by
        // the recursive call for their own parent.
        final int childCount = group.getChildCount();
        List<WebView> webViews = null;
        for( int i = 0; i < childCount; i++ ) {
            View child = group.getChildAt( i );
            clearViewListeners( child );
            if( child instanceof ViewGroup ) {
                clearGroupChildren( (ViewGroup) child );
            }
            if( child instanceof WebView ) {
                if( webViews == null ) {
                    webViews = new ArrayList<WebView>();
                }
                webViews.add( (WebView) child );
            }
        }
        try {
            group.removeAllViews();
        } catch( Throwable e ) {
            // ignore
        }
        if( webViews != null ) {
            for( WebView child : webViews ) {
                child.destroy();
            }
        }
    }

    private static void clearViewListeners( View view ) {
        // Each setter has its own guard, so one failure does not skip the rest. The background and
        // image drawables lose their callbacks, so they stop holding a reference to the view.
        try {
            view.setOnClickListener( null );
        } catch( Throwable e ) {
            // ignore
        }
        try {
            view.setOnCreateContextMenuListener( null );
        } catch( Throwable e ) {
            // ignore
        }
        try {
            view.setOnFocusChangeListener( null );
        } catch( Throwable e ) {
            // ignore
        }
        try {
            view.setOnKeyListener( null );
        } catch( Throwable e ) {
            // ignore
        }
        try {
            view.setOnLongClickListener( null );
        } catch( Throwable e ) {
            // ignore
        }
        try {
            view.setOnClickListener( null );
        } catch( Throwable e ) {
            // ignore
        }
        final Drawable drawable = view.getBackground();
        if( drawable != null ) {
            drawable.setCallback( null );
        }
        if( view instanceof ImageView ) {
            final ImageView imageView = (ImageView) view;
            final Drawable imageDrawable = imageView.getDrawable();
            if( imageDrawable != null ) {
                imageDrawable.setCallback( null );
            }
            imageView.setImageDrawable( null );
        }
        view.setBackgroundDrawable( null );
    }

    /**
     * Update twsToolbar icons.
     */
    public static void updateToolbarIcons( final Activity activity ) {
        // The whole update is posted to the UI thread. The notification icon shows when a bulletin
        // is visible, a push is pending, or the counter has text, and only on screens whose
        // isConfigured is true. For example, pending pushes on an unconfigured screen still hide
        // it. The nav menu is refreshed even when no toolbar is found.
        if( activity != null ) {
            /* force full execution on UI thread */
            activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    TwsToolbar toolbar = (TwsToolbar) activity.findViewById( R.id.twsToolbar0 );
                    // try to find toolbar better way
                    if( ( toolbar == null ) && ( activity instanceof BaseActivity ) ) {
                        toolbar = ( (BaseActivity<?>) activity ).getToolbar();
                    }
                    if( toolbar == null ) {
                        LogUtils.logVerbose( "unable up date IconsVisibility - no twsToolbar for " + activity );
                    }
                    View icon = toolbar == null ? null : toolbar.getNotificationView();
                    if( icon != null ) {
                        MainActivityHost mainHost = ComponentLocator.getAppHost().getMainHost();
                        boolean hasBulletin = mainHost != null && !mainHost.getStatusCallbacks().hasNoVisibleBulletin();
                        boolean hasPending = !PushSubscriptionManager.getInstance().hasNoPending();
                        boolean hasText = LogUtils.isNotEmpty( (CharSequence) FyiCounter.getInstance().getText() );
                        boolean searchAllowed = isSearchAllowed( activity );
                        ActivityUtils.setVisibleOrGone( icon, ( hasText || hasBulletin || hasPending ) && searchAllowed );
                        icon.requestLayout();
                    }
                    refreshNavMenu( activity );
                }
            } );
        }
    }

    private static void refreshNavMenu( Activity activity ) {
        // Only ConfigurableActivity screens are refreshed, and only when their controller has a
        // nav menu.
        if( activity instanceof ConfigurableActivity ) {
            NavMenuDrawer navDrawer = ( (ConfigurableActivity) activity ).getConfig().getNavMenu();
            if( navDrawer != null ) {
                navDrawer.refreshNavMenu();
            }
        }
    }

    private static boolean isSearchAllowed( Activity activity ) {
        // Screens that are not ConfigurableActivity never show the notification icon.
        return activity instanceof ConfigurableActivity ? ( (ConfigurableActivity) activity ).isConfigured() : false;
    }

    @Override
    public boolean isConfigured() {
        return true;
    }

    @Override
    public ActivityStateMask getReceiver() {
        return lifecycleState;
    }

    protected boolean hasPendingState() {
        // True from the first pause until a resume, and from destroy onward.
        return getReceiver().isPaused() || getReceiver().isDestroyed();
    }

    public static boolean handleKeyDown( int keyCode, ReceiverProvider provider, Activity activity, NavMenuDrawer navMenu ) {
        // Alias of handleBackKey.
        return handleBackKey( keyCode, provider, activity, navMenu );
    }

    public static boolean handleBackKey( int keyCode, ReceiverProvider provider, Activity activity, NavMenuDrawer navMenu ) {
        // Returns true when the caller should run its default key handling. It is false for a back
        // key after the state was saved (logged and ignored) and for one that NavMenu consumed.
        // Any other key returns true.
        boolean result = true;
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            if( provider.getReceiver().isSaveInstance() ) {
                LogUtils.logFailure( "KEYCODE_BACK for '" + provider.getClass().getName() + "' was ignored since 'saveInstanceState' was already processed." );
                result = false;
            } else {
                if( NavMenu.onBackPressed( keyCode, activity, navMenu ) ) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public void createSection( BulletinsHandler bulletinHandler ) {
        updateToolbarIcons( this );
    }

    @Override
    public void showBulletinDialog() {
        updateToolbarIcons( this );
    }

    @Override
    public void hideBulletinDialog() {
        updateToolbarIcons( this );
    }

    @Override
    public void onBulletinsUpdated() {
        // Posted to the UI thread, because bulletin updates may come from another thread; only the
        // nav menu is refreshed.
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                refreshNavMenu( BaseActivity.this );
            }
        } );
    }

    /**
     * Offers the contract picked from a bulletin for adding to the watchlists the user checks.
     * The pages are set once the dialog is shown, because the dialog enables its Add button then.
     */
    public void addContract( ContractSelection selection ) {
        AddToWatchListDialog dialog = new AddToWatchListDialog( this ) {
            @Override
            protected void showMessage( String message ) {
                Toast.makeText( BaseActivity.this, message, Toast.LENGTH_LONG ).show();
            }

            @Override
            protected void showMessageWithAction( String message, String symbol, int page ) {
                showMessage( message );
            }
        };
        dialog.show();
        List<QuotePersistentItem> items = new ArrayList<QuotePersistentItem>();
        items.add( selection.getQuoteItem() );
        dialog.setPages( items );
    }

    public void refreshItems() {
        // Drops the cached dialog, so the next showDialog(82) builds it again through
        // onCreateDialog with the current items.
        removeDialog( 82 );
    }

    public void refreshDelegate() {
        // Tells the screen's subscription to skip its next subscribe; nothing happens when the
        // registry has none.
        T section = getWindowComponent();
        if( section != null ) {
            section.ignoreNextSubscribe();
        }
    }

    @Override
    public void onAttachFragment( Fragment fragment ) {
        logState( "onAttachFragment() " + fragment );
        super.onAttachFragment( fragment );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        logState( "onRestoreInstanceState()" );
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onAttachedToWindow() {
        logState( "onAttachedToWindow()" );
        super.onAttachedToWindow();
    }

    @SuppressWarnings( "NullableProblems" )
    @Override
    public void onSaveInstanceState( Bundle outState, PersistableBundle outPersistentState ) {
        logState( "onSaveInstanceState()" );
        super.onSaveInstanceState( outState, outPersistentState );
    }

    @Override
    public void finish() {
        logState( "finish()" );
        lifecycleState.onFinish();
        super.finish();
    }

    @Override
    public Integer getValueAt( int index ) {
        return viewIds.get( index );
    }

    @Override
    public void onCountChanged( int index, int totalCount ) {
        viewIds.put( index, totalCount );
    }

    /**
     * Screens that are not MenuItemsProvider pass null items.
     */
    public void updateEllipsis() {
        List items = this instanceof MenuItemsProvider ? ( (MenuItemsProvider) this ).getItems() : null;
        VerticalEllipsisForConfig.setEllipsisVisible( getWindow().getDecorView(), !LogUtils.isEmpty( items ) );
    }

    protected void removeFragments() {
        // All added fragments are removed in one transaction. commit() throws once the state has
        // been saved, so this must run before onSaveInstanceState.
        FragmentManager fragmentManager = getSupportFragmentManager();
        final List<Fragment> fragments = fragmentManager.getFragments();
        if( fragments != null ) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for( Fragment fragment : fragments ) {
                if( fragment != null && fragment.isAdded() ) {
                    LogUtils.logMessage( " removing fragment: " + fragment );
                    transaction.remove( fragment );
                }
            }
            transaction.commit();
        }
    }

    /**
     * Inflated without a parent; the cast requires the layout's root element to be a ViewGroup.
     */
    protected ViewGroup getViewGroup( int layoutId ) {
        return (ViewGroup) getLayoutInflater().inflate( layoutId, null );
    }
}
