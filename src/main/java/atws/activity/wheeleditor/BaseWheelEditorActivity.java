/*
 * Transparent editor activity that changes one value with a wheel and returns it through
 * setResult. setUpViews builds the layout and, when the intent asks for market data, finds the
 * order subscription and adds a bid/ask row; it then lets the subclass create its wheel through
 * initWheel. OK runs saveAndClose, which calls applyText, then prepareIntent, then sets RESULT_OK.
 * Back and navigation go through requestClose, which shows a save, discard or cancel dialog when
 * isModified is true. With market data, getDefaultState supplies a WheelEditorLifecycle that makes
 * this activity the order's state listener, so onStateChanged refreshes the panel on the UI
 * thread.
 */
package atws.activity.wheeleditor;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import app.LogUtils;

import atws.activity.base.BaseActivity;
import atws.activity.orders.OrderSubscription;
import atws.app.AppRegistry;
import atws.app.R;
import atws.helper.ActivityUtils;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.snapshot.BidAskPanel;
import atws.shared.activity.wheeleditor.StringPair;
import atws.shared.state.StateListener;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.component.WheelPanel;
import atws.shared.util.ViewUtils;

import pricing.MarketDataAvailability;
import pricing.MarketRecord;

public abstract class BaseWheelEditorActivity<T> extends BaseActivity<WheelEditorLifecycle> implements StateListener {

    /**
     * Null unless hasMktData is true and the registry lookup in setUpViews succeeds.
     */
    private OrderSubscription order;
    /**
     * Built only when order is found, so the order check in refreshOrderView also guards this
     * panel.
     */
    protected BidAskPanel bidAskPanel;
    private WheelEditorLifecycle lifecycle;

    /**
     * Finishes with RESULT_OK but no data intent, so the caller gets no result extra.
     */
    private Runnable closeOkAction = new Runnable() {
        @Override
        public void run() {
            setResult( RESULT_OK );
            finish();
        }
    };
    private Runnable saveAction = new Runnable() {
        @Override
        public void run() {
            saveAndClose();
        }
    };
    private final Runnable refreshOrderView = new Runnable() {
        @Override
        public void run() {
            if( order != null ) {
                bidAskPanel.updateRows( order.getContract() );
                // Code Z availability paints the row in the frozen color; otherwise
                // Integer.MAX_VALUE is passed.
                boolean isCodeZ = MarketDataAvailability.isCodeZ( order.getContract().getAvailabilityCode() );
                bidAskPanel.setColor( isCodeZ
                        ? ViewUtils.resolveColor( BaseWheelEditorActivity.this, R.attr.frozen_fg )
                        : Integer.MAX_VALUE );
            }
        }
    };
    /**
     * Reset on each resume, so refreshWheels runs once, on the first focus gain after resuming.
     */
    private boolean focusHandled = false;

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    protected boolean isTransparent() {
        return true;
    }

    OrderSubscription getOrder() {
        return order;
    }

    @Override
    public BaseSubscription.SubscriptionKey getActivityState() {
        return AppRegistry.WheelEditorKey;
    }

