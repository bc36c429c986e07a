/*
 * Shows the debit card spending check. Until an amount is known, it shows a prompt and a check
 * button whose press goes to CheckListener. Once a non-empty amount with a positive timestamp
 * arrives, through the constructor or updateFrom, it shows the amount and an "updated" text
 * instead. In English locales that text is kept current by UpdateTicker, a background thread that
 * counts elapsed seconds, maps them to an ElapsedRange and posts a UI-thread update only when the
 * visible wording would change. Other locales get a fixed clock time. The owner ends the thread
 * through stopTicker.
 */
package atws.activity.ibkey.debitcard;

import android.view.View;
import android.widget.TextView;

import app.LogUtils;

import atws.app.R;
import atws.ibkey.model.debitcard.CardFeatureFlags;
import atws.ibkey.model.debitcard.HowMuchCanISpendAction;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Controls the '$ How much can I spend:', [ check ] button, 'You can spend: $nnn' label
 * inner views.
 */
class HowMuchCanISpendController {

    private static final String justNowLabel = ResourceLookup.getString(R.string.IBKEY_UPDATED_JUST_NOW);
    private static final String secondsAgoLabel = ResourceLookup.getString(R.string.IBKEY_UPDATED_X_SECONDS_AGO);
    private static final String oneMinuteAgoLabel = ResourceLookup.getString(R.string.IBKEY_UPDATED_ONE_MINUTE_AGO);
    private static final String minutesAgoLabel = ResourceLookup.getString(R.string.IBKEY_UPDATED_X_MINUTES_AGO);
    private static final String onDateLabel = ResourceLookup.getString(R.string.IBKEY_UPDATED_ON_X);
    /**
     * Shared by every instance and used by startTicker for non-English locales; the pattern gives
     * a 24-hour time with seconds, such as 14:05:09.
     */
    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()); // local time in 24 hour format.

    private final CheckListener listener;
    /**
     * Worked out once per instance from the default locale's language. Only when this is true does
     * startTicker run the ticking relative labels; otherwise the updated text is a fixed time.
     */
    private boolean isEnglish = LogUtils.isSameValue(Locale.ENGLISH.getLanguage(), Locale.getDefault().getLanguage());
    private String amountText;   // latest displayed amount.
    /**
     * -1 until an amount is accepted by applyAmount; getUpdateTime returns this value as it
     * stands.
     */
    private long updateTime = -1;  // local system time of the latest amount update.
    private TextView howMuchLabel;
    private TextView checkButton;
    private TextView youCanSpendLabel;
    private TextView availableAmountView;
    private TextView updatedView;
    /**
     * The currently running ticker, or null when none was started or after stopTicker.
     */
    private UpdateTicker ticker;

    /**
     * Stores latest object state, if the controlled view fields exists.
     *
     * @param view       container view.
     * @param amountText displayed amount text.
     * @param updateTime local system time of the latest amount update.
     * @param listener   called when user pressed [ check ] button.
     */
    HowMuchCanISpendController(View view, String amountText, long updateTime, CheckListener listener) {
        this.listener = listener;
        // With the feature flag off, the whole container is hidden and the view fields stay null,
        // so no click listener is set, no amount is applied and no ticker starts.
        if (!CardFeatureFlags.INSTANCE.isEnabled(true)) {
            view.findViewById(R.id.hmcisContainer).setVisibility(View.GONE);
        } else {
            howMuchLabel = (TextView) view.findViewById(R.id.howMuchCanISpendLabel);
            checkButton = (TextView) view.findViewById(R.id.checkButton);
            youCanSpendLabel = (TextView) view.findViewById(R.id.youCanSpendLabel);
            availableAmountView = (TextView) view.findViewById(R.id.availableAmount);
            updatedView = (TextView) view.findViewById(R.id.updated);
            checkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onCheckClicked();
                }
            });
            // Constructor values pass through the same acceptance test as updateFrom, so a null or
            // empty text, or a non-positive time, leaves the prompt and check button showing.
            applyAmount(updateTime, amountText);
        }
    }

    String getAmountText() {
        return amountText;
    }

    long getUpdateTime() {
        return updateTime;
    }

    /**
     * Updates values, displays the result.
     */
    void updateFrom(HowMuchCanISpendAction.SpendResult spendResult) {
        // Passes the timestamp as the update time.
        applyAmount(spendResult.getTimestamp(), spendResult.getDisplayAmount());
    }

    private void applyAmount(long updateTime, String amountText) {
        // Both parts are needed: for example, text "$120" with time 0 is rejected, and so is a
        // positive time with empty text.
        boolean haveAmount = LogUtils.isNotEmpty(amountText) && updateTime > 0;
        // On rejection the stored amountText and updateTime keep their earlier values, while the
        // views below still switch back to the prompt state.
        if (haveAmount) {
            this.amountText = amountText;
            availableAmountView.setText(amountText);
            this.updateTime = updateTime;
            startTicker();
        }
        setViewsVisible(haveAmount);
    }

    private void startTicker() {
        if (isEnglish) {
            ticker = new UpdateTicker(updateTime);
            ticker.start();
        } else {
            // Non-English locales get a one-off "updated on" text with the time of day, and no
            // thread is started.
            updatedView.setText(String.format(onDateLabel, timeFormat.format(new Date(updateTime))));
        }
    }

    void stopTicker() {
        // stopRunning only clears the loop flag, so the thread ends after its current 2-second
        // sleep. Clearing the field makes a repeated call do nothing.
        if (ticker != null) {
            ticker.stopRunning();
            ticker = null;
        }
    }

    /**
     * Shows one of two exclusive groups: the prompt and check button when there is no amount, or
     * the "you can spend" label, amount and updated text when there is one.
     */
    private void setViewsVisible(boolean availableAmountVisible) {
        ViewUtils.setVisible(howMuchLabel, !availableAmountVisible);
        ViewUtils.setVisible(checkButton, !availableAmountVisible);
        ViewUtils.setVisible(youCanSpendLabel, availableAmountVisible);
        ViewUtils.setVisible(availableAmountView, availableAmountVisible);
        ViewUtils.setVisible(updatedView, availableAmountVisible);
    }

    interface CheckListener {
        void onCheckClicked();
    }

    /**
     * Supports 'N seconds ago', 'One minute ago', 'N minutes ago' labels through the elapsed range.
     */
    private enum ElapsedRange {
        /**
         * Step 0 means the whole range shows one unchanging label, so 0 to 9 seconds always reads
         * "just now".
         */
        LESS_THAN_TEN_SECONDS(0, 9, 0) {
            @Override
            String format(long seconds) {
                return justNowLabel;
            }
        },
        /**
         * Step 10 refreshes the label every ten seconds: 10 and 19 share a step, 20 starts a new
         * one.
         */
        LESS_THAN_ONE_MINUTE(10, 59, 10) {
            @Override
            String format(long seconds) {
                return String.format(secondsAgoLabel, seconds);
            }
        },
        LESS_THAN_TWO_MINUTES(60, 119, 0) {
            @Override
            String format(long seconds) {
                return oneMinuteAgoLabel;
            }
        },
        /**
         * Step 60 changes the minute count only at whole minutes: 120 and 170 both format as 2
         * minutes (integer division by 60), and 180 gives 3.
         */
        MORE_THAN_TWO_MINUTES(119, Long.MAX_VALUE, 60) {
            @Override
            String format(long seconds) {
                return String.format(minutesAgoLabel, seconds / 60);
            }
        };

        private long minSeconds;
        private long maxSeconds;
        private long stepSeconds;

        ElapsedRange(long minSeconds, long maxSeconds, long stepSeconds) {
            this.minSeconds = minSeconds;
            this.maxSeconds = maxSeconds;
            this.stepSeconds = stepSeconds;
        }

        boolean contains(long seconds) {
            return seconds >= minSeconds && seconds <= maxSeconds;
        }

        /**
         * Two values share a step when integer division by the step gives the same quotient. For
         * example, with step 10, 20 and 10 give 2 and 1, so they differ.
         */
        boolean sameStep(long seconds1, long seconds2) {
            return stepSeconds == 0 || seconds1 / stepSeconds == seconds2 / stepSeconds;
        }

        /**
         * Returns the first range in declaration order that contains the value, or null when none
         * does, such as for a negative number.
         */
        static ElapsedRange of(long seconds) {
            for (ElapsedRange e : values()) {
                if (e.contains(seconds)) {
                    return e;
                }
            }
            return null;
        }

        /**
         * @return 'Just now', 'N seconds ago', 'One minute ago' or 'N minutes ago'.
         */
        abstract String format(long seconds);
    }

    private class UpdateTicker extends Thread {

        private long elapsedSeconds;   // seconds elapsed from the last update

        private long lastBucketSeconds;
        private ElapsedRange bucket;
        private boolean running = true;

        /**
         * @param updateTime system time of the latest amount update.
         */
        UpdateTicker(long updateTime) {
            if (updateTime == 0) {
                elapsedSeconds = 0;
            } else {
                // Elapsed time is clamped to zero if the update time lies in the future, and
                // truncated to whole seconds: for example, 2500 ms gives 2.
                elapsedSeconds = Math.max(System.currentTimeMillis() - updateTime, 0) / 1000;
            }
        }

        @Override
        public void run() {
            try {
                do {
                    // The first pass always publishes, because bucket is still null. Later passes
                    // post to the UI thread only when refreshBucket reports a visible change.
                    if (refreshBucket()) {
                        BaseTwsPlatform.post(uiUpdater);
                    }
                    Thread.sleep(2000);
                    // Elapsed time advances by the nominal sleep length, not by reading the clock
                    // again, so it can drift from real time.
                    elapsedSeconds += 2; // elapsed time is approximated by the sleep interval.
                } while (running);
            } catch (InterruptedException e) {
                LogUtils.logException(e);
            }
        }

        private boolean refreshBucket() {
            boolean changed = false;
            // Rounds down to a multiple of ten, for example 47 becomes 40, so ranges are only ever
            // checked at ten-second marks.
            long bucketSeconds = elapsedSeconds / 10 * 10;
            // The zero check lets the first pass through, since lastBucketSeconds also starts at 0
            // and would otherwise match.
            if (bucketSeconds != lastBucketSeconds || bucketSeconds == 0) {
                ElapsedRange newBucket = ElapsedRange.of(bucketSeconds);
                // A change means a new range or a new step inside the same range. Traced: 60
                // through 110 all stay "one minute ago", and 130 against 120 is the same 60-second
                // step, so nothing is published until 180.
                if (bucket == null || bucket != newBucket || !newBucket.sameStep(bucketSeconds, lastBucketSeconds)) {
                    // The bucket and its start second are written together under the ticker's
                    // lock, because uiUpdater reads the pair on the UI thread under the same lock.
                    synchronized (this) {
                        bucket = newBucket;
                        // Updated only on a change, so sameStep compares against the last
                        // published start. For example, 120 stays the reference until 180.
                        lastBucketSeconds = bucketSeconds;
                        changed = true;
                    }
                }
            }
            return changed;
        }

        /**
         * Updates [ updatedView ] through the UI thread.
         */
        private Runnable uiUpdater = new Runnable() {
            public void run() {
                ElapsedRange e;
                long elapsed;
                synchronized (UpdateTicker.this) {
                    e = bucket;
                    elapsed = lastBucketSeconds;
                }
                // Bucket is null only before the first refresh.
                if (e != null) {
                    // Formats the bucket start rather than the exact elapsed time, so 47 seconds
                    // reads as 40 seconds ago.
                    String text = e.format(elapsed);
                    updatedView.setText(text);
                }
            }
        };

        private void stopRunning() {
            running = false;
        }
    }
}
