package popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.galratix.ColorNo33_roma.R;

/**
 * A PopupWindow shown over a root view of the activity (usually R.id.rlRoot). Override
 * onDismissed to learn when it closes.
 */
public class PopupDialog {

    private final Activity activity;
    private final PopupWindow popup;
    private int gravity = Gravity.CENTER;
    // Share of the root's width; below zero the full width, zero the content's width.
    private double widthRatio;

    public PopupDialog(Activity activity) {
        this.activity = activity;
        popup = new PopupWindow(activity);
        // A non-null background lets outside touches reach the window; transparent keeps the
        // content's own look.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Every way of closing, also an outside touch or Back, ends in onDismissed.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                onDismissed();
            }
        });
    }

    public PopupWindow getPopup() {
        return popup;
    }

    public void setContentView(View view) {
        popup.setContentView(view);
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setWidthRatio(double ratio) {
        widthRatio = ratio;
    }

    /** Whether a touch outside the popup closes it. */
    public void setCancelOnTouchOutside(boolean cancel) {
        popup.setOutsideTouchable(cancel);
        // Focus follows the same flag, so Back and outside touches close the popup only when
        // cancel is true.
        popup.setFocusable(cancel);
        // update() applies the new flags to a window that is already on screen.
        if (popup.isShowing()) popup.update();
    }

    public void setAnimated(boolean animated) {
        popup.setAnimationStyle(animated ? R.style.PopupAnimation : 0);
    }

    /** Shows the popup over the view rootId of the activity. */
    public void show(int rootId) {
        View root = activity.findViewById(rootId);
        // Nothing is shown without the root view or while the activity is finishing.
        if (root == null || activity.isFinishing()) return;
        if (widthRatio < 0) {
            // Before layout the root's width is 0, so MATCH_PARENT is used instead.
            popup.setWidth(root.getWidth() > 0 ? root.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT);
        } else if (widthRatio > 0) {
            // A root of 1080 px with ratio 0.8 gives 864 px; before layout this gives 0.
            popup.setWidth((int) (root.getWidth() * widthRatio));
        } else {
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Zero offsets, so gravity alone places the popup over the root's window.
        popup.showAtLocation(root, gravity, 0, 0);
    }

    /** Called when the popup has closed. */
    public void onDismissed() {
    }
}
