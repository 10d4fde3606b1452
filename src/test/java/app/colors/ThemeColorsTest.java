package app.colors;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeColorsTest {

    @Test
    public void alphaIsScaledNotReplaced() {
        assertEquals(Color.argb(100, 10, 20, 30), ThemeColors.withAlpha(Color.argb(200, 10, 20, 30), 128));
        assertEquals(Color.argb(102, 0, 0, 255),
                ThemeColors.blendWithOpacity(0, Color.BLUE, 0.4f));
    }

    @Test
    public void secondColourIsLayeredOnTopOfTheFirst() {
        assertEquals(Color.BLUE, ThemeColors.blendOver(Color.RED, Color.BLUE));
        assertEquals(Color.RED, ThemeColors.blendOver(Color.RED, Color.TRANSPARENT));
        int half = ThemeColors.blendWithOpacity(Color.WHITE, Color.BLACK, 0.5f);
        assertEquals(0xFF, Color.alpha(half));
        assertEquals(127, Color.red(half), 1);
    }
}
