/*
 * Runs one text conversation with another user. It parses the chat JSON from the launch intent or
 * saved state, attaches Firebase listeners for messages, the partner's typing flag, the video node
 * and, for live chats, the closed node, and shows messages through ChatTextAdapter. Sent text and
 * pictures are pushed to the messages node and reach the list only through that listener. Listener
 * handles live in static Common fields, so each attach first detaches whatever listener is already
 * stored there. onResume sets up listeners, receivers and the typing flag, and onPause tears them
 * down. Login, premium status and the is_chat flag gate sending, uploads and video.
 */
package com.ixrilor.randomvideochat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bradarex.apprtc.CallActivity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most ways out of the conversation call finish() on this activity: END, back, a confirmed block,
 * a closed live chat, and the login and premium redirects from the text and picture buttons.
 */
public class ChatTextActivity extends AppCompatActivity {

    private Activity mActivity;
    private JSONArray dataSource = new JSONArray();
    /**
     * Rows come from the adapter's itemsArrayList, which the Firebase child listeners append to
     * directly. Change notification is switched off in onCreate, so each append is followed by an
     * explicit notifyDataSetChanged.
     */
    private ChatTextAdapter mAdapter;

    private TextView usernameTextView;
    private ListView messagesListView;
    private ImageButton videoButton;
    private ImageButton reportButton;
    private RelativeLayout stopLayout;
    private Button stopButton;
    private ImageButton sendMessageButton;
    private ImageButton sendImageButton;
    private TextView typingTextView;
    private LinearLayout typingLayout;
    private LinearLayout disconnectedLayout;
    private EditText messageEditText;
    private RelativeLayout incomingvideoLayout;
    private Button incomingvideoButton;

    private ImageView mainBackground;

    /**
     * Parsed chat record. The code reads user.id, user.username, chat.id and chat.is_chat from it.
     * sendMessage and uploadPhoto overwrite chat.is_chat with "1" locally once a paid user writes
     * into a saved chat, and that changes every later premium and closed-chat check on this
     * screen.
     */
    private JSONObject currentChat;

    /**
     * Comes from the isLiveChat extra or the saved state. When true, the END bar is shown,
     * closed/chatId is watched, ending the chat posts setConversationClosed.php, and only messages
     * that arrive after the screen opens are listed.
     */
    private boolean isLiveChat = false;
    /**
     * Set once the conversation has ended from either side. After that, text and picture sending
     * still go through only if chat.is_chat is "1", and listenForVideo attaches nothing.
     */
    private boolean isClosed = false;
    /**
     * True while the incoming-call banner is up. It lets an unpaid user open the call without the
     * premium redirect. removeVideocallPopup animates the banner away only while this is true and
     * otherwise hides it at once.
     */
    private boolean videoChatIncoming = false;

    private InterstitialAd mInterstitialAd;

    /**
     * chatId, currentChatUserId and currentChatUsername stay empty strings if the chat JSON fails
     * to parse in onCreate.
     */
    private String chatId = "";
    private String currentChatUserId = "";
    private String currentChatUsername = "";

    /**
     * Time string of the last message appended to the list. Because it starts empty, mustShowDate
     * returns true for the first message, so that message gets a date header.
     */
    private String previous_time = "";

