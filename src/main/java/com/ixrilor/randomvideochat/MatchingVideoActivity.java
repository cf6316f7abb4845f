/*
 * Runs a "searching for a match" screen that polls the server for a chat partner while an avatar
 * animation plays, then opens MatchedVideoActivity with the result. onResume starts a loop on a
 * main-looper Handler that sends one start-conversation request per tick, and only that request's
 * callbacks schedule the next tick. After more than 30 ticks the loop gives up: it asks the server
 * to delete the conversation and closes the screen. With the fakeMatch extra set, no request is
 * sent; a match with a random bundled name is built after a 2 to 7 second wait. A self-reposting
 * animation swaps random asset thumbnails into the avatar, a 50 ms scheduled task steps a users
 * count toward a shared target, and onStop halts the polling.
 */
package com.ixrilor.randomvideochat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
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
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The screen's state lives in these fields; the Runnables built in onCreate read and change it,
 * and the lifecycle callbacks below start and stop them.
 */
public class MatchingVideoActivity extends AppCompatActivity {

    private NavigationView navigationView;
    private Activity mActivity;
    private Toolbar mToolbar;

    /**
     * All three Runnables are built in onCreate and are first posted from onResume, so they exist
     * before any timer or animation uses them.
     */
    private Runnable fakeTimerRunnable;
    private Runnable startConversationTimerRunnable;
    private Runnable avatarAnimationRunnable;

    private ImageView avatarImageView;
    private ImageView circleSolidImageView;
    private ImageView circlePulseImageView;
    private TextView unreadPin;

    private int typeSelected;
    private int genderSelected;
    /**
     * Read at the start of each animation pass; onPause clears it, so the next pass does nothing
     * and re-posts nothing, which ends the cycle.
     */
    private boolean avatarAnimationActive = true;

    /**
     * Handle for the fixed-rate count task scheduled in onCreate; onDestroy cancels it through
     * this handle.
     */
    private Future<?> updateUsersCountTimer;
    private boolean usersCountActive;
    /**
     * Moves one step per 50 ms tick toward Common.usersCountLabelNew, so a jump in the target is
     * reached gradually, e.g. 100 to 110 in ten ticks (500 ms).
     */
    private int usersCountLabelCurrent;

    /**
     * Gates startConversationTimerLoop: while false, the callbacks' calls to re-arm the loop do
     * nothing, so clearing it is how every path ends polling.
     */
    private boolean startConversationTimerActive;
    /**
     * Bound to the main looper, so the polling ticks and the fake-match runnable run on the UI
     * thread; onStop removes pending posts from this handler.
     */
    private Handler startConversationTimerHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts polling ticks since the timer last started; it is sent to the server and ends the
     * search once it exceeds 30.
     */
    private int conversationStartCount = 0;
    /**
     * True while a start-conversation request is in flight; a tick that finds it set sends
     * nothing, which keeps at most one request outstanding.
     */
    private boolean startConversationTimerPendingRequest = false;

    /**
     * When true, the server is never polled and fakeTimerRunnable builds the match locally.
     */
    private boolean fakeMatch = false;

    /**
     * Set just before a delayed finish, so an onFailure that arrives during those 3 seconds shows
     * no second toast and schedules no second finish.
     */
    private boolean activityIsFinishing = false;
    /**
     * Overwritten in onCreate with a random wait; this initial value is never used for a delay.
     */
    private int fakeWaitMs = 10000;
    private ArrayList<String> fakeManArrayList = new ArrayList<>();
    private ArrayList<String> fakeWomanArrayList = new ArrayList<>();

