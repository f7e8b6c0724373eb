/*
 * Gives every screen the same lifecycle steps. onCreate has the subclass set its layout through
 * the abstract setContentView() hook, then, if enabled, installs R.id.toolbar as the support
 * action bar. onPostCreate reads that toolbar's colours and hands them to onToolbarSwatchReady.
 * onResume schedules one delayed call to onDelayedAdLoad on the main thread, and onPause cancels
 * it. The toolbar field is filled only in onCreate and read in onPostCreate, so that order
 * matters; ParentChecker separately answers from the manifest whether any declared parent of a
 * screen exists.
 */
package com.rennono.GlassBreakingSounds;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the subclass's layout, makes the layout's toolbar the action bar,
 * reports the toolbar's colours once the views exist, and starts the delayed ad load after resuming.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Half a second between a resume and onDelayedAdLoad; a pause within that time cancels the
     * call.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 500L;

    /**
     * Bound to the main looper, so onDelayedAdLoad always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Toolbar toolbar;

    /**
     * One shared Runnable instance, so removeCallbacks in onResume and onPause can find and drop
     * the pending post.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public final void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Sets the layout through the subclass's setContentView() hook, then, when the toolbar is enabled,
     * makes R.id.toolbar the action bar, with Up shown only when a parent screen is reachable.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before the toolbar lookup, since findViewById can only find R.id.toolbar once the
        // layout is set.
        setContentView();

        if (isToolbarEnabled()) {
            // Stays null when the toolbar is disabled or the layout has none; onPostCreate then
            // falls back to the theme colour.
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The Up arrow appears only when a parent exists, matching
                    // onOptionsItemSelected, which handles home only in that case.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Once the subclass's onCreate has built its views, resolves the toolbar's colours and passes them
     * to onToolbarSwatchReady.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int color;
        // onPostCreate runs after onCreate, so toolbar is already set here, or known to be absent.
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        // Only a plain colour background yields a single colour; any other drawable, or none, uses
        // the theme's colorPrimary, with -1 passed as the fallback argument.
        if (background instanceof ColorDrawable) {
            color = ((ColorDrawable) background).getColor();
        } else {
            color = ThemeUtils.resolveColor(this, R.attr.colorPrimary, -1);
        }

        // Stays -1 unless toolbar_theme resolves to a non-zero resource id.
        int textColor = -1;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
        }

        onToolbarSwatchReady(color, textColor);
    }

    /**
     * Posts onDelayedAdLoad once, a short time after the screen comes to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Removing first keeps at most one call pending, even if onResume runs twice without a
        // pause between.
        handler.removeCallbacks(delayedAdLoad);
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /**
     * Drops a delayed ad load that has not run yet.
     */
    @Override
    protected void onPause() {
        // Done before super.onPause, so a call pending from the last resume cannot fire while the
        // screen is leaving.
        handler.removeCallbacks(delayedAdLoad);

        super.onPause();
    }

    /**
     * Up (android.R.id.home) closes the screen when a parent is reachable.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // finish() returns to whatever screen lies beneath in the task; any other item, or home
        // with no parent, goes to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes the options menu that the subclass filled with inflater. When tintIcons is set, each
     * item's icon is tinted with the toolbar theme's text colour.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        // Colours come from the toolbar theme, not the toolbar's current background; with no
        // toolbar_theme, the icons keep their own colours.
        if (tintIcons) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
                for (int i = 0; i < menu.size(); i++) {
                    Drawable icon = menu.getItem(i).getIcon();
                    if (icon != null) {
                        // mutate() gives this icon its own drawable state, so the filter does not
                        // spread to other uses of the same resource; SRC_IN keeps the icon's shape
                        // and paints it in textColor.
                        icon.mutate().setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    }
                }
            }
        }
        // The menu must already be inflated by the caller; inflater itself is not used here.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows the title on the action bar, or as the window title when there is no action bar.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Called a short time after each resume, for subclasses that load an ad then. The base loads none.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Receives the toolbar's background and text colours once the views exist; -1 where there is
     * none. The base does nothing with them.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * Sets the screen's layout with setContentView(int).
     */
    protected abstract void setContentView();

    /**
     * The screen's title as reported to analytics.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * The kind of screen as reported to analytics.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Whether the screen colours its window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The class names of the screens that Up may lead to.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Whether the screen shows the detail of one entry of another screen.
     */
    protected abstract boolean isDetailActivity();

    /**
     * Whether Up leads to a parent screen.
     */
    protected abstract boolean isParentReachable();

    /**
     * Whether the layout's toolbar becomes the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Decides whether a screen has a parent to go Up to.
     */
    public static class ParentChecker {

        /**
         * True when the activity is an AndromoActivity and one of its parent class names is an activity
         * of the app's manifest other than itself. flavor names the caller's UI flavour; the parents
         * are the same for every flavour.
         */
        public boolean isReachable(Activity activity, String flavor) {
            // Only AndromoActivity declares parent class names, so any other activity counts as
            // having none.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }

            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return false;
            }

            PackageInfo packageInfo;
            try {
                // GET_ACTIVITIES fills packageInfo.activities with the manifest's activity
                // entries, which the loop below compares against.
                packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                        PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            if (packageInfo == null || packageInfo.activities == null) {
                return false;
            }

            String self = activity.getClass().getName();
            for (String parent : parents) {
                if (parent == null || parent.length() == 0) {
                    continue;
                }
                // A name starting with '.' is relative to the package, as in the manifest: with
                // package p and parent .Home it becomes p.Home.
                String name = parent.startsWith(".") ? activity.getPackageName() + parent : parent;
                // A screen that lists itself is not its own parent.
                if (name.equals(self)) {
                    continue;
                }
                for (ActivityInfo activityInfo : packageInfo.activities) {
                    // Exact match against the manifest's fully qualified names; the first match
                    // ends the search.
                    if (name.equals(activityInfo.name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
