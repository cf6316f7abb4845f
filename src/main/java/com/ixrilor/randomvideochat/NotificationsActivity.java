/*
 * Lets the user switch three notification preferences, each stored as a boolean in Common.settings
 * under notificationsToggle1 to notificationsToggle3. Each toggle starts from its stored value, or
 * false when none is stored, and writes its new state back at once on every change. The close
 * button just finishes the activity.
 */
package com.ixrilor.randomvideochat;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

public class NotificationsActivity extends AppCompatActivity {

    private Activity mActivity;

    private TextView titleTextView;
    private Button closeButton;

    private TextView notificationsText1;
    private TextView notificationsText2;
    private TextView notificationsText3;

    private ToggleButton notificationsToggle1;
    private ToggleButton notificationsToggle2;
    private ToggleButton notificationsToggle3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notifications);

        // VIEWS INITIALIZATION
        closeButton = (Button) findViewById(R.id.close_button);
        titleTextView = (TextView) findViewById(R.id.title_textview);

        notificationsText1 = (TextView) findViewById(R.id.notifications_text_1);
        notificationsText2 = (TextView) findViewById(R.id.notifications_text_2);
        notificationsText3 = (TextView) findViewById(R.id.notifications_text_3);
        notificationsToggle1 = (ToggleButton) findViewById(R.id.notifications_toggle_1);
        notificationsToggle2 = (ToggleButton) findViewById(R.id.notifications_toggle_2);
        notificationsToggle3 = (ToggleButton) findViewById(R.id.notifications_toggle_3);

        // INITIALIZATION
        mActivity = this;
        // Created before the Common.getString and Common.settings calls below; the instance itself
        // is not kept.
        new Common(this, this);

        // SETUP LAYOUT
        titleTextView.setText(Common.getString("Notifications"));

        notificationsText1.setText(Common.getString("Send me a notification when my chat contacts are online"));
        notificationsText2.setText(Common.getString("Send me a notification when I receive a message"));
        notificationsText3.setText(Common.getString("Send me a notification when there are people connected in my area"));

        // The states are set before the listeners are attached, so loading them writes nothing
        // back to settings.
        notificationsToggle1.setChecked(Common.settings.getBoolean("notificationsToggle1", false));
        notificationsToggle2.setChecked(Common.settings.getBoolean("notificationsToggle2", false));
        notificationsToggle3.setChecked(Common.settings.getBoolean("notificationsToggle3", false));

        // LISTENERS
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Each listener saves the toggle's current state under the key it was read from; apply()
        // writes in the background, so saving does not block the UI.
        notificationsToggle1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Common.settings.edit().putBoolean("notificationsToggle1", notificationsToggle1.isChecked()).apply();
            }
        });
        notificationsToggle2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Common.settings.edit().putBoolean("notificationsToggle2", notificationsToggle2.isChecked()).apply();
            }
        });
        notificationsToggle3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Common.settings.edit().putBoolean("notificationsToggle3", notificationsToggle3.isChecked()).apply();
            }
        });

    }

}
