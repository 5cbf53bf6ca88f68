/*
 * Captures one boolean and three int theme values, resolved through ThemeAttributes from the given
 * Context, plus the display density, into final fields once at construction.
 */
package app.theme;

import android.content.Context;

import app.attrs.ThemeAttributes;

public final class ThemeConfig
{
    /**
     * Math.round returns the long 5 here, so the cast gives 5.
     */
    public static final int defaultScale = (int) Math.round(5.1000000000000005);
    public final boolean enabled;
    public final int primaryValue;
    public final int secondaryValue;
    public final int tertiaryValue;
    public final float density;

    public ThemeConfig(Context context)
    {
        // Each lookup passes a fallback: false for the flag and 0 for the three ints.
        boolean on = ThemeAttributes.resolveBoolean(context, 2130969034, false);
        int i = ThemeAttributes.resolveInt(context, 2130969033, 0);
        int j = ThemeAttributes.resolveInt(context, 2130969032, 0);
        int k = ThemeAttributes.resolveInt(context, 2130968867, 0);
        float f = context.getResources().getDisplayMetrics().density;

        enabled = on;
        primaryValue = i;
        secondaryValue = j;
        tertiaryValue = k;
        density = f;
    }
}
