package atws.shared.app2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Navigation between screens within the app.
 */
public interface ScreenRouter {

    /**
     * Each getter returns the class of one screen, so callers can build intents without depending
     * on the activities.
     */
    Class<?> getRouteA();

    Class<?> getRouteB();

    /**
     * Only getRouteC and getScreenA are typed to Activity subclasses.
     */
    Class<? extends Activity> getRouteC();

    Class<?> getRouteD();

    Class<?> getRouteE();

    Class<?> getRouteF();

    Class<?> getRouteG();

    Class<?> getRouteH();

    Class<?> getRouteI();

    Class<?> getRouteJ();

    Class<?> getRouteK();

    Class<?> getRouteL();

    Class<?> getRouteM();

    Class<?> getRouteN();

    Class<?> getRouteO();

    Class<?> getRouteP();

    Class<?> getRouteQ();

    Class<?> getRouteR();

    Class<?> getRouteS();

    Class<?> getRouteT();

    Class<?> getRouteU();

    Class<?> getRouteV();

    Class<?> getRouteW();

    Class<?> getRouteX();

    Class<?> getRouteY();

    Class<?> getRouteZ();
    
    Class<? extends Activity> getScreenA();
    
    Class<?> getScreenB();
    
    Class<?> getScreenC();
    
    Class getScreenD();
    
    Class getScreenE();
    
    Class getScreenF();
    
    Class getScreenG();
    
    Class getScreenH();
    
    Class getScreenI();
    
    Class getScreenJ();
    
    Class getScreenK();
    
    Class getScreenL();
    
    Class getScreenM();
    
    Class getScreenN();
    
    Class getScreenO();

    /**
     * Builds an intent for the screen an incoming URI points to.
     */
    Intent buildIntentForUri(Activity activity, Uri data);

    Intent buildIntentForLink(Context context, String targetRoute, String extra, String defaultValue, String storeKey);

    /**
     * startFromNotification tells the implementation whether the launch came from a notification.
     */
    void openScreen(Context context, boolean startFromNotification);

}
