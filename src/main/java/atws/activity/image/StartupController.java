package atws.activity.image;

import android.os.Handler;
import android.os.Looper;

import app.LogUtils;

import atws.app.TwsPlatform;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.BaseTwsPlatform;

/**
 * Keeps the step of the startup screen across activity recreation. Step 1 asks the activity to
 * start the application; once the platform is initialized for the application, step 2 lets the
 * activity leave the startup screen.
 */
public class StartupController extends BaseSubscription<StartupActivity> {
    private static final long READY_CHECK_PERIOD = 100L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile int step = 1;

    private final Runnable readyCheck = new Runnable() {
        @Override
        public void run() {
            if (step == 1) {
                TwsPlatform platform = TwsPlatform.getInstance();
                if (TwsPlatform.isInitialized() && platform != null
                        && platform.getApplicationType() == BaseTwsPlatform.ApplicationType.TwsApp) {
                    setStep(2);
                } else {
                    handler.postDelayed(this, READY_CHECK_PERIOD);
                }
            }
        }
    };

    public StartupController(BaseSubscription.SubscriptionKey key) {
        super(key);
        // The platform is watched from the start, so the step advances even while the screen is
        // being recreated; the activity replays the step on its resume.
        handler.postDelayed(readyCheck, READY_CHECK_PERIOD);
    }

    public int getStep() {
        return step;
    }

    private void setStep(int newStep) {
        if (step != newStep) {
            LogUtils.logValue("StartupController step " + step + " -> " + newStep, true);
            step = newStep;
            StartupActivity activity = getHost();
            if (activity != null) {
                activity.onStepChanged(newStep);
            }
        }
    }

    @Override
    protected void onActivityBound(StartupActivity activity) {
        // A step reached while no screen was bound is shown by the activity's resume.
    }

    @Override
    protected void onActivityUnbound(StartupActivity activity) {
    }

    @Override
    protected void subscribe() {
        // Nothing is requested from the server: the startup screen only waits for the platform.
    }

    @Override
    protected void unsubscribe() {
        handler.removeCallbacks(readyCheck);
    }
}
