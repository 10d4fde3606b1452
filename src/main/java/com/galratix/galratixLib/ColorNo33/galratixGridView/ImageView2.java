/*
 * Draws its bitmap by hand into a padded square sized from the view's width, shrinks slightly
 * while pressed and springs back with a short scale animation on release, and can write its
 * drawing cache to a PNG file. On its first draw, onDraw lazily builds the Paint and switches the
 * view to a hardware layer. The drawable must be a BitmapDrawable. onSizeChanged hands the width
 * to the superclass as the new height as well.
 */
package com.galratix.galratixLib.ColorNo33.galratixGridView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import storage.AppStorage;

public class ImageView2 extends AppCompatImageView {
        public boolean dimmed = false, highlighted = false;

        public ImageView2(Context context, AttributeSet attrs) {
                super(context, attrs);
        }

        /**
         * Set on the first onDraw so that setLayerType runs only once, not on every frame.
         */
        boolean layerTypeSet = false;

        /**
         * Writes the view's drawing cache as PNG to the path fig_fname exactly as given; the fig
         * folder under the app storage root is created first if absent. Returns true once the
         * stream is flushed and closed, and false if the file cannot be opened or the write
         * throws.
         */
        public boolean saveDrawingCache(String fig_fname) {
                try {
                        // 保存するフォルダの作成
                        File fig = new File(AppStorage.getRootPath() + "fig");
                        if (!fig.exists())
                                fig.mkdirs();

                        // The drawing cache must be enabled before getDrawingCache can hand back a
                        // rendered bitmap.
                        setDrawingCacheEnabled(true);
                        Bitmap bitmap = getDrawingCache();

                        // 保存
                        File fileImageUri = new File(fig_fname);
                        FileOutputStream fileOutputStream = new FileOutputStream(fileImageUri);
                        // PNG is lossless, so the quality value of 100 has no effect on the
                        // output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        return true;
                } catch (FileNotFoundException e) {
                        e.printStackTrace();
                } catch (IOException e) {
                        e.printStackTrace();
                }
                return false;
        }

        Paint paint = null;
        int textSize = 14;
        private Rect sourceRect;
        private Rect destRect;
        public String label;

        @Override
        protected void onDraw(Canvas canvas) {

                // Built on the first draw because the text size depends on the canvas width, e.g.
                // a 400 px canvas gives 400 / 20 = 20, which also overwrites the default textSize
                // of 14.
                if (paint == null) {
                        paint = new Paint();
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setTextSize(textSize = canvas.getWidth() / 20);
                        paint.setTypeface(Typeface.DEFAULT);
                        paint.setTextAlign(Paint.Align.CENTER);
                }

                if (!layerTypeSet) {
                        layerTypeSet = true;
                        setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }

                // A drawable that is not a BitmapDrawable throws ClassCastException here, and a
                // missing drawable throws NullPointerException.
                Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
                sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

                // 自動スケールを使わず、パディングを付けた領域へ自前で描画する
                int padding = (int) Math.max(0.02 * getWidth(), 10);
                // Both right and bottom come from getWidth, so the target is square. With width
                // 1000 and padding 20 it is (20, 20, 980, 980), whatever the view's height.
                destRect = new Rect(padding, padding, getWidth() - padding, getWidth() - padding);

                // The super call is skipped, so scaleType has no effect here; the whole bitmap is
                // stretched into the padded square, whose side is the view's width.
                canvas.drawBitmap(bitmap, sourceRect, destRect, paint);

        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                // The width is passed as both new width and new height.
                super.onSizeChanged(w, w, oldw, oldh);
        }

        @Override
        public void setPressed(boolean pressed) {
                // While pressed, the view sits at 95% size around its pivot.
                if (pressed) {
                        setScaleY((float) 0.95);
                        setScaleX((float) 0.95);
                } else {
                        setScaleY((float) 1.00);
                        setScaleX((float) 1.00);
                }

                // The scale is already back at 1.0, so this 50 ms animation from 0.95 to 1.0 about
                // the centre gives the visible spring back.
                if (!pressed) {
                        Animation action = new ScaleAnimation((float) 0.95, (float) 1.00, (float) 0.95, (float) 1.00,
                                        Animation.RELATIVE_TO_SELF, (float) 0.5, Animation.RELATIVE_TO_SELF, (float) 0.5);
                        action.setDuration(50);
                        this.startAnimation(action);
                }
                // The superclass call keeps the normal pressed state and drawable state updates.
                super.setPressed(pressed);
        }

}
