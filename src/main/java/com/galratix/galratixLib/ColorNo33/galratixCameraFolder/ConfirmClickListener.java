/*
 * Handles the palette dialog's OK button. When at least one color is selected it gives checkButton
 * the "tra" color and the checked text; an empty selection leaves the button unchanged, and the
 * dialog closes either way.
 */
package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import android.content.DialogInterface;

import androidx.core.content.ContextCompat;

import com.galratix.ColorNo33_roma.R;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final MultiChoiceDialogListener listener;

    ConfirmClickListener(MultiChoiceDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener.preview.selectedColorIndices.size() > 0) {
            listener.checkButton.setBackgroundColor(ContextCompat.getColor(
                    listener.preview.activity.getApplicationContext(), R.color.tra));
            listener.checkButton.setText(listener.preview.activity.getString(R.string.alertDialog_common_checked));
        }
        dialog.dismiss();
    }
}
