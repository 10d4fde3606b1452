package util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Puts the text that goes with a share on the clipboard, for apps that drop the shared text.
 */
public class ShareMessenger {

    private final Activity activity;

    public ShareMessenger(Activity activity) {
        this.activity = activity;
    }

    /**
     * The label is the clip's description; the text is what gets pasted.
     */
    public void send(CharSequence label, String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // This replaces what the clipboard held; without the service nothing happens.
        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }
}
