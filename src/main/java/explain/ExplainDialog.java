package explain;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * Shows the drawables of the argument "imageIdArray" one page at a time; a tap turns to the next
 * page, and a tap on the last page closes the dialog.
 */
public class ExplainDialog extends DialogFragment {

    private ArrayList<Integer> imageIds;
    private int page;
    private ImageView imageView;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        imageIds = args == null ? null : args.getIntegerArrayList("imageIdArray");
        if (imageIds == null) imageIds = new ArrayList<>();
        imageView = new ImageView(getActivity());
        imageView.setAdjustViewBounds(true);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(page + 1);
            }
        });
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(imageView);
        showPage(savedInstanceState == null ? 0 : savedInstanceState.getInt("page"));
        return dialog;
    }

    private void showPage(int index) {
        if (index >= imageIds.size()) {
            dismissAllowingStateLoss();
            return;
        }
        page = index;
        imageView.setImageResource(imageIds.get(index));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page", page);
    }
}
