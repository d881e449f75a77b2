package com.obrovio.cliff2020;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    /**
     * Set from the layout in onCreate, and null if the layout has no view with the toolbar id.
     */
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // setStatusBarColor exists only from Lollipop on, and the window must draw the system bar
        // backgrounds itself or the color is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }

        // Must run before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.about_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        // This can be null when no toolbar was found and the theme supplies no action bar, in
        // which case the title and up button are not set.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            // The title is a format string with the app name filled in.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView tvVersion = (TextView) findViewById(R.id.app_version);
        if (tvVersion != null) {
            // Html.fromHtml renders any markup in the version string resource instead of showing
            // it as text.
            tvVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionUtils.getVersionName(this))));
        }

        TextView tvDeveloper = (TextView) findViewById(R.id.app_developer);
        if (tvDeveloper != null) {
            // The developer name is passed as bold markup and rendered by Html.fromHtml, and the
            // view is made visible explicitly.
            tvDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Sample Developer</b>")));
            tvDeveloper.setVisibility(View.VISIBLE);
        }

        TextView tvBuild = (TextView) findViewById(R.id.build_version);
        if (tvBuild != null) {
            tvBuild.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
        }

        TextView tvCopyright = (TextView) findViewById(R.id.copyright);
        if (tvCopyright != null) {
            tvCopyright.setText(getString(R.string.about_dialog_copyright, "2019"));
        }

        // Read once at creation, so a later analytics opt-out or opt-in only shows here after the
        // activity is recreated.
        View viewAnalytics = findViewById(R.id.analytics_notice);
        if (viewAnalytics != null) {
            viewAnalytics.setVisibility(AnalyticsManager.isEnabled() ? View.VISIBLE : View.GONE);
        }

        View viewSeparator = findViewById(R.id.about_separator);
        if (viewSeparator != null) {
            viewSeparator.setVisibility(View.VISIBLE);
        }

        // These sections are always hidden on this screen, while the separator above is always
        // shown.
        View viewAndromo = findViewById(R.id.about_andromo);
        if (viewAndromo != null) {
            viewAndromo.setVisibility(View.GONE);
        }

        View viewLogo = findViewById(R.id.andromo_logo);
        if (viewLogo != null) {
            viewLogo.setVisibility(View.GONE);
        }

        View viewBanner = findViewById(R.id.andromo_banner);
        if (viewBanner != null) {
            viewBanner.setVisibility(View.GONE);
        }

        TextView tvCustomText = (TextView) findViewById(R.id.custom_text);
        if (tvCustomText != null) {
            tvCustomText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home, and finishing returns to whatever screen
        // started this one; the item is still passed to super, whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * These lifecycle overrides do nothing beyond calling super.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
}
