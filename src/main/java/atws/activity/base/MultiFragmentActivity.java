/*
 * Hosts a single root fragment in R.id.fragment_container and, on creation, restores the last
 * active root fragment saved in the user's persistent settings, falling back to TestFragment. In
 * single fragment mode it instead removes its fragments, launches the navigation menu's initial
 * activity and finishes. Dialog requests by id go to the added fragments that implement
 * DialogFragmentHost. refresh drops tracked dialogs, pops the back stack and refreshes the views,
 * and extra log records are written only while a login is pending.
 */
package atws.activity.base;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import app.LogUtils;

import atws.activity.debug.TestFragment;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.R;
import atws.activity.base.LegacyViewCallbacks;
import atws.shared.activity.base.Marker;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.ViewUtils;

import pricing.TradingControl;

import java.util.List;
import java.util.Vector;

/** <pre>
 * Multi-fragment implementation.
 * 
 * Hosts a root fragment in the fragment container and restores the last active root fragment on creation.
 * In single fragment mode it switches to the navigation menu activity instead.
 *  </pre>
 */
public class MultiFragmentActivity extends BaseFragmentActivity implements LegacyViewCallbacks, Marker {

   /**
    * Used when there are no persistent settings or no last active fragment was stored.
    */
   private static final Class<TestFragment> defaultFragment = TestFragment.class;

   /**
    * Holds the dialog ids that clearDialogs removes with removeDialog during refresh.
    */
   private Vector<Integer> dialogIds = new Vector<Integer>();

   @Override
   protected void applyTheme(Bundle savedState) {
      setTheme(R.style.MultiFragmentTheme);
   }

   @Override
   protected void onCreateContent(Bundle savedInstanceState) {
      super.onCreateContent(savedInstanceState);

      // Calling finish right after launching the initial activity means this multi-fragment host
      // does not stay on the stack in single fragment mode.
      if (FragmentMode.isSingleFragmentMode()) {
         LogUtils.logValue("cfg change -> switch to single fragment mode", true);
         removeFragments();
         NavMenuBlankActivity.launchInitialActivity(this);
         finish();
      } else {
         // The layout must be set before startRootFragment, which looks up and fills
         // R.id.fragment_container.
         setContentView(R.layout.multiple_fragment);
         PersistentSettings persistentSettings = UserPersistentStorage.getSettings();
         Class<? extends Fragment> fragmentClass = persistentSettings == null ? defaultFragment : persistentSettings.getLastActiveFragment();
         LogUtils.logMessage("Restoring last fragment: " + persistentSettings + " " + fragmentClass);
         startRootFragment(this, fragmentClass == null ? defaultFragment : fragmentClass);
      }
   }

   public static void startRootFragment(AppCompatActivity activity, Class<? extends Fragment> fragmentClass) {
      if (TradingControl.isLoginPending())
         LogUtils.logRecord("MultiFragmentActivity.startRootFragment() fragmentClass=" + fragmentClass);
      try {
         FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
         List<Fragment> fragments = supportFragmentManager.getFragments();
         if (TradingControl.isLoginPending())
            LogUtils.logRecord(" fragments=" + fragments);
         Fragment rootFragment = supportFragmentManager.findFragmentById(R.id.fragment_container);
         if (TradingControl.isLoginPending())
            LogUtils.logRecord("  rootFragment=" + rootFragment);
         // Has three states: FALSE adds to an empty container, TRUE replaces a root fragment of
         // another class, and null means the requested class is already shown, so nothing is done.
         // If the container holds an X fragment, asking for X gives null and asking for Y gives
         // TRUE.
         Boolean replace;
         if (rootFragment == null) {
             replace = Boolean.FALSE;  // add if no current exist
         } else {
             boolean sameClass = rootFragment.getClass().equals(fragmentClass);
             if (TradingControl.isLoginPending())
                 LogUtils.logRecord("   sameClass=" + sameClass);
             replace = sameClass ? null : Boolean.TRUE;
         }
         if (TradingControl.isLoginPending())
            LogUtils.logRecord("   replace=" + replace);
         if (replace != null) {
            // Reflection needs a public no-argument constructor. Any failure here or in the
            // transaction is caught below and only logged, which leaves the current root fragment
            // in place.
            Fragment newFragment = fragmentClass.newInstance();
            if (TradingControl.isLoginPending())
               LogUtils.logRecord("   new fragment created: " + newFragment);
            FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
            if(replace) {
                if (TradingControl.isLoginPending())
                    LogUtils.logRecord("  replace fragment in transaction: " + newFragment);
                fragmentTransaction.replace(R.id.fragment_container, newFragment);
            } else {
                if (TradingControl.isLoginPending())
                    LogUtils.logRecord("  add fragment to transaction: " + newFragment);
                fragmentTransaction.add(R.id.fragment_container, newFragment);
            }
            // commit only schedules the transaction, so the new fragment is not yet attached when
            // this method returns.
            fragmentTransaction.commit();
         } else {
            if (TradingControl.isLoginPending())
               LogUtils.logRecord("  no rootFragment change needed");
         }
      } catch (Exception ex) {
         LogUtils.logError("Error creating new Fragment " + fragmentClass + ": " + ex, ex);
      }
   }

