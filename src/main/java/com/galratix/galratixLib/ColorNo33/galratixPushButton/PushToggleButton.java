/*
 * Gives a toggle button the same press feedback as PushButton: 95% scale while pressed, then a 50
 * ms bounce back to full size on release, with the checked state left to ToggleButton.
 */
package com.galratix.galratixLib.ColorNo33.galratixPushButton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ToggleButton;

// -----------------------------
// PushToggleButton
// -----------------------------
public class PushToggleButton extends ToggleButton {
    /**
     * Only the layout-inflation constructor exists, so this view is created from XML layouts, not
     * from code with just a Context.
     */
    public PushToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // -----------------------------
    // 押下状態が変化すると呼ばれる
    // -----------------------------
    @Override
    public void setPressed(boolean pressed) {
        if (pressed) {
            setScaleY(0.95f);
            setScaleX(0.95f);
        } else {
            setScaleY(1f);
            setScaleX(1f);
        }

        if (!pressed) {
            // パ〜ンって跳ね返り（数値は調整OK）
            float start = 0.95f;
            float end = 1f;

            // Scales from 0.95 to 1 around the view centre, drawn on top of the scale values that
            // the else branch above has already reset to 1.
            ScaleAnimation anim = new ScaleAnimation(
                    start, end, start, end,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f

            );
            anim.setDuration(50);

            this.startAnimation(anim);
        }
        super.setPressed(pressed);
    }
}
