/*
 * Shows a "searching for a match" screen and repeatedly asks a web service to start a
 * conversation, or, in fake mode, invents a matched user after a short random delay. Either way, a
 * match opens MatchedTextActivity with the same extras. All timers run on one main-thread Handler.
 * The startConversationTimerActive flag gates rescheduling, startConversationTimerPendingRequest
 * keeps one request in flight, and conversationStartCount limits attempts. onResume starts the
 * loop and onStop clears the flag and removes queued callbacks. Each network response schedules
 * the next tick, so polling advances one request at a time.
 */
package com.ixrilor.randomvideochat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Random;
import java.util.Scanner;

import org.json.JSONObject;

public class MatchingTextActivity extends AppCompatActivity {
    private Activity mActivity;
    /**
     * Bound to the main looper, so every tick and fake-match callback runs on the UI thread, where
     * it can show toasts and start activities.
     */
    private Handler startConversationTimerHandler = new Handler(Looper.getMainLooper());
    private Runnable startConversationTimerRunnable;
    /**
     * startConversationTimerLoop checks this flag before posting anything, so clearing it stops
     * the chain of ticks after the current one.
     */
    private boolean startConversationTimerActive;
    /**
     * Set to 0 by startStartConversationTimer and sent to the server with each request as the
     * attempt number.
     */
    private int conversationStartCount = 0;
    /**
     * True from the moment a start request is sent until its success or failure callback runs, so
     * a tick that arrives meanwhile sends nothing.
     */
    private boolean startConversationTimerPendingRequest = false;
    /**
     * typeSelected 0 selects the startConversationNew endpoint and any other value selects
     * startConversationVideo; genderSelected 1 and 2 pick the man or woman name list in fake mode
     * and is also sent to the server.
     */
    private int typeSelected, genderSelected;
    /**
     * When true the loop posts fakeTimerRunnable instead of polling the server.
     */
    private boolean fakeMatch = false;
    /**
     * Set just before a delayed finish, so a failure callback that arrives later does not show a
     * second error toast.
     */
    private boolean activityIsFinishing = false;

