package theme;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

// Resolves theme attributes for app.colors.ThemeColors.
public class ThemeAttrs
{
    // The attribute as the theme holds it, or null when the theme has none.
    public static TypedValue resolveTypedValue(Context context, int attrResId)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference is followed to its final value.
        if (context.getTheme().resolveAttribute(attrResId, value, true))
        {
            return value;
        }
        // Null, not an exception, so callers can fall back to a default.
        return null;
    }

    // As resolveTypedValue, but a missing attribute is an error that names the component asking.
    public static TypedValue resolveNamedAttr(Context context, int attrResId, String errorMessageComponent)
    {
        TypedValue value = resolveTypedValue(context, attrResId);
        if (value == null)
        {
            // The message gives the component and the attribute's full resource name.
            throw new IllegalArgumentException(String.format(
                "%1$s requires a value for the %2$s attribute to be set in your app theme.",
                errorMessageComponent, context.getResources().getResourceName(attrResId)));
        }
        return value;
    }

    public static TypedValue resolveViewAttr(View view, int attrResId)
    {
        // getCanonicalName is null for anonymous and local classes, and the message then shows
        // "null".
        return resolveNamedAttr(view.getContext(), attrResId, view.getClass().getCanonicalName());
    }
}
