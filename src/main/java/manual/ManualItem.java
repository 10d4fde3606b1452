package manual;

import android.graphics.Bitmap;

/** One row of the manual list: a picture and a title. */
public class ManualItem {
    /**
     * Both fields start null and change only through the setters below.
     */
    private Bitmap bitmap;
    private String title;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