    @Override
    protected void setUpViews( Bundle savedInstanceState ) {
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
        setContentView( R.layout.wheel_editor_container );
        ViewGroup wrapView = ( ViewGroup ) findViewById( R.id.mkt_data_holder );
        if( wrapView != null ) {
            if( hasMktData() ) {
                getLayoutInflater().inflate( R.layout.contract_header_3rd_row, wrapView );
                // The subscription key is rebuilt from two extras; when they are missing the key
                // is -1 and null, the lookup fails, order stays null and the failure is logged.
                final int subscrKey = getIntent().getIntExtra( "atws.intent.counter.delegate", -1 );
                final String className = getIntent().getStringExtra( "atws.intent.counter.class.name.delegate" );
                order = ( OrderSubscription ) AppRegistry.getSubscription( new BaseSubscription.SubscriptionKey( className, subscrKey ) );
                if( order != null ) {
                    bidAskPanel = new BidAskPanel( wrapView, order.getContract() );
                } else {
                    LogUtils.logFailure( "Wheel editor failed to locate order subscription!" + ":" + subscrKey + " " + className );
                }
            }
        }
        TwsToolbar toolbar = getToolbar();
        toolbar.setTitleText( getEditorModel().getTitle() );
        toolbar.getNavigationView().setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                requestClose();
            }
        } );
        findViewById( R.id.button_ok ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                saveAndClose();
            }
        } );
        // The wheel exists only from this point, so subclasses set its range after
        // super.setUpViews returns.
        initWheel( ( ViewGroup ) findViewById( R.id.wheel_editor ) );
        if( getIntent().getBooleanExtra( "atws.activity.wheeleditor.hideStepButtons", false ) ) {
            findViewById( R.id.button_minus ).setVisibility( View.GONE );
            findViewById( R.id.button_plus ).setVisibility( View.GONE );
        }

        RelativeLayout.LayoutParams lp = ( RelativeLayout.LayoutParams ) findViewById( R.id.button_ok ).getLayoutParams();
        DisplayMetrics displayMetrics = ActivityUtils.getScreenMetrics();

        // A square screen also counts as landscape here, and the OK button is then aligned to the
        // right.
        if( displayMetrics.widthPixels >= displayMetrics.heightPixels ) {
            lp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE );
            lp.addRule( RelativeLayout.CENTER_HORIZONTAL, 1 );
        }
    }

    public boolean hasMktData() {
        return getIntent().getBooleanExtra( "atws.activity.wheeleditor.hasMktData", false );
    }

    private void requestClose() {
        if( isModified() ) {
            // Id 14 is mapped by onCreateDialog to the save dialog.
            showDialog( 14 );
        } else {
            finish();
        }
    }

    private void saveAndClose() {
        // Commits typed text into the wheel value before prepareIntent reads it.
        getWheel().applyText();
        Intent intent = new Intent();
        prepareIntent( intent );
        setResult( RESULT_OK, intent );
        finish();
    }

    @Override
    protected Dialog onCreateDialog( final int itemId ) {
        // The dialog's cancel action is null, so choosing it leaves the editor open.
        return itemId == 14 ? onAuthCancelled() : super.onCreateDialog( itemId );
    }

    private Dialog onAuthCancelled() {
        return ActivityUtils.createSaveDialog( this, getEditorModel().getMessage(), R.string.SAVE, R.string.DISCARD,
                R.string.CANCEL, saveAction, closeOkAction, null );
    }

    @Override
    public void onStateChanged( MarketRecord rowSource ) {
        refreshFromOrder();
    }

    public void refreshFromOrder() {
        // Views are touched, so the refresh is posted to the UI thread; runOnUiThread runs it at
        // once if already there.
        runOnUiThread( refreshOrderView );
    }

    @Override
    protected void resumeDelegate() {
        super.resumeDelegate();
        focusHandled = false;
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        super.onWindowFocusChanged( hasFocus );
        if( hasFocus && !focusHandled ) {
            focusHandled = true;
            getWheel().refreshWheels();
        }
    }

    @Override
    protected BaseSubscription getDefaultState() {
        // A reused window component is kept; otherwise a new lifecycle registers itself and
        // attaches this activity.
        if( hasMktData() ) {
            WheelEditorLifecycle lifecycle = getWindowComponent();
            this.lifecycle = lifecycle != null ? lifecycle : new WheelEditorLifecycle( this );
            return this.lifecycle;
        }
        return super.getDefaultState();
    }

    protected StringPair getEditorModel() {
        return getIntent().getParcelableExtra( "atws.activity.wheeleditor.intwheelcurvalue" );
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        boolean ret;
        // Back is consumed and routed through requestClose, so unsaved changes prompt first.
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            requestClose();
            ret = true;
        } else {
            ret = super.onKeyDown( keyCode, event );
        }
        return ret;
    }

    /**
     * Must create the wheel returned by getWheel; called once from setUpViews.
     */
    protected abstract void initWheel( ViewGroup wrapView );

    /**
     * Writes the edited value into the result intent.
     */
    protected abstract void prepareIntent( Intent intent );

    protected abstract WheelPanel<T> getWheel();

    /**
     * Decides whether closing asks to save.
     */
    protected abstract boolean isModified();

    @Override
    protected boolean hasNavMenu() {
        return true;
    }
}
