/*
 * Resolves theme attributes against a context's theme: a colour literal is returned directly, and
 * a colour reference is resolved to its colour state list's default colour.
 */
package com.syrilor.myapp;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours and themes looked up from theme attributes.
 */
public class ThemeUtils {

    /** The resource an attribute of the theme holds, 0 when it holds none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false a reference stays TYPE_REFERENCE and its resource id is in data;
        // a literal value or a missing attribute gives 0.
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE
                ? value.data : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour of icons and titles in a themed context. */
    public static int getIconColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** The themed context's accent colour, or the fallback when it has none. */
    public static int getAccentColor(Context themed, int fallbackColor) {
        TypedValue value = new TypedValue();
        // Checked first, so a theme without colorAccent yields fallbackColor instead of reaching
        // getAttrColor.
        return themed.getTheme().resolveAttribute(R.attr.colorAccent, value, true) ? getAttrColor(themed, R.attr.colorAccent)
                : fallbackColor;
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // With resolveRefs true a colour literal arrives as one of the colour int types, e.g.
        // #FF0000 as TYPE_INT_COLOR_RGB; anything else is taken as a resource id.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
    }
}
