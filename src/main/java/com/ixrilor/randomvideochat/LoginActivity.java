package com.ixrilor.randomvideochat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Logged-out entry: LOG IN opens LoginDoActivity and SIGNUP opens ProfileActivity, which signs up
 * while logged out. The screen closes itself once either of them has logged the user in.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Set up before the getString and typeface lookups below.
        new Common(this, this);

        ImageView backgroundImageView = (ImageView) findViewById(R.id.background_imageview);
        Button loginButton = (Button) findViewById(R.id.login_button);
        Button signupButton = (Button) findViewById(R.id.signup_button);

        loginButton.setText(Common.getString("LOG IN"));
        signupButton.setText(Common.getString("SIGNUP"));
        loginButton.setTypeface(Common.helveticaNeueHeavyCondTypeface);
        signupButton.setTypeface(Common.helveticaNeueHeavyCondTypeface);

        // fit() waits for the view's measured size, and centerCrop fills it by cropping the
        // image's overflow.
        Picasso.with(this).load(R.drawable.login_background).fit().centerCrop().into(backgroundImageView);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is expected back; the login outcome is read from settings in onResume.
                Intent intent = new Intent(getBaseContext(), LoginDoActivity.class);
                startActivity(intent);
            }
        });

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ProfileActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from LoginDoActivity or ProfileActivity: a successful login or signup ends this screen.
        if (Common.settings.getBoolean("logged_in", false)) {
            finish();
        }
    }
}
