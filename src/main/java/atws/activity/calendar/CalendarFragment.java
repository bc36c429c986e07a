/*
 * Supplies the calendar subscription. It reuses the CalendarWebApp already held as the fragment's
 * model or creates one keyed by the fragment key. It then seeds that subscription with any
 * conid/exchange found in its arguments.
 */
package atws.activity.calendar;

import android.os.Bundle;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;

public class CalendarFragment<T extends WebDrivenSubscription<?>> extends WebDrivenFragment<T> {

    @Override
    protected WebDrivenSubscription createSubscription(Bundle savedInstanceState) {
        String conidEx = null;
        if (getArguments() != null) {
            conidEx = getArguments().getString("atws.activity.conidExchange");
        }

        WebDrivenSubscription rv = (WebDrivenSubscription) getModel();
        CalendarWebApp subscription;
        if (rv != null) {
            subscription = (CalendarWebApp) rv;
        } else {
            subscription = new CalendarWebApp(getFragmentKey());
        }
        // A missing argument leaves the subscription's existing value unchanged.
        if (conidEx != null) {
            subscription.setConidExchange(conidEx);
        }
        return subscription;
    }

    // Stores the conid/exchange in the arguments and resubscribes the
    // web app with it. Called by the activity after a symbol lookup.
    public void setConidExchange(String conidEx) {
        // Arguments are created if absent, so a later createSubscription finds the new value in
        // them.
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
            setArguments(bundle);
        }
        bundle.putString("atws.activity.conidExchange", conidEx);
        CalendarWebApp subscription = (CalendarWebApp)getSubscription();
        subscription.setConidExchange(conidEx);
        subscription.resubscribe();
    }
}
