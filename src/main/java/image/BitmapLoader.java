package image;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.InputStream;

/**
 * カメラやギャラリーの画像を Uri から読み込む
 */
public class BitmapLoader {

    // getRotationDegree receives no Context, so it reads content Uris through the resolver of the
    // last loadBitmap call.
    private static ContentResolver resolver;

    public static Bitmap loadBitmap(Context context, Uri uri) {
        resolver = context.getApplicationContext().getContentResolver();
        try (InputStream stream = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            return null;
        }
    }

    /** EXIF の向きを度で返す（情報がなければ 0） */
    public static int getRotationDegree(Uri uri) {
        int orientation;
        try {
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && resolver != null) {
                try (InputStream stream = resolver.openInputStream(uri)) {
                    orientation = new ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                }
            } else {
                orientation = new ExifInterface(uri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            }
        } catch (Exception e) {
            return 0;
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
