/*
 * Drives the partitioned portfolio screen on top of the base portfolio fragment, and checks the
 * trading setting that enables partitioning before every start and subscription. When that setting
 * is off, subscribe and preBind skip the base behaviour and send the host activity back to the
 * regular portfolio. Bind and start both go through preBind. Pause runs the base pause and then
 * asks the model to rebuild its sections. The row subscription adds the partition field to the
 * columns it requests.
 */
package atws.activity.partitions;

import android.app.Activity;

import app.LogUtils;
import app.session.ServerRecord;
import atws.activity.portfolio.BasePortfolioFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.KeyedSubscriber;
import contract.ComboContract;
import marketdata.ColumnIds;
import marketdata.Flags;
import pricing.TradingControl;

public class PartitionedPortfolioController extends BasePortfolioFragment<PartitionedPortfolioActivity, PartitionedPortfolioModel> {

    public PartitionedPortfolioController( PartitionedPortfolioModel tableModel, BaseSubscription.SubscriptionKey subscriptionKey ) {
        super( tableModel, subscriptionKey );
    }

    @Override
    protected String getLogTag() {
        return "Partitioned Portfolio";
    }

    @Override
    protected KeyedSubscriber<PartitionedPortfolioActivity, ComboContract, ServerRecord> newStateHolder() {
        // The extended column set is built once per subscriber, on the first request, and then
        // cached, so the partition field is added only once.
        return new ExpandedRowSubscription<PartitionedPortfolioActivity>( this ) {
            private Flags columns = null;

            @Override
            protected Flags getColumns() {
                if( columns == null ) {
                    columns = new Flags( super.getColumns() );
                    columns.add( ColumnIds.PARTITION_FIELD );
                }
                return columns;
            }
        };
    }

    protected void onPortfolioCreate( Activity act ) {
        getModel().refreshSections();
    }

    @Override
    protected void onPortfolioBind( Activity act ) {
        // Binding starts the screen the same way an activity start does, so the setting check
        // applies here too.
        preBind( (PartitionedPortfolioActivity) act );
    }

    @Override
    protected void onStartActivity( final PartitionedPortfolioActivity activity ) {
        preBind( activity );
    }

    @Override
    protected void onPauseActivity( PartitionedPortfolioActivity activity ) {
        onPortfolioSetup( activity );
    }

    protected void onPortfolioSetup( final PartitionedPortfolioActivity activity ) {
        // The base pause runs first, and only then are the sections rebuilt from the model.
        super.onPauseActivity( activity );
        getModel().refreshSections();
    }

    @Override
    protected void subscribe() {
        if( TradingControl.getInstance().getSettings().isPartitionPortfolio() ) {
            super.subscribe();
        } else {
            LogUtils.logFailure( "subscribe() PartitionPortfolio becomes NOT allowed - restarting with old Portfolio" );
            // With no host the screen is in the background and nothing can be restarted, so only a
            // failure is logged.
            final PartitionedPortfolioActivity partitionedPortfolioActivity = getHost();
            if( partitionedPortfolioActivity != null ) {
                partitionedPortfolioActivity.returnToPortfolio();
            } else {
                LogUtils.logFailure( "we are in background - can not restart with old Portfolio" );
            }
        }
    }

    protected void preBind( final PartitionedPortfolioActivity activity ) {
        if( TradingControl.getInstance().getSettings().isPartitionPortfolio() ) {
            // This calls the base start, not this class's override, because the override calls
            // preBind and would loop back here.
            super.onStartActivity( activity );
        } else {
            LogUtils.logFailure( "preBind() PartitionPortfolio becomes NOT allowed - restarting with old Portfolio" );
            activity.returnToPortfolio();
        }
    }
}
