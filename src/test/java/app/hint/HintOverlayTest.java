/*
 * Robolectric tests of HintOverlay. Its hint flags are kept as one string under "strFlagExplain"
 * in the default shared preferences, one character for each hint index. The tests also check that
 * shown hints are TextViews tagged with their index inside the rlRoot layout. Each test builds a
 * bare AppCompatActivity, and the tests that show hints inflate activity_billing to get that root.
 */
package app.hint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.time.Duration;

import com.galratix.ColorNo33_roma.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HintOverlayTest {

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private String flags() {
        // The raw stored flag string, or null if nothing has been written yet.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("strFlagExplain", null);
    }

    @Test
    public void dismissedHintIsRecordedInItsOwnFlag() {
        HintOverlay overlay = new HintOverlay(activity);
        overlay.resetFlags();
        // Captured after resetFlags so the comparison below sees only the change that the
        // dismissal makes.
        String before = flags();
        assertTrue(HintOverlay.isHintPending(3, activity));

        HintOverlay.markHintDismissed(3, activity);

        assertFalse(HintOverlay.isHintPending(3, activity));
        // Only the character at index 3 becomes 'D'; the text before and after it is kept, so the
        // length does not change.
        assertEquals(before.substring(0, 3) + "D" + before.substring(4), flags());
    }

    @Test
    public void dismissAllFlagsAndResetFlagsSetEveryHint() {
        HintOverlay overlay = new HintOverlay(activity);
        overlay.dismissAllFlags();
        // The length of the stored string sets how many hints exist; every index below it reports
        // not pending after dismissAllFlags.
        int count = flags().length();
        for (int i = 0; i < count; i++) assertFalse(HintOverlay.isHintPending(i, activity));

        overlay.resetFlags();
        // resetFlags writes a string of the same length, and each index becomes pending again.
        assertEquals(count, flags().length());
        for (int i = 0; i < count; i++) assertTrue(HintOverlay.isHintPending(i, activity));
    }

    @Test
    public void hintOverTheRootShowsAsItsFlagAllowsAndGoesByItsTag() {
        activity.setContentView(R.layout.activity_billing);
        RelativeLayout root = activity.findViewById(R.id.rlRoot);
        HintOverlay overlay = new HintOverlay(activity);
        overlay.resetFlags();

        // Flag 15 starts at "1": the first request only arms it, the second shows the hint.
        overlay.showHint("4m", "center", "Tap a colour", R.id.rlRoot, R.id.rlRoot, 20, false, 15);
        shadowOf(Looper.getMainLooper()).idle();
        // After the first request nothing tagged 15 is in the root.
        assertNull(root.findViewWithTag(15));
        overlay.showHint("4m", "center", "Tap a colour", R.id.rlRoot, R.id.rlRoot, 20, false, 15);
        shadowOf(Looper.getMainLooper()).idle();
        TextView hint = root.findViewWithTag(15);
        assertNotNull(hint);
        assertEquals("Tap a colour", hint.getText().toString());
        // Showing the hint also records it as no longer pending.
        assertFalse(HintOverlay.isHintPending(15, activity));

        // removeTaggedView returns true when it removed a view and false when none carried the
        // tag.
        assertTrue(HintOverlay.removeTaggedView(activity, R.id.rlRoot, 15));
        assertNull(root.findViewWithTag(15));
        assertFalse(HintOverlay.removeTaggedView(activity, R.id.rlRoot, 15));
    }

    @Test
    public void flagIndexAtTheEndOfTheStoredFlagsCountsAsNeverDismissed() {
        activity.setContentView(R.layout.activity_billing);
        // Two characters only, so index 2 lies past the end; commit() writes synchronously, so the
        // reads below see the value.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("strFlagExplain", "TT").commit();

        // An index past the end is not pending, and dismissing it leaves the string as it was.
        assertFalse(HintOverlay.isHintPending(2, activity));
        HintOverlay.markHintDismissed(2, activity);
        assertEquals("TT", flags());
        // showHint still shows the hint for index 2 and stores no change.
        new HintOverlay(activity).showHint("4m", "center", "Tap", R.id.rlRoot, R.id.rlRoot, 20, false, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.rlRoot).findViewWithTag(2));
        assertEquals("TT", flags());
    }

    @Test
    public void aNewHintReplacesTheShownOneAndAClickEndsTheBlink() {
        activity.setContentView(R.layout.activity_billing);
        RelativeLayout root = activity.findViewById(R.id.rlRoot);
        HintOverlay overlay = new HintOverlay(activity);
        // Both calls use tag 100 with the boolean set to true; the second call detaches the first
        // view.
        overlay.showHint("4m", "center", "First", R.id.rlRoot, R.id.rlRoot, 20, true, 100);
        shadowOf(Looper.getMainLooper()).idle();
        TextView first = root.findViewWithTag(100);
        overlay.showHint("4m", "center", "Second", R.id.rlRoot, R.id.rlRoot, 20, true, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(first.getParent());

        TextView second = root.findViewWithTag(100);
        assertEquals("Second", second.getText().toString());
        // A click removes the hint from its parent at once.
        second.performClick();
        assertNull(second.getParent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A next task time of zero after two seconds of idling means the main looper has nothing
        // left queued, so no blink step remains.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
