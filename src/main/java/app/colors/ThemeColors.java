/*
 * Turns theme attributes into concrete colors and color state lists, and mixes packed ARGB colors.
 * Each resolver asks ThemeAttrs for a TypedValue and then applies one rule: a nonzero resourceId
 * is loaded as a color resource through the context, and otherwise the inline data word is the
 * color. The OrDefault and OrNull variants fall back when ThemeAttrs finds no value. The view
 * variants take their context from the view. The blending helpers scale the foreground's alpha and
 * composite it over the background.
 */
package app.colors;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import theme.ThemeAttrs;

/**
 * Declared abstract with only static methods, so callers use it without creating an instance.
 */
public abstract class ThemeColors
{
    /**
     * Multiplies the color's existing alpha by alpha/255 rather than replacing it, and alpha is
     * expected in 0..255. Example: alpha 128 on a color whose alpha is 128 gives 128*128/255 = 64
     * after integer division, while on an opaque color it gives 128.
     */
    public static int withAlpha(int color, int alpha)
    {
        // An unsigned shift makes the top byte read as 0..255 even when the packed int is
        // negative.
        int originalAlpha = color >>> 24;
        int newAlpha = originalAlpha * alpha / 255;
        return ColorUtils.setAlphaComponent(color, newAlpha);
    }

    public static int resolveColorOrDefault(
        Context context,
        int attrResId,
        int defaultResId
    ) {
        Integer color = resolveColorOrNull(context, attrResId);
        if (color != null)
        {
            return color;
        }
        // The default is a color resource, loaded through the context.
        return ContextCompat.getColor(context, defaultResId);
    }

    public static int resolveNamedColor(
        Context context,
        int attrResId,
        String errorMessageComponent
    ) {
        TypedValue value = ThemeAttrs.resolveNamedAttr(
            context,
            attrResId,
            errorMessageComponent
        );
        return resolveTypedColor(context, value);
    }

    public static int resolveViewColor(View view, int attrResId)
    {
        TypedValue value = ThemeAttrs.resolveViewAttr(view, attrResId);
        return resolveTypedColor(view.getContext(), value);
    }

    public static int resolveViewColorOrDefault(
        View view,
        int attrResId,
        int defaultResId
    ) {
        return resolveColorOrDefault(
            view.getContext(),
            attrResId,
            defaultResId
        );
    }

    /**
     * Returns null only when ThemeAttrs finds no value; a found value whose inline data is 0 still
     * yields the color 0.
     */
    public static Integer resolveColorOrNull(
        Context context,
        int attrResId
    ) {
        TypedValue value = ThemeAttrs.resolveTypedValue(context, attrResId);
        if (value != null)
        {
            return resolveTypedColor(context, value);
        }
        return null;
    }

    /**
     * Falls back to defaultValue when the attribute is unresolved or the conversion yields null; a
     * resolved inline value of 0 gives a list holding 0, not the default.
     */
    public static ColorStateList resolveColorStateListOrDefault(
        Context context,
        int attrResId,
        ColorStateList defaultValue
    ) {
        TypedValue value = ThemeAttrs.resolveTypedValue(context, attrResId);
        ColorStateList colorStateList = null;
        if (value != null)
        {
            colorStateList = toColorStateList(context, value);
        }
        if (colorStateList != null)
        {
            return colorStateList;
        }
        return defaultValue;
    }

    public static ColorStateList resolveColorStateList(
        Context context,
        int attrResId
    ) {
        TypedValue value = ThemeAttrs.resolveTypedValue(context, attrResId);
        if (value == null)
        {
            return null;
        }
        if (value.resourceId != 0)
        {
            return ContextCompat.getColorStateList(context, value.resourceId);
        }
        // Unlike the OrDefault variant, an inline data word of 0 counts as no color here and gives
        // null.
        if (value.data != 0)
        {
            return ColorStateList.valueOf(value.data);
        }
        return null;
    }

    public static boolean isLightColor(int color)
    {
        if (color == 0)
        {
            return false;
        }
        // calculateLuminance gives 0..1 from the RGB channels and the test is strict, so white
        // (1.0) is light while mid gray 0x808080 (about 0.216) is dark.
        return ColorUtils.calculateLuminance(color) > 0.5;
    }

    public static int blendOver(int foreground, int background)
    {
        // ColorUtils.compositeColors takes the foreground first, so the foreground lies on top.
        return ColorUtils.compositeColors(foreground, background);
    }

    public static int blendWithOpacity(
        int foreground, int background, float opacity
    ) {
        // Scales the foreground's existing alpha, the layer on top: alpha 255 with opacity 0.4 gives
        // round(102.0) = 102.
        int alpha = Math.round(Color.alpha(foreground) * opacity);
        foreground = ColorUtils.setAlphaComponent(foreground, alpha);
        return blendOver(foreground, background);
    }

    public static int blendViewColors(
        View view,
        int foregroundAttr,
        int backgroundAttr,
        float opacity
    ) {
        // Both attributes resolve against the view before blending, and opacity scales only the
        // foreground's alpha.
        int foreground = resolveViewColor(view, foregroundAttr);
        int background = resolveViewColor(view, backgroundAttr);
        return blendWithOpacity(foreground, background, opacity);
    }

    /**
     * Shared by the int-returning resolvers: a nonzero resourceId means the attribute points at a
     * color resource, which is loaded through the context; otherwise data holds the color inline.
     */
    private static int resolveTypedColor(
        Context context,
        TypedValue value
    ) {
        if (value.resourceId != 0)
        {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }

    /**
     * Same split as resolveTypedColor, except that an inline value is wrapped in a single-state
     * list.
     */
    private static ColorStateList toColorStateList(
        Context context,
        TypedValue value
    ) {
        if (value.resourceId != 0)
        {
            return ContextCompat.getColorStateList(context, value.resourceId);
        }
        return ColorStateList.valueOf(value.data);
    }
}
