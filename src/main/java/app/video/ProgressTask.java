package app.video;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An AsyncTask that shows a ProgressDialog with a message while it runs. Subclasses set the
 * dialog's style in setupDialog and dismiss it in onPostExecute.
 */
public abstract class ProgressTask<P, Q, R> extends AsyncTask<P, Q, R> {

    protected final AppCompatActivity activity;
    protected ProgressDialog dialog;
    private final String message;

    public ProgressTask(AppCompatActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    /** Called before the dialog shows. */
    public void setupDialog() {
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        setupDialog();
        dialog.show();
    }

    /** Sets the dialog's bar to percent (0-100); may be called from doInBackground. */
    public void updateProgress(int percent) {
        if (dialog != null) dialog.setProgress(percent);
    }
}