   @Override
   protected Dialog onCreateDialog(int id, Bundle args) {
      List<Fragment> fragments = getSupportFragmentManager().getFragments();
      if (TradingControl.isLoginPending())
         LogUtils.logRecord("onCreateDialog(id=" + id + ") fragments=" + fragments);
      // getFragments can hold null slots, hence the check. The first added host that returns a
      // dialog wins, in fragment manager order; if none does, the failure is logged and the
      // platform default is used.
      for (Fragment fragment : fragments) {
         if (fragment != null && fragment.isAdded()) {
            if (fragment instanceof DialogFragmentHost) {
               Dialog dialog = ((DialogFragmentHost) fragment).createDialog(id, args);
               if (dialog != null) {
                  if (TradingControl.isLoginPending())
                      LogUtils.logRecord("got dialog[id=" + id + "] provided by fragment:" + fragments + "; " + dialog);
                  return dialog;
               }
            }
         }
      }
      LogUtils.logFailure("requested dialog[id=" + id + "] not created. fragments=" + fragments);
      return super.onCreateDialog(id, args);
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
      List<Fragment> fragments = getSupportFragmentManager().getFragments();
      if (TradingControl.isLoginPending())
         LogUtils.logRecord("onPrepareDialog(id=" + id + ") fragments=" + fragments);
      for (Fragment fragment : fragments) {
         if (fragment != null && fragment.isAdded()) {
            if (fragment instanceof DialogFragmentHost) {
               // Stops at the first host that claims the dialog; the superclass preparation runs
               // in every case.
               if (((DialogFragmentHost) fragment).prepareDialog(id, dialog, args)) {
                  break;
               }
            }
         }
      }
      super.onPrepareDialog(id, dialog, args);
   }

   /**
    * Removes tracked dialogs and pops the top fragment from the back stack.
    */
   @Override
   public void refresh() {
      clearDialogs();

      // first pass to pop current fragment from the back stack
      FragmentManager fragmentManager = getSupportFragmentManager();
      // With an empty back stack nothing is popped, and only the dialogs and views are refreshed.
      int count = fragmentManager.getBackStackEntryCount();
      if (count > 0) {
         List<Fragment> fragments = fragmentManager.getFragments();
         // The fragment is read from getFragments, using the back-stack count minus one as the
         // index, before popBackStack runs asynchronously, so the reference is still held when its
         // refresh is called.
         Fragment fragment = fragments.get(count - 1);
         fragmentManager.popBackStack();
         if (fragment instanceof DialogFragmentHost) {
            ((DialogFragmentHost) fragment).refresh();
         }
      }
      ViewUtils.refreshViews(this);
   }

   private void clearDialogs() {
      for (Integer dialogId : dialogIds) {
         removeDialog(dialogId);
      }
      dialogIds.clear();
   }
}
