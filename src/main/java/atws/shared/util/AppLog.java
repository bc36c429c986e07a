package atws.shared.util;

import android.util.Log;

import app.AsyncLogger;
import app.LogUtils;
import atws.ibkey.model.BaseIbKeyModel;
import atws.shared.app.BaseTwsPlatform;

/**
 * Class, which should be used if we need to log message from common classes, which can be used from any component - IBKEY, TWS, BaseTws etc.
 */
public class AppLog {


    /**
     * Before the platform and the async logger exist, writes to logcat. Afterwards, logs only when
     * online and drops the message otherwise.
     */
    public static void logInfo(String message) {

        if (BaseTwsPlatform.getCurrent() == null
                && AsyncLogger.getInstance() == null) {
            // is not yet ready - probably Platform is being initialized. 
            // Use standard android log in this case 
            Log.i("aTws", message);
        } else if (BaseIbKeyModel.isOnline()) {
            LogUtils.logValue(message, true);
        }
    }

    public static void logError(String message, Throwable tr) {
        if (BaseTwsPlatform.getCurrent() == null
                && AsyncLogger.getInstance() == null) {
            // is not yet ready - probably Platform is being initialized. 
            if(tr != null)
                Log.e("aTws", message, tr);
            else
                Log.e("aTws", message);
        } else {
            // Without a throwable, the error is logged as a failure.
            if(tr != null)
                LogUtils.logError(message, tr);
            else
                LogUtils.logFailure(message);
        }
    }
}
