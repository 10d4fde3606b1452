/*
 * Checks ThemeColors under Robolectric: alpha is scaled rather than replaced, one colour is
 * layered over another, and a colour resource is used when the theme lacks an attribute.
 */
package app.colors;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

import com.galratix.ColorNo33_roma.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeColorsTest {

    @Test
    public void alphaIsScaledNotReplaced() {
        // Alpha is multiplied, not set: 200 × 128 / 255 ≈ 100, while the RGB channels stay 10, 20,
        // 30.
        assertEquals(Color.argb(100, 10, 20, 30), ThemeColors.withAlpha(Color.argb(200, 10, 20, 30), 128));
        // Opaque blue at 0.4 opacity over a fully transparent background gives alpha 0.4 × 255 =
        // 102.
        assertEquals(Color.argb(102, 0, 0, 255),
                ThemeColors.blendWithOpacity(Color.BLUE, 0, 0.4f));
    }

    @Test
    public void foregroundIsLayeredOnTopOfTheBackground() {
        assertEquals(Color.RED, ThemeColors.blendOver(Color.RED, Color.BLUE));
        assertEquals(Color.BLUE, ThemeColors.blendOver(Color.TRANSPARENT, Color.BLUE));
        int half = ThemeColors.blendWithOpacity(Color.WHITE, Color.BLACK, 0.5f);
        assertEquals(0xFF, Color.alpha(half));
        // White over black at half opacity lands near 127.5, and the delta of 1 accepts either
        // rounding.
        assertEquals(128, Color.red(half), 1);
    }

    @Test
    public void attributeMissingFromTheThemeGivesTheDefaultColourResource() {
        // The plain platform theme does not set the app's colorSurface attribute, so R.color.pink
        // must come back.
        Context plain = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme);
        assertEquals(Color.parseColor("#FFE91E63"), ThemeColors.resolveColorOrDefault(plain, R.attr.colorSurface, R.color.pink));
    }
}
