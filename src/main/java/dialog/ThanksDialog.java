package dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galratix.ColorNo33_roma.R;

import listener.ColorSceneListener;

/** Shows the page named by the "uri" argument; when closed, tells the host (a ColorSceneListener). */
public class ThanksDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_license, null);
        ((WebView) view.findViewById(R.id.web)).loadUrl(getArguments().getString("uri"));
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.setting_thanks).setView(view)
                .setPositiveButton(R.string.alertDialog_common_ok, null).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        ((ColorSceneListener) getActivity()).onClose();
    }
}
