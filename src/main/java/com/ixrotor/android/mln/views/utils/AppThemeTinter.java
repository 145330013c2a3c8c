package com.ixrotor.android.mln.views.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Colours the app's chrome with its theme tint. An inverted theme puts white text and icons on
 * bars of the tint colour; a plain one puts the tint on light bars.
 */
public class AppThemeTinter {

    /**
     * With SRC_ATOP this black overlay darkens only where the image itself is opaque.
     */
    private static final int DARKEN_OVERLAY = 0x66000000;

    @ColorInt
    private final int color;
    private final boolean inverted;

    public AppThemeTinter(@ColorInt int color, boolean inverted) {
        this.color = color;
        this.inverted = inverted;
    }

    @ColorInt
    public int getColor() {
        return color;
    }

    public boolean isInverted() {
        return inverted;
    }

    /**
     * The tint at 80 % of its brightness, for the status bar above a tinted bar.
     */
    @ColorInt
    public int getDarkColor() {
        final float[] hsv = new float[3];
        // Example: a tint with brightness 1.0 becomes 0.8. Hue, saturation and alpha are kept.
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * The colour of text and icons on the app's bars: white on a tinted bar, else the tint.
     */
    public Integer getInvertColor() {
        // Boxed so it can be passed to colorizeDrawable and colorizeMenu, which take a nullable
        // colour. This method never returns null.
        return inverted ? Color.WHITE : color;
    }

    public ColorFilter tintFilter() {
        // SRC_IN keeps only the image's alpha and fills it with the tint, so it suits
        // single-colour icons.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Lays the tint over an image at the given opacity (0 to 1).
     */
    public ColorFilter alphaTintFilter(float alpha) {
        // Example: alpha 0.5 becomes 128 after rounding. Keep alpha within 0 to 1, because the
        // result goes straight into the alpha byte.
        final int overlay = Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
        // SRC_ATOP lays the colour over the image's opaque pixels, so the image shows through at
        // lower opacities.
        return new PorterDuffColorFilter(overlay, PorterDuff.Mode.SRC_ATOP);
    }

    public ColorFilter invertibleColorFilter() {
        return new PorterDuffColorFilter(getInvertColor(), PorterDuff.Mode.SRC_IN);
    }

    public Drawable tintDrawable(Drawable drawable) {
        return colorizeDrawable(drawable, color);
    }

    /**
     * Gives the view a pressed highlight in the tint colour.
     */
    public void tintForeground(View view) {
        // View.setForeground is only available from API 23. On older versions the view gets no
        // highlight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final StateListDrawable foreground = new StateListDrawable();
            // The pressed state must be added first. A StateListDrawable uses the first matching
            // entry, and the empty state set below matches every state.
            foreground.addState(new int[]{android.R.attr.state_pressed},
                    new ColorDrawable(Color.argb(0x55, Color.red(color), Color.green(color), Color.blue(color))));
            foreground.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
            view.setForeground(foreground);
        }
    }

    /**
     * Inflates bars with a dark overlay theme on a tinted bar, else with a light one.
     */
    public LayoutInflater inflater(Context context) {
        return LayoutInflater.from(new ContextThemeWrapper(context, inverted
                ? android.support.v7.appcompat.R.style.ThemeOverlay_AppCompat_Dark_ActionBar
                : android.support.v7.appcompat.R.style.ThemeOverlay_AppCompat_ActionBar));
    }

    public void tintActivity(Activity activity, Toolbar toolbar) {
        if (inverted) {
            // On a tinted bar the title and icons are white, and the status bar gets the darker
            // tint with light icons.
            colorizeToolbar(toolbar, new ColorDrawable(color), Color.WHITE, Color.WHITE, activity);
            colorizeStatusBar(getDarkColor(), true, activity);
        } else {
            // The plain theme leaves the toolbar background and the status bar as they are.
            toolbar.setTitleTextColor(color);
            colorizeMenu(toolbar.getMenu(), color);
        }
    }

    public void tintAppBar(AppBarLayout appBarLayout, TabLayout tabLayout) {
        if (inverted) {
            // Backgrounds are only set on a tinted bar. The plain theme changes just the indicator
            // and tab text.
            appBarLayout.setBackgroundColor(color);
            tabLayout.setBackgroundColor(color);
        }
        tabLayout.setSelectedTabIndicatorColor(getInvertColor());
        // Unselected tabs get a dimmed white on a tinted bar and grey on a light one. The selected
        // tab matches the indicator.
        tabLayout.setTabTextColors(inverted ? Color.parseColor("#bbFFFFFF") : Color.GRAY, getInvertColor());
    }

    /**
     * Darkens an image so that light text on it stays readable.
     */
    public static ColorFilter darkenFilter() {
        return new PorterDuffColorFilter(DARKEN_OVERLAY, PorterDuff.Mode.SRC_ATOP);
    }

    public static Drawable getDrawable(Context context, @DrawableRes int drawableRes, @ColorInt int color) {
        return colorizeDrawable(ContextCompat.getDrawable(context, drawableRes), color);
    }

    /**
     * A copy of the drawable in the given colour; the drawable itself when either is null.
     */
    public static Drawable colorizeDrawable(@Nullable Drawable drawable, @Nullable Integer color) {
        if (drawable == null || color == null) {
            return drawable;
        }
        // mutate() keeps the filter from reaching other drawables that share this resource's
        // state.
        final Drawable colorized = drawable.mutate();
        colorized.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return colorized;
    }

    public static void colorizeToolbar(Toolbar toolbar, @Nullable Drawable background, @Nullable Integer textColor,
                                       @ColorInt int iconColor, Activity activity) {
        if (background != null) {
            toolbar.setBackground(background);
        }
        if (textColor != null) {
            toolbar.setTitleTextColor(textColor);
            toolbar.setSubtitleTextColor(textColor);
        }
        // A toolbar without a navigation or overflow icon keeps none, since a null drawable passes
        // through unchanged.
        toolbar.setNavigationIcon(colorizeDrawable(toolbar.getNavigationIcon(), iconColor));
        toolbar.setOverflowIcon(colorizeDrawable(toolbar.getOverflowIcon(), iconColor));
        colorizeMenu(toolbar.getMenu(), iconColor);
    }

    public static void colorizeTabLayout(TabLayout tabLayout, @Nullable Drawable background, @ColorInt int textColor,
                                         @ColorInt int iconColor, @Nullable Integer selectedColor) {
        if (background != null) {
            tabLayout.setBackground(background);
        }
        // With no selected colour given, the selected tab and the indicator take the icon colour.
        final int selected = selectedColor != null ? selectedColor : iconColor;
        tabLayout.setTabTextColors(textColor, selected);
        tabLayout.setSelectedTabIndicatorColor(selected);
    }

    public static void colorizeMenu(Menu menu, @Nullable Integer color) {
        // Only top-level items are coloured; submenus are not walked. A null colour leaves every
        // icon unchanged.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            item.setIcon(colorizeDrawable(item.getIcon(), color));
        }
    }

    /**
     * Colours the status bar; dark means light icons on it.
     */
    public static void colorizeStatusBar(@ColorInt int color, boolean dark, Activity activity) {
        // Before Lollipop the status bar colour is left alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(color);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final View decor = activity.getWindow().getDecorView();
            final int flags = decor.getSystemUiVisibility();
            // Only the light-status-bar flag changes and the other flags are kept. Setting the
            // flag draws dark icons, for a light bar.
            decor.setSystemUiVisibility(dark ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
