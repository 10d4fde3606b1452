/*
 * Shows one-off hint bubbles and picture popups over a RelativeLayout, and keeps one state
 * character per hint in the "strFlagExplain" shared preference. showHint and schedulePopup first
 * check the guide-hidden preference, then advance the hint's flag through shouldShowHint unless
 * the call is immediate. They store their arguments in fields and post a runnable on the handler;
 * the runnables read those fields when they run, so a second call before then changes what the
 * first one shows. positionHintRunnable places a TextView using margins taken from the anchor's
 * position inside the parent, blinkRunnable switches the centered hint between two backgrounds,
 * and the popup runnables size a PopupWindow to fit an image. A tap or an outside touch removes
 * the hint or popup and calls onHintDismissed.
 */
package app.hint;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.galratix.ColorNo33_roma.R;

import storage.AppStorage;

/*
HintOverlay is a class that provides hint frames upon a layout.
The flags are kept as one character per hint in "strFlagExplain".
The value of the flag :
  2-5 : Don't show it, count down by one each time.
  1 : Don't show it this time, then turn to T.
  T : Show it, then turn off.
  D : Don't show it.

Use the tag of views to relate with flags.
For notifying of the clickings meaning,
 override onHintDismissed method.
*/

public class HintOverlay {

    /**
     * Used for view lookups, preferences and inflation; showHint, schedulePopup, resetFlags and
     * dismissAllFlags return at once when it is null.
     */
    private AppCompatActivity activity;

    /**
     * Its tag is set to the flag index, so removeTaggedView can find it by that index. The
     * runnables and listeners test it for null to stop work after a dismissal.
     */
    public TextView hintView;
    // It is null when the hint view is disposed.

    private String hintText;
    /**
     * Holds one of "4m", "lt", "tl", "tr", "rt", "rb", "br" or "bl", as passed to showHint; it
     * picks both the background drawable and the margin rule used in positionHintRunnable.
     */
    private String anchorPosition;
    /**
     * Holds "t", "r", "b" or "l"; it picks which side of the edge popup follows the image size and
     * which edge of the window the popup is shown at.
     */
    private String edgePosition;
    private int anchorViewId;
    private int parentViewId;
    /**
     * The centered popup uses this image when the parent is taller than it is wide, and
     * landscapeImageRes otherwise.
     */
    private int portraitImageRes;
    private int landscapeImageRes;
    /**
     * This image is sized and shown only by showEdgePopupRunnable.
     */
    private int imageRes;
    private int hintTextSize;
    /**
     * Set from the position code in showHint; for "4m", blinkRunnable overwrites it on every
     * frame.
     */
    private int hintBackgroundRes;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that built this
     * overlay, and every runnable here runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Either 0 or 1, the blink frame to show next; showHint sets it to 0 so the first frame is the
     * a1 background.
     */
    private int blinkFrame;
    /**
     * Used when the preference has never been written, and written back by resetFlags; character i
     * is the starting state of hint i, so most hints show on their first request and the digits
     * delay the others.
     */
    private static String defaultFlags = 
    "TTTTTTTTTTTT5TT1T2TTTTTTTTTTTTT2TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT";
    /**
     * Contains only 'D'; dismissAllFlags writes it so every index it covers reads as turned off.
     */
    private static String dismissedFlags = 
    "DDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD";

