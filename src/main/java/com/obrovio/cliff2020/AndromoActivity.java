/*
 * Base screen behaviour shared by the player screens: onCreate installs the layout, an optional
 * toolbar, Up and the rating prompt, and onPostCreate then reports the toolbar colours. Each
 * onResume schedules one delayed onDelayedAdLoad call on a handler, and onPause cancels it, so the
 * call only happens while the screen stays resumed. The options menu gains an About item. Up goes
 * to the first parent class name that the manifest declares. ActivityState answers the same parent
 * question once per instance and keeps the answer.
 */
package com.obrovio.cliff2020;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import hotchemi.android.rate.AppRate;

/**
 * Base of the player screens. Its onCreate sets the screen's layout, installs the layout's toolbar
 * as the action bar, shows Up when a parent screen can be reached, and shows the rating prompt
 * once the rating library's conditions are met. The screen's hooks are called in an order the
 * screens rely on: setContentView() before onCreate returns, onToolbarSwatchReady only after the
 * screen's own onCreate has finished.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Time after onResume at which onDelayedAdLoad runs. */
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Created when the activity is constructed, so delayedAdLoad runs on that thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * One shared instance, so removeCallbacks in onPause cancels exactly the runnable that
     * onResume posted; a new Runnable per resume would escape removal.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Sets the screen's layout with setContentView(int).
     */
    protected abstract void setContentView();

    /**
     * True when the layout holds a toolbar (id toolbar) to serve as the action bar.
     */
    protected boolean isToolbarEnabled() {
        // With the default false no toolbar is looked up, and any action bar comes from the theme
        // alone.
        return false;
    }

    /**
     * True when Up is to be shown, i.e. a parent screen from getParentClassNamesArray() exists.
     */
    protected boolean isParentReachable() {
        // With the default false Up is never shown, even when getParentClassNamesArray names a
        // declared activity.
        return false;
    }

    /**
     * Fully qualified class names of the screens Up may lead to, the first declared one wins.
     */
    public String[] getParentClassNamesArray() {
        // An empty array makes findParent return null, so Up only finishes the screen.
        return new String[0];
    }

    /**
     * List (false) or detail (true) screen. The screens declare it; with analytics and ads not
     * rebuilt, nothing here depends on it.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether the screen colours the window itself. The screens declare it false, and the theme's
     * colours are kept.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Label of the screen's kind for analytics, which are not rebuilt. */
    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /** Title of the screen for analytics, which are not rebuilt. */
    protected String getActivityTitleForAnalytics() {
        return "";
    }

    /**
     * The toolbar's colour and the colour of text on it; -1 each when the theme's own are kept.
     * It is called from onPostCreate, after the screen's onCreate has built its views.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * Runs a second after each onResume, for the screen to load its ads again.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Screens look their views up right after super.onCreate, so the layout is set here.
        setContentView();

        // A layout without a view of id toolbar leaves the theme's action bar in place instead of
        // failing.
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }

        // Null when neither the theme nor an installed toolbar gives an action bar; then Up is
        // skipped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable())
            actionBar.setDisplayHomeAsUpEnabled(true);

        // Runs on every create; the rating library decides whether its conditions are met and a
        // prompt appears.
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Always -1 for both colours, so every screen keeps the theme's toolbar colours.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: resume at 0 ms runs onDelayedAdLoad at about 1000 ms; a pause at 500 ms cancels
        // it, and the next resume starts a fresh second.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause so no pending load fires on a paused screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /**
     * Does nothing when there is no action bar.
     */
    protected void setToolbarTitle(int stringRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(stringRes);
    }

    /**
     * Completes the options menu the screen has inflated with the items every screen has: About,
     * which opens the About screen. The flag, false from every screen, changes nothing.
     *
     * @return the value for onCreateOptionsMenu(Menu)
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // The title is the about-dialog string with the app name filled in, placed in the
        // secondary category so it sorts after the screen's own items.
        menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, getString(R.string.about_dialog_title, getString(R.string.app_name)));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }

        // Up starts the parent with FLAG_ACTIVITY_CLEAR_TOP, so an existing instance of it in the
        // task comes to the front and the screens above it close; this screen finishes either way,
        // and with no declared parent Up only closes it.
        if (item.getItemId() == android.R.id.home) {
            String parent = ActivityState.findParent(this, getParentClassNamesArray());
            if (parent != null)
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A modal message with an OK button.
     */
    protected void showErrorAlertDialog(String message) {
        // A null listener makes OK just dismiss the dialog.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Tells whether a screen's parent can be reached. A screen keeps one static instance, so the
     * answer is worked out once.
     */
    public static class ActivityState {
        /**
         * Null until the first isReachable call; after that it holds the answer for good.
         */
        private Boolean reachable;

        public ActivityState() {
        }

        /**
         * True when one of the screen's parent class names (getParentClassNamesArray) is an
         * activity of this app. Every screen passes the theme family "material", the only one this
         * app has, so it narrows nothing.
         */
        public boolean isReachable(Context context, String themeFamily) {
            // Worked out only on the first call; a context that is not an AndromoActivity gives a
            // cached false.
            if (reachable == null)
                reachable = context instanceof AndromoActivity && findParent(context, ((AndromoActivity) context).getParentClassNamesArray()) != null;
            return reachable;
        }

        /**
         * The first of the class names that the manifest declares as an activity, or null.
         */
        static String findParent(Context context, String[] classNames) {
            for (String name : classNames) {
                try {
                    // Only whether the lookup throws matters; the returned info is ignored.
                    // Example: for {"a.B", "a.C"} with only a.C declared, a.B throws and "a.C" is
                    // returned.
                    context.getPackageManager().getActivityInfo(new ComponentName(context, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared: try the next one.
                }
            }
            // Reached for an empty array or when no name is declared.
            return null;
        }
    }
}
