/*
 * Handles migration broadcasts by reading the string extra "action" and forwarding results to
 * IbKeyMigration's static callbacks. A migration-check result always reaches onMigrateResponse,
 * with false whenever an error string is present. Returned data goes to onMigrateResponseData, and
 * a data failure calls the same method with two nulls so it learns of the failure too. Completion
 * acknowledgements and unknown actions are only logged.
 */
package atws.ibkey.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.LogUtils;
import app.ThrottledLogger;

import atws.shared.app.ClientEnvironment;
import atws.shared.persistent.AppPreferences;

import java.util.ArrayList;
import java.util.Set;

/**
 *  Receiver of IB Key migration broadcasts.
 */
public class IbKeyMigrateReceiver extends BroadcastReceiver
{
    /**
     * Throttled logger shared by all instances of this receiver.
     */
    private static final ThrottledLogger LOG = new ThrottledLogger("MiRe");

    @Override
    public void onReceive(Context context, Intent intent) {
        if( !ClientEnvironment.isReady() && AppPreferences.instance.isDebug() && AppPreferences.instance.isExtendedLog() ) {
        }
        final Bundle extras = intent.getExtras();
        // Without extras there is no action to read, so the method returns without calling
        // IbKeyMigration at all.
        if( extras == null ) {
            LOG.logSevere("IbKeyMigrateReceiver.onReceive() no extras, intent=" + intent);
            return;
        }
        final Set<String> keySet = extras.keySet();
        LOG.logInfo("IbKeyMigrateReceiver.onReceive() intent=" + intent, true);
        LOG.logInfo("  keySet=" + new ArrayList<>(keySet), true);

        final String action = extras.getString("action");
        LOG.logInfo(" action=" + action, true);
        if( LogUtils.equalsIgnoreEmpty(action, "MIGRATION_CHECK_RESULT") ) {
            final String error = extras.getString("error");
            // Stays false when an error is reported, so onMigrateResponse below still runs, with
            // false.
            boolean migrationPossible = false;
            if( LogUtils.isEmpty(error )) {
                migrationPossible = extras.getBoolean("migrationPossible");
                final boolean reencryptionNecessary = extras.getBoolean("reencryptionNecessary");
                // Re-encryption and protocol values are read only for logging and are not passed
                // on.
                final int ibKeyMigrationProtocol = extras.getInt("ibKeyMigrationProtocol");
                LOG.logInfo( " migrationPossible=" + migrationPossible + " reencryptionNecessary=" + reencryptionNecessary + " ibKeyMigrationProtocol=" + ibKeyMigrationProtocol, true );
            } else {
                LOG.logSevere("  error=" + error);
            }
            IbKeyMigration.onMigrateResponse(migrationPossible);
        } else if(  LogUtils.equalsIgnoreEmpty(action, "YES_HERE_IS_DATA") ) {
            final String uuid = extras.getString("uuid");
            final String encryptedData = extras.getString("encryptedData");
            // Note the argument order: data first, then uuid.
            IbKeyMigration.onMigrateResponseData(encryptedData, uuid);
        } else if(  LogUtils.equalsIgnoreEmpty(action, "FAILED_TO_GET_DATA") ) {
            final String error = extras.getString("error");
            LOG.logSevere("  error=" + error);
            IbKeyMigration.onMigrateResponseData(null, null);
        } else if(  LogUtils.equalsIgnoreEmpty(action, "IMPORT_COMPLETED_ACK") ) {
            LOG.logInfo("  IMPORT_COMPLETED_ACK_ACTION", true);
        } else {
            LOG.logSevere("unexpected action value: " + action);
        }
    }
}
