package anim;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * The callback of an AnimationDrawable shown by an ImageView. It hands every call on to the view,
 * and calls onAnimationEnd once the last frame has been shown for its duration. A drawable holds its
 * callback only weakly, so the view holds this callback as its tag for as long as it shows the
 * animation.
 */
public abstract class AnimationEndCallback implements Drawable.Callback {
    private final AnimationDrawable animation;
    private final ImageView view;
    private boolean ended = false;

    public AnimationEndCallback(AnimationDrawable animation, ImageView view) {
        this.animation = animation;
        this.view = view;
        // The tag is the strong reference that keeps this callback alive while the drawable holds
        // it only weakly.
        view.setTag(this);
    }

    public abstract void onAnimationEnd();

    @Override
    public void invalidateDrawable(Drawable who) {
        view.invalidateDrawable(who);
        int last = animation.getNumberOfFrames() - 1;
        // ended lets the end be reported once, even when a looping animation comes back to its
        // last frame.
        if (!ended && animation.getCurrent() == animation.getFrame(last)) {
            ended = true;
            // Reaching the last frame only starts it, so the end is posted after that frame's own
            // duration.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onAnimationEnd();
                }
            }, animation.getDuration(last));
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        view.scheduleDrawable(who, what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        view.unscheduleDrawable(who, what);
    }
}