    /**
     * On a restoreTyping broadcast, registers a server-side onDisconnect that deletes this user's
     * whole typing node if the connection drops. It then republishes this chat's typing flag from
     * the current text box contents.
     */
    private BroadcastReceiver restoreTyping = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Common.firebaseTypingRef.child(Common.settings.getString("profileUserId", "")).onDisconnect().removeValue();
            checkTyping();
        }
    };

    /**
     * Clears only this chat's entry under the user's typing node, so the partner stops seeing the
     * indicator while this screen is paused.
     */
    private BroadcastReceiver removeTyping = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Common.firebaseTypingRef.child(Common.settings.getString("profileUserId", "")).child(chatId).removeValue();
        }
    };

    /**
     * These two receivers hide and show the reconnecting banner. They are registered only between
     * onResume and onPause.
     */
    private BroadcastReceiver chatConnected = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            disconnectedLayout.setVisibility(View.GONE);
        }
    };

    private BroadcastReceiver chatDisconnected = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            disconnectedLayout.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chattext);

        mActivity = this;

        // The Common instance is not kept. The rest of the class uses only Common's static
        // members.
        new Common(this, this);

        // The interstitial is loaded here and shown from onResume once the persisted resume
        // counter reaches its threshold.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        mInterstitialAd.loadAd(Common.adRequestInterstitial);

        // After each close, a new request is built and loaded, so the next show() call has a fresh
        // ad to display.
        mInterstitialAd.setAdListener(new AdListener() {
            public void onAdClosed() {
                Common.adRequestInterstitial = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(Common.adRequestInterstitial);
            }
        });

        String tmpCurrentChat = "";
        // A fresh launch reads the chat JSON and the live flag from the intent extras. A recreated
        // activity reads the values onSaveInstanceState stored. A failed cast is printed and
        // leaves the defaults: an empty string and false.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                tmpCurrentChat = "";
                isLiveChat = false;
            } else {
                tmpCurrentChat = extras.getString("currentChat");
                isLiveChat = extras.getBoolean("isLiveChat");
            }
        } else {
            try {
                tmpCurrentChat = (String) savedInstanceState.getSerializable("currentChat");
            } catch (Exception e) { e.printStackTrace(); }

            try {
                isLiveChat = (Boolean) savedInstanceState.getSerializable("isLiveChat");
            } catch (Exception e) { e.printStackTrace(); }
        }

        // A missing key or bad JSON lands in the catch and leaves chatId and the user fields
        // empty. currentChat stays null if the string itself cannot be parsed.
        try {
            currentChat = new JSONObject(tmpCurrentChat);
            Common.log(currentChat.toString());
            currentChatUsername = currentChat.getJSONObject("user").getString("username");
            chatId = currentChat.getJSONObject("chat").getString("id");
            currentChatUserId = currentChat.getJSONObject("user").getString("id");
        } catch (Exception e) {
            Common.log(e.toString());
        }

        usernameTextView = (TextView) findViewById(R.id.username);
        messagesListView = (ListView) findViewById(R.id.listview_messages);
        videoButton = (ImageButton) findViewById(R.id.button_video);
        reportButton = (ImageButton) findViewById(R.id.button_report);
        stopLayout = (RelativeLayout) findViewById(R.id.layout_stop);
        stopButton = (Button) findViewById(R.id.button_stop);
        sendMessageButton = (ImageButton) findViewById(R.id.button_send_message);
        sendImageButton = (ImageButton) findViewById(R.id.button_send_image);
        typingTextView = (TextView) findViewById(R.id.typing_textview);
        typingLayout = (LinearLayout) findViewById(R.id.typing_layout);
        disconnectedLayout = (LinearLayout) findViewById(R.id.disconnected_layout);
        messageEditText = (EditText) findViewById(R.id.edittext_message);
        incomingvideoLayout = (RelativeLayout) findViewById(R.id.layout_incomingvideo);
        incomingvideoButton = (Button) findViewById(R.id.button_incomingvideo);
        TextView disconnectedTextview = (TextView) findViewById(R.id.disconnected_textview);

        mainBackground = (ImageView) findViewById(R.id.main_background);

        videoChatIncoming = false;

        Picasso.with(this)
                .load(R.drawable.background)
                .fit()
                .centerCrop()
                .into(mainBackground);

        // Several texts set here are replaced further down, where the call banner and the typing
        // label gain the partner's username as a prefix.
        stopButton.setText(Common.getString("END"));
        incomingvideoButton.setText(Common.getString("is calling you.\\nTap to join the videochat now."));
        messageEditText.setHint(Common.getString("Write your message"));
        usernameTextView.setText(currentChatUsername);
        disconnectedTextview.setText(Common.getString("Reconnecting to chat"));
        typingTextView.setText(Common.getString("is typing"));

        // The header video button and the incoming-call banner both go through openVideoChat, so
        // both get the same premium check.
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openVideoChat();
            }
        });

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog reports the tapped index, so the order of this array fixes the
                // action: 0 spam, 1 images, 2 messages, 3 fake profile, 4 block.
                final CharSequence[] items = {Common.getString("Report spam"), Common.getString("Report explicit images"), Common.getString("Report explicit messages"), Common.getString("Report fake profile"), Common.getString("Block user")};

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(Common.getString("Report user profile"));
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            // Indexes 0 to 3 share one handler and are passed unchanged to
                            // sendReportWithType as the report type.
                            case 0: //Spam
                            case 1: //Images
                            case 2: //Messages
                            case 3: //Fake
                                sendReportWithType(item);
                                break;
                            // Blocking asks for a second confirmation. Only the positive button
                            // calls Common.doBlockUser. Its success callback shows a dialog whose
                            // Continue button finishes this activity; Cancel leaves everything as
                            // it was.
                            case 4: //Block

                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        AlertDialog alertDialogBlock;
                                        alertDialogBlock = new AlertDialog.Builder(mActivity).create();
                                        alertDialogBlock.setTitle(Common.getString("Block user"));
                                        alertDialogBlock.setMessage(Common.getString("Do you really want to block this user. This action can't be canceled. If you continue the user won't be able to bother you anymore."));
                                        alertDialogBlock.setIcon(R.drawable.cell_block);
                                        alertDialogBlock.setButton(AlertDialog.BUTTON_NEGATIVE, Common.getString("Cancel"),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) { }
                                                });

                                        alertDialogBlock.setButton(AlertDialog.BUTTON_POSITIVE, Common.getString("Confirm and block"),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {

                                                            Common.doBlockUser(mActivity, currentChatUserId, new Runnable() {
                                                                public void run() {
                                                                    try {
                                                                        AlertDialog alertDialog;
                                                                        alertDialog = new AlertDialog.Builder(mActivity).create();
                                                                        alertDialog.setTitle(Common.getString("Success!"));
                                                                        alertDialog.setMessage(Common.getString("This user has been blocked, he won't be able to bother you anymore."));
                                                                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, Common.getString("Continue"),
                                                                                new DialogInterface.OnClickListener() {
                                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                                        finish();
                                                                                    }
                                                                                });

                                                                        alertDialog.show();

                                                                    } catch (Exception e) {
                                                                        Common.log("ERROR: " + e.toString());
                                                                    }
                                                                }
                                                            });

                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });

                                        alertDialogBlock.show();

                                    }
                                });

                                break;
                            default:
                                break;
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // The END bar. onBackPressed takes the same stopConversation path.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopConversation();
            }
        });

        incomingvideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openVideoChat();
            }
        });

        // Replaces the banner text set earlier, now prefixed with the partner's username and a
        // space.
        incomingvideoButton.setText(currentChatUsername + " " + Common.getString("is calling you.\nTap to join the videochat now."));

        // Input that is blank or only whitespace is dropped, and the text is trimmed before it is
        // sent.
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = messageEditText.getText().toString().trim();
                if (message.length() > 0) {
                    sendMessage(message);
                }
            }
        });

        sendImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picture sending needs a logged-in account. Guests get an offer to sign up, which
                // opens LoginActivity and finishes this screen.
                if(!Common.settings.getBoolean("logged_in", false)) {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog alertDialog;
                            alertDialog = new AlertDialog.Builder(mActivity).create();
                            alertDialog.setTitle(Common.getString("Oops!"));
                            alertDialog.setMessage(Common.getString("You have to be registered and logged in to continue.\nDo you want to register now?"));
                            alertDialog.setIcon(R.mipmap.ic_launcher);
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, Common.getString("Not now"),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) { }
                                    });

                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, Common.getString("Sign up or Login"),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });

                            alertDialog.show();
                        }
                    });
                } else {
                    try {
                        // Pictures are allowed while the conversation is open, or after it closed
                        // if it has become a saved chat with is_chat "1". Otherwise the tap does
                        // nothing.
                        if (!isClosed || currentChat.getJSONObject("chat").getString("is_chat").equals("1")) {

                            // Redirects to PremiumActivity when either side holds: a saved chat
                            // not yet marked is_chat "1" with an unpaid user, or an unpaid user
                            // with the needs_premium_to_write resource set to "1". Example: an
                            // unpaid user in a live chat with the resource at "0" fails both
                            // sides, so the menu opens.
                            if ((!isLiveChat && !currentChat.getJSONObject("chat").getString("is_chat").equals("1") && Common.settings.getInt("profilePaid", 0) != 1) || Common.settings.getInt("profilePaid", 0) != 1 && getResources().getString(R.string.needs_premium_to_write).equals("1")) {
                                Intent intent = new Intent(getBaseContext(), PremiumActivity.class);
                                startActivity(intent);
                                finish();
                            } else {

                                // Menu item ids 1 and 2 are matched in the click listener below,
                                // for the camera and the album.
                                PopupMenu popupMenu = new PopupMenu(Common.context, sendImageButton);

                                popupMenu.getMenu().add(0, 1, 0, Common.getString("Take picture from Camera"));
                                popupMenu.getMenu().add(0, 2, 0, Common.getString("Select photo from Album"));
                                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    public boolean onMenuItemClick(MenuItem item) {
                                        switch (item.getItemId()) {
                                            case 1:
                                                // The camera writes the full-size photo to
                                                // Common.tmpFilePath, and onActivityResult reads it
                                                // back from there under PICK_IMAGE_FROM_CAMERA.
                                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                Uri photoPath = Uri.fromFile(new File(Common.tmpFilePath));
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoPath);
                                                startActivityForResult(intent, Common.PICK_IMAGE_FROM_CAMERA);
                                                break;
                                            case 2:
                                                // The album chooser's result is handled in
                                                // onActivityResult under PICK_IMAGE_FROM_ALBUM. If
                                                // starting the chooser throws, the tap is silently
                                                // ignored.
                                                try {
                                                    Intent intentAlbum = new Intent();
                                                    intentAlbum.setType("image/*");
                                                    intentAlbum.setAction(Intent.ACTION_GET_CONTENT);
                                                    startActivityForResult(Intent.createChooser(intentAlbum, Common.getString("Upload avatar")), Common.PICK_IMAGE_FROM_ALBUM);
                                                } catch (Exception e) {

                                                }
                                                break;
                                        }
                                        return true;
                                    }
                                });
                                popupMenu.show();

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The send icon and the typing flag in Firebase follow the box on every keystroke.
                if (charSequence.toString().length() > 0) {
                    showSendMessage(true);
                } else {
                    showSendMessage(false);
                }
                checkTyping();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Enter on a hardware keyboard arrives as IME_NULL and the soft keyboard's Done as
        // IME_ACTION_DONE; both send the trimmed text. The handler returns true for every editor
        // action, so each one counts as handled.
        messageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL ) {
                    String message = messageEditText.getText().toString().trim();
                    if (message.length() > 0) {
                        sendMessage(message);
                    }
                }
                return true;
            }
        });

        // Notify-on-change is off, so the listeners' direct appends to itemsArrayList appear only
        // after their own notifyDataSetChanged call.
        mAdapter = new ChatTextAdapter(mActivity, new ArrayList<ChatTextItem>());
        mAdapter.setNotifyOnChange(false);
        mAdapter.itemsArrayList.clear();

        messagesListView.setAdapter(mAdapter);

        // Lifting a finger on the message list hides the soft keyboard when a view has focus.
        // Returning false leaves scrolling and clicks to the list itself.
        messagesListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    View focusView = mActivity.getCurrentFocus();
                    if (focusView != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
                return false;
            }
        });

        // The END bar exists only for live chats. Saved chats are left with the back button, which
        // finishes without contacting the server.
        if(isLiveChat) {
            stopLayout.setVisibility(View.VISIBLE);
        } else {
            stopLayout.setVisibility(View.GONE);
        }

        // The typing banner starts hidden. listenForTyping shows it while the partner's typing
        // node holds this chat's id.
        typingTextView.setText(currentChatUsername + " " + Common.getString("is typing"));
        typingLayout.setVisibility(View.GONE);
        disconnectedLayout.setVisibility(View.GONE);

        // Each reference is built in its own try, so one failure does not stop the others. The
        // paths are chats/chatId/messages, closed/chatId, video/chatId, and badges keyed first by
        // this user's id and then by the partner's.
        try { Common.firebaseChatMessagesRef = FirebaseDatabase.getInstance().getReference().child("chats").child(chatId).child("messages"); } catch (Exception e) {}
        try { Common.firebaseChatClosedRef = FirebaseDatabase.getInstance().getReference().child("closed").child(chatId); } catch (Exception e) {}
        try { Common.firebaseChatVideoRef = FirebaseDatabase.getInstance().getReference().child("video").child(chatId); } catch (Exception e) {}
        try { Common.firebaseBadgesRef = FirebaseDatabase.getInstance().getReference().child("badges").child(Common.settings.getString("profileUserId", "")); } catch (Exception e) {}
        try { Common.firebaseBadgesUserRef = FirebaseDatabase.getInstance().getReference().child("badges").child(currentChatUserId); } catch (Exception e) {}

        // listenForTyping runs again in onResume. Because it detaches its previous listener first,
        // the double call leaves only one listener attached.
        listenForNewMessages();
        listenForTyping();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by onCreate when the screen is recreated
        outState.putSerializable("currentChat", String.valueOf(currentChat));
        outState.putSerializable("isLiveChat", isLiveChat);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Interstitial pacing. For logged-in, unpaid users with interstitials enabled, each resume
        // adds one to a counter kept in preferences. The threshold is
        // admob_interstital_first_count until the first ad has been shown, and
        // admob_interstital_count after that. With a threshold of 3, the first two resumes store 1
        // and 2, and the third shows the ad and stores 0.
        if (Common.settings.getBoolean("logged_in", false)) {
            int interstitialCount = Common.settings.getInt("interstitialCount", 0);
            if (Common.settings.getInt("profilePaid", 0) != 1 && getResources().getInteger(R.integer.interstitial_enabled) != 0) {
                interstitialCount++;
                if (Common.settings.getBoolean("interstitialShown", false)) {
                    if (interstitialCount >= getResources().getInteger(R.integer.admob_interstital_count)) {
                        mInterstitialAd.show();
                        interstitialCount = 0;
                    }
                } else {
                    if (interstitialCount >= getResources().getInteger(R.integer.admob_interstital_first_count)) {
                        // The flag goes through the same editor and is saved by the apply call
                        // after the branch.
                        Common.editor.putBoolean("interstitialShown", true);
                        mInterstitialAd.show();
                        interstitialCount = 0;
                    }
                }
                Common.editor.putInt("interstitialCount", interstitialCount);
                Common.editor.apply();
            }
        }

        // Live chats delete closed/chatId and then watch it. listenForClosedChat ends the screen
        // when a non-null value appears there.
        if(isLiveChat) {
            Common.firebaseChatClosedRef.removeValue();
            listenForClosedChat();
        }

        // Video and typing listeners are reattached on every resume because onPause detaches them.
        listenForVideo();
        listenForTyping();

        // The receivers are registered in onResume and unregistered in onPause, so broadcasts sent
        // while paused are not delivered here. restoreTyping() below runs after its receiver is
        // registered in this same call.
        LocalBroadcastManager.getInstance(Common.context).registerReceiver(chatConnected, new IntentFilter("chatConnected"));
        LocalBroadcastManager.getInstance(Common.context).registerReceiver(chatDisconnected, new IntentFilter("chatDisconnected"));
        LocalBroadcastManager.getInstance(Common.context).registerReceiver(removeTyping, new IntentFilter("removeTyping"));
        LocalBroadcastManager.getInstance(Common.context).registerReceiver(restoreTyping, new IntentFilter("restoreTyping"));
        restoreTyping();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // removeTyping is delivered at once, while its receiver is still registered, before the
        // unregister calls below.
        removeTyping();
        // Hides the incoming-call banner before the screen leaves the foreground.
        // removeVideocallPopup does not change videoChatIncoming.
        removeVideocallPopup();

        LocalBroadcastManager.getInstance(Common.context).unregisterReceiver(chatConnected);
        LocalBroadcastManager.getInstance(Common.context).unregisterReceiver(chatDisconnected);
        LocalBroadcastManager.getInstance(Common.context).unregisterReceiver(removeTyping);
        LocalBroadcastManager.getInstance(Common.context).unregisterReceiver(restoreTyping);

        // These are the three listeners reattached in onResume. Each removal has its own try, so a
        // missing reference does not skip the rest.
        try { Common.firebaseTypingValueEventListenerRef.removeEventListener(Common.firebaseTypingValueEventListener); } catch (Exception e) { e.printStackTrace(); }
        try { Common.firebaseChatClosedRef.removeEventListener(Common.firebaseChatClosedValueEventListener); } catch (Exception e) { e.printStackTrace(); }
        try { Common.firebaseChatVideoRef.removeEventListener(Common.firebaseChatVideoValueEventListener); } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onBackPressed() {
        // Back ends the conversation the same way as END, so a live chat is also closed on the
        // server.
        stopConversation();
    }

    /**
     * removeVideocallPopup leaves videoChatIncoming untouched, so the check below still lets an
     * unpaid user answer an incoming call. Starting a call otherwise needs profilePaid to be 1.
     */
    private void openVideoChat() {
        removeVideocallPopup();
        if(Common.settings.getInt("profilePaid", 0) != 1 && !videoChatIncoming) {
            Intent intent = new Intent(getBaseContext(), PremiumActivity.class);
            startActivity(intent);
        } else {
            checkVideo();
        }
    }

    private void checkVideo() {
        //Check for permissions
        if (shouldAskPermissions()) {
            askPermissions();
        } else {
            openVideoLiveChat();
        }
    }

    /**
     * Runtime permissions exist from API 23 onward. SDK_INT above LOLLIPOP_MR1, which is 22, means
     * 23 or later.
     */
    protected boolean shouldAskPermissions() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    @TargetApi(23)
    protected void askPermissions() {
        // Only permissions not yet granted are requested, and the outcome arrives in
        // onRequestPermissionsResult. If all four are already held, the call opens directly.
        List<String> listPermissionsNeeded = new ArrayList<>();

        int permissionCamera = this.checkSelfPermission(android.Manifest.permission.CAMERA);
        int permissionRecordAudio = this.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO);
        int permissionReadExternalStorage = this.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionWriteExternalStorage = this.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(permissionCamera != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.CAMERA);

        }
        if(permissionRecordAudio != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.RECORD_AUDIO);
        }
        if(permissionReadExternalStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if(permissionWriteExternalStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(mActivity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 11110);
        } else {
            openVideoLiveChat();
        }
    }

    /**
     * Starts CallActivity with the chat id as the room id, so both sides of this chat use the same
     * room. It also passes the live flag, the chat JSON and the partner's id and name, VP8 and
     * OPUS as codecs, and the remaining flags exactly as listed.
     */
    private void openVideoLiveChat() {
        String url = "https://apprtc.appspot.com";
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(mActivity, CallActivity.class);
        intent.setData(uri);
        intent.putExtra("org.bradarex.apprtc.ISLIVECHAT", isLiveChat);
        intent.putExtra("org.bradarex.apprtc.CURRENTCHAT", currentChat.toString());
        intent.putExtra("org.bradarex.apprtc.USERID", currentChatUserId);
        intent.putExtra("org.bradarex.apprtc.USERNAME", currentChatUsername);
        intent.putExtra("org.bradarex.apprtc.ROOMID", chatId);
        intent.putExtra("org.bradarex.apprtc.LOOPBACK", false);
        intent.putExtra("org.bradarex.apprtc.VIDEO_CALL", true);
        intent.putExtra("org.bradarex.apprtc.SCREENCAPTURE", false);
        intent.putExtra("org.bradarex.apprtc.CAMERA2", true);
        intent.putExtra("org.bradarex.apprtc.VIDEO_WIDTH", 0);
        intent.putExtra("org.bradarex.apprtc.VIDEO_HEIGHT", 0);
        intent.putExtra("org.bradarex.apprtc.VIDEO_FPS", 0);
        // This key alone is spelled "org.appsopt.apprtc"; the rest use "org.bradarex.apprtc".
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The decision reads the current state of all four permissions instead of grantResults.
        // The call opens only when every one is held, whichever ones were asked for; any missing
        // permission shows the alert instead.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        int permissionCamera = this.checkSelfPermission(android.Manifest.permission.CAMERA);
        int permissionRecordAudio = this.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO);
        int permissionReadExternalStorage = this.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionWriteExternalStorage = this.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(permissionCamera == PackageManager.PERMISSION_GRANTED && permissionRecordAudio == PackageManager.PERMISSION_GRANTED && permissionReadExternalStorage == PackageManager.PERMISSION_GRANTED && permissionWriteExternalStorage == PackageManager.PERMISSION_GRANTED) {
            openVideoLiveChat();
        } else {
            Common.showAlertOkOnly(mActivity,Common.getString("Oops!"), Common.getString("You need to enable video camera and microphone permissions to use this feature."), null);
        }
    }

    /**
     * Fills the list from chats/chatId/messages, keeping the last chat_messages_limit keys in key
     * order. A child listener reports every child already present when it is attached. For that
     * reason, a live chat first reads the whole node once to record the existing keys, and its
     * child listener then skips them.
     */
    private void listenForNewMessages() {

        if(isLiveChat) {
            ValueEventListener tmpValueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Keys present when the screen opens. onChildAdded below ignores these, so a
                    // live chat lists only messages that arrive afterwards.
                    final ArrayList<String> oldMessagesLoadedArrayList = new ArrayList<String>();

                    if(dataSnapshot != null && dataSnapshot.getValue() != null) {
                        Common.log(dataSnapshot.getValue().toString());

                        // we just need the ID in here
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            String id = snapshot.getKey();

                            oldMessagesLoadedArrayList.add(id);
                        }
                    }

                    // Detaches any listener already stored in Common before replacing it, so an
                    // earlier listener stops appending into a list.
                    if (Common.firebaseChatMessagesQueryChildEventListener != null) {
                        try {
                            Common.firebaseChatMessagesQuery.removeEventListener(Common.firebaseChatMessagesQueryChildEventListener);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Common.firebaseChatMessagesQueryChildEventListener = new ChildEventListener() {
                        @Override
                        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                            if (dataSnapshot != null && dataSnapshot.getValue() != null) {

                                ChatTextItem chatTextItem;
                                // A record whose fields do not map onto ChatTextItem is read as
                                // ChatTextItemString and copied across field by field, with type
                                // parsed from its string form.
                                try {
                                    chatTextItem = dataSnapshot.getValue(ChatTextItem.class);
                                } catch(Exception e) {
                                    ChatTextItemString tmpChatTextItem = dataSnapshot.getValue(ChatTextItemString.class);

                                    if(tmpChatTextItem.type.isEmpty()) {
                                        tmpChatTextItem.type = "0";
                                    }
                                    if(tmpChatTextItem.type == null) {
                                        tmpChatTextItem.type = "0";
                                    }

                                    chatTextItem = new ChatTextItem();
                                    chatTextItem.id = tmpChatTextItem.id;
                                    chatTextItem.user_id = tmpChatTextItem.user_id;
                                    chatTextItem.recipient_id = tmpChatTextItem.recipient_id;
                                    chatTextItem.time = tmpChatTextItem.time;
                                    chatTextItem.from = tmpChatTextItem.from;
                                    chatTextItem.type = Integer.parseInt(tmpChatTextItem.type);
                                    chatTextItem.message = tmpChatTextItem.message;
                                    chatTextItem.picture = tmpChatTextItem.picture;
                                    chatTextItem.aws = tmpChatTextItem.aws;
                                }

                                // Decides the date header before the skip check. previous_time
                                // advances only for messages that are actually shown, so skipped
                                // old messages do not affect the gap measured for the first new
                                // one.
                                chatTextItem.must_show_date = mustShowDate(previous_time, chatTextItem.time);

                                // Appending also clears this user's unread badge for the chat,
                                // since the message is now on screen.
                                if (!oldMessagesLoadedArrayList.contains(dataSnapshot.getKey())) {

                                    mAdapter.itemsArrayList.add(chatTextItem);
                                    previous_time = chatTextItem.time;

                                    removeBadge();

                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        }

                        @Override
                        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                        }

                        @Override
                        public void onChildRemoved(DataSnapshot dataSnapshot) {
                        }

                        @Override
                        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    };

                    // Push keys sort in creation order, so orderByKey with limitToLast keeps the
                    // newest chat_messages_limit messages. Messages sent from this screen use
                    // push() and fall into the same order.
                    Common.firebaseChatMessagesQuery = Common.firebaseChatMessagesRef.orderByKey().limitToLast(getResources().getInteger(R.integer.chat_messages_limit));
                    Common.firebaseChatMessagesQuery.addChildEventListener(Common.firebaseChatMessagesQueryChildEventListener);

                    try { Common.firebaseChatMessagesRef.removeEventListener(this); } catch (Exception e) { e.printStackTrace(); }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // If the one-shot read is refused, the same query is attached without a skip
                    // list, so every message in the window is shown, old ones included.
                    if (Common.firebaseChatMessagesQueryChildEventListener != null) {
                        try {
                            Common.firebaseChatMessagesQuery.removeEventListener(Common.firebaseChatMessagesQueryChildEventListener);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Common.firebaseChatMessagesQueryChildEventListener = new ChildEventListener() {
                        @Override
                        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                            if (dataSnapshot != null && dataSnapshot.getValue() != null) {

                                ChatTextItem chatTextItem;
                                try {
                                    chatTextItem = dataSnapshot.getValue(ChatTextItem.class);
                                } catch(Exception e) {
                                    ChatTextItemString tmpChatTextItem = dataSnapshot.getValue(ChatTextItemString.class);

                                    if(tmpChatTextItem.type.isEmpty()) {
                                        tmpChatTextItem.type = "0";
                                    }
                                    if(tmpChatTextItem.type == null) {
                                        tmpChatTextItem.type = "0";
                                    }

                                    chatTextItem = new ChatTextItem();
                                    chatTextItem.id = tmpChatTextItem.id;
                                    chatTextItem.user_id = tmpChatTextItem.user_id;
                                    chatTextItem.recipient_id = tmpChatTextItem.recipient_id;
                                    chatTextItem.time = tmpChatTextItem.time;
                                    chatTextItem.from = tmpChatTextItem.from;
                                    chatTextItem.type = Integer.parseInt(tmpChatTextItem.type);
                                    chatTextItem.message = tmpChatTextItem.message;
                                    chatTextItem.picture = tmpChatTextItem.picture;
                                    chatTextItem.aws = tmpChatTextItem.aws;
                                }

                                chatTextItem.must_show_date = mustShowDate(previous_time, chatTextItem.time);

                                // No skip check on this path: every child in the window is
                                // appended, and previous_time follows each one.
                                mAdapter.itemsArrayList.add(chatTextItem);
                                previous_time = chatTextItem.time;

                                removeBadge();

                                mAdapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                        }

                        @Override
                        public void onChildRemoved(DataSnapshot dataSnapshot) {
                        }

                        @Override
                        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    };

                    Common.firebaseChatMessagesQuery = Common.firebaseChatMessagesRef.orderByKey().limitToLast(getResources().getInteger(R.integer.chat_messages_limit));
                    Common.firebaseChatMessagesQuery.addChildEventListener(Common.firebaseChatMessagesQueryChildEventListener);

                    try { Common.firebaseChatMessagesRef.removeEventListener(this); } catch (Exception e) { e.printStackTrace(); }
                }
            };

            // The live path starts here. The child listener is attached only from inside this
            // one-shot callback, once the key list is complete.
            Common.firebaseChatMessagesRef.addListenerForSingleValueEvent(tmpValueEventListener);
        } else {
            // Saved chats have no skip list: the latest chat_messages_limit messages, old and new,
            // all go into the list. An earlier screen's listener is detached first, as above.
            if (Common.firebaseChatMessagesQueryChildEventListener != null) {
                try {
                    Common.firebaseChatMessagesQuery.removeEventListener(Common.firebaseChatMessagesQueryChildEventListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Common.firebaseChatMessagesQueryChildEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {

                        ChatTextItem chatTextItem;
                        try {
                            chatTextItem = dataSnapshot.getValue(ChatTextItem.class);
                        } catch(Exception e) {
                            ChatTextItemString tmpChatTextItem = dataSnapshot.getValue(ChatTextItemString.class);

                            if(tmpChatTextItem.type.isEmpty()) {
                                tmpChatTextItem.type = "0";
                            }
                            if(tmpChatTextItem.type == null) {
                                tmpChatTextItem.type = "0";
                            }

                            chatTextItem = new ChatTextItem();
                            chatTextItem.id = tmpChatTextItem.id;
                            chatTextItem.user_id = tmpChatTextItem.user_id;
                            chatTextItem.recipient_id = tmpChatTextItem.recipient_id;
                            chatTextItem.time = tmpChatTextItem.time;
                            chatTextItem.from = tmpChatTextItem.from;
                            chatTextItem.type = Integer.parseInt(tmpChatTextItem.type);
                            chatTextItem.message = tmpChatTextItem.message;
                            chatTextItem.picture = tmpChatTextItem.picture;
                            chatTextItem.aws = tmpChatTextItem.aws;
                        }

                        chatTextItem.must_show_date = mustShowDate(previous_time, chatTextItem.time);

                        // Every message in the window is appended here, so a saved chat shows its
                        // recent history as well as new messages.
                        mAdapter.itemsArrayList.add(chatTextItem);
                        previous_time = chatTextItem.time;

                        removeBadge();

                        mAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };

            try {
                Common.firebaseChatMessagesQuery = Common.firebaseChatMessagesRef.orderByKey().limitToLast(getResources().getInteger(R.integer.chat_messages_limit));
                Common.firebaseChatMessagesQuery.addChildEventListener(Common.firebaseChatMessagesQueryChildEventListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Watches typing/partnerId, the same layout of path that checkTyping writes for this user. The
     * banner is shown while that node has a child named after this chat id. A typing flag for a
     * different chat with the same user is a different key and leaves the banner hidden.
     */
    private void listenForTyping() {
        if (Common.firebaseTypingValueEventListener != null) {
            try {
                Common.firebaseTypingValueEventListenerRef.removeEventListener(Common.firebaseTypingValueEventListener);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        Common.firebaseTypingValueEventListenerRef = Common.firebaseTypingRef.child(currentChatUserId);
        Common.firebaseTypingValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(chatId)) {
                    typingLayout.setVisibility(View.VISIBLE);
                } else {
                    typingLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        Common.firebaseTypingValueEventListenerRef.addValueEventListener(Common.firebaseTypingValueEventListener);
    }

    /**
     * Used for live chats only. The first non-null value at closed/chatId ends the screen.
     * isClosed blocks repeat callbacks, the listener removes itself, and ClosedTextActivity opens
     * with closedByYou false before this activity finishes.
     */
    private void listenForClosedChat() {
        if (Common.firebaseChatClosedValueEventListener != null) {
            try {
                Common.firebaseChatClosedRef.removeEventListener(Common.firebaseChatClosedValueEventListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Common.firebaseChatClosedValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null && isLiveChat && !isClosed) {
                    isClosed = true;

                    Common.firebaseChatClosedRef.removeEventListener(this);

                    Intent intent = new Intent(getBaseContext(), ClosedTextActivity.class);
                    intent.putExtra("currentChat", currentChat.toString());
                    intent.putExtra("closedByYou", false);
                    startActivity(intent);

                    finish();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        Common.firebaseChatClosedRef.addValueEventListener(Common.firebaseChatClosedValueEventListener);
    }

    private void listenForVideo() {
        // Attached only while the conversation is open. Each change at video/chatId is read as a
        // message-shaped record, and its user_id decides whether the call banner shows.
        if (!isClosed) {
            if (Common.firebaseChatVideoValueEventListener != null) {
                try {
                    Common.firebaseChatVideoRef.removeEventListener(Common.firebaseChatVideoValueEventListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Common.firebaseChatVideoValueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null) {
                        if (dataSnapshot.getValue() != null) {

                            ChatTextItem chatTextItem;
                            try {
                                // Uses the same typed-then-string parse fallback as the message
                                // listeners.
                                chatTextItem = dataSnapshot.getValue(ChatTextItem.class);
                            } catch(Exception e) {
                                ChatTextItemString tmpChatTextItem = dataSnapshot.getValue(ChatTextItemString.class);

                                if(tmpChatTextItem.type.isEmpty()) {
                                    tmpChatTextItem.type = "0";
                                }
                                if(tmpChatTextItem.type == null) {
                                    tmpChatTextItem.type = "0";
                                }

                                chatTextItem = new ChatTextItem();
                                chatTextItem.id = tmpChatTextItem.id;
                                chatTextItem.user_id = tmpChatTextItem.user_id;
                                chatTextItem.recipient_id = tmpChatTextItem.recipient_id;
                                chatTextItem.time = tmpChatTextItem.time;
                                chatTextItem.from = tmpChatTextItem.from;
                                chatTextItem.type = Integer.parseInt(tmpChatTextItem.type);
                                chatTextItem.message = tmpChatTextItem.message;
                                chatTextItem.picture = tmpChatTextItem.picture;
                                chatTextItem.aws = tmpChatTextItem.aws;
                            }

                            chatTextItem.must_show_date = mustShowDate(previous_time, chatTextItem.time);

                            // The banner is raised when the record's user_id equals this device's
                            // profileUserId, and only on the first matching callback, because
                            // videoChatIncoming stays true until a non-matching record arrives.
                            // Example: two matching updates in a row raise it once.
                            if(chatTextItem.user_id != null) {
                                if (chatTextItem.user_id.equals(Common.settings.getString("profileUserId", ""))) {
                                    if (!videoChatIncoming) {
                                        videoChatIncoming = true;
                                        createVideocallPopup();
                                    }
                                } else {
                                    // videoChatIncoming is cleared before removeVideocallPopup
                                    // runs, so on these paths the banner is hidden at once rather
                                    // than animated.
                                    videoChatIncoming = false;
                                    removeVideocallPopup();
                                }
                            } else {
                                videoChatIncoming = false;
                                removeVideocallPopup();
                            }
                        } else {
                            // An empty video node or a null snapshot means no call is pending, so
                            // the flag is cleared and the banner hidden.
                            videoChatIncoming = false;
                            removeVideocallPopup();
                        }
                    } else {
                        videoChatIncoming = false;
                        removeVideocallPopup();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };

            Common.firebaseChatVideoRef.addValueEventListener(Common.firebaseChatVideoValueEventListener);
        }
    }

    private void restoreTyping() {
        // Asynchronous local broadcast, handled by the restoreTyping receiver that onResume
        // registers just before calling this.
        Intent intent = new Intent("restoreTyping");
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    private void removeTyping() {
        Intent intent = new Intent("removeTyping");
        LocalBroadcastManager.getInstance(Common.context).sendBroadcastSync(intent);
    }

    private void chatConnected() {
        // These two senders raise the broadcasts that toggle the reconnecting banner through the
        // matching receivers.
        Intent intent = new Intent("chatConnected");
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    private void chatDisconnected() {
        Intent intent = new Intent("chatDisconnected");
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    /**
     * Makes the banner visible and slides it down into place over one second, starting one hundred
     * of its own heights above.
     */
    private void createVideocallPopup() {
        incomingvideoLayout.setVisibility(View.VISIBLE);
        AnimationSet incomingvideoAnimationSet = new AnimationSet(true);
        Animation incomingvideoAnim1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF , 0 , Animation.RELATIVE_TO_SELF , 0 , Animation.RELATIVE_TO_SELF , -100 , Animation.RELATIVE_TO_SELF , 0);
        incomingvideoAnimationSet.addAnimation(incomingvideoAnim1);
        incomingvideoAnimationSet.setDuration(1000);
        incomingvideoAnimationSet.setStartOffset(0);
        incomingvideoLayout.startAnimation(incomingvideoAnimationSet);
    }

    /**
     * With the flag set, slides the banner up by one hundred of its own heights over one second
     * and hides it when the animation ends. Without the flag, the banner is hidden immediately.
     */
    private void removeVideocallPopup() {
        if(videoChatIncoming) {
            AnimationSet incomingvideoAnimationSet = new AnimationSet(true);
            Animation incomingvideoAnim1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -100);
            incomingvideoAnimationSet.addAnimation(incomingvideoAnim1);
            incomingvideoAnimationSet.setDuration(1000);
            incomingvideoAnimationSet.setStartOffset(0);
            incomingvideoAnimationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    incomingvideoLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            incomingvideoLayout.startAnimation(incomingvideoAnimationSet);
        } else {
            incomingvideoLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Deletes badges/myId/chatId, the same path addBadge increments when the roles are reversed.
     * Every message appended to the list calls this.
     */
    private void removeBadge() {
        Common.firebaseBadgesRef.child(chatId).removeValue();
    }

    /**
     * Sets typing/myId/chatId to true while the box has text and deletes it when the box is empty.
     * The partner's listenForTyping reads this node.
     */
    private void checkTyping() {
        if (messageEditText.getText().toString().length() > 0) {
            Common.firebaseTypingRef.child(Common.settings.getString("profileUserId", "")).child(chatId).setValue(true);
        } else {
            Common.firebaseTypingRef.child(Common.settings.getString("profileUserId", "")).child(chatId).removeValue();
        }
    }

    /**
     * Swaps only the icon. The button stays clickable, and its click handler drops blank text
     * itself.
     */
    private void showSendMessage(Boolean show) {
        if (show) {
            sendMessageButton.setImageDrawable(getResources().getDrawable(R.drawable.chat_send_message));
        } else {
            sendMessageButton.setImageDrawable(getResources().getDrawable(R.drawable.chat_send_message_disabled));
        }
    }

    /**
     * Increments the partner's unread counter at badges/partnerId/chatId inside a transaction, so
     * concurrent senders do not overwrite each other. The count is stored as a string: an empty
     * node becomes "1", and "3" becomes "4". A value that does not parse as an int is caught, and
     * the data is committed unchanged.
     */
    private void addBadge() {
        Common.firebaseBadgesUserRef.child(chatId).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(final MutableData mutableData) {
                try {
                    int value = 1;

                    Object tmpObject = mutableData.getValue();
                    if(tmpObject == null) {
                        mutableData.setValue("" + value);
                        return Transaction.success(mutableData);
                    }

                    value += Integer.parseInt(String.valueOf(mutableData.getValue()));

                    mutableData.setValue("" + value);
                } catch (Exception e) { }

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
            }
        });
    }

    /**
     * For live chats, the conversation is marked closed locally, the server is told through
     * setConversationClosed.php, and ClosedTextActivity opens with closedByYou true without
     * waiting for the reply. Saved chats just finish.
     */
    private void stopConversation() {
        if (isLiveChat) {
            // Set before the request, so if the closed-node listener fires afterwards it does not
            // open a second ClosedTextActivity.
            isClosed = true;
            String postURL = getResources().getString(R.string.kBaseUrlWeb) + "setConversationClosed.php";
            RequestParams httpParams = new RequestParams();
            httpParams.put("bundle_id", Common.bundleId);
            httpParams.put("bundle_version", Common.bundleVersion);
            // Credentials come from the profileUserId and profilePassword preferences.
            // startChat.php gets the same fields plus friend_id.
            httpParams.put("id", Common.settings.getString("profileUserId", ""));
            httpParams.put("password", Common.settings.getString("profilePassword", ""));
            httpParams.put("chat_id", chatId);
            Common.log(postURL);
            AsyncHttpClient client = new AsyncHttpClient();
            // AsyncHttpClient.setTimeout takes milliseconds and turns any value under 1000 into its
            // 10-second default.
            client.setTimeout(10);
            // The reply is only logged, and a failure does not stop the screen from closing.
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

            Intent intent = new Intent(getBaseContext(), ClosedTextActivity.class);
            intent.putExtra("currentChat", currentChat.toString());
            intent.putExtra("closedByYou", true);
            startActivity(intent);
        }
        finish();
    }

    private void sendMessage(String message) {
        // Guests get the signup prompt instead of sending. Accepting it opens LoginActivity and
        // finishes this screen.
        if(!Common.settings.getBoolean("logged_in", false)) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog alertDialog;
                    alertDialog = new AlertDialog.Builder(mActivity).create();
                    alertDialog.setTitle(Common.getString("Oops!"));
                    alertDialog.setMessage(Common.getString("You have to be registered and logged in to continue.\nDo you want to register now?"));
                    alertDialog.setIcon(R.mipmap.ic_launcher);
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, Common.getString("Not now"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) { }
                            });

                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, Common.getString("Sign up or Login"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });

                    alertDialog.show();
                }
            });
        } else {
            try {
                // A paid user writing into a saved chat that is not yet a chat: is_chat is set to
                // "1" locally before startChat.php is posted, so the checks below see it at once
                // and later sends skip this block. The server reply is only logged.
                if(!isLiveChat && !currentChat.getJSONObject("chat").getString("is_chat").equals("1") && Common.settings.getInt("profilePaid", 0) == 1) {
                    JSONObject chatDictTmp = currentChat.getJSONObject("chat");
                    chatDictTmp.put("is_chat", "1");
                    currentChat.put("chat", chatDictTmp);
                    String postURL = getResources().getString(R.string.kBaseUrlWeb) + "startChat.php";
                    RequestParams httpParams = new RequestParams();
                    httpParams.put("bundle_id", Common.bundleId);
                    httpParams.put("bundle_version", Common.bundleVersion);
                    httpParams.put("id", Common.settings.getString("profileUserId", ""));
                    httpParams.put("password", Common.settings.getString("profilePassword", ""));
                    httpParams.put("chat_id", chatId);
                    httpParams.put("friend_id", currentChat.getJSONObject("user").getString("id"));
                    Common.log(postURL);
                    AsyncHttpClient client = new AsyncHttpClient();
                    client.setTimeout(10);
                    client.post(postURL, httpParams, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                if (response.getString("result").equals("success")) {
                                    Common.log("Conversation became a chat");
                                } else if (response.getString("result").equals("notpaid")) {
                                    Common.log("Not paid");
                                } else {
                                    Common.log("Conversation NOT became a chat");
                                    Common.log(postURL + " - ERROR: " + response.toString());
                                }
                            } catch (Exception e) {
                                Common.log("Conversation NOT became a chat");
                                Common.log(postURL + " - ERROR: " + e.toString());
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            throwable.printStackTrace();
                        }
                    });
                }

                // Same open-or-saved rule and premium test as the picture button. Example: a
                // closed live chat with is_chat "0" fails the first test, so nothing is sent and
                // the text stays in the box.
                if (!isClosed || currentChat.getJSONObject("chat").getString("is_chat").equals("1")) {

                    if ((!isLiveChat && !currentChat.getJSONObject("chat").getString("is_chat").equals("1") && Common.settings.getInt("profilePaid", 0) != 1) || Common.settings.getInt("profilePaid", 0) != 1 && getResources().getString(R.string.needs_premium_to_write).equals("1")) {
                        Intent intent = new Intent(getBaseContext(), PremiumActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // Clearing the box fires the TextWatcher, which greys the icon and deletes
                        // the typing flag before the message is pushed.
                        messageEditText.setText("");
                        showSendMessage(false);
                        addBadge();

                        // Timestamps are in GMT, using the yyyy-MM-dd HH:mm:ss format that
                        // mustShowDate parses.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        formatter.setTimeZone(TimeZone.getTimeZone("gmt"));
                        Date d1 = new Date();
                        String timeString = formatter.format(d1);

                        ChatTextItem item = new ChatTextItem();
                        item.user_id = Common.settings.getString("profileUserId", "");
                        item.recipient_id = currentChat.getJSONObject("user").getString("id");
                        item.message = message;
                        item.time = timeString;
                        item.type = 0;
                        item.aws = "0";

                        // The message is not added to the list here. The push raises onChildAdded
                        // on the message listener, which appends it and sets previous_time.
                        Common.firebaseChatMessagesRef.push().setValue(item);
                    }
                }

            } catch (Exception e) {
                Common.log("sendMessage - ERROR: " + e.toString());
            }
        }
    }

    /**
     * Returns true when either stamp is missing or empty, or when the two are more than five
     * minutes apart in either direction. Example from one day: 10:00:00 and 10:04:59 differ by
     * 299,000 ms, which is not above 300,000, so false; 10:00:00 and 10:05:01 differ by 301,000,
     * so true. A stamp that cannot be parsed falls through to false.
     */
    public boolean mustShowDate(String date1, String date2) {
        if(date1 == null || date2 == null || date1.isEmpty() || date2.isEmpty()) {
            return true;
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {
                // Parsing the String
                Date d1 = formatter.parse(date1);
                Date d2 = formatter.parse(date2);

                Calendar c1 = getCalendar(d1);
                Calendar c2 = getCalendar(d2);

                return Math.abs(c1.getTimeInMillis() - c2.getTimeInMillis()) > 1000 * 60 * 5;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Used only for getTimeInMillis, which returns the same millisecond value as the Date.
     */
    public Calendar getCalendar(Date date){
        Calendar cal = Calendar.getInstance();       // get calendar instance
        cal.setTime(date);                            // set cal to date
        return cal;
    }

    /**
     * type is the dialog index from 0 to 3. The success dialog's Continue button only closes it
     * and leaves the chat open.
     */
    public void sendReportWithType(final int type) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Common.doReportUser(mActivity, currentChatUserId, type, new Runnable() {
                        public void run() {
                            try {
                                AlertDialog alertDialog;
                                alertDialog = new AlertDialog.Builder(mActivity).create();
                                alertDialog.setTitle(Common.getString("Success!"));
                                alertDialog.setMessage(Common.getString("Your report has been sent successfully."));
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, Common.getString("Continue"),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });

                                alertDialog.show();

                            } catch (Exception e) {
                                Common.log("ERROR: " + e.toString());
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both sources end in a 560 by 560 resize into Common.tmpChatPicture, the file uploadPhoto
        // reads. A cancelled pick does nothing.
        if (requestCode == Common.PICK_IMAGE_FROM_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                // The camera result carries no data. The photo is read back from tmpFilePath,
                // where EXTRA_OUTPUT told the camera to save it.
                Common.saveResizedBitmap(Common.tmpFilePath, Common.tmpChatPicture, 560, 560);
                uploadPhoto();
            }
        } else if (requestCode == Common.PICK_IMAGE_FROM_ALBUM) {
            if (resultCode == Activity.RESULT_OK) {
                // The album result carries a content Uri, which is decoded through the content
                // resolver. An image that cannot be read is only logged.
                Uri selectedImageUri = data.getData();
                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImageUri);
                    Common.saveResizedBitmap(bitmap, Common.tmpChatPicture, 560, 560);
                    uploadPhoto();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uploads Common.tmpChatPicture to Firebase Storage. On success, it pushes a type 1 message
     * carrying the download URL, where text messages use type 0.
     */
    public void uploadPhoto() {
        if(!Common.settings.getBoolean("logged_in", false)) {
            // Guests are offered the profile screen here, unlike the LoginActivity prompt used for
            // text.
            Common.showAlertOkOnly(this, Common.getString("Oops!"), Common.getString("You have to be registered and logged in to see this informations.\\nDo you want to register now?"), new Runnable() {
                public void run() {
                    Intent intent = new Intent(getBaseContext(), ProfileActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        } else {
            try {
                // Same one-time is_chat upgrade and startChat.php call as in sendMessage, placed
                // first so the checks below see the new flag.
                if (!isLiveChat && !currentChat.getJSONObject("chat").getString("is_chat").equals("1") && Common.settings.getInt("profilePaid", 0) == 1) {
                    JSONObject chatDictTmp = currentChat.getJSONObject("chat");
                    chatDictTmp.put("is_chat", "1");
                    currentChat.put("chat", chatDictTmp);

                    String postURL = getResources().getString(R.string.kBaseUrlWeb) + "startChat.php";
                    RequestParams httpParams = new RequestParams();
                    httpParams.put("bundle_id", Common.bundleId);
                    httpParams.put("bundle_version", Common.bundleVersion);
                    httpParams.put("id", Common.settings.getString("profileUserId", ""));
                    httpParams.put("password", Common.settings.getString("profilePassword", ""));
                    httpParams.put("chat_id", chatId);
                    httpParams.put("friend_id", currentChat.getJSONObject("user").getString("id"));
                    Common.log(postURL);
                    AsyncHttpClient client = new AsyncHttpClient();
                    client.setTimeout(10);
                    client.post(postURL, httpParams, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                if (response.getString("result").equals("success")) {
                                    Common.log("Conversation became a chat");
                                } else if (response.getString("result").equals("notpaid")) {
                                    Common.log("Not paid");
                                } else {
                                    Common.log("Conversation NOT became a chat");
                                    Common.log(postURL + " - ERROR: " + response.toString());
                                }
                            } catch (Exception e) {
                                Common.log("Conversation NOT became a chat");
                                Common.log(postURL + " - ERROR: " + e.toString());
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            throwable.printStackTrace();
                        }
                    });
                }

                if (!isClosed || currentChat.getJSONObject("chat").getString("is_chat").equals("1")) {
                    // The upload goes ahead if any of these holds: a live chat, is_chat "1", a
                    // paid user, or needs_premium_to_write not "1". Otherwise PremiumActivity
                    // opens and, unlike the text path, this screen stays open.
                    if ((isLiveChat || currentChat.getJSONObject("chat").getString("is_chat").equals("1")) || Common.settings.getInt("profilePaid", 0) == 1 || !getResources().getString(R.string.needs_premium_to_write).equals("1")) {
                        // Non-cancelable progress dialog from 0 to 100, dismissed on success or on
                        // failure.
                        final ProgressDialog progressDialog = new ProgressDialog(mActivity);
                        progressDialog.setMax(100);
                        progressDialog.setProgress(0);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setIndeterminate(false);
                        progressDialog.setCancelable(false);
                        progressDialog.setTitle(Common.getString("Uploading picture"));
                        progressDialog.show();

                        Uri file = Uri.fromFile(new File(Common.tmpChatPicture));
                        StorageMetadata metadata = new StorageMetadata.Builder()
                                .setContentType("image/jpeg")
                                .build();

                        // The Storage name is profileUserId, an underscore and the current time in
                        // whole seconds. For example, 123,456,789 ms gives the suffix 123456.
                        StorageReference imageRef = Common.firebaseStorageRef.child("images").child(chatId).child(Common.settings.getString("profileUserId", "") + "_" + ((int) (System.currentTimeMillis() / 1000)));

                        UploadTask uploadTask = imageRef.putFile(file, metadata);

                        uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                                // Percent of bytes sent: 250,000 of 1,000,000 gives 25. The value
                                // is posted to the UI thread before the dialog is touched.
                                final int progress = (int)(100.0 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount());
                                Common.log("getTotalByteCount: " + taskSnapshot.getTotalByteCount());
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressDialog.setProgress(progress);
                                    }
                                });
                            }
                        });

                        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressDialog.dismiss();
                                    }
                                });

                                // The partner's badge goes up and the picture message is pushed
                                // only after a finished upload. Like text, the picture reaches the
                                // list through the message listener.
                                addBadge();

                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                formatter.setTimeZone(TimeZone.getTimeZone("gmt"));
                                Date d1 = new Date();
                                String timeString = formatter.format(d1);

                                ChatTextItem chatTextItem = new ChatTextItem();
                                chatTextItem.user_id = Common.settings.getString("profileUserId", "");
                                chatTextItem.recipient_id = currentChatUserId;
                                chatTextItem.picture = taskSnapshot.getMetadata().getDownloadUrl().toString();
                                chatTextItem.time = timeString;
                                chatTextItem.type = 1;
                                chatTextItem.aws = "0";

                                Common.firebaseChatMessagesRef.push().setValue(chatTextItem);
                            }
                        });

                        uploadTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                                // Handle unsuccessful uploads
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressDialog.dismiss();
                                    }
                                });
                                // The failure alert is shown from this callback directly, after
                                // the dialog's dismissal has been queued on the UI thread.
                                Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("There has been an error during the operation, please retry."), null);
                            }
                        });
                    } else {
                        Intent intent = new Intent(getBaseContext(), PremiumActivity.class);
                        startActivity(intent);
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
