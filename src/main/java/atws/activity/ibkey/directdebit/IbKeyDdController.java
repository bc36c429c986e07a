/*
 * Drives the direct-debit screens. It asks for a PIN, loads accounts and their debit requests
 * through the DirectDebitManager model, shows them in a requests fragment, and lets the user open
 * configuration, a third-party help sheet, or an authorization screen for one request. PIN request
 * ids 7, 8 and 9 select loading all requests, reloading one request by id, and authorizing or
 * denying. Alert ids 16, 17 and 19 mark errors and 18 the authorize/deny result. The model reports
 * back through the DirectDebitListener methods, which update fragments in place or fall back to
 * reloading the whole list.
 */
package atws.activity.ibkey.directdebit;

import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.view.View;

import app.LogUtils;

import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.app.R;
import atws.ibkey.model.directdebit.Account;
import atws.ibkey.model.directdebit.AuthorizeDenyRequestAction;
import atws.ibkey.model.directdebit.DirectDebitManager;
import atws.ibkey.model.directdebit.DirectDebitRequest;
import atws.ibkey.model.directdebit.GetRequestByIdAction;
import atws.ibkey.model.directdebit.GetRequestsAction;
import atws.ibkey.model.directdebit.RequestType;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;
import app.login.SanitizedValue;
import com.connection.util.Mapper;

import java.util.concurrent.TimeUnit;

