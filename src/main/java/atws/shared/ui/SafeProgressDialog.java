/*
 * Guards a ProgressDialog's show and dismiss. When the owning activity is a ReceiverProvider whose
 * receiver reports finished, the call is skipped and logged with the current stack trace instead.
 * Activities that are not ReceiverProviders pass straight through to the dialog.
 */
package atws.shared.ui;

import android.app.Activity;
import android.app.ProgressDialog;

import app.LogUtils;
import atws.shared.activity.base.ReceiverProvider;

import java.util.Arrays;

public class SafeProgressDialog extends ProgressDialog {
     private final Activity m_activity;

     public SafeProgressDialog(Activity activity) {
          super(activity);
          m_activity = activity;
     }

     public void dismiss() {
          if (m_activity instanceof ReceiverProvider && ((ReceiverProvider) m_activity).getReceiver().isFinished()) {
               // This branch only logs; the dialog keeps its current state.
               LogUtils.logFailure("Attempt to dismiss dialog with already finished activity, stack trace:" + Arrays.asList(Thread.currentThread().getStackTrace()));
          } else {
               super.dismiss();
          }
     }

     public void show() {
          if (m_activity instanceof ReceiverProvider && ((ReceiverProvider) m_activity).getReceiver().isFinished()) {
               LogUtils.logFailure("Attempt to show dialog with already finished activity, stack trace:" + Arrays.asList(Thread.currentThread().getStackTrace()));
          } else {
               super.show();
          }
     }
}
