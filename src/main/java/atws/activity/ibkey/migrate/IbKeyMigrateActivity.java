/*
 * Starts and hosts the migration flow, passing the chosen Fallback to IbKeyMigrateController
 * through an intent extra bundle. createIntent packs that bundle with
 * IbKeyMigrateController.createArguments, and createFragmentController reads it back under the
 * same key. A debug-only path can jump straight to the success alert on first creation.
 */
package atws.activity.ibkey.migrate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.shared.persistent.AppPreferences;

/**
 * Hosts the ibKey migration flow.
 */
public class IbKeyMigrateActivity extends IbKeyBaseActivity {

  public static Intent createIntent(Context context, IbKeyMigrateController.Fallback fallback) {
    Intent intent = new Intent(context, IbKeyMigrateActivity.class);
    // This key must match the one read in createFragmentController.
    intent.putExtra("atws.activity.ibkey.migrate.Arguments", IbKeyMigrateController.createArguments(fallback));
    return intent;
  }

  public static void start(Context context, IbKeyMigrateController.Fallback fallback) {
    context.startActivity(createIntent(context, fallback));
  }

  @Override
  protected	IbKeyFragmentController	createFragmentController(Bundle	savedInstanceState,	IbKeyBaseActivity	activity,	final int	controllerContainerId) {
    // getBundleExtra returns null when the activity was started without createIntent, and the
    // controller then receives null arguments.
    final	Bundle	extras = getIntent().getBundleExtra("atws.activity.ibkey.migrate.Arguments");
    return new IbKeyMigrateController(savedInstanceState, activity, controllerContainerId, extras);
  }

  @Override protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // The null savedInstanceState check limits the simulation to first creation, so recreation
    // does not repeat it. Only the presence of the simSuccess extra matters, not its value.
    if (savedInstanceState == null && AppPreferences.INSTANCE.isDebug() && AppPreferences.INSTANCE.isDebugKeys() && getIntent().hasExtra("atws.activity.ibkey.migrate.simSuccess")) {
      LOG.warning("Simulating Succeed Migrate");
      onMigrateSuccess();
    }
  }

  /**
   * The cast holds because createFragmentController always returns an IbKeyMigrateController.
   */
  public void onMigrateSuccess() {
    ((IbKeyMigrateController)getController()).onMigrateSucceeded();
  }
}
