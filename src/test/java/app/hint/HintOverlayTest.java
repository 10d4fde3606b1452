package app.hint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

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
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("strFlagExplain", null);
    }

    @Test
    public void dismissedHintIsRecordedInItsOwnFlag() {
        HintOverlay overlay = new HintOverlay(activity);
        overlay.resetFlags();
        String before = flags();
        assertTrue(HintOverlay.isHintPending(3, activity));

        HintOverlay.markHintDismissed(3, activity);

        assertFalse(HintOverlay.isHintPending(3, activity));
        assertEquals(before.substring(0, 3) + "D" + before.substring(4), flags());
    }

    @Test
    public void dismissAllFlagsAndResetFlagsSetEveryHint() {
        HintOverlay overlay = new HintOverlay(activity);
        overlay.dismissAllFlags();
        int count = flags().length();
        for (int i = 0; i < count; i++) assertFalse(HintOverlay.isHintPending(i, activity));

        overlay.resetFlags();
        assertEquals(count, flags().length());
        for (int i = 0; i < count; i++) assertTrue(HintOverlay.isHintPending(i, activity));
    }
}
