/*
 * Stores the selected visual theme and user-chosen custom colors in one private SharedPreferences
 * file, and turns them into colors, drawables and view styling on demand. Each theme-dependent
 * getter first reads the stored theme through getTheme, so a setTheme or setCustomColor call takes
 * effect on the next call and there is no cached state to refresh. The fixed themes map to color
 * and drawable resources. CUSTOM reads ints stored under the custom_theme_ prefix and falls back
 * to the default theme's resources. The apply methods walk a view tree recursively, with separate
 * rules for Tron, Rangers and Custom, and push these values onto text views, buttons, image views
 * and containers.
 */
package com.telnelor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnelor.R;

public class ThemeManager {
    
    /**
     * Each constant carries the lowercase string that is written to preferences under THEME_KEY,
     * and fromString maps that string back to the constant.
     */
    public enum Theme {
        DEFAULT("default"),
        TRON("tron"),
        TALKY("talky"),
        RANGERS("rangers"),
        MARCUS("marcus"),
        CUSTOM("custom");
        
        /**
         * This is the persisted form of the theme. If one of these strings changes, selections
         * saved under the old string no longer match in fromString and load as TRON.
         */
        private final String value;
        
        /**
         * Enum constructors are implicitly private, so the six constants above are the only Theme
         * instances.
         */
        Theme(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        /**
         * Scans all constants in declaration order and compares with equals, which is
         * case-sensitive. For example, "talky" yields TALKY, while "Talky", an unknown string or
         * null finds no match and falls through to TRON. A null argument does not throw, because
         * equals(null) simply returns false.
         */
        public static Theme fromString(String value) {
            for (Theme theme : values()) {
                if (theme.value.equals(value)) {
                    return theme;
                }
            }
            // The fallback here is TRON, but getTheme passes "default" as the preference default,
            // so a missing key still becomes DEFAULT. Only a stored string that matches no
            // constant ends up as TRON.
            return TRON; // Default fallback
        }
    }
    
    /**
     * One preferences file holds everything this class persists: the theme key, custom colors,
     * border settings and gradient flags. Readers and writers must all use this name to see each
     * other's values.
     */
    private static final String PREFS_NAME = "TelneLor";
    /**
     * The key under which setTheme writes and getTheme reads the theme string.
     */
    private static final String THEME_KEY = "selected_theme";
    /**
     * Custom colors are stored as the prefix plus the caller's key. For example, colorKey
     * "accent_color" is stored under "custom_theme_accent_color", and getCustomColor and
     * setCustomColor build the same key.
     */
    private static final String CUSTOM_THEME_PREFIX = "custom_theme_";
    
    /**
     * Writes the theme's string form synchronously. A null theme throws at getValue() before
     * anything is written.
     */
    public static void setTheme(Context context, Theme theme) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // commit() blocks until the write reaches disk and returns whether it succeeded. The
        // result is only logged and is not returned to the caller.
        boolean success = prefs.edit().putString(THEME_KEY, theme.getValue()).commit(); // Use commit() for immediate write
        android.util.Log.d("ThemeManager", "setTheme called with: " + theme + " (" + theme.getValue() + "), success: " + success);
    }
    
    /**
     * Resolves the active theme on every call, with no caching. Almost every other method here
     * starts with this call, so the logging below runs many times per view-tree walk.
     */
    public static Theme getTheme(Context context) {
        try {
            android.util.Log.d("ThemeManager", "getTheme called - starting");
            
            // A null context short-circuits to DEFAULT instead of throwing at
            // getSharedPreferences.
            if (context == null) {
                android.util.Log.e("ThemeManager", "Context is null! Returning DEFAULT theme");
                return Theme.DEFAULT;
            }
            
            android.util.Log.d("ThemeManager", "Getting SharedPreferences...");
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            
            android.util.Log.d("ThemeManager", "Reading theme value from preferences...");
            // If the key has never been written, the default string "default" is returned, which
            // fromString maps to DEFAULT.
            String themeValue = prefs.getString(THEME_KEY, Theme.DEFAULT.getValue());
            
            android.util.Log.d("ThemeManager", "Converting theme string to enum...");
            Theme theme = Theme.fromString(themeValue);
            
            android.util.Log.d("ThemeManager", "getTheme returning: " + theme + " (stored value: " + themeValue + ")");
            return theme;
        } catch (Exception e) {
            android.util.Log.e("ThemeManager", "getTheme failed, returning DEFAULT", e);
            return Theme.DEFAULT;
        }
    }
    
