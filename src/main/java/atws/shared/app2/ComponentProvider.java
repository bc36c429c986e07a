/*
 * Declares the components behind ComponentLocator, which forwards each static call to one
 * implementation of this interface; it supplies the host, storage, navigation, push, device and
 * FYI services and the current activity.
 */
package atws.shared.app2;

import android.app.Activity;

import app.login.UserCredentials;

import atws.shared.activity.callback.Callback;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.fyi.FyiDialogs;
import atws.shared.persistent.PersistentStorage;

import sso.SsoAction;

/**
 * Provides system components
 */

public interface ComponentProvider {
    AppHost getAppHost();
    void setCredentials(UserCredentials credentials);
    void setAccountCode(String accountCode);
    void setApplicationType(BaseTwsPlatform.ApplicationType applicationType);

    /**
     * ComponentLocator.hasDefaultAction passes null here to ask for the default action.
     */
    boolean hasAction(SsoAction ssoAction);

    Callback getCallback(Object foo);
    IntentLauncher getLauncher(Object foo);

    PushServices getPushServices();

    DeviceInfo getDeviceInfo();

    ActivityProvider getActivityProvider();

    PersistentStorage getStorage();

    ScreenRouter getScreenRouter();

    Activity getCurrentActivity();
    Class<Activity> getCurrentActivityClass();

    FyiDialogs getFyiDialogs();
}
