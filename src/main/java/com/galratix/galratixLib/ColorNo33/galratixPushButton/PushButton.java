/*
 * Shrinks the button to 95% of its size while it is pressed, then on release resets the scale and
 * plays a short bounce back to full size before passing the state to the base button.
 */
package com.galratix.galratixLib.ColorNo33.galratixPushButton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import androidx.appcompat.widget.AppCompatButton;

// -----------------------------
// PushButton
// -----------------------------
public class PushButton extends AppCompatButton {

    // XMLから呼ばれるときはこっち
    public PushButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // プログラムから呼ばれるときはこっち
    public PushButton(Context context) {
        super(context);
    }

    // -----------------------------
    // 押下状態が変化すると呼ばれる
    // -----------------------------
    @Override
    public void setPressed(boolean pressed) {
        // The press scale is set directly on the view, so it stays in place until the next call
        // with false; both axes use the same factor so the label is not stretched.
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

            // Pivoting at half the view's own width and height keeps the bounce centred. The
            // animation changes only how the view is drawn for 50 ms, while the scale values above
            // are already back at 1.
            ScaleAnimation anim = new ScaleAnimation(
                    start, end, start, end,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f

            );
            anim.setDuration(50);

            this.startAnimation(anim);
        }
        // The base class still gets the state so the pressed look of its drawable stays in step.
        super.setPressed(pressed);
    }
}