    /**
     * Returns the stored custom color for colorKey, or else the resolved color of defaultColorRes.
     * The default resource is resolved even when a stored value exists, so an invalid resource id
     * fails here in both cases. Any failure yields opaque black.
     */
    public static int getCustomColor(Context context, String colorKey, int defaultColorRes) {
        try {
            if (context == null) {
                android.util.Log.e("ThemeManager", "getCustomColor: context is null");
                // 0xFF000000 is fully opaque black in ARGB, so the caller still gets a visible
                // color when no context is available.
                return 0xFF000000; // Return black as safe fallback
            }
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            int defaultColor = androidx.core.content.ContextCompat.getColor(context, defaultColorRes);
            // For example, getCustomColor(ctx, "surface_color", R.color.theme_default_surface)
            // returns the int stored under "custom_theme_surface_color" if one exists, and
            // otherwise the resolved default surface color.
            return prefs.getInt(CUSTOM_THEME_PREFIX + colorKey, defaultColor);
        } catch (Exception e) {
            // A value stored under this key with a non-int type makes getInt throw
            // ClassCastException. That also ends up here as black.
            android.util.Log.e("ThemeManager", "Error getting custom color: " + e.getMessage());
            return 0xFF000000; // Return black as safe fallback
        }
    }
    
    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * getCustomColor that follows right away already sees the new color. A null context throws at
     * getSharedPreferences.
     */
    public static void setCustomColor(Context context, String colorKey, int color) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(CUSTOM_THEME_PREFIX + colorKey, color).apply();
    }
    
    /**
     * True only once a value has been stored under "custom_theme_primary_color". Custom values
     * stored under other keys, for example accent_color, do not make this true on their own.
     */
    public static boolean isCustomThemeSet(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.contains(CUSTOM_THEME_PREFIX + "primary_color");
    }
    
    // Methods to check if gradients are enabled
    public static boolean isGradientEnabled(Context context, String gradientKey) {
        // Unlike the custom color keys, this key is not prefixed. For example, gradientKey
        // "primary_gradient" reads "primary_gradient_enabled", and the result is false when that
        // key is absent.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(gradientKey + "_enabled", false);
    }
    
    // Returns a solid rounded drawable in the fallback color; the gradient key is not used
    public static android.graphics.drawable.Drawable getCustomGradientDrawable(Context context, String gradientKey, int fallbackColor) {
        // A fresh drawable is created on each call, so callers can mutate it without affecting
        // other views.
        android.graphics.drawable.GradientDrawable gradient = new android.graphics.drawable.GradientDrawable();
        gradient.setColor(fallbackColor);
        // GradientDrawable corner radii are in pixels, so this is 8px regardless of screen
        // density.
        gradient.setCornerRadius(8f);
        return gradient;
    }
    
    /**
     * Non-custom themes all share the same rounded_background resource. For CUSTOM, elementKey is
     * used as a custom color key, so "primary_color" reads "custom_theme_primary_color" and falls
     * back to theme_default_primary.
     */
    public static android.graphics.drawable.Drawable getCustomElementBackground(Context context, String elementKey) {
        Theme theme = getTheme(context);
        if (theme != Theme.CUSTOM) {
            // For non-custom themes, return default background
            return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.rounded_background);
        }
        
        // For custom theme, always use solid colors
        int baseColor = getCustomColor(context, elementKey, R.color.theme_default_primary);
        // A new solid rounded drawable is built per call, with the same 8px radius as
        // getCustomGradientDrawable.
        android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
        drawable.setColor(baseColor);
        drawable.setCornerRadius(8f);
        return drawable;
    }
    
    /**
     * This is the template that the color getters below follow: the fixed themes map to their own
     * resource, CUSTOM reads a stored color that falls back to the default theme's resource, and
     * DEFAULT goes through the default branch.
     */
    public static int getPrimaryColor(Context context) {
        Theme theme = getTheme(context);
        switch (theme) {
            case TRON:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_tron_primary);
            case TALKY:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_talky_primary);
            case RANGERS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_rangers_primary);
            case MARCUS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_marcus_primary);
            // For CUSTOM, a missing stored primary color silently becomes the default theme's
            // primary color, so the default and custom themes look the same until this key is set.
            case CUSTOM:
                return getCustomColor(context, "primary_color", R.color.theme_default_primary);
            // The only constant that reaches this branch is DEFAULT, because every other theme has
            // its own case.
            default:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_default_primary);
        }
    }
    
    /**
     * Follows the same per-theme mapping as getPrimaryColor, with the CUSTOM key
     * "primary_dark_color".
     */
    public static int getPrimaryDarkColor(Context context) {
        Theme theme = getTheme(context);
        switch (theme) {
            case TRON:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_tron_primary_dark);
            case TALKY:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_talky_primary_dark);
            case RANGERS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_rangers_primary_dark);
            case MARCUS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_marcus_primary_dark);
            case CUSTOM:
                // getThemeToMaterialCardView uses this for the Talky card stroke, but CUSTOM
                // themes reach it through other callers only.
                return getCustomColor(context, "primary_dark_color", R.color.theme_default_primary_dark);
            default:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_default_primary_dark);
        }
    }
    
    /**
     * Follows the same per-theme mapping, with the CUSTOM key "accent_color". The bottom
     * navigation state list uses this as the selected color for Talky, Marcus and Default.
     */
    public static int getAccentColor(Context context) {
        Theme theme = getTheme(context);
        switch (theme) {
            case TRON:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_tron_accent);
            case TALKY:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_talky_accent);
            case RANGERS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_rangers_accent);
            case MARCUS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_marcus_accent);
            case CUSTOM:
                return getCustomColor(context, "accent_color", R.color.theme_default_accent);
            default:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_default_accent);
        }
    }
    
    /**
     * Follows the same per-theme mapping, with the CUSTOM key "background_color". The tree walkers
     * use it for container fills, and applyThemeToView uses it for the root content view.
     */
    public static int getBackgroundColor(Context context) {
        Theme theme = getTheme(context);
        switch (theme) {
            case TRON:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_tron_background);
            case TALKY:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_talky_background);
            case RANGERS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_rangers_background);
            case MARCUS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_marcus_background);
            case CUSTOM:
                return getCustomColor(context, "background_color", R.color.theme_default_background);
            default:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_default_background);
        }
    }
    
    /**
     * Follows the same per-theme mapping, with the CUSTOM key "surface_color". Card views in
     * themes other than Tron and Talky are filled with this color.
     */
    public static int getSurfaceColor(Context context) {
        Theme theme = getTheme(context);
        switch (theme) {
            case TRON:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_tron_surface);
            case TALKY:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_talky_surface);
            case RANGERS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_rangers_surface);
            case MARCUS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_marcus_surface);
            case CUSTOM:
                return getCustomColor(context, "surface_color", R.color.theme_default_surface);
            default:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_default_surface);
        }
    }
    
    /**
     * Follows the same per-theme mapping, with the CUSTOM key "contact_background_color".
     */
    public static int getContactBackgroundColor(Context context) {
        Theme theme = getTheme(context);
        switch (theme) {
            case TRON:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_tron_contact_background);
            case TALKY:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_talky_contact_background);
            case RANGERS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_rangers_contact_background);
            case MARCUS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_marcus_contact_background);
            case CUSTOM:
                return getCustomColor(context, "contact_background_color", R.color.theme_default_contact_background);
            default:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_default_contact_background);
        }
    }
    
    /**
     * Follows the same per-theme mapping, with the CUSTOM key "text_primary_color". It is the text
     * color most of the apply methods use, and getLinkColor returns it unchanged.
     */
    public static int getTextPrimaryColor(Context context) {
        Theme theme = getTheme(context);
        switch (theme) {
            case TRON:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_tron_text_primary);
            case TALKY:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_talky_text_primary);
            case RANGERS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_rangers_text_primary);
            case MARCUS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_marcus_text_primary);
            case CUSTOM:
                return getCustomColor(context, "text_primary_color", R.color.theme_default_text_primary);
            default:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_default_text_primary);
        }
    }
    
    /**
     * There is no CUSTOM case here, so CUSTOM reaches the default branch and returns the default
     * theme's primary text resource rather than any stored custom color.
     */
    public static int getContactTextColor(Context context) {
        Theme theme = getTheme(context);
        switch (theme) {
            case TRON:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_tron_text_primary);
            case TALKY:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_talky_text_primary);
            case RANGERS:
                // For Rangers, contact text takes the theme's primary color resource instead of
                // its text_primary resource.
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_rangers_primary); // Rangers uses its primary color for contact text
            case MARCUS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_marcus_text_primary);
            default:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_default_text_primary);
        }
    }
    
    /**
     * Follows the same per-theme mapping, with the CUSTOM key "text_secondary_color". It supplies
     * the unselected color in the bottom navigation state list for all themes except Tron.
     */
    public static int getTextSecondaryColor(Context context) {
        Theme theme = getTheme(context);
        switch (theme) {
            case TRON:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_tron_text_secondary);
            case TALKY:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_talky_text_secondary);
            case RANGERS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_rangers_text_secondary);
            case MARCUS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_marcus_text_secondary);
            case CUSTOM:
                return getCustomColor(context, "text_secondary_color", R.color.theme_default_text_secondary);
            default:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_default_text_secondary);
        }
    }

    /**
     * Links always match the primary text color of the current theme, including a stored custom
     * text color.
     */
    public static int getLinkColor(Context context) {
        return getTextPrimaryColor(context);
    }
    
    /**
     * Follows the same per-theme mapping, with the CUSTOM key "ptt_button_color".
     * getPTTButtonBackground uses this as the solid fill for CUSTOM.
     */
    public static int getPTTButtonColor(Context context) {
        Theme theme = getTheme(context);
        switch (theme) {
            case TRON:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_tron_ptt_button);
            case TALKY:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_talky_ptt_button);
            case RANGERS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_rangers_ptt_button);
            case MARCUS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_marcus_ptt_button);
            case CUSTOM:
                return getCustomColor(context, "ptt_button_color", R.color.theme_default_ptt_button);
            default:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_default_ptt_button);
        }
    }
    
    /**
     * CUSTOM has no case here and falls through to the default theme's pressed color, because no
     * custom pressed-color key is read.
     */
    public static int getPTTPressedColor(Context context) {
        Theme theme = getTheme(context);
        switch (theme) {
            case TRON:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_tron_ptt_pressed);
            case TALKY:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_talky_ptt_pressed);
            case RANGERS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_rangers_ptt_pressed);
            case MARCUS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_marcus_ptt_pressed);
            default:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_default_ptt_pressed);
        }
    }
    
    /**
     * Marcus and Default share the button_outline resource. CUSTOM builds a solid rounded drawable
     * from getPrimaryColor instead of loading a resource.
     */
    public static android.graphics.drawable.Drawable getButtonBackground(Context context) {
        Theme theme = getTheme(context);
        switch (theme) {
            case TRON:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.tron_button_background);
            case TALKY:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.talky_button_background);
            case RANGERS:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.rangers_button_background);
            case MARCUS:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.button_outline);
            case CUSTOM:
                // The "primary_gradient" key is passed along but not read by
                // getCustomGradientDrawable, so the result is a plain fill in the custom primary
                // color.
                return getCustomGradientDrawable(context, "primary_gradient", getPrimaryColor(context));
            default:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.button_outline);
        }
    }
    
    /**
     * Marcus and Default share ptt_button_background, and CUSTOM fills with the custom PTT button
     * color.
     */
    public static android.graphics.drawable.Drawable getPTTButtonBackground(Context context) {
        Theme theme = getTheme(context);
        switch (theme) {
            case TRON:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.tron_ptt_button_background);
            case TALKY:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.talky_ptt_button_background);
            case RANGERS:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.rangers_ptt_button_background);
            case MARCUS:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ptt_button_background);
            case CUSTOM:
                return getCustomGradientDrawable(context, "ptt_gradient", getPTTButtonColor(context));
            default:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ptt_button_background);
        }
    }
    
    /**
     * Marcus and Default share rounded_background. CUSTOM fills with the custom surface color,
     * which is why custom cards match getSurfaceColor.
     */
    public static android.graphics.drawable.Drawable getCardBackground(Context context) {
        Theme theme = getTheme(context);
        switch (theme) {
            case TRON:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.tron_card_background);
            case TALKY:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.talky_card_background);
            case RANGERS:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.rangers_card_background);
            case MARCUS:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.rounded_background);
            case CUSTOM:
                return getCustomGradientDrawable(context, "surface_gradient", getSurfaceColor(context));
            default:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.rounded_background);
        }
    }
    
    /**
     * For CUSTOM, this can return null when custom borders are switched off, so callers that set
     * the result as a background clear the view's background in that case.
     */
    public static android.graphics.drawable.Drawable getContactBorder(Context context) {
        Theme theme = getTheme(context);
        switch (theme) {
            case TRON:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.contact_border_tron);
            case TALKY:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.contact_border_talky);
            case RANGERS:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.contact_border_rangers);
            case MARCUS:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.contact_border_default);
            case CUSTOM:
                // Create custom contact border based on user settings
                return getCustomContactBorder(context);
            default:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.contact_border_default);
        }
    }
    
    /**
     * Builds an outline-only rounded rectangle from three custom preferences: borders_enabled
     * (default true), border_color and border_thickness, all stored under the custom_theme_
     * prefix.
     */
    public static android.graphics.drawable.Drawable getCustomContactBorder(Context context) {
        try {
            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            
            // Get border settings (with defaults)
            boolean bordersEnabled = prefs.getBoolean(CUSTOM_THEME_PREFIX + "borders_enabled", true);
            
            // Returning null rather than an empty drawable means a caller using it with
            // setBackground removes any existing background.
            if (!bordersEnabled) {
                // No border drawable when borders are disabled
                return null;
            }
            
            // With no stored settings, the border is the opaque mid-grey 0xFF888888, 2dp thick.
            int borderColor = prefs.getInt(CUSTOM_THEME_PREFIX + "border_color", 0xFF888888);
            int borderThickness = prefs.getInt(CUSTOM_THEME_PREFIX + "border_thickness", 2);
            
            // Create custom border drawable
            android.graphics.drawable.GradientDrawable border = new android.graphics.drawable.GradientDrawable();
            // The shape, the 8px corner radius, the stroke and the transparent fill together draw
            // only an outline, so whatever lies behind the view shows through inside it.
            border.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
            border.setCornerRadius(8f);
            // The stored thickness is in dp and is converted to pixels, so the border keeps the
            // same physical width across screen densities.
            border.setStroke(dpToPx(context, borderThickness), borderColor);
            border.setColor(android.graphics.Color.TRANSPARENT);
            
            return border;
        } catch (Exception e) {
            // Any failure, for example a non-int stored under border_color, falls back to the
            // contact_border_default resource instead of returning null.
            android.util.Log.e("ThemeManager", "Error creating custom contact border", e);
            return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.contact_border_default);
        }
    }
    
    /**
     * Converts dp to pixels using the display density, rounded to the nearest pixel. For example,
     * 2dp at density 2.625 gives 5.25, which rounds to 5px, and at density 1.0 it gives 2px.
     */
    private static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
    
    // Status-specific colors
    public static int getOnlineColor(Context context) {
        // Tron and Talky reuse their accent color and Rangers uses its pink accent. Marcus,
        // Default and Custom all share the online_color resource, because no custom key is read
        // here.
        Theme theme = getTheme(context);
        switch (theme) {
            case TRON:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_tron_accent);
            case TALKY:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_talky_accent);
            case RANGERS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.rangers_accent_pink);
            default:
                return androidx.core.content.ContextCompat.getColor(context, R.color.online_color);
        }
    }
    
    /**
     * Only Rangers overrides the offline color. Every other theme, including CUSTOM, uses
     * offline_color.
     */
    public static int getOfflineColor(Context context) {
        Theme theme = getTheme(context);
        switch (theme) {
            case RANGERS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.rangers_soft_purple); // Rangers purple for offline
            default:
                return androidx.core.content.ContextCompat.getColor(context, R.color.offline_color);
        }
    }
    
    /**
     * Uses the same mapping as getOnlineColor for Tron, Talky and Rangers, so under those themes
     * warning and online states share one color. The remaining themes use warning_color.
     */
    public static int getWarningColor(Context context) {
        Theme theme = getTheme(context);
        switch (theme) {
            case TRON:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_tron_accent);
            case TALKY:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_talky_accent);
            case RANGERS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.rangers_accent_pink);
            default:
                return androidx.core.content.ContextCompat.getColor(context, R.color.warning_color);
        }
    }
    
    /**
     * Only Rangers overrides the success color, using the theme's accent resource, and all other
     * themes use success_color.
     */
    public static int getSuccessColor(Context context) {
        Theme theme = getTheme(context);
        switch (theme) {
            case RANGERS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_rangers_accent); // Rangers accent for success
            default:
                return androidx.core.content.ContextCompat.getColor(context, R.color.success_color);
        }
    }
    
    /**
     * CUSTOM has no case and ends up with the default theme's primary color. Tron MaterialButtons
     * and non-avatar images are tinted with this color.
     */
    public static int getIconTintColor(Context context) {
        Theme theme = getTheme(context);
        switch (theme) {
            case TRON:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_tron_primary);
            case TALKY:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_talky_accent);
            case RANGERS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.white); // White icons for Rangers
            case MARCUS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_marcus_icon_blue); // Marcus blue icons
            default:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_default_primary); // Default primary color
        }
    }
    
    /**
     * The CUSTOM branch calls getTopNavigationIconColor, which for CUSTOM reads preferences
     * directly. For every other theme that method either returns its own value or calls back here,
     * and each of those themes returns directly here, so the two methods never call each other in
     * a loop.
     */
    public static int getNavigationIconColor(Context context) {
        Theme theme = getTheme(context);
        switch (theme) {
            case TRON:
                return androidx.core.content.ContextCompat.getColor(context, R.color.white); // White navigation icons for Tron
            case TALKY:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_talky_accent);
            case RANGERS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.white); // White navigation icons for Rangers
            case MARCUS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_marcus_icon_blue); // Marcus blue navigation icons
            case CUSTOM:
                // For CUSTOM, this resolves to the stored "custom_theme_top_icon_color", or
                // theme_default_primary when that is unset.
                return getTopNavigationIconColor(context); // Use custom top navigation color for custom theme
            default:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_default_primary); // Default primary color
        }
    }
    
    /**
     * Tron gets its accent color, which differs from the white that getNavigationIconColor gives
     * Tron. CUSTOM reads its own key, and every other theme defers to getNavigationIconColor.
     */
    public static int getTopNavigationIconColor(Context context) {
        Theme theme = getTheme(context);
        switch (theme) {
            case TRON:
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_tron_accent);
            case CUSTOM:
                // Use custom top navigation icon color if set
                android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                // The fallback is resolved with ContextCompat inline instead of going through
                // getCustomColor, so unlike getCustomColor a failure here is not converted to
                // black.
                return prefs.getInt(CUSTOM_THEME_PREFIX + "top_icon_color", androidx.core.content.ContextCompat.getColor(context, R.color.theme_default_primary));
            default:
                // For other themes, default to the navigation icon color
                return getNavigationIconColor(context);
        }
    }
    
    /**
     * Only CUSTOM has its own bottom icon key. Every other theme, Tron included, uses
     * getNavigationIconColor, so Tron's bottom icons are white while its top icons use the accent
     * color.
     */
    public static int getBottomNavigationIconColor(Context context) {
        Theme theme = getTheme(context);
        switch (theme) {
            case CUSTOM:
                // Use custom bottom navigation icon color if set
                android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                // The fallback is theme_default_primary when "custom_theme_bottom_icon_color" has
                // never been stored.
                return prefs.getInt(CUSTOM_THEME_PREFIX + "bottom_icon_color", androidx.core.content.ContextCompat.getColor(context, R.color.theme_default_primary));
            default:
                // For other themes, default to the navigation icon color
                return getNavigationIconColor(context);
        }
    }
    
    /**
     * Builds a two-entry ColorStateList for navigation icons: the checked state gets selectedColor
     * and every other state gets unselectedColor.
     */
    public static android.content.res.ColorStateList getBottomNavigationIconColorStateList(Context context) {
        Theme theme = getTheme(context);
        
        // Every switch branch below assigns both variables, which Java's definite-assignment check
        // requires before they are used.
        int selectedColor, unselectedColor;
        
        switch (theme) {
            case TRON:
                selectedColor = androidx.core.content.ContextCompat.getColor(context, R.color.white);
                // Tron's unselected color comes from the shared theme_text_secondary resource, not
                // from getTextSecondaryColor, so it does not follow the per-theme text mapping.
                unselectedColor = androidx.core.content.ContextCompat.getColor(context, R.color.theme_text_secondary);
                break;
            case TALKY:
                selectedColor = getAccentColor(context);
                unselectedColor = getTextSecondaryColor(context);
                break;
            case RANGERS:
                selectedColor = androidx.core.content.ContextCompat.getColor(context, R.color.white);
                unselectedColor = getTextSecondaryColor(context);
                break;
            case MARCUS:
                selectedColor = getAccentColor(context);
                unselectedColor = getTextSecondaryColor(context);
                break;
            case CUSTOM:
                // For CUSTOM, the selected color is the stored bottom icon color, or the default
                // primary color when none is stored.
                selectedColor = getBottomNavigationIconColor(context);
                unselectedColor = getTextSecondaryColor(context);
                break;
            default:
                selectedColor = getAccentColor(context);
                unselectedColor = getTextSecondaryColor(context);
                break;
        }
        
        // ColorStateList returns the first entry whose state set matches. The empty set matches
        // any state, so it must come last; if the order were reversed, checked items would also
        // show unselectedColor.
        int[][] states = new int[][] {
            new int[] { android.R.attr.state_checked },
            new int[] { }
        };
        // The colors are index-aligned with states: index 0 is used for checked and index 1 for
        // everything else.
        int[] colors = new int[] {
            selectedColor,
            unselectedColor
        };
        
        return new android.content.res.ColorStateList(states, colors);
    }
    
    /**
     * Rangers gets its darker text resource. Every other theme, including CUSTOM, gets the single
     * theme_background resource, not the per-theme getBackgroundColor value.
     */
    public static int getButtonTextColor(Context context) {
        Theme theme = getTheme(context);
        switch (theme) {
            case RANGERS:
                return androidx.core.content.ContextCompat.getColor(context, R.color.rangers_darker_text);
            default:
                // applyCustomThemeToView uses this for plain buttons, so custom-theme button text
                // takes this resource color rather than any stored custom color.
                return androidx.core.content.ContextCompat.getColor(context, R.color.theme_background); // Background color for other themes
        }
    }
    
    // Background drawable getters for main layouts
    public static android.graphics.drawable.Drawable getPTTAreaBackground(Context context) {
        // Tron and Talky reuse their card backgrounds for the PTT area, and Rangers uses a
        // dedicated drawable. CUSTOM fills with the background color, and Marcus and Default fall
        // back to rounded_background.
        Theme theme = getTheme(context);
        switch (theme) {
            case TRON:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.tron_card_background);
            case TALKY:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.talky_card_background);
            case RANGERS:
                // The resource name rangers_ptt_area_with_logo matches the "rangers_ptt_area"
                // substring that shouldApplyBackgroundColor checks for in a view's background
                // before deciding whether to overwrite it.
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.rangers_ptt_area_with_logo);
            case CUSTOM:
                return getCustomGradientDrawable(context, "background_gradient", getBackgroundColor(context));
            default:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.rounded_background);
        }
    }
    
    /**
     * Only Tron gets a distinct container drawable. Every other theme, including CUSTOM, returns
     * ptt_container_background.
     */
    public static android.graphics.drawable.Drawable getPTTContainerBackground(Context context) {
        Theme theme = getTheme(context);
        switch (theme) {
            case TRON:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.tron_ptt_container_background);
            case TALKY:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ptt_container_background);
            case RANGERS:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ptt_container_background);
            case MARCUS:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ptt_container_background);
            case CUSTOM:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ptt_container_background);
            default:
                return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ptt_container_background);
        }
    }
    
    /**
     * Sets the background and text color for every theme, and then adds a text shadow, plus
     * elevation for Talky and Rangers. Each getter called here reads the stored theme again.
     */
    public static void applyThemeToButton(Context context, Button button) {
        Theme theme = getTheme(context);
        
        // Apply theme-specific background
        button.setBackground(getButtonBackground(context));
        
        // Apply theme-specific text color
        button.setTextColor(getTextPrimaryColor(context));
        
        // Apply glow effects for themes that use shadow layers
        if (theme == Theme.TRON) {
            // Tron glow effect
            button.setShadowLayer(10, 0, 0, getPrimaryColor(context));
        } else if (theme == Theme.TALKY) {
            // Talky depth effect
            button.setShadowLayer(6, 0, 2, androidx.core.content.ContextCompat.getColor(context, R.color.talky_overlay));
            // Elevation is in pixels, so the 4f lift here and the 6f lift for Rangers do not scale
            // with screen density.
            button.setElevation(4f);
        } else if (theme == Theme.RANGERS) {
            // Rangers glow effect
            button.setShadowLayer(8, 0, 4, androidx.core.content.ContextCompat.getColor(context, R.color.rangers_glow));
            button.setElevation(6f);
        }
    }
    
    /**
     * Entry point for theming a whole view tree. Null arguments return at once, and any exception
     * thrown inside is logged rather than propagated to the caller.
     */
    public static void applyThemeToView(Context context, android.view.View view) {
        if (view == null || context == null) {
            // Returns before getTheme is called, so a null view costs no preference read.
            return;
        }
        
        try {
            // The theme is read once here to pick the walker, but each walker calls the getters
            // again for every view it visits.
            Theme theme = getTheme(context);
            
            // The root content view gets the theme background
            if (view.getId() == android.R.id.content) {
                // Only the activity's root content container is filled here; the walkers below
                // decide the fill for nested containers.
                view.setBackgroundColor(getBackgroundColor(context));
            }
            
            // Only Tron, Rangers and Custom recolor the view tree
            if (theme == Theme.TRON) {
                // This walker recurses into every descendant and catches its own exceptions per
                // view, so one failing view does not stop its siblings from being themed.
                applyTronThemeToView(context, view);
            } else if (theme == Theme.RANGERS) {
                // Unlike the Tron and Custom walkers, this one has no try/catch, so an exception
                // anywhere in the subtree stops the walk and is caught here.
                applyRangersThemeToView(context, view);
            } else if (theme == Theme.CUSTOM) {
                applyCustomThemeToView(context, view);
            }
            // Other themes (Marcus, Talky, Default) are left unchanged
        } catch (Exception e) {
            android.util.Log.e("ThemeManager", "Error applying theme to view: " + e.getMessage());
        }
    }
    
    /**
     * Recursive Tron pass. Containers are filled and their children visited first, and then the
     * view itself goes through the leaf rules. Because the leaf rules use if/else-if rather than
     * an else after the ViewGroup block, a ViewGroup still reaches the instanceof checks below,
     * although none of them match a plain layout.
     */
    private static void applyTronThemeToView(Context context, android.view.View view) {
        try {
            if (view instanceof android.view.ViewGroup) {
                android.view.ViewGroup viewGroup = (android.view.ViewGroup) view;
                
                // For Tron theme, only apply background color to certain containers, but preserve gradient PTT areas
                if (shouldApplyTronBackgroundColor(view)) {
                    // Container fill uses the Tron background color unless
                    // shouldApplyTronBackgroundColor decides the existing background should be
                    // kept.
                    view.setBackgroundColor(getBackgroundColor(context));
                }
                
                // Recursion is depth-first over every child, with no limit on count or depth.
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    android.view.View child = viewGroup.getChildAt(i);
                    applyTronThemeToView(context, child);
                }
            }
            
            // Matches plain TextViews and CompoundButtons such as CheckBox and Switch.
            // CompoundButton extends Button, so the second clause lets those toggles be treated as
            // text while ordinary buttons move on to the button branches.
            if (view instanceof TextView && (!(view instanceof Button) || view instanceof android.widget.CompoundButton)) {
                TextView textView = (TextView) view;
                
                // Use the primary text color for all text
                textView.setTextColor(getTextPrimaryColor(context));
            } else if (view instanceof Button && !(view instanceof com.google.android.material.button.MaterialButton)) {
                // Plain framework and AppCompat buttons get the full applyThemeToButton styling,
                // including the Tron glow.
                Button button = (Button) view;
                applyThemeToButton(context, button);
            } else if (view instanceof com.google.android.material.button.MaterialButton) {
                // MaterialButton extends Button, which is why the branch above explicitly excludes
                // it. Material buttons are styled through tint lists and strokes instead of having
                // their background replaced.
                com.google.android.material.button.MaterialButton button = (com.google.android.material.button.MaterialButton) view;
                button.setBackgroundTintList(android.content.res.ColorStateList.valueOf(getPrimaryColor(context)));
                button.setTextColor(getTextPrimaryColor(context));
                button.setIconTint(android.content.res.ColorStateList.valueOf(getIconTintColor(context)));
                button.setStrokeColor(android.content.res.ColorStateList.valueOf(getAccentColor(context)));
                // MaterialButton stroke width is in pixels, so this is a 2px outline at any
                // density.
                button.setStrokeWidth(2);
            } else if (view instanceof android.widget.ImageView) {
                // All ImageViews that are not avatars get an SRC_IN color filter, which replaces
                // every opaque pixel with the tint color while keeping the image's alpha shape.
                android.widget.ImageView imageView = (android.widget.ImageView) view;
                
                // Don't override profile image colors
                if (imageView.getId() == R.id.imageAvatar || 
                    imageView.getId() == R.id.profileImageView ||
                    imageView.getId() == R.id.groupAvatarImageView ||
                    imageView.getId() == R.id.memberAvatarImageView) {
                    // This return exits the whole method, and it is safe to do so here only
                    // because the ImageView branch is the last step for a leaf view.
                    return; // Skip tinting for avatar images
                }
                
                // Apply themed colors to other icons
                imageView.setColorFilter(getIconTintColor(context), android.graphics.PorterDuff.Mode.SRC_IN);
            }
        } catch (Exception e) {
            android.util.Log.e("ThemeManager", "Error applying Tron theme to view: " + e.getMessage());
        }
    }
    
    /**
     * Decides whether a Tron container may be repainted. The PTT controls layout is always kept,
     * and any other background is kept when its toString() text contains one of the listed
     * substrings.
     */
    private static boolean shouldApplyTronBackgroundColor(android.view.View view) {
        // Don't override PTT controls background
        if (view.getId() == R.id.layoutPTTControls) {
            // Checked by id before the background, so the PTT controls keep their appearance even
            // when they have no background.
            return false;
        }
        
        // Check if view has a gradient background that should be preserved
        if (view.getBackground() != null) {
            // The check relies on the drawable's toString() text, not on its class or resource id.
            String backgroundName = view.getBackground().toString();
            if (backgroundName.contains("tron_ptt_area") || 
                backgroundName.contains("gradient") ||
                backgroundName.contains("layer_list") ||
                backgroundName.contains("LayerDrawable")) {
                return false;
            }
        }
        
        // A view with no background, or with one that matches none of the substrings, is
        // repainted.
        return true;
    }
    
    /**
     * Recursive Custom pass. This one uses a single if/else-if chain, so a ViewGroup only recurses
     * and never reaches the leaf rules. Buttons here, Material or not, get only a text color, and
     * ImageViews are left untouched.
     */
    private static void applyCustomThemeToView(Context context, android.view.View view) {
        try {
            if (view instanceof android.view.ViewGroup) {
                android.view.ViewGroup viewGroup = (android.view.ViewGroup) view;
                
                // Only apply background color to certain containers
                if (shouldApplyBackgroundColor(view)) {
                    // Uses shouldApplyBackgroundColor, the same check as the Rangers walker, which
                    // keeps "rangers_ptt_area" backgrounds instead of "tron_ptt_area" ones.
                    view.setBackgroundColor(getBackgroundColor(context));
                }
                
                // Only the first 100 children are visited
                int childCount = Math.min(viewGroup.getChildCount(), 100);
                // With the 100-child cap, a container with 150 children has children 100 to 149
                // left unthemed. Deeper levels are capped again, each at 100.
                for (int i = 0; i < childCount; i++) {
                    android.view.View child = viewGroup.getChildAt(i);
                    // A null child is skipped rather than passed down, so the recursive call never
                    // receives null.
                    if (child != null) {
                        applyCustomThemeToView(context, child);
                    }
                }
            } else if (view instanceof TextView && (!(view instanceof Button) || view instanceof android.widget.CompoundButton)) {
                // Uses the same TextView-or-CompoundButton test as the Tron walker, so toggles get
                // the custom primary text color.
                TextView textView = (TextView) view;
                
                // Safe text color application
                textView.setTextColor(getTextPrimaryColor(context));
            } else if (view instanceof Button) {
                // Every remaining Button, MaterialButton included, gets getButtonTextColor, which
                // for CUSTOM is the shared theme_background resource. Backgrounds are left as they
                // are.
                Button button = (Button) view;
                
                // Safe button theming
                button.setTextColor(getButtonTextColor(context));
            } else if (view instanceof ImageView) {
                // Image views keep their own tint
            }
        } catch (Exception e) {
            android.util.Log.e("ThemeManager", "Error applying custom theme to view: " + e.getMessage());
        }
    }
    
    /**
     * Consulted only by applyRangersThemeToView. The argument is not read, so every non-avatar
     * Rangers image takes the navigation icon color.
     */
    private static boolean isNavigationIcon(ImageView imageView) {
        // Every image view is treated as a navigation icon
        return true;
    }
    
    /**
     * Consulted only by applyRangersThemeToView. Because it returns true for any argument, all
     * Rangers text gets getContactTextColor, which is the Rangers primary color.
     */
    private static boolean isContactText(TextView textView) {
        // Every text view is treated as contact text
        return true;
    }
    
    /**
     * Shared by the Rangers and Custom walkers. The rules match shouldApplyTronBackgroundColor
     * except that the preserved area substring is "rangers_ptt_area", so a Tron PTT area
     * background is not protected by this check.
     */
    private static boolean shouldApplyBackgroundColor(android.view.View view) {
        // Don't override PTT controls background
        if (view.getId() == R.id.layoutPTTControls) {
            // The PTT controls container is excluded by id no matter what background it has.
            return false;
        }
        
        // Check if view has backgrounds that should be preserved (images/gradients)
        if (view.getBackground() != null) {
            // The match depends on the drawable's toString() text containing one of the listed
            // substrings.
            String backgroundName = view.getBackground().toString();
            if (backgroundName.contains("rangers_ptt_area") || 
                backgroundName.contains("gradient") ||
                backgroundName.contains("layer_list") ||
                backgroundName.contains("LayerDrawable")) {
                return false;
            }
        }
        
        // A view with no background, or with one matching none of the substrings, gets the theme
        // background color.
        return true;
    }
    
    /**
     * Recursive Rangers pass with the same structure as the Tron walker: containers fill and
     * recurse, then leaf rules apply. Exceptions are not caught here; applyThemeToView catches
     * them, but applyThemeToActivity does not.
     */
    private static void applyRangersThemeToView(Context context, android.view.View view) {
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup viewGroup = (android.view.ViewGroup) view;
            
            // Apply Rangers theme background
            if (shouldApplyBackgroundColor(view)) {
                // For Rangers, getBackgroundColor returns theme_rangers_background.
                view.setBackgroundColor(getBackgroundColor(context));
            }
            
            // Visits every child with no cap, unlike the Custom walker.
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                android.view.View child = viewGroup.getChildAt(i);
                applyRangersThemeToView(context, child);
            }
        }
        
        // Plain TextViews and CompoundButtons are handled as text; other Buttons go on to the
        // button branches.
        if (view instanceof TextView && (!(view instanceof Button) || view instanceof android.widget.CompoundButton)) {
            TextView textView = (TextView) view;
            
            // Rangers theme: use different text colors for contact text vs other text
            if (isContactText(textView)) {
                // For Rangers, getContactTextColor returns theme_rangers_primary.
                textView.setTextColor(getContactTextColor(context));
            } else {
                textView.setTextColor(getTextPrimaryColor(context));
            }
        } else if (view instanceof Button && !(view instanceof com.google.android.material.button.MaterialButton)) {
            // Plain buttons get applyThemeToButton, which for Rangers adds the pink-toned glow
            // shadow and 6px elevation.
            Button button = (Button) view;
            applyThemeToButton(context, button);
        } else if (view instanceof com.google.android.material.button.MaterialButton) {
            // Material buttons get the same tint, text, icon and 2px stroke treatment as in the
            // Tron walker, but with Rangers colors. For Rangers, getIconTintColor is white.
            com.google.android.material.button.MaterialButton button = (com.google.android.material.button.MaterialButton) view;
            button.setBackgroundTintList(android.content.res.ColorStateList.valueOf(getPrimaryColor(context)));
            button.setTextColor(getTextPrimaryColor(context));
            button.setIconTint(android.content.res.ColorStateList.valueOf(getIconTintColor(context)));
            button.setStrokeColor(android.content.res.ColorStateList.valueOf(getAccentColor(context)));
            button.setStrokeWidth(2);
        } else if (view instanceof android.widget.ImageView) {
            // Avatar images listed by id are skipped, and all other images are recolored.
            android.widget.ImageView imageView = (android.widget.ImageView) view;
            
            // Don't override profile image colors
            if (imageView.getId() == R.id.imageAvatar || 
                imageView.getId() == R.id.profileImageView ||
                imageView.getId() == R.id.groupAvatarImageView ||
                imageView.getId() == R.id.memberAvatarImageView) {
                // Returning here ends this call for the avatar only; siblings are visited by the
                // parent's loop.
                return; // Skip tinting for avatar images
            }
            
            // Apply theme colors: navigation icons vs other icons
            if (isNavigationIcon(imageView)) {
                // For Rangers, getNavigationIconColor is white, so every non-avatar image is
                // tinted white.
                imageView.setColorFilter(getNavigationIconColor(context), android.graphics.PorterDuff.Mode.SRC_IN);
            } else {
                imageView.setColorFilter(getIconTintColor(context), android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }
    }
    
    /**
     * Tron and Talky replace the CardView background with their card drawables. Every other theme
     * keeps the card's own background and only recolors it with the surface color.
     */
    public static void applyThemeToCardView(Context context, androidx.cardview.widget.CardView cardView) {
        Theme theme = getTheme(context);
        
        if (theme == Theme.TRON) {
            cardView.setBackground(getCardBackground(context));
            // Card elevation is 0 for Tron, so no shadow is drawn, and 8px for Talky.
            cardView.setCardElevation(0f); // Remove elevation for flat look
        } else if (theme == Theme.TALKY) {
            cardView.setBackground(getCardBackground(context));
            cardView.setCardElevation(8f); // Higher elevation for cartoon effect
        } else {
            // Other themes use the surface color
            cardView.setCardBackgroundColor(getSurfaceColor(context));
        }
    }
    
    /**
     * MaterialCardView variant of the card theming, which also sets a stroke. Stroke widths are in
     * pixels: 1 for Tron, 2 for Talky and 0 for all other themes.
     */
    public static void applyThemeToMaterialCardView(Context context, com.google.android.material.card.MaterialCardView cardView) {
        Theme theme = getTheme(context);
        
        if (theme == Theme.TRON) {
            cardView.setBackground(getCardBackground(context));
            cardView.setCardElevation(0f); // Remove elevation for flat look
            // Tron outlines cards in the primary color, while Talky uses the darker primary color.
            cardView.setStrokeColor(getPrimaryColor(context));
            cardView.setStrokeWidth(1);
        } else if (theme == Theme.TALKY) {
            cardView.setBackground(getCardBackground(context));
            cardView.setCardElevation(8f); // Higher elevation for cartoon effect
            cardView.setStrokeColor(getPrimaryDarkColor(context));
            cardView.setStrokeWidth(2);
        } else {
            // Other themes: surface color and no border
            cardView.setCardBackgroundColor(getSurfaceColor(context));
            // A width of 0 hides any stroke set in the layout for themes other than Tron and
            // Talky.
            cardView.setStrokeWidth(0); // Remove all card borders
        }
    }
    
    /**
     * Colors one TextView and adds a theme-specific text shadow. Everything after the null check
     * is inside the outer try, so a failure is logged and the view may be left partly styled.
     */
    public static void applyThemeToTextView(Context context, TextView textView) {
        try {
            if (context == null || textView == null) {
                android.util.Log.e("ThemeManager", "applyThemeToTextView: null context or textView");
                return;
            }
            
            // The text color is set before the theme is read, so it applies for all themes,
            // including those that get no shadow.
            textView.setTextColor(getTextPrimaryColor(context));
        
        // This second read of the theme is separate from the one inside getTextPrimaryColor above.
        Theme theme = getTheme(context);
        
        // Shadow effects for Tron and Talky only
        if (theme == Theme.TRON) {
            // For Tron, the shadow uses the text's own color with zero offset, so it looks like a
            // glow around the glyphs.
            textView.setShadowLayer(3, 0, 0, getTextPrimaryColor(context));
        } else if (theme == Theme.TALKY) {
            // Add subtle depth shadow for cartoon look
            // Try to use talky_overlay color, fallback to translucent black if not available
            int shadowColor = android.graphics.Color.parseColor("#33000000"); // Fallback
            // The inner try lets a missing talky_overlay resource keep the hardcoded translucent
            // default, so the shadow is still applied.
            try {
                shadowColor = androidx.core.content.ContextCompat.getColor(context, R.color.talky_overlay);
            } catch (Exception e) {
                android.util.Log.e("ThemeManager", "Failed to load talky_overlay color");
            }
            // A 2px radius offset 1px right and 1px down gives the Talky drop-shadow effect.
            textView.setShadowLayer(2, 1, 1, shadowColor);
        }
        } catch (Exception e) {
            android.util.Log.e("ThemeManager", "Error applying theme to TextView: " + e.getMessage());
        }
    }
    
    /**
     * Every theme gets a primary-colored tint and stroke with white text. Only Tron and Talky
     * change the stroke width, so other themes keep whatever stroke width the button already had.
     */
    public static void applyThemeToMaterialButton(Context context, com.google.android.material.button.MaterialButton button) {
        Theme theme = getTheme(context);
        
        button.setBackgroundTintList(android.content.res.ColorStateList.valueOf(getPrimaryColor(context)));
        // White text is fixed for all themes here, unlike the tree walkers, which use
        // getTextPrimaryColor.
        button.setTextColor(android.graphics.Color.WHITE);
        button.setStrokeColor(android.content.res.ColorStateList.valueOf(getPrimaryColor(context)));
        
        if (theme == Theme.TRON) {
            button.setStrokeWidth(2);
            // For Tron, the text shadow with zero offset in the primary color gives a glow around
            // the label.
            button.setShadowLayer(8, 0, 0, getPrimaryColor(context));
        } else if (theme == Theme.TALKY) {
            // Cartoon button effects with outline and depth
            button.setStrokeWidth(3);
            button.setShadowLayer(6, 0, 2, androidx.core.content.ContextCompat.getColor(context, R.color.talky_overlay));
            button.setElevation(6f);
        }
    }
    
    /**
     * Only Rangers changes anything here. A null activity returns at once, and the other themes
     * leave the window and views untouched.
     */
    public static void applyThemeToActivity(android.app.Activity activity) {
        if (activity == null) {
            return;
        }
        
        // An Activity is a Context, so it is passed directly to the preference-backed getters.
        Theme theme = getTheme(activity);
        
        // Apply special theming for Rangers theme
        if (theme == Theme.RANGERS) {
            // Set status bar color
            activity.getWindow().setStatusBarColor(getPrimaryColor(activity));
            // For Rangers, the status and navigation bars both take the primary color.
            activity.getWindow().setNavigationBarColor(getPrimaryColor(activity));
            
            // Apply theme to the content view if it exists
            android.view.View headerLayout = activity.findViewById(android.R.id.content);
            // The content root is themed with the Rangers rules, including repainting its
            // background unless shouldApplyBackgroundColor keeps it. Any exception from the walk
            // propagates to this method's caller.
            if (headerLayout != null) {
                applyRangersThemeToView(activity, headerLayout);
            }
        }
    }
}
