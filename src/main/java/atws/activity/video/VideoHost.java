/*
 * Callbacks a video fragment uses on its screen: retitle, PiP, refresh.
 */
package atws.activity.video;

public interface VideoHost {

    void toggleWebAppSize(boolean webAppFullScreen, String title);

    void enterPictureInPicture();

    void resumeActivity();
}
