/*
 * Fills the about screen's two text views: the title gets Common.APP_NAME, and the version line
 * joins Common.getString("Version"), a space and Common.bundleVersion.
 */
package com.ixrilor.randomvideochat;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the app name and its version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Built after setContentView and before any Common static is read below, the same order
        // the other activities here keep.
        new Common(this, this);

        TextView titleTextView = (TextView) findViewById(R.id.title_textview);
        TextView versionTextView = (TextView) findViewById(R.id.version_textview);

        titleTextView.setText(Common.APP_NAME);
        versionTextView.setText(Common.getString("Version") + " " + Common.bundleVersion);
    }
}
