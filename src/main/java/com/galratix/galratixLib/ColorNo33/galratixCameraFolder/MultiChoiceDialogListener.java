/*
 * Long-press handler that opens a dialog for picking several palette colors at once. It clears the
 * preview's selection, then builds the dialog from ColorListAdapter, CheckItemClickListener and
 * ConfirmClickListener. Those three classes reach the shared preview and checkButton through this
 * listener.
 */
package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galratix.ColorNo33_roma.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

class MultiChoiceDialogListener implements View.OnLongClickListener {

    final Zoom_preview preview;
    final TextView checkButton;

    MultiChoiceDialogListener(Zoom_preview preview, TextView checkButton) {
        this.preview = preview;
        this.checkButton = checkButton;
    }

    @Override
    public boolean onLongClick(View view) {

        // When the preview is not using the last clicked color no dialog opens, yet the long press
        // is still consumed.
        if (!preview.useLastClickedColor) {
            return true;
        }

        // パレットの色を複数選択するダイアログを表示する
        List<String> itemList = new ArrayList<String>();

        // Labels run "0" to "n-1", so a row's position is its palette index.
        for (int i = 0; i < preview.palette.size(); i++) {
            itemList.add(String.valueOf(i));
        }

        // Each opening starts with an empty selection; Cancel keeps any taps already recorded,
        // because CheckItemClickListener updates the set on every tap.
        if (preview.selectedColorIndices == null) {
            preview.selectedColorIndices = new HashSet<Integer>();
        } else {
            preview.selectedColorIndices.clear();
        }

        final String[] items = itemList.toArray(new String[]{});

        final ColorListAdapter adapter = new ColorListAdapter(
                this, preview.activity.getApplicationContext(), R.layout.alertdialog_custom_listitem_multi, items);

        // The adapter gets a null click listener, and taps are handled by the ListView listener
        // set below; the list exists once create() returns, so it can be set up before show().
        AlertDialog dialog = new AlertDialog.Builder(preview.activity)
                .setAdapter(adapter, null)
                .setPositiveButton(preview.activity.getString(R.string.alertDialog_common_ok), new ConfirmClickListener(MultiChoiceDialogListener.this))
                .setNegativeButton(preview.activity.getString(R.string.alertDialog_common_cancel), null).create();

        dialog.getListView().setItemsCanFocus(false);
        // Multiple choice mode makes the list track checked rows, which CheckItemClickListener
        // reads through getCheckedItemPositions.
        dialog.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        dialog.getListView().setOnItemClickListener(new CheckItemClickListener(MultiChoiceDialogListener.this, dialog));
        dialog.show();

        return true;
    }
}
