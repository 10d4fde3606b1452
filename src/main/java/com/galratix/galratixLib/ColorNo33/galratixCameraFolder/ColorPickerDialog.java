package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galratix.ColorNo33_roma.R;

/**
 * 赤・緑・青のスライダーで色を選ぶダイアログ
 * OK で選んだ色を、キャンセルでは元の色を listener に渡してから onClosed を呼ぶ
 */
public class ColorPickerDialog {

    public interface ColorPickerListener {
        void onColorPicked(int color);
    }

    private final AppCompatActivity activity;
    private final ColorPickerListener listener;
    private final int initialColor;
    private final int width;
    private final SeekBar[] bars = new SeekBar[3];
    private View swatch;
    private boolean confirmed = false;

    public ColorPickerDialog(AppCompatActivity activity, ColorPickerListener listener, int initialColor, int width) {
        this.activity = activity;
        this.listener = listener;
        this.initialColor = initialColor;
        this.width = width;
    }

    public void onClosed() {
    }

    private int getColor() {
        return Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
    }

    private void setColor(int color) {
        bars[0].setProgress(Color.red(color));
        bars[1].setProgress(Color.green(color));
        bars[2].setProgress(Color.blue(color));
    }

    public void show() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        swatch = new View(activity);
        layout.addView(swatch, new LinearLayout.LayoutParams(width, width / 2));
        int[] tints = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            bars[i] = new SeekBar(activity);
            bars[i].setMax(255);
            bars[i].getProgressDrawable().setTint(tints[i]);
            bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    swatch.setBackgroundColor(getColor());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(bars[i], new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        setColor(initialColor);
        swatch.setBackgroundColor(getColor());

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(layout)
                .setPositiveButton(activity.getString(R.string.alertDialog_common_ok), (d, which) -> confirmed = true)
                .setNegativeButton(activity.getString(R.string.alertDialog_common_cancel), null)
                .setOnDismissListener(d -> {
                    listener.onColorPicked(confirmed ? getColor() : initialColor);
                    onClosed();
                })
                .create();
        dialog.show();
    }
}
