package com.obberia.gudanglaguqosidah;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);

        // Setup appcompat toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Only a layout that has a toolbar gets it as the action bar; otherwise the action bar
        // comes from the theme, if any, and the null check below covers a missing one.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Setup appcompat action bar and its title
        ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.collapseActionView();
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
            // about_dialog_title is a format string, and the app name is passed as its argument.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

        // Application version
        TextView version = (TextView) findViewById(R.id.app_version);
        if (version != null) {
            // The format result goes through Html.fromHtml, so markup in the resource is rendered
            // rather than shown as text; the version name comes from AppVersionHelper.
            version.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppVersionHelper.getVersionName(this))));
        }

        // Developer information
        TextView developer = (TextView) findViewById(R.id.app_developer);
        if (developer != null) {
            // The bold tags in the argument only take effect because the result goes through
            // Html.fromHtml. The view is made visible in case the layout starts it hidden.
            developer.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>")));
            developer.setVisibility(View.VISIBLE);
        }

        // Build version
        TextView buildVersion = (TextView) findViewById(R.id.build_version);
        if (buildVersion != null) {
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.0.8/428"));
        }

        // Copyright information
        TextView copyright = (TextView) findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(getString(R.string.about_dialog_copyright, "2017"));
        }

        // Analytics Notice
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            // The analytics notice is hidden on every open of this screen.
            analyticsNotice.setVisibility(View.GONE);
        }

        // Show the separator and hide the Andromo branding and the custom text.
        View separator = findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }
        View about = findViewById(R.id.about_andromo);
        if (about != null) {
            about.setVisibility(View.GONE);
        }
        View logo = findViewById(R.id.andromo_logo);
        if (logo != null) {
            logo.setVisibility(View.GONE);
        }
        View banner = findViewById(R.id.andromo_banner);
        if (banner != null) {
            banner.setVisibility(View.GONE);
        }
        TextView customText = (TextView)findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Up finishes this activity. The item is still passed to the superclass, and its result is
		// what this method returns.
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
        super.onStart();
    }

	@Override
	protected void onStop() {
        super.onStop();
    }
}
