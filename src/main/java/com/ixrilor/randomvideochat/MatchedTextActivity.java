/*
 * Shows the user a text-chat partner they were matched with, reading the match JSON, chosen type,
 * chosen gender and fake-match flag from the launching intent or, after recreation, from the saved
 * state. Start conversation opens the text chat with that JSON, or PremiumActivity when the match
 * is fake. Skip conversation asks the server to close the chat and, without waiting for the
 * answer, goes back to MatchingTextActivity with the same type, gender and flag. This screen is
 * finished before either next screen starts.
 */
package com.ixrilor.randomvideochat;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class MatchedTextActivity extends AppCompatActivity {

    private Activity mActivity;
    /**
     * Taken from chat.id in the match JSON; stays null when that JSON cannot be parsed.
     */
    private String chatId;
    /**
     * typeSelected and genderSelected are never read here; they are only carried back to
     * MatchingTextActivity on skip.
     */
    private int typeSelected;
    private int genderSelected;
    private JSONObject currentChat;
    /**
     * When true, Start conversation opens PremiumActivity instead of the chat.
     */
    private boolean fakeMatch = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matchedtext);
        String currentChatString = "";
        String currentChatUsername = "";

        // A null bundle means a fresh launch, so the intent extras are read; otherwise the values
        // written by onSaveInstanceState are used.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                currentChatString = "";
                typeSelected = 0;
                genderSelected = 0;
                fakeMatch = false;
            } else {
                currentChatString = extras.getString("currentChat");
                typeSelected = extras.getInt("typeSelected");
                genderSelected = extras.getInt("genderSelected");
                fakeMatch = extras.getBoolean("fakeMatch");
            }
        } else {
            // Each value is read in its own try so that one missing or wrongly typed entry does
            // not stop the rest; a missing typeSelected, for instance, fails to unbox null and
            // keeps 0.
            try {
                currentChatString = (String) savedInstanceState.getSerializable("currentChat");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                typeSelected = (Integer) savedInstanceState.getSerializable("typeSelected");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                genderSelected = (Integer) savedInstanceState.getSerializable("genderSelected");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                fakeMatch = (Boolean) savedInstanceState.getSerializable("fakeMatch");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // With the empty default string the parse throws, leaving currentChat and chatId null and
        // the username blank.
        try {
            currentChat = new JSONObject(currentChatString);
            currentChatUsername = currentChat.getJSONObject("user").getString("username");
            chatId = currentChat.getJSONObject("chat").getString("id");
        } catch (Exception e) {
            // Unparsable chat data leaves the defaults in place
        }

        mActivity = this;
        new Common(this, this);

        TextView weFoundATextView = (TextView) findViewById(R.id.wefounda_textview);
        TextView matchTextView = (TextView) findViewById(R.id.match_textview);
        TextView youAndTextView = (TextView) findViewById(R.id.youand_textview);
        TextView haveBeenMatchedTextView = (TextView) findViewById(R.id.havebeenmatched_textview);
        TextView matchedTextUsernameTextView = (TextView) findViewById(R.id.matchedtext_username);
        Button matchedTextStartButton = (Button) findViewById(R.id.matchedtext_start_button);
        Button matchedTextSkipButton = (Button) findViewById(R.id.matchedtext_skip_button);

        weFoundATextView.setText(Common.getString("We found a"));
        youAndTextView.setText(Common.getString("You and"));
        haveBeenMatchedTextView.setText(Common.getString("have been matched!"));
        matchTextView.setText(Common.getString("Match!"));
        matchedTextUsernameTextView.setText(currentChatUsername);
        matchedTextStartButton.setText(Common.getString("Start conversation"));
        matchedTextSkipButton.setText(Common.getString("Skip conversation"));

        matchTextView.setTypeface(Common.snellroundhandBlackscriptTypeface);

        // Uniform auto-sizing exists only from API 26; older versions get a fixed size of 20,
        // which setTextSize reads as scaled pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            matchedTextStartButton.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        } else {
            matchedTextStartButton.setTextSize(20);
        }

        matchedTextStartButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Finishing first keeps this match screen out of the back stack under the next
                // screen.
                finish();

                if(fakeMatch) {
                    Intent intent = new Intent(getBaseContext(), PremiumActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getBaseContext(), ChatTextActivity.class);
                    // The match JSON is handed on as a string, in the same form this screen
                    // received it.
                    intent.putExtra("currentChat", currentChat.toString());
                    intent.putExtra("isLiveChat", true);
                    startActivity(intent);
                }
            }
        });

        matchedTextSkipButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Closes the chat on the server using the stored user id, password and this chat
                // id; the reply is only logged and does not affect navigation.
                final String postURL = getResources().getString(R.string.kBaseUrlWeb) + "setConversationClosed.php";
                final RequestParams httpParams = new RequestParams();
                httpParams.put("bundle_id", Common.bundleId);
                httpParams.put("bundle_version", Common.bundleVersion);
                httpParams.put("id", Common.settings.getString("profileUserId", ""));
                httpParams.put("password", Common.settings.getString("profilePassword", ""));
                httpParams.put("chat_id", chatId);
                Common.log(postURL);

                AsyncHttpClient client = new AsyncHttpClient();
                client.setTimeout(10);
                client.post(postURL, httpParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            if (response.getString("result").equals("success")) {
                                Common.log("Conversation closed");
                            } else {
                                Common.log("Conversation not closed");
                            }
                        } catch (Exception e) {
                            Common.log("Conversation not closed");
                            Common.log(postURL + " - ERROR: " + e.toString());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        throwable.printStackTrace();
                    }
                });

                // Runs straight after the request is queued, so matching restarts even if the
                // close request later fails.
                finish();
                Intent intent = new Intent(getBaseContext(), MatchingTextActivity.class);
                intent.putExtra("typeSelected", typeSelected);
                intent.putExtra("genderSelected", genderSelected);
                // Passing the same three values lets the matching screen resume with the user's
                // earlier choices.
                intent.putExtra("fakeMatch", fakeMatch);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by onCreate when the screen is recreated
        outState.putSerializable("currentChat", String.valueOf(currentChat));
        // Values are stored as Serializable, matching the getSerializable casts in onCreate.
        outState.putSerializable("typeSelected", typeSelected);
        outState.putSerializable("genderSelected", genderSelected);
        outState.putSerializable("fakeMatch", fakeMatch);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
