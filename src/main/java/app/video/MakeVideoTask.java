/*
 * Runs frame rendering and video encoding off the UI thread behind a determinate horizontal
 * progress dialog, then updates the popup's share rows. In the background it picks
 * renderTimedFrames for small mode or renderVideoFrames otherwise, passing itself so progress can
 * be reported. It calls VideoEncoder.encode only when rendering returned true. The share and
 * action rows are then shown or hidden according to whether the expected mp4 exists in the share
 * folder, not according to the task's return value.
 */
package app.video;

import android.app.ProgressDialog;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import encoder.VideoEncoder;
import storage.AppStorage;

class MakeVideoTask extends ProgressTask {
    final MakeVideoClickListener clickListener;

    MakeVideoTask(MakeVideoClickListener listener, AppCompatActivity activity, String msg){
        super(activity, msg);
        clickListener = listener;
    }

    @Override
    public void setupDialog(){
        // 横長バーでの進捗表示の設定
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(false);
    }

    /**
     * Both renderers write numbered PNGs named from baseName; the encoder is given the same
     * "<baseName>.png" name plus the output suffix, "_s.mp4" in small mode and ".mp4" otherwise.
     */
    protected Long makeVideoInBackground(String... args){
        boolean video = false;
        if(clickListener.small){
            video = PenVideoMaker.renderTimedFrames(clickListener.baseName + ".png", clickListener.sourceBitmap, clickListener.pixelMask, clickListener.frameIndices, clickListener.activity, this,
                                                     clickListener.penVideoMaker.maxFrames, clickListener.timings);
        }else{
            video = PenVideoMaker.renderVideoFrames(clickListener.baseName + ".png", clickListener.sourceBitmap, clickListener.pixelMask, clickListener.overlayBitmap, clickListener.activity, this);
        }
        if(video){
            String suffix = clickListener.small ? "_s.mp4" : ".mp4";
            VideoEncoder.encode(clickListener.baseName + ".png", clickListener.activity, this, clickListener.penVideoMaker.maxFrames, suffix);
        }else{
            // Rendering returned false, for example because the source bitmap was recycled or the
            // bitonal folder is missing. The dismissal is posted to the Handler created with the
            // dialog, so the popup is touched on that Handler's thread and not on this worker
            // thread.
            clickListener.handler.post(new DismissDialogRunnable(this));
        }
        // The value is ignored by showShareButtons.
        return 0L;
    }

    @Override
    protected Object doInBackground(Object[] params){
        // The cast holds because MakeVideoClickListener passes a String[] to execute.
        return makeVideoInBackground((String[]) params);
    }

    protected void showShareButtons(Long result){
        // dialog here is the progress dialog configured in setupDialog, not the make-video popup.
        if(dialog != null){
            if(dialog.isShowing()){
                dialog.dismiss();
            }
        }
        // The rows are shown whenever a file with this name exists in share/, including one left
        // by an earlier run.
        String strFileStemp = clickListener.small ? "_s.mp4" : ".mp4";
        File fileMP4 = new File(AppStorage.getRootPath() + "share/" + clickListener.baseName + strFileStemp);
        if(fileMP4.exists()){
            clickListener.shareLayout.setVisibility(View.VISIBLE);
            clickListener.actionLayout.setVisibility(View.VISIBLE);
        }else{
            clickListener.shareLayout.setVisibility(View.GONE);
            clickListener.actionLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPostExecute(Object result){
        showShareButtons((Long) result);
    }
}
