/*
 * Static helpers for the ratings solicitation intro: a check on whether ratings may show,
 * scheduling the intro's next appearance on the user's intro manager, and logging feedback
 * actions. Scheduling resets the intro's display time and drops its pending notification. It acts
 * either on a given descriptor or on whichever descriptor in the manager carries the ratings id.
 */
package atws.shared.intro;

import android.content.Context;

import app.fixmsg.LogMessage;

import atws.shared.app2.ComponentLocator;
import atws.shared.util.FeedbackSender;

import com.connection.util.Mapper;

import pricing.TradingControl;

public class RatingsIntro {

    /**
     * 1000 × 60 × 60 × 24 × 180 = 15,552,000,000 ms, which needs the long literal so the product
     * does not overflow int.
     */
    private static final long DELAY_TIME = 1000L * 60 * 60 * 24 * 180;  //180 days

    public static boolean canShowRatings() {
        return TradingControl.getInstance().getReadOnlyState().isReadOnly() && !TradingControl.isReleaseBuild()
                && ComponentLocator.getAppHost().isAvailable();
    }

    public static void clearAllIntros(Context context) {
        if (context != null) {
            new FeedbackSender(context).sendFeedback();
        }
        // Pushes the ratings intro 180 days ahead whether or not feedback was sent.
        scheduleRating(null);
    }

    public static void scheduleRating(final MobileIntroDescriptor descriptor) {
        scheduleRatingAt(System.currentTimeMillis() + DELAY_TIME, descriptor);
    }

    public static void scheduleRatingAt(final long intervalTime, final MobileIntroDescriptor descriptor) {
        final MobileIntroManager manager = ComponentLocator.getAppHost().getIntroHost().getIntroManager();
        final String ratingId = MobileIntroDescriptor.toStoredId("Mobile_Ratings_Solicitation");
        // With a descriptor, the delay is applied to it directly. Otherwise updateIntros finds the
        // descriptor with the stored ratings id and saves once if it was found. In both paths
        // removeIntro also saves.
        if (descriptor != null) applyRatingDelay(descriptor, intervalTime, manager);
        else {
             manager.updateIntros(new Mapper<MobileIntroDescriptor, Boolean>() {
                    @Override
                    public Boolean apply(MobileIntroDescriptor d) {
                        boolean rv = false;
                        if (d.getId().equals(ratingId)) {
                            applyRatingDelay(d, intervalTime, manager);
                            rv = true;
                        }
                        return rv;
                    }
            });
        }
    }

    private static void applyRatingDelay(final MobileIntroDescriptor descriptor,
                                         long intervalTime, MobileIntroManager manager) {
        // resetDisplayTime reopens the intro as showable and unread at the new time. removeIntro
        // then drops any queued notification so it does not show before that time.
        descriptor.resetDisplayTime(intervalTime);
        manager.removeIntro(descriptor.getId());
    }

    private static String formatAction(String eventId, String action) {
        return eventId + ": action - " + action;
    }

    public static void logUserFeedback(String action) {
        final TradingControl tc = TradingControl.getInstance();
        // Logged at INFO severity, for example as "USER_FEEDBACK: action - sent".
        tc.logMessage(formatAction("USER_FEEDBACK", action), LogMessage.Severity.INFO);
    }
}
