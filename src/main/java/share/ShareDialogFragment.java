/*
 * Plays the video whose path is stored in pref "path_mp4" on a loop inside an alert dialog. A
 * Share button hands the same file to a share chooser as a FileProvider content Uri. The path is
 * read once in onCreateDialog and captured by the share click.
 */
package share;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.galratix.ColorNo33_roma.R;

import java.io.File;

/**
 * 作成した動画（pref "path_mp4"）の確認：再生して、共有か閉じる
 */
public class ShareDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // f is final, so the share listener below uses the very file that is playing.
        final File f = new File(PreferenceManager.getDefaultSharedPreferences(requireActivity()).getString("path_mp4", ""));
        VideoView videoView = new VideoView(requireActivity());
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
            @Override
            public void onPrepared(MediaPlayer mp){
                // Looping is set once the player is prepared, so the preview keeps restarting
                // until the dialog closes.
                mp.setLooping(true);
            }
        });
        videoView.setVideoPath(f.getPath());
        // Called right after setVideoPath; VideoView holds the start until the player is prepared.
        videoView.start();
        return new AlertDialog.Builder(requireActivity())
                .setView(videoView)
                .setPositiveButton(R.string.video_share, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        shareVideo(f);
                    }
                })
                .setNegativeButton(R.string.video_close, null)
                .create();
    }

    private void shareVideo(File f){
        // The authority is the application id plus ".fileprovider" and must match the app's
        // declared provider. getUriForFile throws when f lies outside that provider's configured
        // paths.
        Uri contentUri = FileProvider.getUriForFile(requireActivity(), getString(R.string.APPLICATION_ID) + ".fileprovider", f);
        Intent intent = ShareCompat.IntentBuilder.from(requireActivity()).setStream(contentUri).setType("video/mp4").getIntent();
        // setFlags replaces every other flag, leaving only read access so the receiving app can
        // open the content Uri.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }
}
