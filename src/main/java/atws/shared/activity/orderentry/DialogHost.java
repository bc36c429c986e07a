/*
 * Lets order-entry dialogs set the account, find views by id, and reach the activity and container
 * view.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import app.allocation.Account;

public interface DialogHost {

    public void setAccount(Account account);
    
    public View findViewById(int resId);

    public Activity getActivity();

    public ViewGroup getContainer();
}
