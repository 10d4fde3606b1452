/*
 * Starts video creation when the popup's make-video button is clicked, carrying the inputs
 * captured when PenVideoMaker built the dialog. MakeVideoTask reads these fields later on its
 * worker thread, and DismissDialogRunnable reaches the popup through them. maxFrames and
 * progressMessage are instead read from the PenVideoMaker when the task starts or runs, so the x3
 * checkbox state at that moment applies.
 */
package app.video;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import popup.PopupDialog;

class MakeVideoClickListener implements View.OnClickListener {
    final Bitmap sourceBitmap;
    final Bitmap overlayBitmap;
    final PopupDialog dialog;
    final AppCompatActivity activity;
    final String baseName;
    final Handler handler;
    final boolean small;
    final int [][] pixelMask;
    final int[] frameIndices;
    final ArrayList timings;
    final LinearLayout shareLayout;
    final LinearLayout actionLayout;
    final PenVideoMaker penVideoMaker;

    MakeVideoClickListener(PenVideoMaker outer, Bitmap bmp, PopupDialog dial, AppCompatActivity act, boolean isSmall, String fileName, int[][] px, int[] aniList, ArrayList aniSpeed,
                           Bitmap outline, Handler hd, LinearLayout ll1, LinearLayout ll2){
        penVideoMaker = outer;
        sourceBitmap = bmp;
        dialog = dial;
        activity = act;
        small = isSmall;
        baseName = fileName;
        pixelMask = px;
        frameIndices = aniList;
        timings = aniSpeed;
        overlayBitmap = outline;
        handler = hd;
        shareLayout = ll1;
        actionLayout = ll2;
    }

    @Override
    public void onClick(View v){
        // With no usable source bitmap nothing is rendered: the popup is closed and the owner's
        // onPreviewReleased is called instead of starting a task.
        if(sourceBitmap == null || sourceBitmap.isRecycled()){
            if(dialog.getPopup().isShowing()) dialog.getPopup().dismiss();
            penVideoMaker.onPreviewReleased();
            return;
        }
        // doInBackground receives this empty String[] and casts it back.
        new MakeVideoTask(this, activity, penVideoMaker.progressMessage).execute(new String[0]);
    }
}
