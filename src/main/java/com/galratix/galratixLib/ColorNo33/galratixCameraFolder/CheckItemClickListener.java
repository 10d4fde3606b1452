/*
 * Keeps the preview's selectedColorIndices in step with the palette dialog's multi-choice list. On
 * each tap it reads the list's checked state for the tapped row and adds or removes that row's
 * position, which equals the palette index.
 */
package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

class CheckItemClickListener implements AdapterView.OnItemClickListener {
    final MultiChoiceDialogListener listener;
    final AlertDialog dialog;

    CheckItemClickListener(MultiChoiceDialogListener listener, AlertDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView parentView, View childView, int position, long id) {
        // A position missing from the checked array leaves isCheck false and counts as unchecked.
        SparseBooleanArray chk = dialog.getListView().getCheckedItemPositions();
        boolean isCheck = false;
        for (int i = 0; i < chk.size(); i++) {
            int key = chk.keyAt(i);
            if (key == position) {
                isCheck = chk.valueAt(i);
            }
        }
        // The contains checks keep the set free of duplicates and skip removing an index that is
        // not there.
        if (isCheck) {
            if (!listener.preview.selectedColorIndices.contains(position))
                listener.preview.selectedColorIndices.add(position);
        } else {
            if (listener.preview.selectedColorIndices.contains(position))
                listener.preview.selectedColorIndices.remove(position);
        }
    }

}
