/*
 * Shows a fixed ban notice. onCreate inflates the layout, then fills the title, subtitle and
 * description views with strings looked up through Common.getString. The screen has no buttons or
 * other actions.
 */
package com.ixrilor.randomvideochat;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class BannedActivity extends AppCompatActivity {

	private Activity mActivity;

	private TextView titleTextView, subtitleTextView, descriptionTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_banned);

		titleTextView = (TextView) findViewById(R.id.title_textview);
		subtitleTextView = (TextView) findViewById(R.id.subtitle_textview);
		descriptionTextView = (TextView) findViewById(R.id.description_textview);

		titleTextView.setText(Common.getString("You have been banned"));
		subtitleTextView.setText(Common.getString("Account banned"));
		descriptionTextView.setText(Common.getString("Your account has been permanently banned. For further informations contact us at info@videochat.example"));
	}
}
