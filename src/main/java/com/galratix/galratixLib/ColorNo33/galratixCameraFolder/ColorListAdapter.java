/*
 * Builds the palette dialog's rows: each row's text is its index, and its background is that
 * palette color, or the color's replacement when one is mapped.
 */
package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

class ColorListAdapter extends ArrayAdapter {
    final MultiChoiceDialogListener listener;

    ColorListAdapter(MultiChoiceDialogListener listener, Context context, int textViewResourceId, String[] objects) {
        super(context, textViewResourceId, objects);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //テキストビューを取得
        View v = super.getView(position, convertView, parent);
        int color = (Integer) listener.preview.palette.get(position);
        // 置き換え色があればそれを背景色にする
        int dispcolor = listener.preview.colorReplacements != null && listener.preview.colorReplacements.containsKey(color) ? (Integer) listener.preview.colorReplacements.get(color) : color;
        v.setBackgroundColor(dispcolor);
        return v;
    }
}
