/*
 * The main chat-launch screen. The user picks text or video chat and a gender filter, then taps
 * start to open a matching screen, while a navigation drawer links to the other screens. onCreate
 * binds the views, sets translated labels through Common.getString, wires every click handler and
 * loads the banner and interstitial ads. onResume re-checks the stored login against the server,
 * asks whether random profiles are enabled, binds the in-app billing service and polls
 * connectToStore every 10 seconds until prices load. Login, premium and ad-counter state is shared
 * through Common.settings and Common.editor, so server answers written there change what the next
 * start tap does.
 */
package com.ixrilor.randomvideochat;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Chat type code: 0 is text chat and 1 is video chat. The two type buttons set it, and the
     * start handler and openVideoLiveChat read it.
     */
    private int typeSelected;
    /**
     * Gender filter code set by the gender buttons: 0 is Everyone, 1 is Man and 2 is Woman. For a
     * profile whose profilePaid is not 1, any nonzero value makes the start handler set fakeMatch.
     */
    private int genderSelected;
    /**
     * Recomputed on every start tap before it is passed as an intent extra. It is true when a
     * profile without profilePaid 1 asks for a gender filter. For video it is also true when the
     * videochat_premium integer resource is 1.
     */
    private boolean fakeMatch;

    private boolean canPlaySound;

    private DrawerLayout mDrawerLayout;
    private Toolbar mToolbar;
    private NavigationView navigationView;
    /**
     * Drawer toggle tied to the toolbar's home button. Its own badge is turned off in onCreate,
     * and the unread count is shown by menuBadgeMessages in the drawer header instead.
     */
    private BadgeDrawerToggle mBadgeDrawerToggle;
    private ImageView navigationHeaderBackgroundImageview;
    /**
     * Holds this activity so the anonymous listeners can use it as the context for ads, service
     * binding and permission requests.
     */
    private Activity mActivity;

    private Button typeChatButton;
    private Button typeVideoButton;
    private TextView typeChatTextView;
    private View typeButtonSelection;
    private TextView typeVideoTextView;
    private TextView selectGenderTextView;
    private TextView genderManTextView;
    private TextView genderWomanTextView;
    private TextView genderEveryoneTextView;
    private Button manButton;
    private Button everyoneButton;
    private Button womanButton;
    private ImageView manButtonImageView;
    private ImageView everyoneButtonImageView;
    private ImageView womanButtonImageView;
    private ImageView manButtonImageViewPremium;
    private ImageView everyoneButtonImageViewPremium;
    private ImageView womanButtonImageViewPremium;

    private Button startButton;

    private Button menuChatButton;
    private Button menuMessagesButton;
    private Button menuProfileButton;
    private Button menuPremiumButton;
    private Button menuNotificationsButton;
    private Button menuContactUsButton;
    private Button menuInviteButton;

    private TextView menuTitleChat;
    private TextView menuTitleMessages;
    private TextView menuTitleProfile;
    private TextView menuTitlePremium;
    private TextView menuTitleNotifications;
    private TextView menuTitleContactUs;
    private TextView menuTitleInvite;

    private TextView menuMessagesTextView;
    private TextView unreadPin;

    /**
     * Shows the unread total computed by the reloadBadgeCount receiver. It is hidden whenever that
     * total is zero.
     */
    private TextView menuBadgeMessages;
    private ImageView backgroundImageView;

    private float type_button_pos1;
    private float type_button_pos2;
    private float type_button_width;

    /**
     * Loaded once in onCreate and reloaded with a fresh request each time it closes, so the start
     * button's ad counter normally finds an ad ready.
     */
    private InterstitialAd mInterstitialAd;

    private Handler startConversationTimer;
    private boolean startConversationTimerPendingRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initializes the mobile ads SDK with the app id before the banner and interstitial below
        // request anything.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        setContentView(R.layout.activity_main);
        mActivity = this;
        // Runs before the first use of Common's static members below, such as
        // adRequestInterstitial, getString, settings and the typefaces.
        new Common(this, this);

        // The first load reuses the request object held in Common.adRequestInterstitial.
        mInterstitialAd = new InterstitialAd(mActivity);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(Common.adRequestInterstitial);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // A new request is built and stored back in Common after every close. It is loaded
                // at once, so the next counted start tap has an ad to show.
                Common.adRequestInterstitial = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(Common.adRequestInterstitial);
            }
        });

        // Permissions are asked up front only above API 22, the first level with runtime
        // permission prompts.
        if (shouldAskPermissions()) {
            askPermissions();
        }

        // These layouts are final because the type-button listeners below recolor them from inside
        // anonymous classes.
        final LinearLayout typeChatLayout = (LinearLayout) findViewById(R.id.layout_type_chat);
        final LinearLayout typeVideoLayout = (LinearLayout) findViewById(R.id.layout_type_video);

        mToolbar = (Toolbar) findViewById(R.id.navigation_action);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerlayout);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        typeChatButton = (Button) findViewById(R.id.button_type_chat_text);
        typeVideoButton = (Button) findViewById(R.id.button_type_chat_video);
        manButton = (Button) findViewById(R.id.man_button);
        everyoneButton = (Button) findViewById(R.id.everyone_button);
        womanButton = (Button) findViewById(R.id.woman_button);
        RelativeLayout manButtonLayout = (RelativeLayout) findViewById(R.id.layout_man);
        RelativeLayout everyoneButtonLayout = (RelativeLayout) findViewById(R.id.layout_everyone);
        RelativeLayout womanButtonLayout = (RelativeLayout) findViewById(R.id.layout_woman);
        manButtonImageView = (ImageView) findViewById(R.id.man_button_imageview);
        everyoneButtonImageView = (ImageView) findViewById(R.id.everyone_button_imageview);
        womanButtonImageView = (ImageView) findViewById(R.id.woman_button_imageview);
        manButtonImageViewPremium = (ImageView) findViewById(R.id.man_button_imageview_premium);
        everyoneButtonImageViewPremium = (ImageView) findViewById(R.id.everyone_button_imageview_premium);
        womanButtonImageViewPremium = (ImageView) findViewById(R.id.woman_button_imageview_premium);
        startButton = (Button) findViewById(R.id.start_button);
        typeChatTextView = (TextView) findViewById(R.id.type_chat_textview);
        typeVideoTextView = (TextView) findViewById(R.id.type_video_textview);
        selectGenderTextView = (TextView) findViewById(R.id.selectgender_textview);
        genderManTextView = (TextView) findViewById(R.id.gender_man_textview);
        genderWomanTextView = (TextView) findViewById(R.id.gender_woman_textview);
        genderEveryoneTextView = (TextView) findViewById(R.id.gender_everyone_textview);

        // The header is inflated at runtime, so the menu buttons and titles are looked up inside
        // headerLayout, not through the activity's findViewById.
        RelativeLayout headerLayout = (RelativeLayout) navigationView.inflateHeaderView(R.layout.navigation_header);
        navigationHeaderBackgroundImageview = (ImageView) headerLayout.findViewById(R.id.navigation_background_imageview);
        menuChatButton = (Button) headerLayout.findViewById(R.id.menu_button_chat);
        menuMessagesButton = (Button) headerLayout.findViewById(R.id.menu_button_messages);
        menuProfileButton = (Button) headerLayout.findViewById(R.id.menu_button_profile);
        menuPremiumButton = (Button) headerLayout.findViewById(R.id.menu_button_premium);
        menuNotificationsButton = (Button) headerLayout.findViewById(R.id.menu_button_notifications);
        menuContactUsButton = (Button) headerLayout.findViewById(R.id.menu_button_contactus);
        menuInviteButton = (Button) headerLayout.findViewById(R.id.menu_button_invite);
        menuTitleChat = (TextView) headerLayout.findViewById(R.id.menu_title_chat);
        menuTitleMessages = (TextView) headerLayout.findViewById(R.id.menu_title_messages);
        menuTitleProfile = (TextView) headerLayout.findViewById(R.id.menu_title_profile);
        menuTitlePremium = (TextView) headerLayout.findViewById(R.id.menu_title_premium);
        menuTitleNotifications = (TextView) headerLayout.findViewById(R.id.menu_title_notifications);
        menuTitleContactUs = (TextView) headerLayout.findViewById(R.id.menu_title_contactus);
        menuTitleInvite = (TextView) headerLayout.findViewById(R.id.menu_title_invite);
        menuBadgeMessages = (TextView) headerLayout.findViewById(R.id.menu_badge_messages);
        backgroundImageView = (ImageView) findViewById(R.id.background);

        // Each label passes its English text to Common.getString as the key, so the visible
        // strings follow whatever translation Common provides.
        typeChatTextView.setText(Common.getString("Text chat"));
        typeVideoTextView.setText(Common.getString("Video chat"));
        selectGenderTextView.setText(Common.getString("Select the gender you are searching for"));
        genderManTextView.setText(Common.getString("Man"));
        genderWomanTextView.setText(Common.getString("Woman"));
        genderEveryoneTextView.setText(Common.getString("Everyone"));
        startButton.setText(Common.getString("Start a conversation"));
        menuTitleChat.setText(Common.getString("Chat"));
        menuTitleMessages.setText(Common.getString("Messages"));
        menuTitleProfile.setText(Common.getString("Profile"));
        menuTitlePremium.setText(Common.getString("Premium"));
        menuTitleNotifications.setText(Common.getString("Notifications"));
        menuTitleContactUs.setText(Common.getString("Contact Us"));
        menuTitleInvite.setText(Common.getString("Invite"));

        menuChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Chat entry leads to this same screen, so it only closes the drawer.
                mDrawerLayout.closeDrawer(Gravity.START);
            }
        });

        menuMessagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Messages and Profile require the stored logged_in flag. Without it, both open
                // LoginActivity instead.
                if (Common.settings.getBoolean("logged_in", false)) {
                    Intent intent = new Intent(getBaseContext(), MessagesActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        menuProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.settings.getBoolean("logged_in", false)) {
                    Intent intent = new Intent(getBaseContext(), ProfileActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        menuPremiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), PremiumActivity.class);
                startActivity(intent);
            }
        });

        menuNotificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), NotificationsActivity.class);
                startActivity(intent);
            }
        });

        menuContactUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ContactUsActivity.class);
                startActivity(intent);
            }
        });

        menuInviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a send intent with a wildcard MIME type and no extras. It is launched
                // only when resolveActivity finds a handler, so a device with no matching app does
                // not throw ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("*/*");

                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        // An empty title keeps the toolbar free of the default activity label.
        setTitle("");

        FirebaseApp.initializeApp(this);
        // Registered for local "reloadBadgeCount" broadcasts and unregistered only in onDestroy.
        // The badge therefore keeps updating while the activity is in the background.
        LocalBroadcastManager.getInstance(Common.context).registerReceiver(reloadBadgeCount, new IntentFilter("reloadBadgeCount"));
        // Must come before getSupportActionBar below, which would otherwise return null.
        setSupportActionBar(mToolbar);

        // Passes 0 for both description string ids. syncState makes the home icon match the
        // drawer's current open or closed state.
        mBadgeDrawerToggle = new BadgeDrawerToggle(this, mDrawerLayout, 0, 0);
        mDrawerLayout.addDrawerListener(mBadgeDrawerToggle);
        mBadgeDrawerToggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        navigationView.setNavigationItemSelectedListener(this);
        mBadgeDrawerToggle.setBadgeColor(getResources().getColor(R.color.navigation_badge_background));
        mBadgeDrawerToggle.setBadgeTextColor(getResources().getColor(R.color.navigation_badge_text));
        // Badge colors are set but the badge stays off. Unread counts appear on menuBadgeMessages
        // in the header instead.
        mBadgeDrawerToggle.setBadgeEnabled(false);

        // Picasso's fit and centerCrop decode both drawables at the size of their views rather
        // than at full resolution.
        Picasso.with(headerLayout.getContext()).load(R.drawable.menu_background).fit().centerCrop().into(navigationHeaderBackgroundImageview);
        Picasso.with(MainActivity.this).load(R.drawable.background).fit().centerCrop().into(backgroundImageView);

        // Text mode: Everyone keeps its plain icon while Man and Woman show the premium icon. This
        // matches the start handler, where only a nonzero genderSelected can need premium for text
        // chat.
        typeChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typeChatLayout.setBackgroundColor(getResources().getColor(R.color.type_selection));
                typeChatTextView.setTextColor(getResources().getColor(R.color.white));
                typeVideoLayout.setBackgroundColor(getResources().getColor(R.color.grey_eee));
                typeVideoTextView.setTextColor(getResources().getColor(R.color.color_810333));
                typeSelected = 0;
                manButtonImageView.setVisibility(View.INVISIBLE);
                manButtonImageViewPremium.setVisibility(View.VISIBLE);
                everyoneButtonImageView.setVisibility(View.VISIBLE);
                everyoneButtonImageViewPremium.setVisibility(View.INVISIBLE);
                womanButtonImageView.setVisibility(View.INVISIBLE);
                womanButtonImageViewPremium.setVisibility(View.VISIBLE);
            }
        });

        // Video mode shows the premium icon on all three gender buttons. In the start handler,
        // video can need premium even for Everyone when the videochat_premium integer is 1.
        typeVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typeChatLayout.setBackgroundColor(getResources().getColor(R.color.grey_eee));
                typeChatTextView.setTextColor(getResources().getColor(R.color.color_810333));
                typeVideoLayout.setBackgroundColor(getResources().getColor(R.color.type_selection));
                typeVideoTextView.setTextColor(getResources().getColor(R.color.white));
                typeSelected = 1;
                manButtonImageView.setVisibility(View.INVISIBLE);
                manButtonImageViewPremium.setVisibility(View.VISIBLE);
                everyoneButtonImageView.setVisibility(View.INVISIBLE);
                everyoneButtonImageViewPremium.setVisibility(View.VISIBLE);
                womanButtonImageView.setVisibility(View.INVISIBLE);
                womanButtonImageViewPremium.setVisibility(View.VISIBLE);
            }
        });

        manButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each gender button stores its code and marks itself active while resetting the
                // other two, so only one border is active at a time.
                genderSelected = 1;
                manButton.setBackground(getResources().getDrawable(R.drawable.background_border_active));
                everyoneButton.setBackground(getResources().getDrawable(R.drawable.background_border));
                womanButton.setBackground(getResources().getDrawable(R.drawable.background_border));
            }
        });

        everyoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genderSelected = 0;
                manButton.setBackground(getResources().getDrawable(R.drawable.background_border));
                everyoneButton.setBackground(getResources().getDrawable(R.drawable.background_border_active));
                womanButton.setBackground(getResources().getDrawable(R.drawable.background_border));
            }
        });

        womanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genderSelected = 2;
                manButton.setBackground(getResources().getDrawable(R.drawable.background_border));
                everyoneButton.setBackground(getResources().getDrawable(R.drawable.background_border));
                womanButton.setBackground(getResources().getDrawable(R.drawable.background_border_active));
            }
        });

        canPlaySound = false;
        // Both Firebase flags are reset on every create. doCheckLogin starts a sign-in only when
        // both flags are false, so a fresh screen signs in again after a successful login check.
        Common.connectedToFirebase = false;
        Common.connectingToFirebase = false;

        // The defaults are text chat and Everyone, a combination that never sets fakeMatch in the
        // start handler.
        typeSelected = 0;
        genderSelected = 0;

        // The typefaces come from Common and are applied after the labels above are set.
        typeChatTextView.setTypeface(Common.champagneLimousinesBoldTypeface);
        typeVideoTextView.setTypeface(Common.champagneLimousinesBoldTypeface);
        startButton.setTypeface(Common.helveticaLtStdBoldTypeface);

        // The banner ad gets its own fresh request on every create, separate from the interstitial
        // request kept in Common.
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets the start button's listener at once from the stored flags. doCheckLogin calls it
        // again after a successful server check.
        setLoggedInStatus();
        doCheckLogin();
        // Contacts the server only while random_enabled is stored as false. Once it is true,
        // resumes skip the request.
        checkRandomProfiles();

        // Binds the in-app billing service through Common.mServiceConn, and onPause unbinds it.
        // Any exception, such as a missing store app, is only printed, so the screen still opens.
        try {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            mActivity.bindService(serviceIntent, Common.mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reset on every resume so prices are fetched again. The task runs at once and then every
        // 10 seconds. Either this Runnable or connectToStore cancels Common.future once
        // storeIsReady turns true.
        Common.storeIsReady = false;
        Runnable mainLoop = new Runnable() {
            @Override
            public void run() {
                if (!Common.storeIsReady) {
                    connectToStore();
                } else {
                    // cancel(true) also interrupts a run that is already in progress.
                    Common.future.cancel(true);
                }
            }
        };
        Common.future = Common.scheduler.scheduleAtFixedRate(mainLoop, 0, 10, TimeUnit.SECONDS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Pairs with the bind in onResume. Unbinding a connection that is not bound throws
            // IllegalArgumentException, which the catch absorbs.
            if (Common.mServiceConn != null) {
                Common.activity.unbindService(Common.mServiceConn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(Common.context).unregisterReceiver(reloadBadgeCount);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home-button tap to open or close the drawer. Other items fall
        // through to the default handling.
        if (mBadgeDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Each known menu id opens its screen. The drawer closes whatever was chosen, including
        // unknown ids, and returning true marks the item as handled.
        switch (item.getItemId()) {
            case R.id.navigation_menu_login:
                Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                startActivity(intent);
                break;
            case R.id.navigation_menu_premium:
                intent = new Intent(getBaseContext(), PremiumActivity.class);
                startActivity(intent);
                break;
            case R.id.navigation_menu_profile:
                intent = new Intent(getBaseContext(), ProfileActivity.class);
                startActivity(intent);
                break;
            case R.id.navigation_menu_messages:
                intent = new Intent(getBaseContext(), MessagesActivity.class);
                startActivity(intent);
                break;
            case R.id.navigation_menu_about:
                intent = new Intent(getBaseContext(), AboutActivity.class);
                startActivity(intent);
                break;
        }
        mDrawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * For a logged-in user, posts the stored id and password with the bundle id and version to
     * checkBlacklist.php. A success result refreshes the cached profile, avatar and Firebase
     * credentials, then signs in to Firebase if needed. Any other result wipes the profile, sets
     * is_banned and replaces this screen with BannedActivity. When no one is logged in but
     * is_banned is still set, the same wipe and redirect run without a network call, so restarting
     * the app does not get past this screen.
     */
    public void doCheckLogin() {
        Common.log("Do check login");
        if(Common.settings.getBoolean("logged_in",false)) {
            final String postURL = getResources().getString(R.string.kBaseUrlWeb)+"checkBlacklist.php";
            RequestParams httpParams = new RequestParams();
            httpParams.put("bundle_id", Common.bundleId);
            httpParams.put("bundle_version", Common.bundleVersion);
            httpParams.put("id", Common.settings.getString("profileUserId", ""));
            httpParams.put("password", Common.settings.getString("profilePassword", ""));
            Common.log(postURL+" - POST");
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(10);
            client.post(postURL, httpParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
                    try {
                        // Only the exact result "success" counts as valid. Any other parsed result
                        // is treated as a ban.
                        if (response.getString("result").equals("success")) {
                            Common.editor.putString("profileUsername", response.getJSONObject("content").getString("username"));
                            Common.editor.putInt("profilePaid", response.getJSONObject("content").getInt("paid"));

                            // A gender of 0 is stored as the translated word for Male, and any
                            // other value as Female. The saved text therefore depends on the
                            // language active at the time of the check.
                            if(response.getJSONObject("content").getInt("gender") == 0) {
                                Common.editor.putString("profileGender", Common.getString("Male"));
                            } else {
                                Common.editor.putString("profileGender", Common.getString("Female"));
                            }

                            // Ids 1 to 18 map to a language name written in its own script. An id
                            // outside that range writes nothing, so the previously stored
                            // profileLanguage remains.
                            switch(response.getJSONObject("content").getInt("language_id")) {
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

                            // The Firebase credentials and the apprtc URL are cached in settings.
                            // apply commits them before the avatar handling below.
                            Common.editor.putString("profileFirebaseEmail", response.getJSONObject("content").getString("firebase_email"));
                            Common.editor.putString("profileFirebasePassword", response.getJSONObject("content").getString("firebase_password"));
                            Common.editor.putString("apprtcURL", response.getJSONObject("content").getString("apprtc"));
                            Common.editor.apply();

                            // With a non-empty avatar URL, the image is downloaded to
                            // Common.profileFilePath when no local file exists. It is also
                            // downloaded when the URL differs from the stored profileImage, after
                            // deleting the old file. Example: stored .../a.jpg and received
                            // .../b.jpg means delete and download, while the same URL with an
                            // existing file means no download. An empty URL skips all of this.
                            String photoURL = response.getJSONObject("content").getString("avatar");
                            if(!response.getJSONObject("content").getString("avatar").isEmpty()){
                                File file = new File(Common.profileFilePath);
                                if(!file.exists()) {
                                    Common.imageDownload(Common.context, photoURL, Common.profileFilePath);
                                } else {
                                    if(!photoURL.equals(Common.settings.getString("profileImage", ""))){
                                        if(file.exists()){
                                            file.delete();
                                        }
                                        Common.imageDownload(Common.context, photoURL, Common.profileFilePath);
                                    }
                                }
                                // The new URLs are stored only after the comparison above, so that
                                // comparison always sees the previous value.
                                Common.editor.putString("profileImage", response.getJSONObject("content").getString("avatar"));
                                Common.editor.putString("profileImageThumb", response.getJSONObject("content").getString("avatar_thumb"));
                                Common.editor.apply();
                            }

                            Common.log("Logged in");
                            // Rebuilds the start listener with the refreshed state. Firebase
                            // sign-in starts only when neither connecting nor connected, so
                            // repeated resumes do not stack sign-ins.
                            setLoggedInStatus();
                            if(!Common.connectingToFirebase && !Common.connectedToFirebase) {
                                Common.firebaseSignIn();
                            }
                        } else {
                            // Clears the profile keys, sets logged_in to false and is_banned to
                            // true. finish removes this screen so the back button cannot return to
                            // it.
                            Common.editor.remove("profileUserId");
                            Common.editor.remove("profileUsername");
                            Common.editor.remove("profilePassword");
                            Common.editor.remove("profileGender");
                            Common.editor.remove("gender");
                            Common.editor.remove("profileLanguage");
                            Common.editor.remove("profilePaid");
                            Common.editor.remove("language");
                            Common.editor.putBoolean("logged_in",false);
                            Common.editor.putBoolean("is_banned",true);
                            Common.editor.apply();

                            Intent intent = new Intent(getBaseContext(), BannedActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } catch (Exception e) {
                        // A missing or mistyped field in the response lands here and is only
                        // logged. The user stays logged in.
                        Common.log(postURL+" - ERROR: "+e.toString());
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                    // A network or HTTP failure only prints the trace, so being offline never logs
                    // the user out or bans them.
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    throwable.printStackTrace();
                }
            });
        } else {
            // Keeps a stored ban in force on later launches even though logged_in is already
            // false.
            if (Common.settings.getBoolean("is_banned", false)) {
                Common.editor.remove("profileUserId");
                Common.editor.remove("profileUsername");
                Common.editor.remove("profilePassword");
                Common.editor.remove("profileGender");
                Common.editor.remove("gender");
                Common.editor.remove("profileLanguage");
                Common.editor.remove("profilePaid");
                Common.editor.remove("language");
                Common.editor.putBoolean("logged_in", false);
                Common.editor.putBoolean("is_banned", true);
                Common.editor.apply();

                Intent intent = new Intent(getBaseContext(), BannedActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Asks the server whether random profiles are enabled. Only a success result with
     * random_enabled equal to 1 stores true. A 0, a failure or a parse error leaves it false, so
     * the next resume asks again. While it is true, the start handler sends choices that need
     * premium to the matching screens with fakeMatch instead of to PremiumActivity.
     */
    public void checkRandomProfiles() {
        if(!Common.settings.getBoolean("random_enabled", false)) {
            Common.log("Do check random profiles");
            final String postURL = getResources().getString(R.string.kBaseUrlWeb) + "checkRandomProfiles.php";
            RequestParams httpParams = new RequestParams();
            httpParams.put("bundle_id", Common.bundleId);
            httpParams.put("bundle_version", Common.bundleVersion);
            Common.log(postURL + " - PARAMS: " + httpParams.toString());
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(10);
            client.post(postURL, httpParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
                    try {
                        if (response.getString("result").equals("success")) {
                            if (response.getJSONObject("content").getInt("random_enabled") == 1) {
                                Common.editor.putBoolean("random_enabled", true);
                                Common.editor.apply();
                                Common.log("Random profiles enabled");
                            }
                        }
                    } catch (Exception e) {
                        Common.log("Error checking random profiles");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            });
        }
    }

    /**
     * Works in two phases against the in-app billing service, version 3 and subscription type.
     * First, each owned subscription is sent to purchaseAndroid.php so the server's answer
     * refreshes profilePaid. Second, details for the three SKUs are turned into per-day and
     * per-month price strings in Common. storeIsReady turns true as soon as any of the three SKUs
     * returns details, and the repeating task is then cancelled. A null or unbound Common.mService
     * throws into the catches, so the next tick simply tries again.
     */
    public void connectToStore() {
        Common.log("connectToStore START");
        try {
            int response = Common.mService.isBillingSupported(3, mActivity.getPackageName(), "subs");
            // Any code other than 0 only logs and skips the purchase phase. The price query below
            // still runs.
            if (response == 0) { // BILLING_RESPONSE_RESULT_OK
                try {
                    Random r = new Random();
                    int i1 = r.nextInt(100000);
                    // Combines the current time in milliseconds with a random value from 0 to
                    // 99999, for example b_pua_<millis>_42317, and stores it in Common.
                    Common.billingCode = "b_pua_"+System.currentTimeMillis()+"_"+i1;
                    String continuationToken = "";
                    // The token starts as an empty string only so the loop body runs once. Each
                    // pass resets it to null and takes the next token from the response, so the
                    // loop ends when the store returns no token or a nonzero RESPONSE_CODE.
                    while (continuationToken !=null) {
                        continuationToken = null;
                        Bundle ownedItems = Common.mService.getPurchases(3, mActivity.getPackageName(), "subs", null);
                        Common.log("connectToStore ownedItems: "+ownedItems.toString());
                        response = ownedItems.getInt("RESPONSE_CODE");
                        if (response == 0) {
                            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            ArrayList<String> ownedSkusData = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            ArrayList<String> ownedSkusSignatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                            continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                            Common.log("connectToStore ownedSkus: "+ownedSkus.toString());
                            Common.log("connectToStore ownedSkusData: "+ownedSkusData.toString());
                            Common.log("connectToStore ownedSkusSignatures: "+ownedSkusSignatures.toString());

                            // With no owned subscriptions, profilePaid is set to 0 locally, so
                            // premium is dropped even when no server verification follows.
                            if(ownedSkus.size() == 0){
                                Common.editor.putInt("profilePaid", 0);
                                Common.editor.apply();
                            }

                            // Each purchase record is parsed for productId and purchaseToken. A
                            // malformed record only skips that record, because the try is inside
                            // the loop.
                            for (int i = 0; i < ownedSkusData.size(); ++i) {
                                try{
                                    JSONObject ownedSkusDataJson = new JSONObject(ownedSkusData.get(i));

                                    final String sku = ownedSkusDataJson.getString("productId");
                                    final String purchaseToken = ownedSkusDataJson.getString("purchaseToken");

                                    // Each verification call is posted to the main looper. sku and
                                    // purchaseToken are final so the Runnable can capture them.
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            final String postURL = getResources().getString(R.string.kBaseUrlWeb)+"purchaseAndroid.php";
                                            RequestParams httpParams = new RequestParams();
                                            httpParams.put("bundle_id", Common.bundleId);
                                            httpParams.put("bundle_version", Common.bundleVersion);
                                            httpParams.put("id", Common.settings.getString("profileUserId", ""));
                                            httpParams.put("password", Common.settings.getString("profilePassword", ""));
                                            httpParams.put("product_id", sku);
                                            httpParams.put("receipt", purchaseToken);
                                            Common.log(postURL+" - POST");
                                            AsyncHttpClient client = new AsyncHttpClient();
                                            client.setTimeout(10);
                                            client.post(postURL, httpParams, new JsonHttpResponseHandler() {
                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
                                                    try {
                                                        // On success, the server's paid value overwrites
                                                        // profilePaid whether or not the purchase has
                                                        // expired, and expiry is only logged. A non-success
                                                        // result leaves profilePaid unchanged.
                                                        if (response.getString("result").equals("success")) {
                                                            Common.editor.putInt("profilePaid", response.getJSONObject("content").getInt("paid"));
                                                            Common.editor.apply();
                                                            if(response.getJSONObject("content").getString("expired").equals("1")) {
                                                                Common.log("connectToStore Verification EXPIRED");
                                                            } else {
                                                                Common.log("connectToStore Verification OK");
                                                            }
                                                        } else {
                                                            Common.log("connectToStore Verification KO");
                                                        }
                                                    } catch (Exception e) {
                                                        Common.log("connectToStore Verification KO");
                                                        Common.log(postURL+" - ERROR: "+e.toString());
                                                    }
                                                }

                                                @Override
                                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                                                    super.onFailure(statusCode, headers, throwable, errorResponse);
                                                    throwable.printStackTrace();
                                                }
                                            });
                                        }
                                    });
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Common.log("BILLING UNAVAILABLE: "+response);
            }
        } catch (Exception e) {
            Common.log("BILLING ERROR");
            e.printStackTrace();
        }

        // The SKU ids come from string resources and are queried whatever the purchase phase
        // produced.
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(getResources().getString(R.string.product1_sku));
        skuList.add(getResources().getString(R.string.product2_sku));
        skuList.add(getResources().getString(R.string.product3_sku));
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        try {
            Bundle skuDetails = Common.mService.getSkuDetails(3,getPackageName(), "subs", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");
                    String price = object.getString("price");
                    String price_currency_code = object.getString("price_currency_code");
                    // price_amount_micros is the price times 1,000,000. Each price is formatted in
                    // the default locale's currency style using the store's currency code.
                    double price_amount_micros_double = Double.parseDouble(object.getString("price_amount_micros"));
                    NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
                    numberFormat.setCurrency(Currency.getInstance(price_currency_code));

                    if (sku.equals(getResources().getString(R.string.product1_sku))) {
                        Common.product1_price = price;
                        // product1's daily price is the whole amount divided by 30, so micros of
                        // 4,990,000 give 4.99 / 30, about 0.17.
                        Common.product1_price_daily = numberFormat.format((price_amount_micros_double/1000000)/30);
                        Common.product1_price_monthly = numberFormat.format((price_amount_micros_double/1000000)/30);
                        Common.storeIsReady = true;
                    } else if (sku.equals(getResources().getString(R.string.product2_sku))) {
                        Common.product2_price = price;
                        // product2 is split over 180 days and 6 months. Micros of 59,990,000 give
                        // 59.99, which becomes about 0.33 per day and 10.00 per month once 9.998
                        // is rounded by the formatter.
                        Common.product2_price_daily = numberFormat.format((price_amount_micros_double/1000000)/180);
                        Common.product2_price_monthly = numberFormat.format((price_amount_micros_double/1000000)/6);
                        Common.storeIsReady = true;
                    } else if (sku.equals(getResources().getString(R.string.product3_sku))) {
                        Common.product3_price = price;
                        // product3 is split over 365 days and 12 months. For example, 119.99
                        // becomes about 0.33 per day and 10.00 per month.
                        Common.product3_price_daily = numberFormat.format((price_amount_micros_double/1000000)/365);
                        Common.product3_price_monthly = numberFormat.format((price_amount_micros_double/1000000)/12);
                        Common.storeIsReady = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Common.log("connectToStore END, Common.storeIsReady: " + Common.storeIsReady);
        // Stops the repeating task from here. The loop's own check would otherwise stop it on the
        // next tick.
        if(Common.storeIsReady){
            Common.future.cancel(true);
        }
    }

    /**
     * Posts to the main looper so network callbacks can call it safely. Every call installs a new
     * click listener on the start button, replacing the old one.
     */
    public void setLoggedInStatus() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(Common.settings.getBoolean("logged_in",false)) {

                }

                startButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The logged_in flag is read at tap time, not when the listener is
                        // installed. Without it, the tap opens LoginActivity.
                        if(Common.settings.getBoolean("logged_in",false)) {

                            // For profiles without profilePaid 1, and only while
                            // interstitial_enabled is nonzero, each tap raises a saved counter.
                            // Until the first ad is shown the threshold is
                            // admob_interstital_first_count, and afterwards it is
                            // admob_interstital_count. With thresholds of 3 and 5, taps 1 and 2
                            // open chat and tap 3 shows the ad instead. After that, every fifth
                            // tap shows an ad. A tap that shows an ad does not open chat.
                            int interstitialCount = Common.settings.getInt("interstitialCount", 0);
                            boolean openChat = true;

                            // Don't show interstitial to Premium
                            if(Common.settings.getInt("profilePaid", 0)!=1 && getResources().getInteger(R.integer.interstitial_enabled)!=0) {
                                interstitialCount++;
                                if(Common.settings.getBoolean("interstitialShown", false)){
                                    if(interstitialCount>=getResources().getInteger(R.integer.admob_interstital_count)){
                                        mInterstitialAd.show();
                                        interstitialCount = 0;
                                        openChat  = false;
                                    }
                                } else {
                                    if(interstitialCount>=getResources().getInteger(R.integer.admob_interstital_first_count)){
                                        Common.editor.putBoolean("interstitialShown", true);
                                        mInterstitialAd.show();
                                        interstitialCount = 0;
                                        openChat  = false;
                                    }
                                }
                                // The counter is saved on every counted tap, so it carries over
                                // between sessions.
                                Common.editor.putInt("interstitialCount", interstitialCount);
                                Common.editor.apply();
                            }

                            if(openChat) {
                                if (typeSelected == 0) {
                                    // START TEXT CHAT
                                    fakeMatch = false;
                                    // For text chat, only a gender filter on a profile without
                                    // profilePaid 1 sets fakeMatch.
                                    if (genderSelected != 0 && Common.settings.getInt("profilePaid", 0) != 1) {
                                        fakeMatch = true;
                                    } else {
                                        fakeMatch = false;
                                    }

                                    // Example: genderSelected 2, profilePaid 0 and random_enabled
                                    // false open PremiumActivity. The same choice with
                                    // random_enabled true opens MatchingTextActivity with
                                    // fakeMatch true.
                                    if(!Common.settings.getBoolean("random_enabled", false) && fakeMatch) {
                                        Intent intent = new Intent(getBaseContext(), PremiumActivity.class);
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(getBaseContext(), MatchingTextActivity.class);
                                        intent.putExtra("typeSelected", typeSelected);
                                        intent.putExtra("genderSelected", genderSelected);
                                        intent.putExtra("fakeMatch", fakeMatch);
                                        startActivity(intent);
                                    }
                                } else {
                                    // START VIDEO CHAT
                                    fakeMatch = false;
                                    // Video also sets fakeMatch for Everyone when
                                    // videochat_premium is 1. Example: profilePaid 0, gender 0 and
                                    // videochat_premium 1 give fakeMatch true, while profilePaid 1
                                    // always gives false.
                                    if ( (getResources().getInteger(R.integer.videochat_premium)==1 || genderSelected!=0) && Common.settings.getInt("profilePaid", 0) != 1) {
                                        fakeMatch = true;
                                    } else {
                                        fakeMatch = false;
                                    }

                                    if(!Common.settings.getBoolean("random_enabled", false) && fakeMatch) {
                                        Intent intent = new Intent(getBaseContext(), PremiumActivity.class);
                                        startActivity(intent);
                                    } else {
                                        // Goes through checkVideo so the camera and microphone
                                        // permissions are settled before MatchingVideoActivity
                                        // opens.
                                        checkVideo();
                                    }
                                }
                            }
                        } else {
                            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                });
            }
        });
    }

    /**
     * True on API 23 and above, the levels where dangerous permissions are granted at runtime.
     */
    protected boolean shouldAskPermissions() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    @TargetApi(23)
    protected void askPermissions() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        int permissionCamera = this.checkSelfPermission(Manifest.permission.CAMERA);
        int permissionRecordAudio = this.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
        int permissionReadExternalStorage = this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionWriteExternalStorage = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (permissionRecordAudio != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        if (permissionReadExternalStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (permissionWriteExternalStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(mActivity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 11110);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 11111) {
            int permissionCamera = this.checkSelfPermission(Manifest.permission.CAMERA);
            int permissionRecordAudio = this.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            int permissionReadExternalStorage = this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int permissionWriteExternalStorage = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCamera == PackageManager.PERMISSION_GRANTED && permissionRecordAudio == PackageManager.PERMISSION_GRANTED && permissionReadExternalStorage == PackageManager.PERMISSION_GRANTED && permissionWriteExternalStorage == PackageManager.PERMISSION_GRANTED) {
                openVideoLiveChat();
            } else {
                Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("You need to enable video camera and microphone permissions to use this feature."), null);
            }
        }
    }

    private void reloadBadgeCount() {
        // Sends the same local broadcast the reloadBadgeCount receiver listens for, which triggers
        // a recount of the badge.
        Intent intent = new Intent("reloadBadgeCount");
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    /**
     * Sums every value in Common.unreadMessagesHashMap, so {5:2, 9:3} shows 5. A total of zero
     * clears the text and sets GONE, so no empty badge takes space. LocalBroadcastManager delivers
     * on the main thread, so the view can be touched directly.
     */
    private BroadcastReceiver reloadBadgeCount = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int currentUnreadMessages = 0;
            for (Map.Entry<Integer, Integer> entry : Common.unreadMessagesHashMap.entrySet()) {
                Integer value = entry.getValue();
                currentUnreadMessages = currentUnreadMessages + value;
            }

            if (currentUnreadMessages > 0) {
                menuBadgeMessages.setText(currentUnreadMessages + "");
                menuBadgeMessages.setVisibility(View.VISIBLE);
            } else {
                menuBadgeMessages.setText("");
                menuBadgeMessages.setVisibility(View.GONE);
            }
        }
    };

    private void checkVideo() {
        // Below API 23, permissions are granted at install time, so video opens directly. On newer
        // levels, any missing permissions are requested with code 11111, and
        // onRequestPermissionsResult finishes the flow. With nothing missing, video opens at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            openVideoLiveChat();
        } else {
            List<String> listPermissionsNeeded = new ArrayList<>();
            int permissionCamera = this.checkSelfPermission(Manifest.permission.CAMERA);
            int permissionRecordAudio = this.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            int permissionReadExternalStorage = this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int permissionWriteExternalStorage = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.CAMERA);
            }
            if (permissionRecordAudio != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
            }
            if (permissionReadExternalStorage != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (permissionWriteExternalStorage != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(mActivity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 11111);
            } else {
                openVideoLiveChat();
            }
        }
    }

    private void openVideoLiveChat() {
        // Passes the current type, the gender choice and the fakeMatch value computed by the last
        // start tap.
        Intent intent = new Intent(getBaseContext(), MatchingVideoActivity.class);
        intent.putExtra("typeSelected", typeSelected);
        intent.putExtra("genderSelected", genderSelected);
        intent.putExtra("fakeMatch", fakeMatch);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and only a second back leaves the screen.
        if(mDrawerLayout.isDrawerOpen(Gravity.START)){
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

}
