/*
 * Checks that a PushButton shrinks to 0.95 scale on both axes while pressed and returns to full
 * size when released, using a plain activity only as its context.
 */
package com.galratix.galratixLib.ColorNo33.galratixPushButton;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushButtonTest {

    @Test
    public void pressShrinksAndReleaseRestores() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PushButton button = new PushButton(activity);
        button.setPressed(true);
        // Scales are float, so the check allows a 0.001 tolerance.
        assertEquals(0.95f, button.getScaleX(), 0.001f);
        assertEquals(0.95f, button.getScaleY(), 0.001f);
        button.setPressed(false);
        assertEquals(1f, button.getScaleX(), 0.001f);
        assertEquals(1f, button.getScaleY(), 0.001f);
    }
}
