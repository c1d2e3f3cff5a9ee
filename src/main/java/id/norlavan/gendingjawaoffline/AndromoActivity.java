/*
 * Subclasses supply the abstract answers, and the base asks for them in a fixed order:
 * setContentView inside onCreate, then isToolbarEnabled and isParentReachable, then the two hooks
 * in onPostCreate. isParentReachable is asked twice, once for the arrow and again when home is
 * pressed, so its answer should stay the same for the screen's whole life. ParentChecker works
 * from outside on any Activity and reads the parent names through getParentClassNamesArray.
 */
package id.norlavan.gendingjawaoffline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It lets the screen set its content view, makes R.id.toolbar the
 * action bar, shows the up arrow when a parent screen is reachable, and once the screen is created
 * hands it the toolbar colour (onToolbarSwatchReady) and the ad hook (onDelayedAdLoad).
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's layout is in place before the screen's own onCreate continues, so its
        // findViewById calls work right after super.onCreate.
        setContentView();
        // When the toolbar is disabled or R.id.toolbar is not in the layout, nothing is adopted,
        // and the action bar below is whatever the theme gives, possibly none.
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar there is no up arrow even when a parent is reachable; the null
        // check keeps onCreate from failing on a theme that has no action bar.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's colour is known from the theme, so the swatch is ready at once. -1 as the
        // second colour lets the screen derive its control colour from the toolbar theme.
        int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeUtils.getToolbarColor(this, toolbarTheme), -1);
        onDelayedAdLoad();
    }

    /** Sets the screen's layout; called from onCreate before anything looks up a view. */
    protected abstract void setContentView();

    /**
     * Updates the action bar directly as well as the activity title; when there is no action bar,
     * only the activity title changes.
     */
    public void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        }
    }

    /**
     * Ends the screen's own onCreateOptionsMenu(Menu). The base has no menu items of its own, so
     * inflateBaseMenu changes nothing: the screens pass false.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateBaseMenu) {
        // Returns the platform's answer for the menu, which the screen hands back as its own
        // onCreateOptionsMenu result.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled only when a parent is reachable: the screen finishes and the one below
        // it in the back stack shows, and no parent is started anew. Every other item goes to the
        // platform's handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called once after the screen is created. The screens load their ad into their own container
     * (see AdManager), so the base has nothing to add.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called once after the screen is created with the toolbar's colour as swatchColor; -1 as
     * textColor means the screen derives its control colour itself.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours the window itself; the base colours nothing either way. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens this one is reached from, read by ParentChecker. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /** True shows the up arrow, which then finishes the screen. */
    protected abstract boolean isParentReachable();

    /** True makes R.id.toolbar the action bar. */
    protected abstract boolean isToolbarEnabled();

    /**
     * Holds no state, so one instance can check any number of screens.
     */
    public static class ParentChecker {

        /**
         * True when one of the screen's parent class names names a class that can be loaded. The
         * flavour names the UI style the caller uses; every flavour is checked the same way.
         */
        public boolean isReachable(Activity activity, String flavour) {
            // An activity that does not derive from this base has no parent list, so it counts as
            // unreachable.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            for (String name : names) {
                // Null and empty names are skipped without a lookup, so they never count as
                // reachable.
                if (name == null || name.length() == 0) {
                    continue;
                }
                try {
                    // With false as the second argument the class is loaded without running its
                    // static initialisers. The first name that loads ends the search: for {"",
                    // "x.Missing", "x.Main"} the empty name is skipped, x.Missing throws, and
                    // x.Main returns true.
                    Class.forName(name, false, activity.getClassLoader());
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not part of this app; try the next name.
                }
            }
            return false;
        }
    }
}