public class IbKeyDdController
        extends IbKeyFragmentController<DirectDebitManager>
        implements DirectDebitManager.DirectDebitListener, IbKeyDdAllRequestsFragment.IbKeyDdAllRequestsListener,
        IbKeyDdConfigFragment.IbKeyDdConfigListener, IbKeyDdAuthFragment.IbKeyDdAuthListener,
        IbKeyDdThirdpartyFragment.OnActionButtonClickListener
{

    // In case is missed
    private static final long UNKNOWN_TIMESTAMP = Long.MAX_VALUE;

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in the constructor.
     */
    private static final String TIMESTAMP_KEY = "IbKeyDdController.timeStamp";
    private static final String ACCOUNT_KEY = "IbKeyDdController.accounts";
    private static final String GET_REQUESTS_BACK_STACK_ID_KEY = "IbKeyDdController.getRequestsBackStackId";
    private static final String REQUEST_COUNT_KEY = "IbKeyDdController.requestCount";
    private static final String AUTH_REQUEST_ID_KEY = "IbKeyDdController.authorizingRequestId";
    private static final String AUTH_KEY = "IbKeyDdController.authorize";
    private static final String UPDATING_REQUEST_ID_KEY = "IbKeyDdController.updatingRequestId";

    /**
     * Accounts from the last successful list load. Each holds its DirectDebitRequest objects,
     * which findRequestById searches after a restore.
     */
    private Account[] accounts;

    /**
     * elapsedRealtime at the last onPause. onResume compares against it to finish the activity
     * after a pause longer than five seconds.
     */
    private long timeStamp;

    private static final int DEFAULT_REQUEST_COUNT = 5;
    /**
     * Number of requests asked from the server. Each successful list load adds
     * DEFAULT_REQUEST_COUNT, so the first load asks for 5, the next for 10, then 15.
     */
    private int requestCount = DEFAULT_REQUEST_COUNT;

    private static final int GET_REQUESTS_INIT = -1;
    /**
     * Back stack id recorded when the list PIN succeeds. While it is 0 or more, the next
     * successful list load pops back to it and resets it to -1.
     */
    private int backStackId = GET_REQUESTS_INIT;

    private IbKeyDdAllRequestsFragment requestsFragment;
    private IbKeyDdConfigFragment configFragment;
    private IbKeyDdAuthFragment authFragment;

    /**
     * Request being refreshed by id and drawn as selected (loading) in the list. Only one refresh
     * is tracked at a time; starting a second one while this is set clears it and reloads
     * everything instead.
     */
    private DirectDebitRequest updatingRequest;
    /**
     * Request shown on the authorization screen. The authorize flag records whether the pending
     * PIN is for authorize (true) or deny (false).
     */
    private DirectDebitRequest authorizingRequest;
    private boolean authorize;

    @Override
    protected String getValue()
    {
        return DirectDebitManager.directDebitTag;
    }

    @Override
    protected DirectDebitManager hasValue()
    {
        // Builds the model for this flow from the transaction id.
        return getStrings().createDirectDebitManager( getTransactionId() );
    }

    public IbKeyDdController( Bundle savedInstanceState, IbKeyBaseActivity activity, int titleId, int navigationId )
    {
        super( savedInstanceState, activity, titleId, IbKeyDdAllRequestsFragment.createArguments( navigationId ) );

        // A fresh start asks for PIN 7 to load the list. A restore rebuilds the fields from the
        // Bundle and rebinds data and listeners to any fragments the FragmentManager recreated.
        if( savedInstanceState == null )
        {
            // Long.MAX_VALUE makes the elapsed time in onResume negative, so a fresh start is
            // never treated as a long pause.
            timeStamp = UNKNOWN_TIMESTAMP;
            // first we should ask PIN to get DD requests
            requestPin( 7, false,
                    R.string.IBKEY_DIRECTDEBIT_TITLE,
                    R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE,
                    R.string.SUBMIT );
        } else
        {
            timeStamp = savedInstanceState.getLong( TIMESTAMP_KEY );

            // The Bundle hands back a Parcelable[], which cannot be cast to Account[], so a typed
            // array is made through the CREATOR and filled by copying.
            Parcelable[] parcelables = savedInstanceState.getParcelableArray( ACCOUNT_KEY );
            if( parcelables != null )
            {
                accounts = Account.CREATOR.newArray( parcelables.length );
                System.arraycopy( parcelables, 0, accounts, 0, parcelables.length );
            }

            backStackId = savedInstanceState.getInt( GET_REQUESTS_BACK_STACK_ID_KEY, backStackId );
            requestCount = savedInstanceState.getInt( REQUEST_COUNT_KEY, requestCount );
            // Long.MIN_VALUE is written when no request is pending, so only real ids are looked up
            // in the restored accounts. The lookup gives null if the id is no longer among them.
            long id = savedInstanceState.getLong( AUTH_REQUEST_ID_KEY );
            if( id != Long.MIN_VALUE )
            {
                authorizingRequest = findRequestById( id );
            }

            authorize = savedInstanceState.getBoolean( AUTH_KEY );

            long updatingId = savedInstanceState.getLong( UPDATING_REQUEST_ID_KEY );
            if( updatingId != Long.MIN_VALUE )
            {
                // When both saved ids match, the same object is reused, so authorizingRequest and
                // updatingRequest stay one instance as authorizeRequest set them.
                updatingRequest = updatingId == id
                        ? authorizingRequest
                        : findRequestById( updatingId );
            }

            // Fragments recreated by the system have lost their listeners and data, so each one
            // found by tag is rebound to this controller.
            FragmentManager manager = getFragmentManager();
            requestsFragment = ( IbKeyDdAllRequestsFragment ) manager.findFragmentByTag( "requests" );
            if( requestsFragment != null )
            {
                onNamePlateClick();
            }

            configFragment = ( IbKeyDdConfigFragment ) manager.findFragmentByTag( "configuration" );
            if( configFragment != null )
            {
                onReadOnlyClicked();
            }

            authFragment = ( IbKeyDdAuthFragment ) manager.findFragmentByTag( "authorization" );
            if( authFragment != null )
            {
                bindAuthRequest( authorizingRequest );
            }
            
            IbKeyDdThirdpartyFragment thirdpartyFragment = ( IbKeyDdThirdpartyFragment ) manager.findFragmentByTag( "thirdparty" );
            if( thirdpartyFragment != null )
            {
                thirdpartyFragment.setListener( this );
            }
        }
    }

    @Override
    protected void attachService()
    {
        getModel().setListener( this );
    }

    @Override
    protected void detachService()
    {
        getModel().setListener( null );
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Example: paused at 100000 ms and resumed at 106000 ms gives 6000 > 5000, so the activity
        // finishes; a resume at 104000 ms gives 4000 and it stays.
        if( SystemClock.elapsedRealtime() - timeStamp > TimeUnit.SECONDS.toMillis( 5 ) )
        {
            getActivity().finish();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        timeStamp = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        outState.putLong( TIMESTAMP_KEY, timeStamp );
        outState.putParcelableArray( ACCOUNT_KEY, accounts );
        outState.putInt( GET_REQUESTS_BACK_STACK_ID_KEY, backStackId );
        outState.putInt( REQUEST_COUNT_KEY, requestCount );
        // Only ids are saved; the request objects are found again in the restored accounts.
        outState.putLong( AUTH_REQUEST_ID_KEY, authorizingRequest != null ? authorizingRequest.getRequestId() : Long.MIN_VALUE );
        outState.putBoolean( AUTH_KEY, authorize );
        outState.putLong( UPDATING_REQUEST_ID_KEY, updatingRequest != null ? updatingRequest.getRequestId() : Long.MIN_VALUE );
    }

    @Override
    public BackPressResult handleBackPressed()
    {
        // The base class gets the first chance. Only presses it leaves unhandled are decided here,
        // by visible screen and then by alert id; alert ids not listed stay unhandled.
        BackPressResult result = super.handleBackPressed();
        if( !result.handled )
        {
            if( authFragment != null && authFragment.isVisible() )
            {
                // leaving the authorization screen drops the pending authorization
                authorizingRequest = null;
                result = BackPressResult.HANDLED_AND_BACK;
            } else
            {
                switch( getAlertResult() )
                {
                    // error alerts: 16 requests, 17 request by id, 19 authorize/deny
                    case 16:
                    case 17:
                    case 19:
                        getActivity().finish();
                        result = BackPressResult.HANDLED_AND_NOTBACK;
                        break;
                    // authorize/deny result alert
                    case 18:
                        // After the result alert, the authorization screen is popped and the
                        // request is refreshed by id so the list shows its new state. A full
                        // reload is used instead when another refresh is pending or the request is
                        // no longer in the list.
                        long authId = authorizingRequest.getRequestId();
                        authorizingRequest = null;

                        getFragmentManager().popBackStack( "authDeny", FragmentManager.POP_BACK_STACK_INCLUSIVE );
                        result = BackPressResult.HANDLED_AND_NOTBACK;

                        if( updatingRequest != null )
                        {
                            log.logMessage( "Request should be updated, but there is previous uncompleted update. Request all from server." );
                            updatingRequest = null;
                        } else
                        {
                            int index = requestsFragment.findRequestPosition( authId );
                            if( index >= 0 )
                            {
                                // mark the request as loading
                                updatingRequest = ( DirectDebitRequest ) requestsFragment.getDataItem( index );
                                updatingRequest.setSelected( true );
                                requestsFragment.updateItem( index );
                                getModel().requestDirectDebitById( authId, null );
                                // Leaves the switch here, skipping the full reload below.
                                break;
                            } else
                            {
                                log.logRecord( "Authorized DD request(id = " + authId + ") is not found in requests list. Request all from server." );
                            }
                        }
                        showProgress();
                        getModel().requestDirectDebits( requestCount, null );
                        break;
                    // sign up alert
                    case 20:
                        result = BackPressResult.HANDLED_AND_BACK;
                        break;
                }
            }
        }
        return result;
    }

    @Override
    protected void onPinSucceeded( int pinRequestId, int currentStartId, String pin )
    {
        switch( pinRequestId )
        {
            // get requests
            case 7:
                // showProgress returning false means a progress screen is already up, so a
                // repeated PIN result is dropped.
                if( !showProgress() )
                {
                    log.logMessage( "IbKeyDdController.onRequestPinResult() for Get Requests ignored - progressFragment exist. fast clicks?" );
                    return;
                }
                // Kept so that onRequestsResult can pop the PIN screens off the back stack once
                // the list arrives.
                backStackId = currentStartId;

                // Registers this controller as the model's listener before the call, so the result
                // callback reaches it.
                onStartMigrateClicked();
                getModel().requestDirectDebits( requestCount,
                        new SanitizedValue( pin ) );
                break;
            // get request by id
            case 8:
                // A negative start id means there is no back stack entry to pop.
                if( currentStartId >= 0 )
                {
                    getFragmentManager().popBackStack( currentStartId, FragmentManager.POP_BACK_STACK_INCLUSIVE );
                }
                onStartMigrateClicked();
                // Uses the request whose refresh failed for lack of a session. PIN 8 is asked only
                // in onRequestByIdResult, which leaves updatingRequest set in that case.
                getModel().requestDirectDebitById( updatingRequest.getRequestId(),
                        new SanitizedValue( pin ) );
                break;
            // authorize or deny
            case 9:
                if( !showProgress() )
                {
                    log.logMessage( "IbKeyBaseCardController.onRequestPinResult() for Disable Card ignored - progressFragment exist. fast clicks?" );
                    return;
                }
                onStartMigrateClicked();
                // authorize and authorizingRequest were set by onAuthorizeClicked or onDenyClicked
                // and by authorizeRequest before the PIN was asked.
                getModel().authorizeDenyRequest( authorize, authorizingRequest, new SanitizedValue( pin ) );
                break;
            default:
                log.logRecord( "Unexpected PIN request id = " + pinRequestId + " arrived." );
        }
    }

    @Override
    protected boolean handlePinBack( int pinRequestId )
    {
        // true means the back press was consumed here.
        boolean res = true;
        switch( pinRequestId )
        {
            case 8:
                // Cancelling the PIN for a refresh also leaves the authorization screen if one is
                // open, then clears the loading mark on the list row.
                if( authorizingRequest != null )
                {
                    authorizingRequest = null;
                    getFragmentManager().popBackStack( "authDeny", FragmentManager.POP_BACK_STACK_INCLUSIVE );
                }
                // drop progress interface
                if( updatingRequest != null )
                {
                    int index = requestsFragment.findRequestPosition( updatingRequest.getRequestId() );
                    if( index < 0 )
                    {
                        log.logRecord( "Get PIN is cancelled for GetRequestById, but updating Request (id=" + updatingRequest.getRequestId() +
                                " is not found in the Request list. This is strange." );
                    } else
                    {
                        updatingRequest.setSelected( false );
                        requestsFragment.updateItem( index );
                        updatingRequest = null;
                    }
                } else
                {
                    log.logRecord( "Get PIN is cancelled for GetRequestById, but requestToUpdate is null. This is a contradicting state and should not happen." );
                }
                break;
            case 9:
            case 7:
                // PINs for the list and for authorize/deny get the base class behaviour.
                res = super.handlePinBack( pinRequestId );
                break;
            default:
                log.logRecord( "Unexpected PIN request id = " + pinRequestId + " arrived in Direct Debit onRequestPinCancelled(...)." );
                res = super.handlePinBack( pinRequestId );
        }
        return res;
    }

    /**
     * Passes the model to map with a Mapper that registers this controller as its listener, and
     * stores what map returns with setModel.
     */
    private void onStartMigrateClicked()
    {
        // register this controller as listener of the model
        setModel( map( getModel(), new Mapper<DirectDebitManager, Boolean>()
        {
            @Override
            public Boolean apply( DirectDebitManager input )
            {
                input.setListener( IbKeyDdController.this );
                return true;
            }
        } ) );
    }

    /**
     * Linear search over every request of every account. Returns null when no accounts are loaded
     * or no id matches.
     */
    private DirectDebitRequest findRequestById( long authId )
    {
        if( accounts != null )
        {
            for( Account a : accounts )
            {
                for( DirectDebitRequest dr : a.getRequests() )
                {
                    if( authId == dr.getRequestId() )
                    {
                        return dr;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Gives the requests fragment the activity extras as arguments, the loaded accounts if any,
     * and this controller as listener.
     */
    private void onNamePlateClick()
    {
        requestsFragment.setArguments( getExtras() );
        if( accounts != null )
        {
            requestsFragment.setAccounts( accounts );
        }
        requestsFragment.setListener( this );
    }

    private void onReadOnlyClicked()
    {
        configFragment.setListener( this );
        if( accounts != null )
        {
            configFragment.setAccounts( accounts );
        }
    }

    private void bindAuthRequest( DirectDebitRequest request )
    {
        authFragment.setAuthorization( request );
        authFragment.setListener( this );
    }

    private void showRequestsFragment()
    {
        // The fragment is created and bound only once; later calls reuse it and just replace it
        // into view, without a back stack entry.
        if( requestsFragment == null )
        {
            requestsFragment = new IbKeyDdAllRequestsFragment();
            onNamePlateClick();
        }

        replaceFragmentWithoutBackStack( requestsFragment, "requests" );
    }

    private void showConfigFragment()
    {
        if( configFragment == null )
        {
            configFragment = new IbKeyDdConfigFragment();
        }
        // Rebinding runs on every call, so the configuration screen gets the accounts loaded most
        // recently.
        onReadOnlyClicked();

        replaceFragment( configFragment, "configuration", true );
    }

    private void authorizeRequest( DirectDebitRequest request )
    {
        // Same rule as after the result alert: only one refresh is tracked, so a pending one sends
        // the flow to a full reload.
        if( updatingRequest != null )
        {
            log.logMessage( "Request should be updated, but there is previous uncompleted update. Request all from server." );
            updatingRequest = null;
        } else
        {
            int index = requestsFragment.findRequestPosition( request.getRequestId() );
            if( index >= 0 )
            {
                authorizingRequest = request;
                // One object serves as both the request being authorized and the one being
                // refreshed. onRequestByIdResult merges the server copy into it.
                updatingRequest = authorizingRequest;
                updatingRequest.setSelected( true );
                requestsFragment.updateItem( index );

                // show the details of the request to authorize
                authFragment = IbKeyDdAuthFragment.newInstance( authorizingRequest.getListener().getAccountDisplayName() );
                bindAuthRequest( authorizingRequest );
                // back handling and PIN cancel pop the authDeny back stack name to leave this
                // screen.
                replaceFragment( authFragment, "authorization", true, "authDeny" );
                // Passes no PIN. If the session has expired, onRequestByIdResult asks for PIN 8
                // and retries the same id.
                getModel().requestDirectDebitById( updatingRequest.getRequestId(), null );
                return;
            } else
            {
                log.logRecord( "Authorized DD request(id = " + request.getRequestId() + ") is not found in requests list. Request all from server." );
            }
        }
        showProgress();
        getModel().requestDirectDebits( requestCount, null );
    }

    private void openAccountManagement()
    {
        // Finishes the flow, then opens the value returned by getAccountDisplayName as a URL.
        getActivity().finish();
        ViewUtils.openUrl( getModel().getAccountDisplayName() );
    }

    private void showThirdpartyFragment()
    {
        IbKeyDdThirdpartyFragment fragment = new IbKeyDdThirdpartyFragment();
        fragment.setListener( this );
        // The tag thirdparty lets the constructor find the sheet after a restore and rebind its
        // listener.
        fragment.show( getFragmentManager(), "thirdparty" );
    }

    @Override
    public void onAlertButtonClicked( int resultId )
    {
        // Sign-up opens account management. Error and result alerts go through the activity's back
        // press, so handleBackPressed applies its handling for each alert id.
        switch( resultId )
        {
            // sign up alert
            case 20:
                openAccountManagement();
                break;
            case 19:
            case 18:
            case 16:
            case 17:
                getActivity().onBackPressed();
                break;
            default:
                super.onAlertButtonClicked( resultId );
        }
    }

    // ----------------- implementation of IbKeyDdAllRequestsListener -----------------------------------------------
    @Override
    public void onItemClicked( RequestType item, View view )
    {
        // Item types other than 5, 2 and 4 are ignored.
        switch( item.getType() )
        {
            // load more
            case 5:
                if( !showProgress() )
                {
                    log.logMessage( "IbKeyDdController.onItemClicked(LOAD_MORE) - progressFragment exist. fast clicks?" );
                    return;
                }
                getModel().requestDirectDebits( requestCount, null );
                break;
            // request to authorize
            case 2:
                authorizeRequest( ( DirectDebitRequest ) item );
                break;
            // configuration
            case 4:
                showConfigFragment();
                break;
        }
    }

    // ----------------- implementation of IbKeyDdConfigListener ----------------------------------------------------
    @Override
    public void onConfigureClicked()
    {
        showConfigFragment();
    }
    

    @Override
    public void onAccountClicked( Account account, View view )
    {
        String title = ResourceLookup.getString( R.string.IBKEY_DIRECTDEBIT_SIGNUP_TITLE );
        String message = ResourceLookup.getString( R.string.IBKEY_DIRECTDEBIT_SIGNUP_CONTENT );

        // Alert 20's button opens account management in onAlertButtonClicked, while back returns
        // HANDLED_AND_BACK for it.
        showAlert( 20, true, title, message, IbKeyAlertFragment.getSignupIcon(), R.string.SIGN_UP, 0 );
    }

    @Override
    public void onHelpClicked()
    {
        showThirdpartyFragment();
    }

    // ----------------- implementation of IbKeyDdAuthListener ------------------------------------------------------
    @Override
    public void onAuthorizeClicked( long requestId )
    {
        // simply indicate we want an authorization
        authorize = true;
        // PIN 9 leads to onPinSucceeded, which sends this flag with authorizingRequest.
        requestPin( 9, true, 0, R.string.IBKEY_DIRECTDEBIT_AUTH_PIN_TITLE, R.string.IBKEY_DEBITCARD_AUTHORIZE, true, null );
    }

    @Override
    public void onDenyClicked( long requestId )
    {
        // simply indicate we want a deny
        authorize = false;
        requestPin( 9, true, 0, R.string.IBKEY_DIRECTDEBIT_AUTH_PIN_TITLE, R.string.DENY, true, null );
    }

    @Override
    public void onActionButtonClicked( IbKeyDdThirdpartyFragment fragment )
    {
        LogUtils.logRecord( "onActionButtonClicked() at IbkeyDdThirdpartyFragment. Opening Account Management." );
        fragment.dismiss();
        openAccountManagement();
    }

    // ------- implementation of DirectDebitManager.DirectDebitListener ----------------------------

    @Override
    public void onRequestsResult( GetRequestsAction.GetRequestsResult result )
    {
        if( result != null )
        {
            // Progress is dismissed for both success and error before branching.
            dismissProgress();
            if( result.hasValue() )
            {
                // An expired session is retried by asking for PIN 7 again. Other errors show alert
                // 16, whose button or back finishes the activity.
                if( result.hasNoExistingSession() )
                {
                    log.logMessage( "Invalid session during requesting transactions. Retrying with new session." );
                    requestPin( 7, true, R.string.IBKEY_DIRECTDEBIT_TITLE, R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null );
                } else
                {
                    handleError( result.getValue(), 16, false );
                }
            } else
            {
                accounts = result.getAccounts();
                // When the list was loaded after a PIN, the PIN screens are popped first. In both
                // branches the list screen is then created and shown, or fed the new accounts.
                if( backStackId >= 0 )
                {
                    getFragmentManager().popBackStack( backStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE );
                    backStackId = GET_REQUESTS_INIT;

                    if( requestsFragment == null )
                    {
                        showRequestsFragment();
                    } else
                    {
                        requestsFragment.setAccounts( accounts );
                    }
                } else if( requestsFragment == null )
                {
                    showRequestsFragment();
                } else
                {
                    requestsFragment.setAccounts( accounts );
                }
                // Only successful loads grow the count, so the next load more asks for five more.
                requestCount += DEFAULT_REQUEST_COUNT;
            }
        }
    }

    @Override
    public void onRequestByIdResult( GetRequestByIdAction.GetRequestByIdResult result )
    {
        if( result != null )
        {
            if( result.hasValue() )
            {
                // updatingRequest is kept on an expired session so that PIN 8 can retry the same
                // id.
                if( result.hasNoExistingSession() )
                {
                    log.logMessage( "Invalid session during requesting transaction for id. Retrying with new session." );
                    requestPinWithoutTitle( 8, true, R.string.IBKEY_DIRECTDEBIT_REQUEST_BYID_PIN_TITLE, R.string.SUBMIT, true, null );
                } else
                {
                    // Ends the pending refresh before showing alert 17, whose button or back
                    // finishes the activity.
                    updatingRequest = null;
                    handleError( result.getValue(), 17, false );
                }
            } else
            {
                // Clearing updatingRequest ends the pending refresh, so the next refresh or
                // authorization can start without a full reload.
                updatingRequest = null;
                int index = requestsFragment.findRequestPosition( result.getRequest().requestId );
                if( index < 0 )
                {
                    log.logRecord( "DD Request(id = " + result.getRequest().requestId +
                            ") arrived, but we don't have it in our list. It is dropped and requesting all from server." );

                    // A request the list doesn't hold means the list is out of date, so all
                    // requests are loaded again.
                    showProgress();
                    getModel().requestDirectDebits( requestCount, null );
                } else
                {
                    DirectDebitRequest item = ( DirectDebitRequest ) requestsFragment.getDataItem( index );
                    // The server copy is merged into the list's own object, so authorizingRequest
                    // sees the change too when it is that same object.
                    item.updateRequest( result.getRequest() );
                    requestsFragment.updateItem( index );

                    // refresh the authorization screen if it shows this request
                    if( authorizingRequest != null && authorizingRequest.getRequestId() == item.getRequestId() )
                    {
                        authFragment.setAuthorization( item );
                    }
                }
            }
        }
    }

    @Override
    public void onAuthorizeDenyResult( AuthorizeDenyRequestAction.AuthorizeDenyResult result )
    {
        if( result != null )
        {
            dismissProgress();
            if( result.hasValue() )
            {
                // Errors show alert 19, whose button or back finishes the activity.
                handleError( result.getValue(), 19, false );
            } else
            {
                int strId;
                // plural texts are used when the request has children
                boolean p = authorizingRequest.getChildren().length > 0;
                // All three outcomes use alert 18, whose dismissal refreshes the request.
                // Authorize with isAuthorized true shows the review-pending texts, authorize with
                // false the authorized texts, and deny the denied texts.
                if( authorize )
                {
                    if( result.isAuthorized() )
                    {
                        strId = p ? R.string.IBKEY_DIRECTDEBIT_AUTH_CSRREVIEW_MESSAGE_P : R.string.IBKEY_DIRECTDEBIT_AUTH_CSRREVIEW_MESSAGE_S;
                        showAlert( 18, true,
                                0,
                                false,
                                ResourceLookup.getString( R.string.IBKEY_DIRECTDEBIT_AUTH_CSRREVIEW_TITLE ),
                                ResourceLookup.getString( strId ),
                                null,
                                IbKeyAlertFragment.getPendingIcon(),
                                R.attr.colorAccent,
                                R.string.DONE, 0 );
                    } else
                    {
                        strId = p ? R.string.IBKEY_DIRECTDEBIT_AUTH_AUTHORIZED_MESSAGE_P :
                                R.string.IBKEY_DIRECTDEBIT_AUTH_AUTHORIZED_MESSAGE_S;
                        showAlert( 18, true,
                                ResourceLookup.getString( p ? R.string.IBKEY_DIRECTDEBIT_AUTH_AUTHORIZED_TITLE_P :
                                        R.string.IBKEY_DIRECTDEBIT_AUTH_AUTHORIZED_TITLE_S ),
                                ResourceLookup.getString( strId ),
                                IbKeyAlertFragment.getSuccessIcon(),
                                R.string.DONE, 0 );
                    }
                } else
                {
                    showAlert( 18, true,
                            0,
                            false,
                            ResourceLookup.getString( R.string.IBKEY_DIRECTDEBIT_AUTH_DENIED_TITLE ),
                            ResourceLookup.getString( R.string.IBKEY_DIRECTDEBIT_AUTH_DENIED_MESSAGE ),
                            null,
                            IbKeyAlertFragment.getDeniedIcon(),
                            R.attr.icon_tint,
                            R.string.DONE, 0 );
                }
            }
        }
    }
}
