/*
 * Holds the app's selectable color themes, each pairing a string resource for its display name
 * with a style resource. Settings store a theme as its lowercase key from toString, and
 * getThemeColor turns that key back into a constant; getThemeColorByUIName does the same for a
 * localized display name. Both lookups fall back to ORANGE when nothing matches. getUserTheme
 * picks the stored key from settings, and getAllColors builds the picker list from the theme_array
 * resource. It leaves CUSTOM out when isColorValueSame finds that its primary color is the same as
 * ORANGE's.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

public enum ThemeColor {

    BLUE(R.string.blue, R.style.BlueTheme),
    SKY_BLUE(R.string.sky_blue, R.style.SkyBlueTheme),
    LIME_GREEN(R.string.lime_green, R.style.LimeTheme),
    ORANGE(R.string.orange, R.style.OrangeTheme),
    RED(R.string.red, R.style.RedTheme),
    MAUVE(R.string.mauve, R.style.MauveTheme),
    STEEL_BLUE(R.string.steel_blue, R.style.SteelBlueTheme),
    OLIVE_GREEN(R.string.olive_green, R.style.OliveGreenTheme),
    TEAL_GREEN(R.string.teal_green, R.style.TealGreenTheme),
    PINK(R.string.pink, R.style.PinkTheme),
    GRAY(R.string.gray, R.style.GrayTheme),
    CLASSIC(R.string.classic, R.style.ClassicTheme),
    LEGACY(R.string.legacy, R.style.LegacyTheme),
    CUSTOM(R.string.custom, R.style.CustomTheme);

    /**
     * stringId is the display-name resource that getThemeColorByUIName and getAllColors compare
     * against. themeId is the style resource that isColorValueSame applies to read the primary
     * color.
     */
    private int stringId;
    private int themeId;

    private static final String TAG = "ThemeColor";

    ThemeColor(int stringId, int themeId) {
        this.stringId = stringId;
        this.themeId = themeId;
    }

    public int getStringId() {
        return stringId;
    }

    public int getThemeId() {
        return themeId;
    }

    /**
     * Compares the input, ignoring case, with each constant's toString key in declaration order,
     * not with the enum names. For example, "MTBLUE" returns SKY_BLUE because its key is "mtblue",
     * while "sky_blue" matches no key and returns ORANGE.
     */
    public static ThemeColor getThemeColor(String themeStr) {
        Log.d(TAG, "getThemeColor: " + themeStr);
        // A null input skips every comparison and falls through to ORANGE.
        if (themeStr != null) {
            if (themeStr.equalsIgnoreCase(BLUE.toString()))
                return BLUE;
            else if (themeStr.equalsIgnoreCase(SKY_BLUE.toString()))
                return SKY_BLUE;
            else if (themeStr.equalsIgnoreCase(LIME_GREEN.toString()))
                return LIME_GREEN;
            else if (themeStr.equalsIgnoreCase(ORANGE.toString()))
                return ORANGE;
            else if (themeStr.equalsIgnoreCase(RED.toString()))
                return RED;
            else if (themeStr.equalsIgnoreCase(MAUVE.toString()))
                return MAUVE;
            else if (themeStr.equalsIgnoreCase(STEEL_BLUE.toString()))
                return STEEL_BLUE;
            else if (themeStr.equalsIgnoreCase(OLIVE_GREEN.toString()))
                return OLIVE_GREEN;
            else if (themeStr.equalsIgnoreCase(TEAL_GREEN.toString()))
                return TEAL_GREEN;
            else if (themeStr.equalsIgnoreCase(PINK.toString()))
                return PINK;
            else if (themeStr.equalsIgnoreCase(GRAY.toString()))
                return GRAY;
            else if (themeStr.equalsIgnoreCase(CLASSIC.toString()))
                return CLASSIC;
            else if (themeStr.equalsIgnoreCase(LEGACY.toString()))
                return LEGACY;
            else if (themeStr.equalsIgnoreCase(CUSTOM.toString()))
                return CUSTOM;
        }
        // Unrecognised and null keys both end here, so callers never receive null.
        return ORANGE;
    }

    /**
     * Compares the given name, ignoring case, with each constant's display string from the current
     * resources, so a match depends on the active locale. uiName must be non-null because
     * equalsIgnoreCase is called on it. If two resources share the same text, the constant
     * declared first wins.
     */
    public static ThemeColor getThemeColorByUIName(Context c, String uiName) {
        if (uiName.equalsIgnoreCase(c.getResources().getString(BLUE.getStringId())))
            return BLUE;
        else if (uiName.equalsIgnoreCase(c.getResources().getString(SKY_BLUE.getStringId())))
            return SKY_BLUE;
        else if (uiName.equalsIgnoreCase(c.getResources().getString(LIME_GREEN.getStringId())))
            return LIME_GREEN;
        else if (uiName.equalsIgnoreCase(c.getResources().getString(ORANGE.getStringId())))
            return ORANGE;
        else if (uiName.equalsIgnoreCase(c.getResources().getString(RED.getStringId())))
            return RED;
        else if (uiName.equalsIgnoreCase(c.getResources().getString(MAUVE.getStringId())))
            return MAUVE;
        else if (uiName.equalsIgnoreCase(c.getResources().getString(STEEL_BLUE.getStringId())))
            return STEEL_BLUE;
        else if (uiName.equalsIgnoreCase(c.getResources().getString(OLIVE_GREEN.getStringId())))
            return OLIVE_GREEN;
        else if (uiName.equalsIgnoreCase(c.getResources().getString(TEAL_GREEN.getStringId())))
            return TEAL_GREEN;
        else if (uiName.equalsIgnoreCase(c.getResources().getString(PINK.getStringId())))
            return PINK;
        else if (uiName.equalsIgnoreCase(c.getResources().getString(GRAY.getStringId())))
            return GRAY;
        else if (uiName.equalsIgnoreCase(c.getResources().getString(CLASSIC.getStringId())))
            return CLASSIC;
        else if (uiName.equalsIgnoreCase(c.getResources().getString(LEGACY.getStringId())))
            return LEGACY;
        else if (uiName.equalsIgnoreCase(c.getResources().getString(CUSTOM.getStringId())))
            return CUSTOM;
        // An unmatched name yields ORANGE, so a theme_array entry with no matching constant shows
        // up in getAllColors as ORANGE.
        return ORANGE;
    }

    /**
     * These keys are what getThemeColor parses back from stored settings. getUserTheme's literal
     * fallback "mtorange" is ORANGE's key, so renaming a key breaks reading of settings already
     * saved with it. Every constant has a case here.
     */
    @Override
    public String toString() {
        switch (this) {
            case BLUE:
                return "blue";
            case SKY_BLUE:
                return "mtblue";
            case LIME_GREEN:
                return "mtgreen";
            case ORANGE:
                return "mtorange";
            case RED:
                return "mtred";
            case MAUVE:
                return "mtmauve";
            case STEEL_BLUE:
                return "mtsteel";
            case OLIVE_GREEN:
                return "mtolive";
            case TEAL_GREEN:
                return "mtteal";
            case PINK:
                return "mtpink";
            case GRAY:
                return "gray";
            case CLASSIC:
                return "classic";
            case LEGACY:
                return "legacy";
            case CUSTOM:
                return "custom";
            default:
                return "";
        }
    }

    /**
     * Walks the theme_array resource in order and maps each display name to a constant through
     * getThemeColorByUIName, so the list follows the resource's order and entries.
     */
    public static List<ThemeColor> getAllColors(Context context){
        List<ThemeColor> list = new ArrayList<>();
        String[] themes = context.getResources().getStringArray(R.array.theme_array);
        for(String theme : themes){
            ThemeColor color = ThemeColor.getThemeColorByUIName(context,theme);
            // Only the entry whose text equals the custom string, ignoring case, is filtered. It
            // is added only when its theme's primary color differs from ORANGE's, so an
            // unconfigured custom theme does not appear as a duplicate of orange.
            if(theme.equalsIgnoreCase(context.getString(R.string.custom))){
                if(!isColorValueSame(context,color,ORANGE))
                    list.add(color);
            }else
                list.add(color);
        }
        return list;
    }

    /**
     * Builds a theme for each constant's style, resolves colorPrimary in both, and compares the
     * resulting int values. The result is true when both styles give the same primary color.
     */
    public static boolean isColorValueSame(Context context,ThemeColor color1,ThemeColor color2){
        // A theme from newTheme starts empty, so only the applied style and its parents decide the
        // resolved color, not the activity's current theme.
        Resources.Theme theme1 = context.getResources().newTheme();
        theme1.applyStyle(color1.getThemeId(), true);

        TypedValue typedValue1 = new TypedValue();
        // Passing true follows resource references, so data holds the final color value rather
        // than a reference id.
        theme1.resolveAttribute(R.attr.colorPrimary, typedValue1, true);
        int int1 = typedValue1.data;
        Log.d(TAG, "color1 " + int1);

        Resources.Theme theme2 = context.getResources().newTheme();
        theme2.applyStyle(color2.getThemeId(), true);

        TypedValue typedValue2 = new TypedValue();
        theme2.resolveAttribute(R.attr.colorPrimary, typedValue2, true);
        int int2 = typedValue2.data;
        Log.d(TAG, "color2 " + int2);

        return int1 == int2;
    }

    /**
     * Reads the user's theme key first and falls back to the tenant's key when the user has none.
     */
    public static ThemeColor getUserTheme(GladSettings gladSettings) {
        String color = gladSettings.GetSetting(GladSettings.USER_THEME);
        if (color == null) {
            color = gladSettings.GetSetting(GladSettings.TENANT_THEME);
        }
        // With neither setting present it uses ORANGE's key. A present but unrecognised key still
        // becomes ORANGE inside getThemeColor.
        if (color == null) {
            color = "mtorange";
        }
        ThemeColor themeColor = getThemeColor(color);
        Log.d(TAG, "getBrandedTheme: " + color);
        return themeColor;
    }
}
