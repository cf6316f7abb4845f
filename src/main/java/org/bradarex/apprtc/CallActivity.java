/*
 * On create, reads the room id, picks the room server, attaches CallFragment with the intent's
 * extras and POSTs to <server>/join/<room>. A SUCCESS reply stores the client id, hides the
 * calling indicator and writes the Firebase mark. Any other reply, a parse error or a failed
 * request shows an alert that closes the screen. Hanging up, which the back button also triggers,
 * posts /leave only when a client id was stored, then removes the mark and finishes.
 */
package org.bradarex.apprtc;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.ixrilor.randomvideochat.Common;
import com.ixrilor.randomvideochat.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Video call screen: hosts CallFragment, joins the chat's room on the room server with AppRTC's room
 * protocol and marks the call under video/<room> in Firebase, so the called user's chat shows it.
 * No WebRTC engine is served here: the audio and video streams themselves are not rebuilt.
 */
public class CallActivity extends AppCompatActivity implements CallFragment.OnCallEvents {

    private CallFragment callFragment;
    private DatabaseReference callRef;
    private String roomUrl;
    private String roomId;
    /**
     * Set only by a SUCCESS join reply and cleared on hang-up; null means there is nothing to
     * leave.
     */
    private String clientId;
    /**
     * Starts true, so the first toggle reports the mic as off.
     */
    private boolean micEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        new Common(this, this);

        roomId = getIntent().getStringExtra("org.bradarex.apprtc.ROOMID");
        // The room server comes with the login; the intent's data is the fallback.
        roomUrl = Common.settings.getString("apprtcURL", "");
        if (roomUrl.isEmpty() && getIntent().getData() != null) {
            roomUrl = getIntent().getData().toString();
        }

        callFragment = new CallFragment();
        callFragment.setArguments(getIntent().getExtras());
        getFragmentManager().beginTransaction().add(R.id.call_fragment_container, callFragment).commit();

        // Kept as a field so markCall and onCallHangUp write and remove the same node.
        callRef = FirebaseDatabase.getInstance().getReference().child("video").child(roomId);

        final String postURL = roomUrl + "/join/" + roomId;
        Common.log(postURL);
        AsyncHttpClient client = new AsyncHttpClient();
        // A timed-out request ends in onFailure and so closes the screen.
        client.setTimeout(10);
        client.post(postURL, new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A missing key or a non-object params throws into the catch. The catch logs
                    // and falls through to the same error path as a non-SUCCESS result.
                    if (response.getString("result").equals("SUCCESS")) {
                        clientId = response.getJSONObject("params").getString("client_id");
                        callFragment.hideCallingIndicator();
                        markCall();
                        // The return skips showErrorAndClose, which every other path through this
                        // handler reaches.
                        return;
                    }
                } catch (Exception e) {
                    Common.log(postURL + " - ERROR: " + e.toString());
                }
                showErrorAndClose();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                showErrorAndClose();
            }
        });
    }

    /**
     * The mark's user_id is the called user: that user's open chat shows "is calling you".
     */
    private void markCall() {
        // The stamp has the form year-month-day hour:minute:second.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // TimeZone.getTimeZone yields GMT for this id and also for any id it cannot resolve, so
        // the stamp ignores the device's zone.
        formatter.setTimeZone(TimeZone.getTimeZone("gmt"));

        HashMap<String, Object> item = new HashMap<>();
        item.put("user_id", getIntent().getStringExtra("org.bradarex.apprtc.USERID"));
        item.put("from", Common.settings.getString("profileUserId", ""));
        item.put("time", formatter.format(new Date()));
        // setValue replaces the whole node, so a repeated join overwrites the previous mark rather
        // than adding a second one.
        callRef.setValue(item);
    }

    private void showErrorAndClose() {
        // Finishing is handed over as a Runnable instead of being called here.
        Common.showAlertOkOnly(this, Common.getString("Oops!"), Common.getString("There has been an error during the operation, please retry."), new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void onCallHangUp() {
        if (clientId != null) {
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(10);
            // The default handler ignores the reply. clientId is cleared at once, so a second
            // hang-up does not post /leave again.
            client.post(roomUrl + "/leave/" + roomId + "/" + clientId, new RequestParams(), new JsonHttpResponseHandler());
            clientId = null;
        }
        // Runs whether or not the join succeeded.
        callRef.removeValue();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back leaves the room and clears the mark instead of only closing the screen.
        onCallHangUp();
    }

    @Override
    public void onCaptureFormatChange(int width, int height, int framerate) {
    }

    @Override
    public boolean onToggleMic() {
        micEnabled = !micEnabled;
        return micEnabled;
    }
}
