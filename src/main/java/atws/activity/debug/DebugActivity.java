/*
 * Builds a debug screen from three fragments placed in their holders, of which only the ping
 * fragment talks back to the activity. The ping fragment's Start and Stop buttons look up the
 * DebugPing subscription in AppRegistry under DebugKey and drive it, taking the interval from a
 * text field. Its public showStatus and showStats methods are how results reach the screen. The
 * activity reports DebugKey as its state key and its window component as its default state. After
 * recreation it finds the restored ping fragment by its holder instead of adding a new one.
 */
package atws.activity.debug;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.activity.menu.DebugPing;
import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

import java.util.Locale;

/**
 * Debug screen: a heartbeat ping with its round-trip statistics, followed by the authentication
 * and tooltip test pages.
 */
public class DebugActivity extends BaseActivity {
    /**
     * Interval used when the typed text is empty, not a number, zero or negative.
     */
    private static final long DEFAULT_PING_INTERVAL_MS = 1000;

    /**
     * Set in onCreateContent, either to a new fragment or to the restored one, so getPingFragment
     * can hand it out.
     */
    private PingFragment pingFragment;

    /**
     * Starts and stops the ping and shows its status and statistics.
     */
    public static class PingFragment extends Fragment {
        /**
         * Both views stay null until onCreateView runs; the show methods check for that and do
         * nothing before then.
         */
        private TextView statusView;
        private TextView statsView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.debug_ping, container, false);
            statusView = (TextView) view.findViewById(R.id.ping_status);
            statsView = (TextView) view.findViewById(R.id.ping_stats);
            // Final so the click listener reads whatever text the field holds at click time.
            final EditText intervalView = (EditText) view.findViewById(R.id.ping_interval);
            view.findViewById(R.id.ping_start).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looked up on each click instead of cached; when the registry has no ping
                    // under DebugKey, the click does nothing.
                    DebugPing ping = getPing();
                    if (ping != null) {
                        ping.startPing(parseInterval(intervalView.getText().toString()));
                    }
                }
            });
            view.findViewById(R.id.ping_stop).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DebugPing ping = getPing();
                    if (ping != null) {
                        ping.stopPing();
                    }
                }
            });
            return view;
        }

        private DebugPing getPing() {
            return (DebugPing) AppRegistry.getSubscription(AppRegistry.DebugKey);
        }

        /**
         * Examples: " 250 " is trimmed to 250 and used as is; "0" gives 1000; "abc" or an empty
         * field throws NumberFormatException and gives 1000.
         */
        private static long parseInterval(String text) {
            try {
                long interval = Long.parseLong(text.trim());
                return interval > 0 ? interval : DEFAULT_PING_INTERVAL_MS;
            } catch (NumberFormatException e) {
                return DEFAULT_PING_INTERVAL_MS;
            }
        }

        public void showStatus(String status) {
            if (statusView != null) {
                statusView.setText(status);
            }
        }

        public void showStats(DebugPing.PingStats stats) {
            if (statsView != null) {
                // Locale.US keeps a dot as the decimal mark whatever the device locale; an average
                // of 12.5 prints as "avg=12.500ms".
                statsView.setText(String.format(Locale.US, "count=%d last=%dms avg=%.3fms min=%dms max=%dms",
                        stats.getCount(), stats.getLastElapsed(), stats.getAverage(), stats.getMin(), stats.getMax()));
            }
        }
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setContentView(R.layout.debug_activity);
        // The ping subscription registers itself and survives recreation in the registry.
        if (getWindowComponent() == null) {
            new DebugPing();
        }
        // Fragments are added only on a fresh start, because the fragment manager restores them
        // after recreation and adding them again would stack a second copy in each holder.
        if (savedInstanceState == null) {
            pingFragment = new PingFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.debug_ping_holder, pingFragment)
                    .add(R.id.debug_auth_holder, new TestFragment())
                    .add(R.id.debug_tooltip_holder, new TooltipTestFragment())
                    .commit();
        } else {
            // The cast assumes the ping holder still holds a PingFragment.
            pingFragment = (PingFragment) getSupportFragmentManager().findFragmentById(R.id.debug_ping_holder);
        }
    }

    @Override
    public BaseSubscription.SubscriptionKey getActivityState() {
        return AppRegistry.DebugKey;
    }

    @Override
    protected BaseSubscription<?> getDefaultState() {
        BaseSubscription<?> ping = getWindowComponent();
        // Returns NULL_SUBSCRIPTION rather than null when no window component exists.
        return ping != null ? ping : BaseSubscription.NULL_SUBSCRIPTION;
    }

    /**
     * Null until onCreateContent has run.
     */
    public PingFragment getPingFragment() {
        return pingFragment;
    }
}