    //fake
    private int fakeWaitMs = 10000;
    private Runnable fakeTimerRunnable;
    /**
     * Filled in onCreate from the raw man and woman resources, one entry per whitespace-separated
     * token.
     */
    private ArrayList<String> fakeManArrayList = new ArrayList<String>();
    private ArrayList<String> fakeWomanArrayList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_matchingtext);

        // A fresh launch takes its settings from the intent, defaulting to 0, 0 and false when
        // there are no extras. A recreated screen takes them from the bundle that
        // onSaveInstanceState filled.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                typeSelected = 0;
                genderSelected = 0;
                fakeMatch = false;
            } else {
                typeSelected = extras.getInt("typeSelected");
                genderSelected = extras.getInt("genderSelected");
                fakeMatch = extras.getBoolean("fakeMatch");
            }
        } else {
            // The values were stored as boxed Integer and Boolean, so these casts unbox them back
            // to primitives.
            typeSelected = (int) savedInstanceState.getSerializable("typeSelected");
            genderSelected = (int) savedInstanceState.getSerializable("genderSelected");
            fakeMatch = (boolean) savedInstanceState.getSerializable("fakeMatch");
        }

        ImageView mainBackground = (ImageView) findViewById(R.id.main_background);
        TextView searchingForAMatchTextView = (TextView) findViewById(R.id.searchingforamatch_textview);
        mActivity = this;
        new Common(this, this);
        searchingForAMatchTextView.setText(Common.getString("Searching for a match"));
        Picasso.with(this).load(R.drawable.background).fit().centerCrop().into(mainBackground);

        // This replaces the field's initial 10000. For example, a draw of 3100 gives a 5100 ms
        // wait.
        fakeWaitMs = new Random().nextInt(5000) + 2000;
        startConversationTimerActive = false;

        // The outer run only posts the body to the same handler, so the body runs one message
        // later on the main thread. A tick never reschedules itself: the next tick is posted only
        // by the response callbacks calling startConversationTimerLoop.
        startConversationTimerRunnable = new Runnable() {
            @Override
            public void run() {
                startConversationTimerHandler.post(new Runnable() {
                    public void run() {
                        Common.log("startConversationTimerRunnable LOOP");
                        // Polling ends after this count passes 30; the counter rises once per
                        // tick, so at roughly one tick a second the search gives up after about
                        // half a minute.
                        if (conversationStartCount > 30) {
                            // If a request is still in flight, this tick does nothing and posts no
                            // follow-up; the pending response will call the loop again.
                            if (!startConversationTimerPendingRequest) {
                                Common.log("conversationStartCount > 30");
                                // The loop is stopped before anything else, so a response that
                                // arrives late posts no further tick.
                                stopStartConversationTimer();
                                // Tells the server to drop the pending conversation. The handlers
                                // ignore the outcome, so the screen closes whether or not this
                                // succeeds.
                                final String tmpPostURL = getResources().getString(R.string.kBaseUrlWeb)+"deleteConversation.php";
                                RequestParams httpParams = new RequestParams();
                                httpParams.put("bundle_id", Common.bundleId);
                                httpParams.put("bundle_version", Common.bundleVersion);
                                httpParams.put("id", Common.settings.getString("profileUserId", ""));
                                httpParams.put("password", Common.settings.getString("profilePassword", ""));
                                Common.log(tmpPostURL);
                                AsyncHttpClient client = new AsyncHttpClient();
                                client.setTimeout(10);
                                client.post(tmpPostURL, httpParams, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    }
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                        super.onFailure(statusCode, headers, throwable, errorResponse);
                                    }
                                });
                                Toast.makeText(mActivity, Common.getString("We weren't able to find the right match for you. Please retry."), Toast.LENGTH_LONG).show();
                                Handler handler = new Handler(Looper.getMainLooper());
                                // The 3000 ms delay keeps the screen up while the long toast is
                                // showing.
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        activityIsFinishing = true;
                                        finish();
                                    }
                                }, 3000);
                            }
                        } else {
                            Common.log("conversationStartCount <= 30");
                            Common.log("startConversationTimerPendingRequest: " + startConversationTimerPendingRequest);
                            if (!startConversationTimerPendingRequest) {
                                // The flag is set before the post, so a tick that arrives before
                                // the response cannot send a second request.
                                startConversationTimerPendingRequest = true;
                                final String tmpPostURL;
                                if (typeSelected == 0) {
                                    tmpPostURL = getResources().getString(R.string.kBaseUrlWeb) + "startConversationNew.php";
                                } else {
                                    tmpPostURL = getResources().getString(R.string.kBaseUrlWeb) + "startConversationVideo.php";
                                }
                                RequestParams httpParams = new RequestParams();
                                httpParams.put("bundle_id", Common.bundleId);
                                httpParams.put("bundle_version", Common.bundleVersion);
                                httpParams.put("id", Common.settings.getString("profileUserId", ""));
                                httpParams.put("password", Common.settings.getString("profilePassword", ""));
                                httpParams.put("gender", "" + genderSelected);
                                httpParams.put("conversationStartCount", "" + conversationStartCount);
                                Common.log(tmpPostURL);
                                AsyncHttpClient client = new AsyncHttpClient();
                                client.setTimeout(10);
                                client.post(tmpPostURL, httpParams, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        try {
                                            // Cleared first so the next tick can send again
                                            // whatever the result turns out to be.
                                            startConversationTimerPendingRequest = false;
                                            // "success" opens the chat. "nomatch" does nothing
                                            // here, so polling continues. Any other result shows
                                            // an error and closes the screen after 3000 ms. A
                                            // missing key throws, and the catch below logs it.
                                            if (response.getString("result").equals("success")) {
                                                Common.log("starting CHAT:" + response.getString("content"));
                                                // Stopping before finish makes the loop call at the
                                                // end of this callback post nothing.
                                                stopStartConversationTimer();
                                                finish();
                                                // The conversation object travels as a JSON string
                                                // extra, in the same shape the fake path builds.
                                                JSONObject currentChat = response.getJSONObject("content");
                                                Intent intent = new Intent(getBaseContext(), MatchedTextActivity.class);
                                                intent.putExtra("currentChat", currentChat.toString());
                                                intent.putExtra("typeSelected", typeSelected);
                                                intent.putExtra("genderSelected", genderSelected);
                                                intent.putExtra("fakeMatch", fakeMatch);
                                                startActivity(intent);
                                            } else if (!response.getString("result").equals("nomatch")) {
                                                Common.log("CHAT error");
                                                stopStartConversationTimer();
                                                Toast.makeText(mActivity, Common.getString("There has been an error during the operation, please retry."), Toast.LENGTH_LONG).show();
                                                Handler handler = new Handler(Looper.getMainLooper());
                                                handler.postDelayed(new Runnable() {
                                                    public void run() {
                                                        activityIsFinishing = true;
                                                        finish();
                                                    }
                                                }, 3000);
                                            }
                                        } catch (final Exception e) {
                                            e.printStackTrace();
                                            Common.log("Exception: " + e.toString());
                                        }
                                        // Runs for every outcome but only posts while the flag is
                                        // still set, which after this callback means after
                                        // "nomatch" or a caught exception.
                                        startConversationTimerLoop();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                        Common.log("onFailure");
                                        // Skips the error toast and delayed finish if the screen
                                        // is already on its way out.
                                        if (!activityIsFinishing) {
                                            startConversationTimerPendingRequest = false;
                                            stopStartConversationTimer();
                                            Toast.makeText(mActivity, Common.getString("There has been an error during the operation, please retry."), Toast.LENGTH_LONG).show();
                                            Handler handler = new Handler(Looper.getMainLooper());
                                            handler.postDelayed(new Runnable() {
                                                public void run() {
                                                    finish();
                                                }
                                            }, 3000);
                                        }
                                        startConversationTimerLoop();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                        // A reply that is not JSON is passed to the JSON failure
                                        // handler with a null body, so both kinds of failure take
                                        // one path.
                                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                                    }
                                });
                            }
                            // The count rises whether or not this tick sent a request. Starting
                            // from 0, ticks at counts 0 to 30 each send one request, and the tick
                            // that finds 31 gives up, so at most 31 start requests go out per run.
                            conversationStartCount++;
                            Common.log("conversationStartCount: " + conversationStartCount);
                        }
                    }
                });
            }
        };

        try {
            // If the resource cannot be read, the error is printed and the list stays as far as it
            // got, possibly empty.
            Scanner scanner = new Scanner(getResources().openRawResource(R.raw.man));
            while (scanner.hasNext()) {
                fakeManArrayList.add(scanner.next());
            }
            scanner.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Scanner scanner = new Scanner(getResources().openRawResource(R.raw.woman));
            while (scanner.hasNext()) {
                fakeWomanArrayList.add(scanner.next());
            }
            scanner.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Builds {"user":{"username":name}} and opens MatchedTextActivity with the same extras as
        // a real success, after first stopping the loop.
        fakeTimerRunnable = new Runnable() {
            @Override
            public void run() {
                String fakeUsername = "User";
                try {
                    // genderSelected 1 uses the man list and 2 the woman list. Any other value
                    // uses the man list when nextInt(10) returns 7, 8 or 9, three times in ten,
                    // and the woman list otherwise. An empty list makes nextInt(0) throw, and the
                    // name stays "User".
                    if (genderSelected == 1) {
                        fakeUsername = fakeManArrayList.get(new Random().nextInt(fakeManArrayList.size()));
                    } else if (genderSelected == 2) {
                        fakeUsername = fakeWomanArrayList.get(new Random().nextInt(fakeWomanArrayList.size()));
                    } else {
                        if (new Random().nextInt(10) > 6) {
                            fakeUsername = fakeManArrayList.get(new Random().nextInt(fakeManArrayList.size()));
                        } else {
                            fakeUsername = fakeWomanArrayList.get(new Random().nextInt(fakeWomanArrayList.size()));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                JSONObject jsonObjectUsername = new JSONObject();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObjectUsername.put("username", fakeUsername);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    jsonObject.put("user", jsonObjectUsername);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Common.log("starting CHAT:" + jsonObject);
                stopStartConversationTimer();
                finish();
                Intent intent = new Intent(getBaseContext(), MatchedTextActivity.class);
                intent.putExtra("currentChat", jsonObject.toString());
                intent.putExtra("typeSelected", typeSelected);
                intent.putExtra("genderSelected", genderSelected);
                intent.putExtra("fakeMatch", fakeMatch);
                startActivity(intent);
            }
        };
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by onCreate when the screen is recreated
        outState.putSerializable("typeSelected", typeSelected);
        outState.putSerializable("genderSelected", genderSelected);
        outState.putSerializable("fakeMatch", fakeMatch);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground tries to restart the loop; the guard in
        // startStartConversationTimer ignores the call if it is already running.
        startStartConversationTimer();
    }

    @Override
    protected void onPause() {
        // Nothing is stopped here, so polling continues while the screen is paused and ends only
        // in onStop.
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, such as the toolbar's up button, closes the search.
        finish();
        return super.onOptionsItemSelected(item);
    }

    public void startStartConversationTimer() {
        if (!startConversationTimerActive) {
            // Resetting here gives each new start, such as coming back after onStop, a fresh
            // budget of attempts.
            conversationStartCount = 0;
            startConversationTimerActive = true;
            // The first callback runs after the loop's delay, not at once.
            startConversationTimerLoop();
        }
    }

    /**
     * Only one callback is queued per call: fake mode waits fakeWaitMs, which onCreate sets to
     * between 2000 and 6999 ms, while real mode polls every 1000 ms.
     */
    public void startConversationTimerLoop() {
        if (startConversationTimerActive) {
            if (fakeMatch) {
                startConversationTimerHandler.postDelayed(fakeTimerRunnable, fakeWaitMs);
            } else {
                startConversationTimerHandler.postDelayed(startConversationTimerRunnable, 1000);
            }
        }
    }

    public void stopStartConversationTimer() {
        // Only clears the flag, so nothing new is posted; a callback already queued is removed by
        // onStop, not here.
        startConversationTimerActive = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the flag means a response that arrives after the screen is hidden does not post
        // a new tick.
        startConversationTimerActive = false;
        try {
            // Both callbacks are removed because either one may be queued, depending on fakeMatch.
            startConversationTimerHandler.removeCallbacks(fakeTimerRunnable);
        } catch (Exception e) {
        }
        try {
            startConversationTimerHandler.removeCallbacks(startConversationTimerRunnable);
        } catch (Exception e) {
        }
    }
}
