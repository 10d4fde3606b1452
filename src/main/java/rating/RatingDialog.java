/*
 * Builds the rating question entirely in code, so a caller subclasses it and overrides the empty
 * hooks to react. The constructor raises the stored ask count. show() adds the box to the layout,
 * and a single button click removes it, records the answer and fires the hooks.
 */
package rating;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galratix.ColorNo33_roma.R;

/**
 * The rating question, shown as a box centred over the given RelativeLayout. Each new dialog
 * counts one more ask in pref "ratingAskCount". A choice removes the box, runs its hook (onMail,
 * onLater, onNo; none for rate) and then onAnswer, where getAnswer() tells which it was.
 */
public class RatingDialog {
    /**
     * The answer codes follow the button order in show(), where button i sets answer i + 1, so the
     * labels must stay in the order rate, mail, later, no.
     */
    public static final int ANSWER_RATE = 1;
    public static final int ANSWER_MAIL = 2;
    public static final int ANSWER_LATER = 3;
    public static final int ANSWER_NO = 4;
    private final Activity activity;
    private final int askCount;
    /**
     * Stays 0 until a button is clicked, and no ANSWER_ constant uses 0, so an early getAnswer()
     * can tell that no choice was made.
     */
    private int answer = 0;

    public RatingDialog(Activity activity) {
        this.activity = activity;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing pref reads as 0, so the first dialog ever built gets askCount 1. The count
        // rises on construction even if show() is never called.
        askCount = sharedPref.getInt("ratingAskCount", 0) + 1;
        // commit() writes synchronously, so the new count is stored before the constructor
        // returns.
        sharedPref.edit().putInt("ratingAskCount", askCount).commit();
    }

    public int getAnswer() {
        return answer;
    }

    public int getAskCount() {
        return askCount;
    }

    public void onLater() {
    }

    public void onMail() {
    }

    public void onNo() {
    }

    public void onAnswer() {
    }

    public void show(String anchor, String text, int textSize, int rootId, int tag) {
        // The cast needs rootId to name a RelativeLayout, and the CENTER_IN_PARENT rule below only
        // applies inside one.
        final RelativeLayout root = (RelativeLayout) activity.findViewById(rootId);
        final LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setTag(tag);
        box.setBackgroundColor(Color.WHITE);
        // setPadding takes raw pixels, not dp, so the margin looks smaller on dense screens.
        box.setPadding(24, 24, 24, 24);
        TextView question = new TextView(activity);
        question.setText(text);
        question.setTextSize(textSize);
        question.setTextColor(Color.BLACK);
        box.addView(question);
        int[] labels = {R.string.rating_rate, R.string.rating_mail, R.string.rating_later, R.string.rating_no};
        for (int i = 0; i < labels.length; i++) {
            // Copied into a final per-iteration variable so each listener keeps its own value: i =
            // 2 gives choice 3, ANSWER_LATER.
            final int choice = i + 1;
            Button button = new Button(activity);
            button.setText(labels[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The box leaves the layout before any hook runs, so hooks see the root
                    // without it.
                    root.removeView(box);
                    answer = choice;
                    if (choice == ANSWER_MAIL) {
                        onMail();
                    } else if (choice == ANSWER_LATER) {
                        onLater();
                    } else if (choice == ANSWER_NO) {
                        onNo();
                    }
                    // Runs after the specific hook for every choice, including rate, which has no
                    // hook of its own.
                    onAnswer();
                }
            });
            box.addView(button);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The box spans the root's full width, and its height fits the question plus four buttons.
        root.addView(box, params);
    }
}