    /**
     * Adds the hint to the parent with WRAP_CONTENT size, aligns it to one or two parent edges,
     * and measures its margins from those same edges.
     */
    private Runnable positionHintRunnable = new Runnable() {
        public void run() {
            RelativeLayout.LayoutParams layoutParams;
            RelativeLayout fragmentLayout =
                    (RelativeLayout) activity.findViewById(parentViewId);
            layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            View anchor = activity.findViewById(anchorViewId);
            // The anchor, the hint or the parent can disappear between posting and running. In
            // that case the blinking stops and the reference is dropped, so later runs and blink
            // frames do nothing.
            if(anchor == null || hintView == null || fragmentLayout == null){
                handler.removeCallbacks(blinkRunnable);
                hintView = null;
                return;
            }
            // Both views are measured in screen coordinates, and subtracting the parent's origin
            // gives the anchor's offset inside the parent, which is what the margins need.
            int[] anchorScreen = {0, 0};
            int[] fragmentScreen = {0, 0};
            anchor.getLocationOnScreen(anchorScreen);
            fragmentLayout.getLocationOnScreen(fragmentScreen);
            // Make the anchor position relative to the parent layout.
            anchorScreen[0] -= fragmentScreen[0];
            anchorScreen[1] -= fragmentScreen[1];
            // For "4m" the hint is centered in the parent, and the anchor's size and place are
            // ignored.
            if(anchorPosition.equals("4m")){
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }else if(anchorPosition.equals("lt")){
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.setMargins(
                        anchorScreen[0] + anchor.getWidth(),
                        anchorScreen[1] +
                                (int)(anchor.getHeight() * 0.3),
                        0, 0);
            }else if (anchorPosition.equals("tl")) {
                // The hint's top sits at the anchor's bottom, and its left edge sits 30% of the
                // way across the anchor.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.setMargins(
                        anchorScreen[0] +
                                (int) (anchor.getWidth() * 0.3),
                        anchorScreen[1] + anchor.getHeight(),
                        0, 0);
            } else if (anchorPosition.equals("tr")){
                // Example: with a parent 1000 wide and an anchor at x=600, 100 wide, the right
                // margin is 1000-600-100+30=330. The hint's right edge lands at x=670, 30 px left
                // of the anchor's right edge, just below the anchor.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.setMargins
                (0,
                anchorScreen[1] + anchor.getHeight(),
                fragmentLayout.getWidth() - anchorScreen[0] -
                        anchor.getWidth() +
                        (int)(anchor.getWidth() * 0.3),
                0);
            } else if (anchorPosition.equals("rt")) {
                // A right margin of parentWidth minus anchorX puts the hint's right edge at the
                // anchor's left edge; its top is 30% of the way down the anchor.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.setMargins
                (0, 
                anchorScreen[1] +
                        (int)(anchor.getHeight() * 0.3),
                fragmentLayout.getWidth() - anchorScreen[0],
                0);
            } else if (anchorPosition.equals("rb")) {
                // The hint's right edge sits at the anchor's left edge, and its bottom sits at
                // anchorY + 0.7 × anchorHeight, 30% above the anchor's bottom.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.setMargins
                (0,0,
                fragmentLayout.getWidth() - anchorScreen[0],
                fragmentLayout.getHeight() - anchorScreen[1]
                        - anchor.getHeight() +
                        (int)(anchor.getHeight() * 0.3));
            } else if (anchorPosition.equals("br")) {
                // The hint's bottom sits at the anchor's top, and its right edge sits 30% of the
                // anchor's width left of the anchor's right edge.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.setMargins
                (0,0,
                fragmentLayout.getWidth() - anchorScreen[0] -
                        anchor.getWidth() +
                        (int)(anchor.getWidth() * 0.3),
                fragmentLayout.getHeight() - anchorScreen[1]);
            } else if (anchorPosition.equals("bl")) {
                // The hint's bottom sits at the anchor's top, and its left edge sits 30% of the
                // way across the anchor.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.setMargins
                (anchorScreen[0] +
                        (int)(anchor.getWidth() * 0.3),
                0,0,
                fragmentLayout.getHeight() - anchorScreen[1]);
            } else if (anchorPosition.equals("lb")) {
                // The hint's left edge sits at the anchor's right edge, and its bottom sits 30% of
                // the anchor's height above the anchor's bottom.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.setMargins
                (anchorScreen[0] + anchor.getWidth(),
                0,0,
                fragmentLayout.getHeight() - anchorScreen[1] -
                        anchor.getHeight() +
                        (int)(anchor.getHeight() * 0.3));
            }
            // The view is removed before it is added because addView throws when the child already
            // has a parent. A repeat run, such as one from the pre-draw listener, therefore swaps
            // in the new layout params.
            fragmentLayout.removeView(hintView);
            fragmentLayout.addView(hintView, layoutParams);
        }
    };

    /**
     * Shows a1 for 1000 ms and then a2 for 400 ms, so one cycle takes 1400 ms. From blinkFrame 0
     * it sets a1 and 1; from 1 it sets a2 and 0. It posts itself again each time.
     */
    private Runnable blinkRunnable = new Runnable() {
        public void run() {
            int timing;
            // This null check is what stops the loop once the hint has been dismissed by a click
            // or by a failed positioning run.
            if(hintView == null) return;
            if(blinkFrame == 1){
                hintBackgroundRes = R.drawable.explain999_util_4m_a2;
                blinkFrame = 0;
                timing = 400;
            }else {
                hintBackgroundRes = R.drawable.explain999_util_4m_a1;
                blinkFrame = 1;
                timing = 1000;
            }
            // A failure while setting the background is only logged, and the next frame is still
            // posted.
            try {
                hintView.setBackgroundResource(hintBackgroundRes);
            }catch (Exception e){
                e.printStackTrace();
            }
            handler.postDelayed(this, timing);
        }
    };

    public static boolean isHintPending(
            int flagIndex, AppCompatActivity activity){
        // Reads the flag without changing it. The characters '1' to '5' and 'T' all count as
        // pending. An index past the end of the stored string gives false, while shouldShowHint
        // treats the same index as show.
        if(activity == null) return false;
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(activity);
        String flags = settings
                .getString("strFlagExplain", defaultFlags);
        if(flags.length() <= flagIndex) return false;
        String flag = flags.substring(flagIndex, flagIndex + 1);
        return !flag.equals("D");
    }
    // Returns whether the flag has not been turned off yet.

    public static boolean removeTaggedView(AppCompatActivity activity,
                                         int parentViewId, int viewTag){
        // Hints are tagged with an Integer flag index, and findViewWithTag compares with equals,
        // so the boxed viewTag matches the hint of the same index. It returns false when the
        // parent or the tagged view is missing.
        RelativeLayout parent =
                (RelativeLayout) activity.findViewById(parentViewId);
        if(parent == null) return false;
        View view = parent.findViewWithTag(viewTag);
        if(view == null) return false;
        parent.removeView(view);
        return true;
    }

    public static void markHintDismissed(
            int flagIndex, AppCompatActivity activity){
        // Turns the hint off at once, whatever countdown it is in; nothing is written when the
        // index is out of range or the flag is already 'D'.
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(activity);
        String flags = settings.getString("strFlagExplain", defaultFlags);
        if(flags.length() <= flagIndex) return;
        String flag = flags.substring(flagIndex, flagIndex + 1);
        if(flag.equals("D")) return;
        SharedPreferences.Editor editor = settings.edit();
        // Example: the flags "T2T" with index 1 become "T" + "D" + "T" = "TDT", and commit stores
        // them before the method returns.
        flags = flags.substring(0, flagIndex) + "D" + flags.substring(flagIndex + 1);
        editor.putString("strFlagExplain", flags);
        editor.commit();
    }

    /**
     * Each call moves a hint one step through its states and reports whether to show it now. An
     * index past the stored string shows every time and writes nothing.
     */
    private boolean shouldShowHint(int flagIndex){
        if(activity == null) return false;
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(activity);
        String flags = settings
                .getString("strFlagExplain", defaultFlags);
        if(flags.length() <= flagIndex) return true;
        String flag = flags.substring(flagIndex, flagIndex + 1);
        if(flag.equals("D")) return false;
        String remainingCount;
        SharedPreferences.Editor editor = settings.edit();
        // A 'T' becomes 'D' as the hint is shown, so each hint shows once until the flags are
        // reset.
        if(flag.equals("T")){
            flags = flags.substring(0, flagIndex) + "D" + flags.substring(flagIndex + 1);
            editor.putString("strFlagExplain", flags);
            editor.commit();
            return true;
        }else if(flag.equals("2") || flag.equals("3") || flag.equals("4") || flag.equals("5")){
            remainingCount = String.valueOf(AppStorage.parseIntOrDefault(flag, 2) - 1);
            flags = flags.substring(0, flagIndex) + remainingCount + flags.substring(flagIndex + 1);
            editor.putString("strFlagExplain", flags);
            editor.commit();
            return false;
        }else if(flag.equals("1")){
            flags = flags.substring(0, flagIndex) + "T" + flags.substring(flagIndex + 1);
            editor.putString("strFlagExplain", flags);
            editor.commit();
        }
        return false;
    }

    /**
     * The "flagAudio" preference picks which key is read, "hideGuideAudio" or "hideGuideVideo";
     * both default to false, so guides show unless hidden.
     */
    private boolean isGuideHidden(AppCompatActivity activity){
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(activity);
        boolean flagAudio = settings.getBoolean("flagAudio", false);
        return settings.getBoolean("hideGuide" + (flagAudio ? "Audio" : "Video"), false);
    }

    public HintOverlay(AppCompatActivity activity){
        this.activity = activity;
    }


    /**
     * Puts every hint back to its starting state, which also undoes dismissAllFlags.
     */
    public void resetFlags(){
        if(activity == null) return;
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("strFlagExplain", defaultFlags);
        editor.commit();
    }

    /**
     * Changes only the text of a hint that is still showing; after a dismissal the call has no
     * effect.
     */
    public void setHintText(String text){
        if(hintView != null)
            hintView.setText(text);
    }

    /**
     * Called after a hint is clicked away and after the popups' touch interceptor or button
     * dismisses them.
     */
    public void onHintDismissed(){};
    // Override me when a hint needs understanding
    // of click or outside touch.


    public void showHint(
            String anchorPosition,
            String alignment,
            String textToShow,
            int parentViewId,
            int anchorViewId,
            int textSize,
            boolean isImmediate, int flagIndex){
        // isImmediate skips the flag check and leaves the flag unchanged. Without it, the flag is
        // advanced before the position code and the anchor are looked at.
        if(activity == null) return;
        if(activity != null && isGuideHidden(activity)) return;
        if(!isImmediate && !shouldShowHint(flagIndex)) return;
        this.hintText = textToShow;
        this.anchorPosition = anchorPosition;
        this.anchorViewId = anchorViewId;
        this.parentViewId = parentViewId;
        this.hintTextSize = textSize;
        // The position code chooses the bubble drawable, and positionHintRunnable later applies
        // the matching margins.
        if(anchorPosition.equals("4m")){
            hintBackgroundRes = R.drawable.explain999_util_4m_a1;
        } else if(this.anchorPosition.equals("lt")){
            hintBackgroundRes = R.drawable.explain999_util_lt;
        } else if(this.anchorPosition.equals("tl")){
            hintBackgroundRes = R.drawable.explain999_util_tl;
        } else if (this.anchorPosition.equals("tr")){
            hintBackgroundRes = R.drawable.explain999_util_tr;
        } else if (this.anchorPosition.equals("rt")) {
            hintBackgroundRes = R.drawable.explain999_util_rt;
        } else if (this.anchorPosition.equals("rb")) {
            hintBackgroundRes = R.drawable.explain999_util_rb;
        } else if (this.anchorPosition.equals("br")) {
            hintBackgroundRes = R.drawable.explain999_util_br;
        } else if (this.anchorPosition.equals("bl")) {
            hintBackgroundRes = R.drawable.explain999_util_bl;
        } else if (this.anchorPosition.equals("lb")) {
            hintBackgroundRes = R.drawable.explain999_util_lb;
        } else {
            // An unknown position code takes away any current hint and shows nothing new.
            if(hintView != null){
                RelativeLayout parent = (RelativeLayout) activity.findViewById(this.parentViewId);
                parent.removeView(hintView);
            }
            return;
        }
        // A hint still shown by this overlay is taken away before the new one replaces it.
        if(hintView != null && hintView.getParent() != null)
            ((ViewGroup) hintView.getParent()).removeView(hintView);
        // Each call builds a new TextView, and the Integer flag index is stored as its tag for
        // removeTaggedView.
        hintView = new TextView(activity);
        hintView.setTag(flagIndex);
        hintView.setTextSize(this.hintTextSize);
        hintView.setText(this.hintText);
        // Any alignment other than "center" or "left" keeps the TextView's default gravity.
        if(alignment.equals("center"))
            hintView.setGravity(Gravity.CENTER);
        else if(alignment.equals("left")) {
            hintView.setGravity(Gravity.CENTER_VERTICAL);
            hintView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        }
        hintView.setTextColor(ContextCompat.getColor(activity, R.color.black));
        hintView.setBackgroundResource(hintBackgroundRes);
        hintView.setClickable(true);
        // Setting hintView to null after removal makes blinkRunnable and positionHintRunnable stop
        // before the subclass is told.
        hintView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RelativeLayout parent = (RelativeLayout) activity.findViewById(HintOverlay.this.parentViewId);
                parent.removeView(hintView);
                hintView = null;
                onHintDismissed();
            }
        });

        // Only the centered hint blinks. Removing queued runs first keeps an earlier blink loop
        // from running alongside the new one, and the first frame comes after 100 ms.
        if(anchorPosition.equals("4m")){
            blinkFrame = 0;
            handler.removeCallbacks(blinkRunnable);
            handler.postDelayed(blinkRunnable, 100);
        }else {
            handler.removeCallbacks(blinkRunnable);
        }

        // If the anchor is already measured and shown, positioning is posted to run at once.
        // Otherwise it waits for the next pre-draw pass, when the views have their sizes.
        View anchor = activity.findViewById(anchorViewId);
        if(anchor.getWidth() != 0 && anchor.getHeight() != 0 && anchor.isShown()){
            handler.removeCallbacks(positionHintRunnable);
            handler.postDelayed(positionHintRunnable, 0);
        }else {
        // If the activity has just been created, then
        // the layout hasn't been rendered yet, causing errors.
            ViewTreeObserver vto = anchor.getViewTreeObserver();
            // The listener removes itself after its first pass, whether or not the anchor still
            // exists.
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Positioning is posted on each pass this listener sees, but the listener
                    // unregisters on that same pass, so it triggers once.
                    handler.removeCallbacks(positionHintRunnable);
                    handler.postDelayed(positionHintRunnable, 0);
                    View anchor = activity.findViewById(HintOverlay.this.anchorViewId);
                    // When the anchor or the hint is gone, the blinking stops and the listener is
                    // removed from the decor view's observer. Returning true lets the draw go on.
                    if(anchor == null || hintView == null){
                        handler.removeCallbacks(blinkRunnable);
                        hintView = null;
                        activity.getWindow().getDecorView().getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                    ViewTreeObserver vto = anchor.getViewTreeObserver();
                    vto.removeOnPreDrawListener(this);
                    return true;
                }
            });
        }
    }

    /**
     * After this, every index the stored string covers reads as 'D'. shouldShowHint still returns
     * true for any index beyond its length.
     */
    public void dismissAllFlags(){
        if(activity == null) return;
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("strFlagExplain", dismissedFlags);
        editor.commit();
    }

    // Use these variables among the following anonymous methods.
    private PopupWindow popupWindow = null;

    /**
     * Fits the portrait or landscape image into the parent's size with its aspect ratio kept, then
     * shows it centered in a PopupWindow.
     */
    private Runnable showCenteredPopupRunnable = new Runnable() {
        public void run() {
            RelativeLayout layout =
                    (RelativeLayout) activity.findViewById(parentViewId);
            if(layout == null) return;
            int width = layout.getWidth();
            int height = layout.getHeight();

            popupWindow = new PopupWindow(activity);
            LayoutInflater layoutInflater =
                    activity.getLayoutInflater();
            View v = layoutInflater.inflate(R.layout.util_explain_popup, null);
            popupWindow.setBackgroundDrawable
                (ResourcesCompat.getDrawable(activity.getResources(),
                            R.drawable.nothing, null));
            // Any touch that reaches the popup window, including an outside touch, closes it once
            // and notifies. Returning true keeps the touch from going further.
            popupWindow.setTouchInterceptor(
            new View.OnTouchListener() {
            public boolean onTouch (View view, MotionEvent e) {
                if(popupWindow.isShowing()){
                    popupWindow.dismiss();
                    onHintDismissed();
                }
                return true;
            }
            });
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeResource only fills outWidth and outHeight and
            // allocates no bitmap.
            options.inJustDecodeBounds = true;
            int imageResource = (width < height) ?
                                    portraitImageRes : landscapeImageRes;
            BitmapFactory.decodeResource
                    (activity.getResources(),
                            imageResource,
                            options);
            // Example: for a 1000×2000 parent and a 500×750 image, 2.0 > 1.5, so the height
            // becomes 1000×750/500 = 1500 and the width stays 1000. For a 1000×500 parent and a
            // 600×400 image, the width becomes 500×600/400 = 750.
            if((double) height / (double) width >
                        (double) options.outHeight / (double) options.outWidth){
                height = (int) ((double) width *
                                    (double) options.outHeight / (double) options.outWidth);
            } else {
                width = (int) ((double) height *
                                    (double) options.outWidth / (double) options.outHeight);
            }

            Button button = v.findViewById(R.id.bPopupExplain);
            // The button closes the popup if it is still showing and notifies in either case.
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    onHintDismissed();
                }
            });
            popupWindow.setContentView(v);
            popupWindow.setHeight(height);
            popupWindow.setWidth(width);
            // The image is used as the button's background, and the button fills the popup, so the
            // image covers the whole fitted area.
            button.setBackgroundResource(imageResource);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            button.setLayoutParams(layoutParams);
            // Outside touches are passed to the touch interceptor, and focus lets the popup take
            // key input.
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            // The layout only supplies the window to attach to; Gravity.CENTER centers the popup
            // in that window.
            popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
        }
    };

    /**
     * Builds the same popup as the centered one, but only one side follows the image size while
     * the other keeps the parent's full size, and it is shown against one edge.
     */
    private Runnable showEdgePopupRunnable = new Runnable() {
        public void run() {
            RelativeLayout layout =
                    (RelativeLayout) activity.findViewById(parentViewId);
            if(layout == null) return;
            int width = layout.getWidth();
            int height = layout.getHeight();

            popupWindow = new PopupWindow(activity);
            LayoutInflater layoutInflater =
                    activity.getLayoutInflater();
            View v = layoutInflater.inflate(R.layout.util_explain_popup, null);
            popupWindow.setBackgroundDrawable
                    (ResourcesCompat.getDrawable(activity.getResources(),
                            R.drawable.nothing, null));
            popupWindow.setTouchInterceptor(
                    new View.OnTouchListener() {
                        public boolean onTouch (View view, MotionEvent e) {
                            if(popupWindow.isShowing()){
                                popupWindow.dismiss();
                                onHintDismissed();
                            }
                            return true;
                        }
                    });
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Only the bounds of imageRes are read here, as in the centered popup.
            BitmapFactory.decodeResource
                    (activity.getResources(),
                            imageRes,
                            options);
            // For "t" and "b" the width stays at the parent's full width and the height comes from
            // the image through AppStorage.convertToPixels; "r" and "l" do the same for the width.
            // Any other code keeps the parent's full size.
            if(edgePosition.equals("t")){
                height = (int) AppStorage.convertToPixels(options.outHeight, activity);
            } else if (edgePosition.equals("r")){
                width = (int) AppStorage.convertToPixels(options.outWidth, activity);
            } else if (edgePosition.equals("b")){
                height = (int) AppStorage.convertToPixels(options.outHeight, activity);
            } else if (edgePosition.equals("l")){
                width = (int) AppStorage.convertToPixels(options.outWidth, activity);
            }

            Button button = v.findViewById(R.id.bPopupExplain);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    onHintDismissed();
                }
            });
            popupWindow.setContentView(v);
            popupWindow.setHeight(height);
            popupWindow.setWidth(width);
            button.setBackgroundResource(imageRes);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            button.setLayoutParams(layoutParams);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            // With a code other than the four listed, showAtLocation is never called, so the popup
            // is built but not shown.
            if(edgePosition.equals("t")){
                popupWindow.showAtLocation(layout, Gravity.TOP, 0, 0);
            } else if (edgePosition.equals("r")){
                popupWindow.showAtLocation(layout, Gravity.RIGHT, 0, 0);
            } else if (edgePosition.equals("b")){
                popupWindow.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
            } else if (edgePosition.equals("l")){
                popupWindow.showAtLocation(layout, Gravity.LEFT, 0, 0);
            }
        }
    };

    public void schedulePopup
            (int parentViewId,
            int portrait, int landscape,
            boolean isImmediate, int flagIndex){
        // Checks and advances the flag the same way showHint does, then saves the parent and the
        // two images for showCenteredPopupRunnable to read when it runs.
        if(activity == null) return;
        if(activity != null && isGuideHidden(activity)) return;
        if(!isImmediate && !shouldShowHint(flagIndex)) return;
        this.parentViewId = parentViewId;
        this.portraitImageRes = portrait;
        this.landscapeImageRes = landscape;
        RelativeLayout layout = (RelativeLayout) activity.findViewById(parentViewId);
        // A missing parent ends the call after the flag has already been advanced.
        if(layout == null) return;
        // The popup needs the parent's measured size, so it is posted now only if the parent is
        // measured and shown; otherwise it waits for the first pre-draw pass.
        if(layout.getWidth() != 0 && layout.getHeight() != 0 && layout.isShown()) {
            handler.removeCallbacks(showCenteredPopupRunnable);
            handler.postDelayed(showCenteredPopupRunnable, 0);
        }else {
            ViewTreeObserver vto = layout.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Like the hint listener, this posts the popup and then unregisters on its
                    // first pass, so it triggers once.
                    handler.removeCallbacks(showCenteredPopupRunnable);
                    handler.postDelayed(showCenteredPopupRunnable, 0);
                    RelativeLayout layout =
                            (RelativeLayout) activity.findViewById(HintOverlay.this.parentViewId);
                    // When the parent is gone, the listener is removed from the decor view's
                    // observer, and the posted runnable returns early on its own null check.
                    if(layout == null){
                        activity.getWindow().getDecorView().getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                    ViewTreeObserver vto = layout.getViewTreeObserver();
                    vto.removeOnPreDrawListener(this);
                    return true;
                }
            });
        }
    }

}
