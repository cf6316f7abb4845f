/*
 * Shows a contact form over two background images. onCreate sets up the localized texts and the
 * send button's typeface, and clears the message field. Pressing send shows a success alert
 * through Common.showAlertOkOnly, whose Runnable finishes the activity.
 */
package com.ixrilor.randomvideochat;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class ContactUsActivity extends AppCompatActivity {

	private Activity mActivity;

	private Button sendButton;
	private ImageView background, backgroundImageView;
	private TextView subtitleTextView, messageTextView;
	private EditText messageEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contactus);

		sendButton = (Button) findViewById(R.id.send_button);
		background = (ImageView) findViewById(R.id.background);
		backgroundImageView = (ImageView) findViewById(R.id.background_imageview);
		subtitleTextView = (TextView) findViewById(R.id.subtitle_textview);
		messageTextView = (TextView) findViewById(R.id.message_textview);
		messageEditText = (EditText) findViewById(R.id.message_edittext);

		mActivity = this;
		// Constructed before the Common typeface and strings are read below.
		new Common(this, this);

		sendButton.setTypeface(Common.helveticaNeueHeavyCondTypeface);

		subtitleTextView.setText(Common.getString("Contact us"));
		messageTextView.setText(Common.getString("Write your message here, we will answer as soon as possible."));

		messageEditText.setText("");

		// fit() with centerCrop() makes Picasso scale each drawable to its image view's measured
		// size, cropping the overflow so the image fills the view.
		Picasso.with(this).load(R.drawable.background).fit().centerCrop().into(background);
		Picasso.with(this).load(R.drawable.login_background).fit().centerCrop().into(backgroundImageView);

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Runnable passed here is the only code that calls finish(), so the screen
				// closes through the alert.
				Common.showAlertOkOnly(mActivity, Common.getString("Success!"), Common.getString("Your message has been sent successfully."), new Runnable()
				{
					@Override
					public void run() {
						finish();
					}
				});
			}
		});
	}
}