    /**
     * Path of the thumbnail most recently chosen by the avatar animation; the fake match reuses
     * it, so the matched screen shows the last face displayed here.
     */
    private String localThumbString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_matchingvideo);

        // A fresh start reads the launch extras. Bundle.getInt and getBoolean return 0 and false
        // for absent keys, so a missing extra means everyone, type 0 and a real match.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                typeSelected = 0;
                genderSelected = 0;
                fakeMatch = false;
            } else {
                typeSelected = extras.getInt("typeSelected");
                genderSelected = extras.getInt("genderSelected");
                fakeMatch = extras.getBoolean("fakeMatch");
            }
        } else {
            // On recreation the values come from onSaveInstanceState. If a key is missing, the
            // cast and unboxing of null throws; the exception is caught, and the field keeps its
            // default.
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

        avatarImageView = (ImageView) findViewById(R.id.avatar_imageview);
        circleSolidImageView = (ImageView) findViewById(R.id.avatar_circlesolid);
        circlePulseImageView = (ImageView) findViewById(R.id.avatar_circlepulse);

        TextView searchingForAMatchTextView = (TextView) findViewById(R.id.searchingforamatch_textview);
        ImageView mainBackground = (ImageView) findViewById(R.id.main_background);

        mActivity = this;

        // Common is constructed here, before its getString and other statics are used further
        // down.
        new Common(this, this);

        searchingForAMatchTextView.setText(Common.getString("Searching for a match"));

        Picasso.with(this)
                .load(R.drawable.background)
                .fit()
                .centerCrop()
                .into(mainBackground);

        // nextInt(5000) yields 0 to 4999, so the fake wait is 2000 to 6999 ms, e.g. 3200 + 2000 =
        // 5200 ms.
        fakeWaitMs = (new Random()).nextInt(5000) + 2000;

        // Gender code 0 is everyone, 1 is man and 2 is woman, and the same mapping is used by the
        // fake-name and animation code below. Any other value keeps the image from the layout.
        if (genderSelected == 0) {
            avatarImageView.setImageDrawable(getResources().getDrawable(R.drawable.gender_everyone));
        } else if (genderSelected == 1) {
            avatarImageView.setImageDrawable(getResources().getDrawable(R.drawable.gender_man));
        } else if (genderSelected == 2) {
            avatarImageView.setImageDrawable(getResources().getDrawable(R.drawable.gender_woman));
        }

        // Starting from the current target means the count does not visibly climb from zero; both
        // flags start false so onResume can start the polling loop.
        usersCountLabelCurrent = Common.usersCountLabelNew;
        usersCountActive = false;
        startConversationTimerActive = false;

        final Runnable updateUsersCountRunnable = new Runnable() {
            public void run() {
                updateUsersCountDo();
            }
        };

        // Fires immediately and then every 50 ms on Common.scheduler until onDestroy cancels it.
        updateUsersCountTimer = Common.scheduler.scheduleAtFixedRate(updateUsersCountRunnable, 0, 50, TimeUnit.MILLISECONDS);

        // The outer Runnable only re-posts its body to the main-looper handler, so the body always
        // runs on the UI thread, whichever handler ran the outer one.
        startConversationTimerRunnable = new Runnable() {
            public void run() {
            startConversationTimerHandler.post(new Runnable() {
                public void run() {

                    Common.log("startConversationTimerRunnable LOOP");
                    // Each tick raises the count by one, so requests go out at counts 0 through
                    // 30, and the tick after the thirty-first response, at count 31, gives up.
                    // This branch never re-arms the loop.
                    if (conversationStartCount > 30) {
                        if (!startConversationTimerPendingRequest) {
                            Common.log("conversationStartCount > 30");
                            stopStartConversationTimer();

                            // Tells the server to drop any pending conversation for this user
                            // before leaving; its response is not used.
                            String postURL = getResources().getString(R.string.kBaseUrlWeb) + "deleteConversation.php";

                            RequestParams httpParams = new RequestParams();
                            httpParams.put("bundle_id", Common.bundleId);
                            httpParams.put("bundle_version", Common.bundleVersion);
                            httpParams.put("id", Common.settings.getString("profileUserId", ""));
                            httpParams.put("password", Common.settings.getString("profilePassword", ""));
                            Common.log(postURL + " - PARAMS: " + httpParams.toString());

                            AsyncHttpClient client = new AsyncHttpClient();
                            client.setTimeout(10);
                            client.post(postURL, httpParams, new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    super.onFailure(statusCode, headers, throwable, errorResponse);
                                }
                            });

                            // The toast stays visible while the finish is delayed by 3 seconds.
                            Toast.makeText(mActivity, Common.getString("We weren't able to find the right match for you. Please retry."), Toast.LENGTH_LONG).show();
                            final Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activityIsFinishing = true;
                                    finish();
                                }
                            }, 3000);
                        }
                    } else {
                        Common.log("conversationStartCount <= 30");
                        Common.log("startConversationTimerPendingRequest: " + startConversationTimerPendingRequest);
                        // When a request is already in flight, this tick sends nothing, but the
                        // count below still advances.
                        if (!startConversationTimerPendingRequest) {
                            startConversationTimerPendingRequest = true;

                            String postURL;
                            // Type 0 polls the chat endpoint and any other type polls the video
                            // endpoint; both receive the same parameters.
                            if (typeSelected == 0) {
                                postURL = getResources().getString(R.string.kBaseUrlWeb) + "startConversationNew.php";
                            } else {
                                postURL = getResources().getString(R.string.kBaseUrlWeb) + "startConversationVideo.php";
                            }
                            RequestParams httpParams = new RequestParams();
                            httpParams.put("bundle_id", Common.bundleId);
                            httpParams.put("bundle_version", Common.bundleVersion);
                            httpParams.put("id", Common.settings.getString("profileUserId", ""));
                            httpParams.put("password", Common.settings.getString("profilePassword", ""));
                            // The gender code and attempt number are sent as strings, e.g. "2" and
                            // "7".
                            httpParams.put("gender", "" + genderSelected);
                            httpParams.put("conversationStartCount", "" + conversationStartCount);
                            Common.log(postURL + " - PARAMS: " + httpParams.toString());

                            AsyncHttpClient client = new AsyncHttpClient();
                            client.setTimeout(10);
                            // Both outcomes end by calling startConversationTimerLoop. That call
                            // schedules the next tick only if the timer is still active, so
                            // "nomatch" and a caught exception keep polling, and every other path
                            // stops.
                            client.post(postURL, httpParams, new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    try {
                                        // Cleared before the response is parsed, so a malformed
                                        // reply that throws below still lets the next tick send a
                                        // new request.
                                        startConversationTimerPendingRequest = false;

                                        if (response.getString("result").equals("success")) {
                                            Common.log("starting CHAT:" + response.getString("content"));
                                            stopStartConversationTimer();
                                            // The activity is marked to finish before the next
                                            // screen starts; the chat JSON and all three launch
                                            // choices are passed on, so MatchedVideoActivity gets
                                            // the same type, gender and fake flag.
                                            finish();

                                            JSONObject currentChat = response.getJSONObject("content");

                                            Intent intent = new Intent(getBaseContext(), MatchedVideoActivity.class);
                                            intent.putExtra("currentChat", currentChat.toString());
                                            intent.putExtra("typeSelected", typeSelected);
                                            intent.putExtra("genderSelected", genderSelected);
                                            intent.putExtra("fakeMatch", fakeMatch);
                                            startActivity(intent);

                                        } else if (!response.getString("result").equals("nomatch")) {
                                            // Any result other than "success" or "nomatch" counts
                                            // as an error: polling stops, a toast is shown and the
                                            // screen closes 3 seconds later.
                                            Common.log("CHAT error");
                                            stopStartConversationTimer();
                                            Toast.makeText(mActivity, Common.getString("There has been an error during the operation, please retry."), Toast.LENGTH_LONG).show();
                                            final Handler handler = new Handler(Looper.getMainLooper());
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    activityIsFinishing = true;
                                                    finish();
                                                }
                                            }, 3000);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Common.log("Exception: " + e.toString());
                                    }
                                    // Runs after both the match and the error paths as well, but
                                    // the timer was stopped on those paths, so this call posts
                                    // nothing.
                                    startConversationTimerLoop();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    Common.log("onFailure");
                                    // Skipped while a delayed finish is already pending; in that
                                    // case the pending flag stays set and no new request is sent.
                                    if (!activityIsFinishing) {
                                        startConversationTimerPendingRequest = false;
                                        stopStartConversationTimer();
                                        Toast.makeText(mActivity, Common.getString("There has been an error during the operation, please retry."), Toast.LENGTH_LONG).show();
                                        final Handler handler = new Handler(Looper.getMainLooper());
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                finish();
                                            }
                                        }, 3000);
                                    }
                                    // The timer was stopped just above, so this only re-arms when
                                    // the failure arrived during a finish already under way and
                                    // the timer was still active.
                                    startConversationTimerLoop();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                    // Failures whose body is not JSON are sent through the JSON
                                    // overload with a null body, so both kinds get the same
                                    // handling.
                                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                                }
                            });
                        }

                        // Advances on every tick below the limit, whether or not a request was
                        // sent.
                        conversationStartCount++;
                        Common.log("conversationStartCount: " + conversationStartCount);
                    }
                }
            });
            }
        };

        // Scanner splits on whitespace, so each whitespace-separated token in the raw file becomes
        // one name. A missing resource is caught and leaves the list empty.
        try {
            Scanner scanner = new Scanner(getResources().openRawResource(R.raw.man));

            while (scanner.hasNext()){
                fakeManArrayList.add(scanner.next());
            }
            scanner.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Scanner scanner = new Scanner(getResources().openRawResource(R.raw.woman));

            while (scanner.hasNext()){
                fakeWomanArrayList.add(scanner.next());
            }
            scanner.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Builds a simulated match with a random name from the bundled lists
        fakeTimerRunnable = new Runnable() {
            // "User" is kept if the chosen list is empty, because nextInt(0) throws
            // IllegalArgumentException, which is caught below.
            public void run() {
                String fakeUsername = "User";
                try {
                    if (genderSelected == 1) {
                        fakeUsername = fakeManArrayList.get((new Random()).nextInt(fakeManArrayList.size()));
                    } else if (genderSelected == 2) {
                        fakeUsername = fakeWomanArrayList.get((new Random()).nextInt(fakeWomanArrayList.size()));
                    } else {
                        // For "everyone", nextInt(10) > 6 holds for 7, 8 and 9, so a man's name is
                        // picked 3 times in 10 and a woman's name 7 times in 10.
                        if ((new Random()).nextInt(10) > 6) {
                            fakeUsername = fakeManArrayList.get((new Random()).nextInt(fakeManArrayList.size()));
                        } else {
                            fakeUsername = fakeWomanArrayList.get((new Random()).nextInt(fakeWomanArrayList.size()));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Builds {"user":{"username":..., "local_thumb":...}}, the shape that is passed on
                // as currentChat in place of a server response.
                JSONObject jsonObjectUser = new JSONObject();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObjectUser.put("username", fakeUsername);
                    jsonObjectUser.put("local_thumb", localThumbString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    jsonObject.put("user", jsonObjectUser);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Common.log("starting CHAT:" + jsonObject);
                // Stops the loop so no further tick is posted, then hands off to the matched
                // screen exactly as a real match does.
                stopStartConversationTimer();
                finish();

                Intent intent = new Intent(getBaseContext(), MatchedVideoActivity.class);
                intent.putExtra("currentChat", jsonObject.toString());
                intent.putExtra("typeSelected", typeSelected);
                intent.putExtra("genderSelected", genderSelected);
                intent.putExtra("fakeMatch", fakeMatch);
                startActivity(intent);
            }
        };

        // One pass of the avatar cycle: pick a new thumbnail, shrink and dim the avatar, load the
        // new image when the shrink ends, fade it in and post the next pass 700 ms later. The two
        // circle views animate alongside it.
        avatarAnimationRunnable = new Runnable() {
            public void run() {
                // Once onPause clears the flag, the next pass ends here, so the cycle stops while
                // the screen is paused.
                if (avatarAnimationActive) {
                    Common.log("ANIMATION LOOP");
                    // Math.random() * 320 + 1 truncates to 1 through 320; for example 0.02 * 320 +
                    // 1 = 7.4 gives 7.
                    int image = (int) (Math.random() * 320 + 1);
                    String gender;
                    // For "everyone" a woman's thumbnail is shown when the random value is below 7
                    // of 10; code 1 shows men and every other code shows women.
                    if (genderSelected == 0) {
                        if (Math.random() * 10 < 7) {
                            gender = "woman";
                        } else {
                            gender = "man";
                        }
                    } else if (genderSelected == 1) {
                        gender = "man";
                    } else {
                        gender = "woman";
                    }
                    localThumbString = "file:///android_asset/" + gender + "/" + String.format("%03d", image) + ".jpg";

                    AnimationSet avatarAnimationSet = new AnimationSet(true);
                    // The avatar narrows to zero width and 85% height around its centre while
                    // fading to 40% alpha, over 250 ms after a 700 ms hold.
                    Animation avatarAnim1 = new ScaleAnimation(
                            1, 0,
                            1, 0.85f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    Animation avatarAnim2 = new AlphaAnimation(1, 0.4f);
                    avatarAnimationSet.addAnimation(avatarAnim1);
                    avatarAnimationSet.addAnimation(avatarAnim2);
                    // Duration and offset on the set apply to both child animations.
                    avatarAnimationSet.setDuration(250);
                    avatarAnimationSet.setStartOffset(700);
                    avatarAnimationSet.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The swap happens only after the shrink ends, so the image changes
                            // while the avatar is narrowed. Picasso crops the new image through
                            // CircleTransform.
                            Picasso.with(mActivity)
                                    .load(localThumbString)
                                    .transform(new CircleTransform())
                                    .into(avatarImageView, new com.squareup.picasso.Callback() {
                                        @Override
                                        public void onSuccess() {
                                            AnimationSet avatarAnimationSet = new AnimationSet(true);
                                            Animation avatarAnim1 = new ScaleAnimation(
                                                    0, 1,
                                                    0.85f, 1,
                                                    Animation.RELATIVE_TO_SELF, 0.5f,
                                                    Animation.RELATIVE_TO_SELF, 0.5f);
                                            Animation avatarAnim2 = new AlphaAnimation(0.4f, 1);
                                            avatarAnimationSet.addAnimation(avatarAnim2);
                                            avatarAnimationSet.setDuration(250);
                                            avatarAnimationSet.setStartOffset(0);
                                            avatarImageView.startAnimation(avatarAnimationSet);
                                            // The next pass is posted only after a successful
                                            // load; if the load fails, nothing is posted and the
                                            // cycle ends there.
                                            final Handler handler = new Handler(Looper.getMainLooper());
                                            handler.postDelayed(avatarAnimationRunnable, 700);
                                        }

                                        @Override
                                        public void onError() {
                                        }
                                    });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    avatarImageView.startAnimation(avatarAnimationSet);

                    // The solid ring dims and shrinks to 85% on the same 700 ms offset and 250 ms
                    // duration as the avatar, so the two move together.
                    AnimationSet circleSolidAnimationSet = new AnimationSet(true);
                    Animation circleSolidAnim1 = new ScaleAnimation(
                            1, 0.85f,
                            1, 0.85f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    Animation circleSolidAnim2 = new AlphaAnimation(1, 0.4f);
                    circleSolidAnimationSet.addAnimation(circleSolidAnim1);
                    circleSolidAnimationSet.addAnimation(circleSolidAnim2);
                    circleSolidAnimationSet.setDuration(250);
                    circleSolidAnimationSet.setStartOffset(700);
                    // When the shrink ends, the ring grows back to full size and opacity over 250
                    // ms with no delay.
                    circleSolidAnimationSet.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            AnimationSet circleSolidAnimationSet = new AnimationSet(true);
                            Animation circleSolidAnim1 = new ScaleAnimation(
                                    0.85f, 1,
                                    0.85f, 1,
                                    Animation.RELATIVE_TO_SELF, 0.5f,
                                    Animation.RELATIVE_TO_SELF, 0.5f);
                            Animation circleSolidAnim2 = new AlphaAnimation(0.4f, 1);
                            circleSolidAnimationSet.addAnimation(circleSolidAnim1);
                            circleSolidAnimationSet.addAnimation(circleSolidAnim2);
                            circleSolidAnimationSet.setDuration(250);
                            circleSolidAnimationSet.setStartOffset(0);
                            circleSolidImageView.startAnimation(circleSolidAnimationSet);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    circleSolidImageView.startAnimation(circleSolidAnimationSet);

                    // The pulse ring grows from nothing to twice its size while fading out,
                    // starting 100 ms after the other two views.
                    AnimationSet circlePulseAnimationSet = new AnimationSet(true);
                    Animation circlePulseAnimationSetAnim1 = new ScaleAnimation(
                            0, 2,
                            0, 2,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    Animation circlePulseAnimationSetAnim2 = new AlphaAnimation(1, 0);
                    circlePulseAnimationSet.addAnimation(circlePulseAnimationSetAnim1);
                    circlePulseAnimationSet.addAnimation(circlePulseAnimationSetAnim2);
                    // At 900 ms with an 800 ms offset, the pulse ends at 1700 ms, outlasting the
                    // 950 ms shrink of the other views.
                    circlePulseAnimationSet.setDuration(900);
                    circlePulseAnimationSet.setStartOffset(800);
                    circlePulseImageView.startAnimation(circlePulseAnimationSet);
                }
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
        // Restarts polling on each return to the foreground; the count resets only if onStop had
        // stopped the timer.
        startStartConversationTimer();
        avatarAnimationActive = true;
        final Handler handler = new Handler(Looper.getMainLooper());
        // Posting the first pass through a Handler lets it run after onResume returns.
        handler.post(avatarAnimationRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the animation is paused here; polling keeps running until onStop.
        avatarAnimationActive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The count timer started in onCreate ends with the screen
        updateUsersCountTimer.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar's Up button, closes this screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the 50 ms scheduled task: moves the displayed count one step toward the shared
     * target and does nothing once they are equal.
     */
    public void updateUsersCountDo() {
        if (usersCountLabelCurrent < Common.usersCountLabelNew) {
            usersCountLabelCurrent++;
        } else if (usersCountLabelCurrent > Common.usersCountLabelNew) {
            usersCountLabelCurrent--;
        }
        // The posted Runnable has no body, so the step above only changes the field.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Does nothing while the loop is already active, so a second onResume does not reset the count
     * or start a second loop.
     */
    public void startStartConversationTimer() {
        if (!startConversationTimerActive) {
            conversationStartCount = 0;
            startConversationTimerActive = true;
            startConversationTimerLoop();
        }
    }

    /**
     * Posts one tick, which is 1 s away for real polling or fakeWaitMs away for a fake match.
     * Ticks chain only through the request callbacks calling back here.
     */
    public void startConversationTimerLoop() {
        if (startConversationTimerActive) {
            if (fakeMatch) {
                // The fake runnable runs once, builds the match and stops the timer, so a fake
                // search ends after this single delay.
                startConversationTimerHandler.postDelayed(fakeTimerRunnable, fakeWaitMs);
            } else {
                startConversationTimerHandler.postDelayed(startConversationTimerRunnable, 1000);
            }
        }
    }

    /**
     * Only clears the gate. Ticks already posted still run, but they no longer schedule further
     * ticks.
     */
    public void stopStartConversationTimer() {
        startConversationTimerActive = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the gate and then removing queued posts of both Runnables means no tick and no
        // fake match fires while the screen is hidden. onResume starts the loop again.
        stopStartConversationTimer();
        try {
            startConversationTimerHandler.removeCallbacks(fakeTimerRunnable);
        } catch (Exception e) {
        }
        try {
            startConversationTimerHandler.removeCallbacks(startConversationTimerRunnable);
        } catch (Exception e) {
        }
    }

}
