package com.ixrilor.randomvideochat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import org.bradarex.apprtc.CallActivity;
import org.json.JSONObject;

/**
 * Shows the user matched by a video search and lets them start a call with that user or skip to a
 * new search.
 */
public class MatchedVideoActivity extends AppCompatActivity {

    private Activity mActivity;
    private JSONObject currentChat;
    private String chatId, currentChatUsername = "";
    private String currentChatUserId;
    private int typeSelected, genderSelected;
    private boolean fakeMatch = false;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matchedvideo);

        String tmpCurrentChat;
        // Saved state takes priority over the intent, which still holds the values from the first
        // launch.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            // Without extras the chat string is empty. It fails to parse below and the screen
            // shows no username.
            if(extras == null) {
                tmpCurrentChat = "";
                typeSelected = 0;
                genderSelected = 0;
                fakeMatch = false;
            } else {
                tmpCurrentChat = extras.getString("currentChat");
                typeSelected = extras.getInt("typeSelected");
                genderSelected = extras.getInt("genderSelected");
                fakeMatch = extras.getBoolean("fakeMatch");
            }
        } else {
            // These four keys are written by onSaveInstanceState, so a recreated screen keeps the
            // same match and search choices instead of rereading the launching intent.
            tmpCurrentChat = (String) savedInstanceState.getSerializable("currentChat");
            typeSelected = (Integer) savedInstanceState.getSerializable("typeSelected");
            genderSelected = (Integer) savedInstanceState.getSerializable("genderSelected");
            fakeMatch = (Boolean) savedInstanceState.getSerializable("fakeMatch");
        }

        // Kept so the click listeners and Picasso can reach the activity from inside anonymous
        // classes.
        mActivity = this;
        // This comes before the Common.getString calls and the Common typeface used below. The
        // instance itself is not kept.
        new Common(MatchedVideoActivity.this, this);

        TextView weFoundATextView = (TextView) findViewById(R.id.wefounda_textview);
        TextView matchTextView = (TextView) findViewById(R.id.match_textview);
        TextView youAndTextView = (TextView) findViewById(R.id.youand_textview);
        TextView haveBeenMatchedTextView = (TextView) findViewById(R.id.havebeenmatched_textview);
        TextView matchedVideoUsernameTextView = (TextView) findViewById(R.id.matchedvideo_username);
        final Button matchedVideoStartButton = (Button) findViewById(R.id.matchedvideo_start_button);
        Button matchedVideoSkipButton = (Button) findViewById(R.id.matchedvideo_skip_button);
        final ImageView matchedVideoAvatarImageView = (ImageView) findViewById(R.id.matchedvideo_avatar_imageview);

        try {
            // An empty or malformed string throws here and skips the rest of the block, leaving
            // chatId and currentChatUserId null, the username empty and no avatar loaded.
            currentChat = new JSONObject(tmpCurrentChat);

            if((currentChat.has("chat")) && (currentChat.getJSONObject("chat").has("id"))) {
                chatId = currentChat.getJSONObject("chat").getString("id");
            }

            // A missing "user" object throws here, after chatId has already been read, so the skip
            // request still gets the chat id.
            currentChatUsername = currentChat.getJSONObject("user").getString("username");
            if (currentChat.getJSONObject("user").has("id"))
                currentChatUserId = currentChat.getJSONObject("user").getString("id");
            // Avatar precedence is local_thumb, then a non-empty avatar_thumb, then a drawable
            // chosen by gender. Genders 1 and 2 both use the woman drawable, and any other value
            // leaves the image view unset.
            if (currentChat.getJSONObject("user").has("local_thumb"))
                Picasso.with(mActivity).load(currentChat.getJSONObject("user").getString("local_thumb")).transform( new CircleTransform()).into(matchedVideoAvatarImageView);
            else if (currentChat.getJSONObject("user").has("avatar_thumb")) {
                if (!currentChat.getJSONObject("user").getString("avatar_thumb").isEmpty())
                    Picasso.with(mActivity).load(currentChat.getJSONObject("user").getString("avatar_thumb")).transform( new CircleTransform()).into(matchedVideoAvatarImageView);
                else {
                    if  (currentChat.getJSONObject("user").getInt("gender") == 0)
                        Picasso.with(mActivity).load(R.drawable.gender_man).transform( new CircleTransform()).into(matchedVideoAvatarImageView);
                    else if  (currentChat.getJSONObject("user").getInt("gender") == 1)
                        Picasso.with(mActivity).load(R.drawable.gender_woman).transform( new CircleTransform()).into(matchedVideoAvatarImageView);
                    else if  (currentChat.getJSONObject("user").getInt("gender") == 2)
                        Picasso.with(mActivity).load(R.drawable.gender_woman).transform( new CircleTransform()).into(matchedVideoAvatarImageView);
                }
            } else {
                if (currentChat.getJSONObject("user").getInt("gender") == 0)
                    Picasso.with(mActivity).load(R.drawable.gender_man).transform( new CircleTransform()).into(matchedVideoAvatarImageView);
                else if (currentChat.getJSONObject("user").getInt("gender") == 1)
                    Picasso.with(mActivity).load(R.drawable.gender_woman).transform( new CircleTransform()).into(matchedVideoAvatarImageView);
                else if (currentChat.getJSONObject("user").getInt("gender") == 2)
                    Picasso.with(mActivity).load(R.drawable.gender_woman).transform( new CircleTransform()).into(matchedVideoAvatarImageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Labels are set after the try block so they still appear when the match data could not be
        // parsed.
        weFoundATextView.setText(Common.getString("We found a"));
        youAndTextView.setText(Common.getString("You and"));
        haveBeenMatchedTextView.setText(Common.getString("have been matched!"));
        matchTextView.setText(Common.getString("Match!"));
        matchedVideoUsernameTextView.setText(currentChatUsername);
        matchedVideoStartButton.setText(Common.getString("Start conversation"));
        matchedVideoSkipButton.setText(Common.getString("Skip conversation"));

        matchTextView.setTypeface(Common.snellroundhandBlackscriptTypeface);

        // Uniform auto-size text exists only from API 26. Older versions get a fixed size of 20
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            matchedVideoStartButton.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        else
            matchedVideoStartButton.setTextSize(20);

        matchedVideoStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen is finished before the next one starts, so it does not stay in the
                // back stack behind the call or premium screen.
                finish();

                // A fake match never opens a call and leads to the premium screen instead.
                if (fakeMatch) {
                    Intent intent = new Intent(getBaseContext(), PremiumActivity.class);
                    startActivity(intent);
                } else {
                    // "0" marks a match without a chat id. The check below treats a real id of "0"
                    // the same way, so that tap only closes this screen.
                    String currentChatId = "0";
                    try {
                        if((currentChat.has("chat")) && (currentChat.getJSONObject("chat").has("id")))
                            currentChatId = currentChat.getJSONObject("chat").getString("id");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!currentChatId.equals("0")) {
                        // The URI is handed to CallActivity as the intent data, and the room to
                        // join comes from ROOMID below.
                        Uri uri = Uri.parse("https://apprtc.appspot.com");
                        Intent intent = new Intent(mActivity, CallActivity.class);
                        intent.setData(uri);
                        intent.putExtra("org.bradarex.apprtc.ISLIVECHAT", true);
                        // The whole match object travels as a JSON string, so CallActivity gets
                        // the same data this screen parsed.
                        intent.putExtra("org.bradarex.apprtc.CURRENTCHAT", currentChat.toString());
                        intent.putExtra("org.bradarex.apprtc.USERID", currentChatUserId);
                        intent.putExtra("org.bradarex.apprtc.USERNAME", currentChatUsername);
                        intent.putExtra("org.bradarex.apprtc.ROOMID", currentChatId);
                        intent.putExtra("org.bradarex.apprtc.LOOPBACK", false);
                        intent.putExtra("org.bradarex.apprtc.VIDEO_CALL", true);
                        intent.putExtra("org.bradarex.apprtc.SCREENCAPTURE", false);
                        intent.putExtra("org.bradarex.apprtc.CAMERA2", true);
                        intent.putExtra("org.bradarex.apprtc.VIDEO_WIDTH", 0);
                        intent.putExtra("org.bradarex.apprtc.VIDEO_HEIGHT", 0);
                        intent.putExtra("org.bradarex.apprtc.VIDEO_FPS", 0);
                        intent.putExtra("org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER", false);
                        intent.putExtra("org.bradarex.apprtc.VIDEO_BITRATE", 0);
                        intent.putExtra("org.bradarex.apprtc.VIDEOCODEC", "VP8");
                        intent.putExtra("org.bradarex.apprtc.HWCODEC", true);
                        intent.putExtra("org.bradarex.apprtc.CAPTURETOTEXTURE", true);
                        intent.putExtra("org.bradarex.apprtc.FLEXFEC", false);
                        intent.putExtra("org.bradarex.apprtc.NOAUDIOPROCESSING", false);
                        intent.putExtra("org.bradarex.apprtc.AECDUMP", false);
                        intent.putExtra("org.bradarex.apprtc.OPENSLES", false);
                        intent.putExtra("org.bradarex.apprtc.DISABLE_BUILT_IN_AEC", false);
                        intent.putExtra("org.bradarex.apprtc.DISABLE_BUILT_IN_AGC", false);
                        intent.putExtra("org.bradarex.apprtc.DISABLE_BUILT_IN_NS", false);
                        intent.putExtra("org.bradarex.apprtc.ENABLE_LEVEL_CONTROL", false);
                        intent.putExtra("org.bradarex.apprtc.DISABLE_WEBRTC_GAIN_CONTROL", false);
                        intent.putExtra("org.bradarex.apprtc.AUDIO_BITRATE", 0);
                        intent.putExtra("org.bradarex.apprtc.AUDIOCODEC", "OPUS");
                        intent.putExtra("org.bradarex.apprtc.DISPLAY_HUD", false);
                        intent.putExtra("org.bradarex.apprtc.TRACING", false);
                        intent.putExtra("org.bradarex.apprtc.CMDLINE", false);
                        intent.putExtra("org.bradarex.apprtc.RUNTIME", 0);
                        intent.putExtra("org.bradarex.apprtc.DATA_CHANNEL_ENABLED", true);
                        intent.putExtra("org.bradarex.apprtc.ORDERED", true);
                        intent.putExtra("org.bradarex.apprtc.MAX_RETRANSMITS_MS", -1);
                        intent.putExtra("org.bradarex.apprtc.MAX_RETRANSMITS", -1);
                        intent.putExtra("org.bradarex.apprtc.PROTOCOL", "");
                        intent.putExtra("org.bradarex.apprtc.NEGOTIATED", false);
                        intent.putExtra("org.bradarex.apprtc.ID", -1);
                        startActivityForResult(intent, 1);
                    }
                }
            }
        });

        matchedVideoSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the conversation on the server does not block leaving this screen. The
                // response is only logged, and matching restarts whether or not the close
                // succeeded.
                final String postURL = getResources().getString(R.string.kBaseUrlWeb) + "setConversationClosed.php";

                RequestParams params = new RequestParams();
                params.put("bundle_id", Common.bundleId);
                params.put("bundle_version", Common.bundleVersion);
                params.put("id", Common.settings.getString("profileUserId", ""));
                params.put("password", Common.settings.getString("profilePassword", ""));
                // chatId is null when the match had no chat id or its JSON failed to parse.
                params.put("chat_id", chatId);
                Common.log(postURL + " - PARAMS: chat_id=" + chatId);

                AsyncHttpClient client = new AsyncHttpClient();
                client.setTimeout(10);
                client.post(postURL, params, new JsonHttpResponseHandler() {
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

                finish();
                Intent intent = new Intent(getBaseContext(), MatchingVideoActivity.class);
                // The original search filters and the fake-match flag are passed on, so the next
                // search uses the same settings.
                intent.putExtra("typeSelected", typeSelected);
                intent.putExtra("genderSelected", genderSelected);
                // Every path out of this screen calls finish, so only one matched screen exists at
                // a time.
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
