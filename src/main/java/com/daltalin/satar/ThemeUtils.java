package com.daltalin.satar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Theme lookups in which 0 stands for "not set".
 */
public final class ThemeUtils {

    /**
     * The colours a toolbar theme sets.
     */
    public static final class ToolbarStyle {
        /**
         * secondaryColor means something only when hasSecondaryColor is true.
         */
        final int primaryColor;
        final boolean hasSecondaryColor;
        final int secondaryColor;

        ToolbarStyle(int primaryColor, boolean hasSecondaryColor, int secondaryColor) {
            this.primaryColor = primaryColor;
            this.hasSecondaryColor = hasSecondaryColor;
            this.secondaryColor = secondaryColor;
        }
    }

    private ThemeUtils() {
    }

    /**
     * The colour the context's theme gives the attribute; 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a colour given as a reference yields the referenced value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /**
     * The resource (e.g. a style) the context's theme gives the attribute; 0 when unset.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // 0 is never a valid resource id, so it can stand for "unset".
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Reads colorPrimary and colorSecondary from a toolbar theme (a style resource).
     */
    public static ToolbarStyle getToolbarStyle(Context context, int themeResId) {
        // One attribute per TypedArray: obtainStyledAttributes wants its attributes sorted.
        TypedArray primary = context.obtainStyledAttributes(themeResId, new int[] { R.attr.colorPrimary });
        TypedArray secondary = context.obtainStyledAttributes(themeResId, new int[] { R.attr.colorSecondary });
        // hasValue tells an unset secondary colour from a set black or transparent one.
        // getColor(0, 0) returns 0 for both.
        ToolbarStyle style = new ToolbarStyle(primary.getColor(0, 0), secondary.hasValue(0),
            secondary.getColor(0, 0));
        // Both arrays are recycled only after their values are copied into the style; a recycled
        // TypedArray must not be read.
        primary.recycle();
        secondary.recycle();
        return style;
    }

    public static int getPrimaryColor(ToolbarStyle style) {
        return style.primaryColor;
    }

    /**
     * The style's secondary colour, or the fallback when the style has none.
     */
    public static int getSecondaryColor(ToolbarStyle style, int fallback) {
        return style.hasSecondaryColor ? style.secondaryColor : fallback;
    }
}
