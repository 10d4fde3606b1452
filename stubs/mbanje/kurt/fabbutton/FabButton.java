// Stand-in for the fabbutton library's FabButton (mbanje.kurt.fabbutton, not served): a round button
// that shows a progress ring. Only what the app calls: the layout constructor and setProgress.
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FabButton extends ImageButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private float progress;

    public FabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackground(null);
    }

    /** Progress in percent (0 to 100). */
    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFB74D);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r * 0.8f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r * 0.15f);
        paint.setColor(0xFF1E88E5);
        ring.set(getWidth() / 2f - r * 0.9f, getHeight() / 2f - r * 0.9f, getWidth() / 2f + r * 0.9f, getHeight() / 2f + r * 0.9f);
        canvas.drawArc(ring, -90, 360 * progress / 100, false, paint);
        super.onDraw(canvas);
    }
}
