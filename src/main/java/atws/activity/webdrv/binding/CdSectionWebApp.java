/*
 * Feeds one server section into one web-driven panel. bind2 receives the activity and, when it is
 * a SectionFactory, asks it to build the section for this subscription's request callback; that
 * section becomes the consumer. unbind2 drops the factory and consumer and marks a pending bind,
 * so the next bind2 turns the subscription back on. The outgoing payload carries a single request
 * field, and each incoming action is reduced to the string form of its "P" object.
 */
package atws.activity.webdrv.binding;

import android.app.Activity;

import app.JsonHelper;
import app.LogUtils;
import app.net2.DownloadField;
import app.net2.DownloadPayload;
import atws.activity.performance.PerformanceDetailsWebWrapper;
import atws.activity.webdrv.WebDrivenConsumer;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.activity.webdrv.wrapper.WebViewWrapperProvider;
import atws.shared.activity.base.BaseSubscription;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import webapp.WebAppScreen;

/**
 * Signle GUI component which is driven by single server section.
 */
public abstract class CdSectionWebApp extends WebDrivenSubscription {

    /**
     * Set only by unbind2 and cleared by bind2, so setSubscribed(true) runs only on a rebind after
     * an unbind, never on the first bind.
     */
    private boolean pendingBind;

    private String text;
    private SectionFactory sectionFactory;

    /**
     * Returns whatever setText last stored; null until setText is called.
     */
    protected String getPriceLadder() {
        return text;
    }

    public void setText( String text ) {
        this.text = text;
    }

    public CdSectionWebApp() {
        super( BaseSubscription.SubscriptionKey.DEFAULT_KEY, ReloadPolicy.ALWAYS );
    }

    @Override
    protected void unbind2( Activity activity ) {
        setSubscribed(false);
        pendingBind = true;

        sectionFactory = null;

        setConsumer( null );
    }

    /**
     * Screens that host the web app as a section of their own (contract details) hand out its
     * panel, which becomes the consumer of this subscription.
     */
    protected void bindPanel( Activity activity, WebAppScreen.ScreenType type ) {
        if( activity instanceof WebViewWrapperProvider ) {
            PerformanceDetailsWebWrapper panel = ( ( WebViewWrapperProvider ) activity ).getWebViewWrapper( type );
            if( panel != null ) {
                panel.setPresenter( this );
                setConsumer( panel );
            }
        }
    }

    @Override
    protected void bind2( Activity activity ) {
        // Restores the subscription that unbind2 switched off, before the new consumer is
        // attached.
        if( pendingBind ) {
            setSubscribed( true );
            pendingBind = false;
        }

        if( activity instanceof SectionFactory ) {
            sectionFactory = ( SectionFactory ) activity;
            // A null section from the factory is handled in bindGuiComponent by clearing the
            // consumer.
            bindGuiComponent( sectionFactory.createSection( getRequestCallback() ) );
        } else {
            // The consumer is left unchanged in this branch.
            LogUtils.logFailure( String.format( getClass().getSimpleName() + ".preBind(...): activity type %s isn't ready for CdSectionWebApp", activity ) );
        }
    }

    private void bindGuiComponent( PerformanceDetailsWebWrapper component ) {
        if( component != null ) {
            component.setPresenter( this );
            // The cast assumes every section the factory returns also implements WebDrivenConsumer;
            // otherwise it throws ClassCastException.
            setConsumer( ( WebDrivenConsumer ) component );
        } else {
            setConsumer( null );

            // this might happen when GUI component is disabled by user settings. 
            LogUtils.logMessage( getClass().getSimpleName() + ".bindGuiComponent(...): nothing to bind - GUI section could be disabled by user. " );
        }
    }

    @Override
    protected DownloadPayload getSubscriptionInfo() {
        List<DownloadField> fields = new ArrayList<DownloadField>();

        // createRequest() builds the only field, and it is sent under message id "1".
        fields.add( createRequest() );

        return new DownloadPayload( "1", fields, null );
    }

    @Override
    public void downloadFiles( JSONArray downLoadFileArray, WebDrivenConsumer consumer ) {
        // Nothing to do here.
    }

    /**
     * Outgoing messages are dropped here.
     */
    @Override
    protected void sendMessage( JSONObject object ) {
    }

    @Override
    protected String processAction( JSONObject object ) {
        // Stays null when "P" is missing or empty, or when parsing throws; e.g.
        // {"T":"a","P":{"x":1}} yields {"x":1}, while {"P":{}} yields null.
        String processed = null;

        try {
            JSONObject payload = JsonHelper.getObjectOrNull( object, "P" ); //$NON-NLS-1$

            // The type is read only for the log line, so it is skipped unless recording.
            if( LogUtils.isRecording() ) {
                String type = JsonHelper.getStringOrNull( object, "T" );
                LogUtils.logMessage( String.format( "%s.preProcessReceivedData(...): type=%s (data=%s)", getClass().getSimpleName(), type, object ) );
            }

            if( payload != null && payload.length() > 0 ) {
                processed = payload.toString();
            }
        } catch( JSONException e ) {
            LogUtils.logValue( e.getMessage(), true );
        }

        return processed;
    }
}
