/*
 * Table activity that collects market-data availability messages in an ActionBatch and shows them
 * in one confirm dialog with id 6. The batch is saved in the state bundle under a fixed key and
 * restored when the activity is recreated. The first message opens the dialog, and later messages
 * only replace its text while it is open. setExpanded sends the whole batch with the given flag,
 * then resetDialog empties the batch, removes the dialog and notifies the subclass.
 */
package atws.activity.base;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import app.store.ListItem;

import atws.shared.activity.base.ActionBatch;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.MarketDataDialogHost;
import atws.ui.table.TableActivity;

/**
 * Contains common functionality for activities that
 * should show market data disclaimer messages.
 */
abstract public class MarketDataActivity<T extends BaseSubscription<?>> extends TableActivity<T> implements MarketDataDialogHost
{
    private ActionBatch availability;
    private AlertDialog dialog;

    @Override
    protected boolean usesCustomTheme()
    {
        return true;
    }

    @Override
    protected void onCreateContent( Bundle bundle )
    {
        availability = bundle != null
                ? (ActionBatch)bundle.getParcelable( "atws.form.quotes.mktDataAvailability" )
                : new ActionBatch();
        super.onCreateContent( bundle );
    }

    @Override
    protected void onSaveState( Bundle state ) 
    {
        state.putParcelable( "atws.form.quotes.mktDataAvailability", availability );
    }

    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog result;
        if( id == 6 )
        {
            dialog = ActionBatch.createConfirmDialog(this, this );
            result = dialog;
        } else
        {
            result = super.onCreateDialog( id );
        }
        return result;
    }

    public void showMarketDataMessage( String message, ListItem requester )
    {
        availability.add( message, requester );
        // dialog is null until onCreateDialog(6) runs and again after resetDialog, so a message
        // after a reset opens a new dialog.
        if( dialog == null )
        {
            showDialog( 6 );
        } else
        {
            dialog.setMessage( availability.getDescription() );
        }
    }

    @Override
    public void setExpanded( boolean isExpanded )
    {
        availability.sendAll( isExpanded );
        resetDialog();
    }

    @Override
    public void resetDialog()
    {
        availability.clear();
        dialog = null;
        // removeDialog drops the cached dialog, so the next showDialog(6) builds it again from the
        // fresh batch.
        removeDialog( 6 );
        onResetDialog();
    }

    @Override
    public String getAvailabilityMessage()
    {
        return availability.getDescription().toString();
    }

    protected abstract void onResetDialog();
}
