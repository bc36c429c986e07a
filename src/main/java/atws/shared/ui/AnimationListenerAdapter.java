/*
 * Gives empty start and repeat callbacks, so subclasses of the animation listener need only
 * implement onAnimationEnd.
 */
package atws.shared.ui;

import android.view.animation.Animation;

public abstract class AnimationListenerAdapter implements Animation.AnimationListener
{
    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }
}
