/*
 * Runs the username-and-password login screen: it sets up localized text, fonts and the
 * background, then sends the two fields to the server's login script when NEXT is tapped or the
 * keyboard's done key is pressed. The JSON reply is handled in one of three ways: on "success" the
 * profile is written to Common's shared preferences and the avatar file is refreshed before
 * signing in to Firebase; on "locked" the stored profile is cleared and the banned screen opens;
 * anything else shows an alert. Network failures and malformed replies all end in the same retry
 * alert.
 */
package com.ixrilor.randomvideochat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginDoActivity extends AppCompatActivity {

    /**
     * View references looked up once in onCreate and used by the listeners and by doLogin.
     */
    private ImageView backgroundImageView;
    private TextView loginTextView;
    private TextView titleUsernameTextView;
    private TextView titlePasswordTextView;
    private EditText usernameEditText;
    private EditText passwordEditText;
    private Button loginButton;
    /**
     * Holds this Activity so the anonymous HTTP and click handlers, where this refers to the
     * handler, can pass it to the Common dialog helpers.
     */
    private Activity mActivity;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logindo);
        loginButton = (Button) findViewById(R.id.login_button);
        usernameEditText = (EditText) findViewById(R.id.username);
        passwordEditText = (EditText) findViewById(R.id.password);
        backgroundImageView = (ImageView) findViewById(R.id.background_imageview);
        loginTextView = (TextView) findViewById(R.id.logindo_login);
        titleUsernameTextView = (TextView) findViewById(R.id.logindo_title_username);
        titlePasswordTextView = (TextView) findViewById(R.id.logindo_title_password);
        mActivity = this;
        // The instance is created only for its side effects and is not kept; it comes before every
        // Common string and typeface lookup below.
        new Common(this, this);

        titleUsernameTextView.setText(Common.getString("Username"));
        titlePasswordTextView.setText(Common.getString("Password"));
        loginTextView.setText(Common.getString("LOG IN"));
        loginButton.setText(Common.getString("NEXT"));

        loginTextView.setTypeface(Common.helveticaNeueHeavyCondTypeface);
        titleUsernameTextView.setTypeface(Common.helveticaNeueMediumCondTypeface);
        titlePasswordTextView.setTypeface(Common.helveticaNeueMediumCondTypeface);
        loginButton.setTypeface(Common.helveticaNeueHeavyCondTypeface);

        // fit and centerCrop scale the drawable to the ImageView's measured bounds, cropping the
        // overflow instead of distorting it.
        Picasso.with(this).load(R.drawable.dologin_background)
                .fit()
                .centerCrop()
                .into(backgroundImageView);

        loginButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                doLogin();
            }
        });

        // Only the username field gets this listener, so the password field's own keyboard action
        // does not call doLogin.
        usernameEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // IME_NULL is the action reported for a hardware Enter key, so Enter submits as
                // well as the soft keyboard's done key.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_NULL) {
                    doLogin();
                } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    passwordEditText.requestFocus();
                }

                // Returning true for every action, including ones not matched above, stops the
                // system's default handling of them.
                return true;
            }
        });
    }

    public void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, not only on first creation, so focus returns
        // to the username field after coming back.
        usernameEditText.requestFocus();
    }

    /**
     * Validates the two fields, posts them to login.php and routes the reply; the progress dialog
     * shown here is hidden by whichever success or failure callback runs.
     */
    private void doLogin() {

        // Both fields need at least six characters before any request is sent; for example "alice"
        // (five) with any password falls through to the "Please insert" alert.
        if(usernameEditText.getText().toString().length() >= 6
                && passwordEditText.getText().toString().length() >= 6) {
            Common.showProgressDialog(mActivity);
            // The endpoint is the kBaseUrlWeb string resource with "login.php" appended.
            final String postURL = getResources().getString(R.string.kBaseUrlWeb) + "login.php";
            final RequestParams httpParams = new RequestParams();
            httpParams.put("bundle_id", Common.bundleId);
            httpParams.put("bundle_version", Common.bundleVersion);
            httpParams.put("username", usernameEditText.getText().toString());
            httpParams.put("password", passwordEditText.getText().toString());
            Common.log(postURL);

            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(10);
            // The callbacks run after doLogin has returned; the overrides below send every reply
            // shape to one of the two JSONObject handlers.
            client.post(postURL, httpParams, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // Hidden before parsing so that an exception thrown further down does not
                        // leave the dialog on screen.
                        Common.hideProgressDialog();
                        if (response.getString("result").equals("success")) {

                            // Add user data to shared preferences
                            Common.editor.putString("profileUserId", response.getJSONObject("content").getString("id"));
                            Common.editor.putString("profileUsername", response.getJSONObject("content").getString("username"));
                            Common.editor.putInt("profilePaid", response.getJSONObject("content").getInt("paid"));
                            Common.editor.putString("profilePassword", passwordEditText.getText().toString());

                            // Gender 0 gives Male with int 0; any other value, not only 1, gives
                            // Female with int 1.
                            if (response.getJSONObject("content").getInt("gender") == 0) {
                                Common.editor.putString("profileGender", Common.getString("Male"));
                                Common.editor.putInt("gender", 0);
                            } else {
                                Common.editor.putString("profileGender", Common.getString("Female"));
                                Common.editor.putInt("gender", 1);
                            }

                            // The numeric id is always stored, but the display name is only
                            // written for ids 1 to 18; any other id keeps whatever profileLanguage
                            // was saved before.
                            Common.editor.putInt("language", response.getJSONObject("content").getInt("language_id"));
                            switch (response.getJSONObject("content").getInt("language_id")) {
                                case 1:
                                    Common.editor.putString("profileLanguage", Common.getString("English"));
                                    break;
                                case 2:
                                    Common.editor.putString("profileLanguage", Common.getString("Español"));
                                    break;
                                case 3:
                                    Common.editor.putString("profileLanguage", Common.getString("Deutsch"));
                                    break;
                                case 4:
                                    Common.editor.putString("profileLanguage", Common.getString("Français"));
                                    break;
                                case 5:
                                    Common.editor.putString("profileLanguage", Common.getString("Português"));
                                    break;
                                case 6:
                                    Common.editor.putString("profileLanguage", Common.getString("汉语"));
                                    break;
                                case 7:
                                    Common.editor.putString("profileLanguage", Common.getString("Türkçe"));
                                    break;
                                case 8:
                                    Common.editor.putString("profileLanguage", Common.getString("Italiano"));
                                    break;
                                case 9:
                                    Common.editor.putString("profileLanguage", Common.getString("Norsk"));
                                    break;
                                case 10:
                                    Common.editor.putString("profileLanguage", Common.getString("Svenska"));
                                    break;
                                case 11:
                                    Common.editor.putString("profileLanguage", Common.getString("Русский"));
                                    break;
                                case 12:
                                    Common.editor.putString("profileLanguage", Common.getString("Nederlands"));
                                    break;
                                case 13:
                                    Common.editor.putString("profileLanguage", Common.getString("Dansk"));
                                    break;
                                case 14:
                                    Common.editor.putString("profileLanguage", Common.getString("Suomi"));
                                    break;
                                case 15:
                                    Common.editor.putString("profileLanguage", Common.getString("Polski"));
                                    break;
                                case 16:
                                    Common.editor.putString("profileLanguage", Common.getString("ภาษาไทย"));
                                    break;
                                case 17:
                                    Common.editor.putString("profileLanguage", Common.getString("日本語"));
                                    break;
                                case 18:
                                    Common.editor.putString("profileLanguage", Common.getString("조선말"));
                                    break;
                            }

                            // Every getString or getInt here throws if the key is missing, which
                            // jumps to the catch block before logged_in is set.
                            Common.editor.putString("profileFirebaseEmail", response.getJSONObject("content").getString("firebase_email"));
                            Common.editor.putString("profileFirebasePassword", response.getJSONObject("content").getString("firebase_password"));
                            Common.editor.putString("apprtcURL", response.getJSONObject("content").getString("apprtc"));
                            Common.editor.putBoolean("logged_in", true);
                            Common.editor.apply();

                            String photoURL = response.getJSONObject("content").getString("avatar");

                            // An empty avatar string skips the file check and leaves profileImage
                            // and profileImageThumb as they were.
                            if(!response.getJSONObject("content").getString("avatar").isEmpty()) {
                                File file = new File(Common.profileFilePath);

                                // A new download happens when there is no local file, or when the
                                // URL differs from the profileImage saved by an earlier login; a
                                // file whose URL matches is kept as is.
                                if (!file.exists()) {
                                    Common.imageDownload(Common.context, photoURL, Common.profileFilePath);
                                } else if (!photoURL.equals(Common.settings.getString("profileImage", ""))) {
                                    if (file.exists()) {
                                        file.delete();
                                    }

                                    Common.imageDownload(Common.context, photoURL, Common.profileFilePath);
                                }

                                // Saved only after the comparison above, so that comparison sees
                                // the previous login's URL rather than this one.
                                Common.editor.putString("profileImage", response.getJSONObject("content").getString("avatar"));
                                Common.editor.putString("profileImageThumb", response.getJSONObject("content").getString("avatar_thumb"));
                                Common.editor.apply();
                            }

                            // Called after the preferences carrying the Firebase email and
                            // password have been applied.
                            Common.firebaseSignIn();

                            // Closing this screen returns to whichever activity started it.
                            finish();
                        } else if(response.getString("result").equals("locked")){
                            Common.editor.remove("profileUserId");
                            Common.editor.remove("profileUsername");
                            Common.editor.remove("profilePassword");
                            Common.editor.remove("profileGender");
                            Common.editor.remove("profileLanguage");
                            Common.editor.remove("gender");
                            Common.editor.remove("language");
                            Common.editor.putBoolean("logged_in", false);
                            Common.editor.putBoolean("is_banned", true);
                            Common.editor.apply();

                            Intent intent = new Intent(getBaseContext(), BannedActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            // Any other result string, such as a wrong username or password,
                            // leaves the fields in place for another try.
                            Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("Your login datas are not correct: please check your username and password and retry."), null);
                        }
                    } catch (Exception e) {
                        Common.log(postURL + " - ERROR: " + e.toString());
                        Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("There has been an error during the operation, please retry."), null);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Every failure variant below funnels into this one, so the dialog is always
                    // hidden and one alert is shown.
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Common.hideProgressDialog();
                    Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("There has been an error during the operation, please retry."), null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A non-JSON body, such as an HTML error page, is passed on with a null JSON
                    // object.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    // An answer without a "result" shows the error alert
                    onSuccess(statusCode, headers, new JSONObject());
                }
            });
        } else {
            // Shown both for empty fields and for fields shorter than six characters.
            Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("Please insert your username and password to login."), null);
        }
    }
}
