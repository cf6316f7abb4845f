/*
 * Holds the app's shared state in static fields and offers static helpers for dialogs, number
 * parsing, push registration, image files and the chat database. The first construction fills that
 * state: preferences, file paths, package name and version, UTC offset, billing binding, ad
 * requests, database and storage references, the localized string table and the typefaces. Most
 * helpers read context, activity or settings, so the constructor must run before them.
 * firebaseSignIn attaches connection and badge listeners that update unreadMessagesHashMap and
 * send local broadcasts, and firebaseSignOut detaches them. The progress helpers share one
 * progressDialog, which only the Activity overloads create.
 */
package com.ixrilor.randomvideochat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

/**
 * Every member is static, so instances carry no state of their own; building one matters only the
 * first time.
 */
public class Common {

    /**
     * Tag for log(); registerBackground writes one line under a different tag.
     */
    private static final String TAG = "randomvideochat";

    /**
     * Captured by the first construction only, so every helper that posts to
     * activity.runOnUiThread or reads resources through context uses these same objects, whichever
     * screen is in front later.
     */
    public static Context   context;
    public static Activity  activity;

    /**
     * Set at the start of the first construction; any later construction returns without touching
     * a field.
     */
    public static boolean classIsInitialized = false;

    public static Typeface  champagneLimousinesBoldTypeface,
                            helveticaNeueMediumTypeface,
                            helveticaNeueMediumCondTypeface,
                            helveticaNeueHeavyCondTypeface,
                            helveticaLtStdBoldTypeface,
                            snellroundhandBlackscriptTypeface,
                            annabelTypeface;

    public static final String APP_NAME = "Random Videochat";

    /**
     * One-thread scheduled pool created with the class, so tasks handed to it run one after
     * another and never in parallel.
     */
    public static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    public static Future<?> future;

    /**
     * Created anew by each showProgressDialog overload that takes an Activity;
     * showProgressDialog(title, msg) and hideProgressDialog only reuse it, so one of those
     * overloads has to run first.
     */
    public static ProgressDialog progressDialog;
    public static ProgressDialog downloadBar;
    public static AlertDialog alertDialog;
    /**
     * Text of the last input dialog confirmed with Ok; it is written before the Ok runnable runs,
     * so that runnable reads the entered text here, while Cancel leaves the earlier value in
     * place.
     */
    public static String alertDialogInputText;

    public static List<String> countryIsoList = new ArrayList<>();
    public static List<String> countryNameList = new ArrayList<>();

    public static List<String> countryPrefixList = new ArrayList<>();

    private static final String PREFS_NAME = "randomvideochat";
    /**
     * Opened by the constructor under PREFS_NAME; editor is a single shared editor that both the
     * constructor and setRegistrationId commit through.
     */
    public static SharedPreferences settings;
    public static SharedPreferences.Editor editor;

    /**
     * Filled from the package info in the constructor and left empty if that lookup fails; both go
     * out with every block and report request.
     */
    public static String bundleId, bundleVersion;

    /**
     * Base address to which registerBackground appends the token endpoint; block and report
     * requests take their base from a string resource instead.
     */
    public static String URL = "https://www.backend.example/nostringsattached/IOS/";

    public static String profileFilePath;
    public static String tmpFilePath;
    public static String tmpChatPicture;

    /**
     * Replaced by the new registration id inside registerBackground.
     */
    public static String devToken = "";
    /**
     * Preference keys for the cached push registration: the id, its expiry in epoch milliseconds,
     * and the versionCode it was made under.
     */
    public static final String PROPERTY_REG_ID = "userToken";
    public static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
    public static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Seven days: 1000 * 3600 * 24 * 7 = 604800000 ms, which still fits in an int before it widens
     * to long.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;

    /**
     * Whole-hour offset from UTC as text, computed once by the constructor.
     */
    public static String timezoneString;

    public static GoogleCloudMessaging gcm;

    public static String regid;
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static int PICK_IMAGE_FROM_CAMERA = 2;
    public static int PICK_IMAGE_FROM_ALBUM = 3;

    public static LocationManager locationManager;
    public static LocationListener locationListener;

    /**
     * Null until onServiceConnected runs after the constructor binds the billing service, and set
     * back to null if that service disconnects.
     */
    public static IInAppBillingService mService;

    // In-app billing service connection
    public static ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // asInterface turns the raw binder into the typed interface that billing calls go
            // through.
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    // AdMob
    public static AdRequest adRequestBanner, adRequestInterstitial;

    public static String billingCode;

    public static boolean payTransactionActive = false;
    public static boolean storeIsReady = false;

    // Product prices
    public static String product1_price = "$ 9.99";
    public static String product2_price = "$ 19.99";
    public static String product3_price = "$ 29.99";

    public static String product1_price_daily = "$ 0.33";
    public static String product2_price_daily = "$ 0.11";
    public static String product3_price_daily = "$ 0.08";

    public static String product1_price_monthly = "$ 9.99";
    public static String product2_price_monthly = "$ 3.33";
    public static String product3_price_monthly = "$ 2.49";

    public static String product2_price_off = "";
    public static String product3_price_off = "";

    // Chat
    public static boolean loaderIsActive = false;
    /**
     * connectingToFirebase is raised on each firebaseSignIn call; connectedToFirebase becomes true
     * only after a successful email and password sign-in, and firebaseSignOut clears both.
     */
    public static boolean connectingToFirebase = false;
    public static boolean connectedToFirebase = false;

    // Chat refs
    public static DatabaseReference firebaseConnectionRef = null;
    /**
     * Points at online/<profileUserId> once firebaseSignIn has run; the connection listener writes
     * and removes the online flag through it.
     */
    public static DatabaseReference firebaseOnlineRef = null;
    public static DatabaseReference firebaseDevTokenRef = null;
    public static DatabaseReference firebaseDevLangsRef = null;
    public static DatabaseReference firebaseChatMessagesRef = null;
    public static DatabaseReference firebaseChatClosedRef = null;
    public static DatabaseReference firebaseChatVideoRef = null;

    /**
     * badges/<profileUserId>, set after a successful sign-in and cleared by firebaseSignOut
     * together with its listener.
     */
    public static DatabaseReference firebaseBadgesRef = null;
    public static DatabaseReference firebaseBadgesUserRef = null;
    public static DatabaseReference firebaseTypingRef = null;
    public static StorageReference firebaseStorageRef = null;

    // Chat query and listeners
    public static Query firebaseChatMessagesQuery = null;
    public static ChildEventListener firebaseChatMessagesQueryChildEventListener = null;
    public static ValueEventListener firebaseTypingValueEventListener = null;
    public static DatabaseReference firebaseTypingValueEventListenerRef = null;
    public static ValueEventListener firebaseChatClosedValueEventListener = null;
    /**
     * Listener on .info/connected, kept in a field so it can be removed before a replacement is
     * added and on sign-out.
     */
    public static ValueEventListener firebaseConnectionValueEventListener = null;
    public static ChildEventListener firebaseBadgesChildEventListener = null;
    public static ValueEventListener firebaseChatVideoValueEventListener = null;

    // User online
    public static int usersCountLabelNew = 0;

    // Badge count
    public static HashMap<Integer, Integer> unreadMessagesHashMap = new HashMap<>();

    /**
     * Localized text keyed by the text before the equals sign in the raw strings file; the
     * constructor fills it and getString reads it, and a key that appears twice keeps the later
     * value.
     */
    public static HashMap<String, String> strings = new HashMap<>();

    // Metodo constructor
	public Common(Context mContext, Activity mActivity){
        // Only the first call does any work; context and activity stay the ones passed then.
        if(!classIsInitialized){
            classIsInitialized = true;

            // Set class global variables
            context     = mContext;
            activity    = mActivity;

            // Create shared preference
            settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // commit writes synchronously, so the preferenceCreated flag is stored before the
            // constructor goes on.
            editor   = settings.edit();
            editor.putBoolean("preferenceCreated", true);
            editor.commit();

            // Set download bar
            downloadBar     = new ProgressDialog(mContext);

            // Set profile file path
            profileFilePath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/profilePhoto.jpeg";
            // All three files share the app's own external pictures directory, next to
            // profilePhoto.jpeg.
            tmpFilePath     = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/tmpupload.jpeg";
            tmpChatPicture  = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/tmpchatpicture.jpeg";

            // Set bundle version
            bundleId        = "";
            bundleVersion   = "";

            // If the package lookup throws, bundleId and bundleVersion keep the empty defaults set
            // just above. bundleVersion holds the versionName text, not the integer versionCode
            // that push registration compares.
            try {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                bundleVersion   = pInfo.versionName;
                bundleId        = pInfo.packageName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Set timezone
            TimeZone tz     = TimeZone.getDefault();
            Date now        = new Date();

            // Offset in hours at the current moment, so daylight saving time is included; floor
            // rounds toward negative infinity, e.g. UTC+5:30 gives 5.5 and "5", while UTC-3:30
            // gives -3.5 and "-4".
            double offsetFromUtc    = tz.getOffset(now.getTime()) / (double)3600000;
            int offsetFromUtcInt    = (int) Math.floor(offsetFromUtc);

            timezoneString = Integer.toString(offsetFromUtcInt);

            // Set in-app billing
            Intent serviceIntent =
                    new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // Setting the store package makes the bind explicit; mServiceConn receives the service
            // later, so mService is still null when the constructor returns.
            serviceIntent.setPackage("com.android.vending");
            mActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

            // AdMob
            adRequestBanner         = new AdRequest.Builder().build();
            adRequestInterstitial   = new AdRequest.Builder().build();

            try{
                // Any failure is swallowed and firebaseTypingRef stays null; firebaseSignIn
                // catches the resulting exception when it clears a typing entry.
                firebaseTypingRef = FirebaseDatabase
                                    .getInstance()
                                    .getReference()
                                    .child("typing");
            } catch (Exception e){

            }

            try{
                // As above, firebaseStorageRef stays null if the storage instance cannot be
                // obtained.
                firebaseStorageRef = FirebaseStorage
                                .getInstance()
                                .getReference();
            } catch (Exception e){

            }

            // Load strings
            try{
                // Only the language part of the locale is used, e.g. "es" for Spanish in any
                // region, to pick the raw resource named strings_<language>.
                String appLanguage  = mActivity.getResources().getConfiguration().locale.getLanguage();
                int stringId        = R.raw.strings_en;

                try {
                    // getIdentifier returns 0 when no resource of that name exists; the check
                    // below then falls back to the English table.
                    stringId = context.getResources().getIdentifier("strings_" + appLanguage, "raw", context.getPackageName());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(stringId == 0) {
                    stringId = R.raw.strings_en;
                }

                Scanner scanner = new Scanner(context.getResources().openRawResource(stringId));
                // Each line is one entry in the form "key" = "value" followed by one more
                // character; a trailing carriage return is removed later by trim.
                scanner.useDelimiter("\n");

                String str = "";

                while (scanner.hasNext()) {
                    try{
                        // Get next line
                        str = scanner.next();

                        // Split text in the string
                        String[] tokensArray = str.split("=");

                        // Two tokens means neither side holds an equals sign, and a line without
                        // one gives a single token and matches neither branch. Example: "Hello" =
                        // "Hola"; gives two tokens; after trim, substring(1, length - 1) strips
                        // the key's quotes, and substring(1, length - 2) strips the value's
                        // opening quote, closing quote and final semicolon, leaving Hello and
                        // Hola.
                        if(tokensArray.length == 2){
                            String keyString    = tokensArray[0].trim();
                            String valueString  = tokensArray[1].trim();

                            // Substring
                            keyString   = keyString.substring(1, keyString.length() - 1);
                            valueString = valueString.substring(1, valueString.length() - 2);

                            // Unescape quotes
                            keyString   = keyString.replace("\\\"", "\"");
                            // A backslash-quote pair inside the key or the value becomes a plain
                            // quote once the outer quotes are cut.
                            valueString = valueString.replace("\\\"", "\"");

                            // Save string
                            strings.put(keyString, valueString);
                        }else if(tokensArray.length > 2){
                            // The key ends at the "=" between a closing and an opening quote
                            int halfSize = 1;
                            // halfSize becomes the first index whose previous token ends with a
                            // quote and which itself starts with one, which is the equals sign
                            // between the key's closing quote and the value's opening quote; with
                            // no such pair it stops at the last token. Example: "a=b" = "c=d";
                            // splits into four tokens; index 1 fails because the first token does
                            // not end with a quote, index 2 matches, so halfSize is 2.
                            while (halfSize < tokensArray.length - 1 && !(tokensArray[halfSize - 1].trim().endsWith("\"") && tokensArray[halfSize].trim().startsWith("\""))) {
                                halfSize++;
                            }

                            String keyString    = "";
                            String valueString  = "";

                            // Tokens before halfSize are joined with the equals signs that split
                            // removed, rebuilding the key, which is "a=b" with its quotes in the
                            // example.
                            for(int i = 0; i < halfSize; i++){
                                if(i == 0){
                                    keyString = keyString + tokensArray[i];
                                }else{
                                    keyString = keyString + "=" + tokensArray[i];
                                }
                            }

                            // The remaining tokens rebuild the value the same way, "c=d"; in the
                            // example, which the trim and substring steps below reduce to c=d.
                            for(int i = halfSize; i < tokensArray.length; i++){
                                if(i == halfSize){
                                    valueString = valueString + tokensArray[i];
                                }else{
                                    valueString = valueString + "=" + tokensArray[i];
                                }
                            }

                            // Trim
                            keyString   = keyString.trim();
                            valueString = valueString.trim();

                            // Substring
                            keyString   = keyString.substring(1, keyString.length() - 1);
                            valueString = valueString.substring(1, valueString.length() - 2);

                            // Unescape quotes
                            keyString   = keyString.replace("\\\"", "\"");
                            valueString = valueString.replace("\\\"", "\"");

                            // Save string
                            strings.put(keyString, valueString);
                        }
                    } catch (Exception e){
                        // A malformed line, such as one too short for the substring cuts, is
                        // skipped here without stopping the loop.
                        e.printStackTrace();
                    }
                }

                // Closing the scanner also closes the stream returned by openRawResource.
                scanner.close();
            } catch (Exception e){
                e.printStackTrace();
            }

            // Font construct
            champagneLimousinesBoldTypeface         = ResourcesCompat.getFont(context, R.font.champagne_limousines_bold);
            // With the line above, loads the seven bundled font resources once, so every screen
            // reuses the same Typeface objects.
            helveticaNeueMediumTypeface             = ResourcesCompat.getFont(context, R.font.helvetica_neue_medium);
            helveticaNeueMediumCondTypeface         = ResourcesCompat.getFont(context, R.font.helvetica_neue_medium_cond);
            helveticaNeueHeavyCondTypeface          = ResourcesCompat.getFont(context, R.font.helvetica_neue_heavy_cond);
            helveticaLtStdBoldTypeface              = ResourcesCompat.getFont(context, R.font.helvetica_lt_std_bold);
            snellroundhandBlackscriptTypeface       = ResourcesCompat.getFont(context, R.font.snellroundhand_blackscript);
            annabelTypeface                         = ResourcesCompat.getFont(context, R.font.annabel);
        }
	}


    // Metodo para mostrar un AlertDialog con el boton OK
    public static void showAlertOkOnly(final Activity activity, final String title, final String msg, final Runnable actionMethodOk){
        // Building and showing the dialog on the UI thread lets callers use this from any thread;
        // the OK button runs actionMethodOk when one is given, and a null runnable just closes the
        // dialog.
        activity.runOnUiThread(new Runnable() {public void run() {

            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

            alertDialog.setTitle(title);
            alertDialog.setMessage(msg);
            alertDialog.setIcon(R.mipmap.ic_launcher);

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            if(actionMethodOk != null)
                                actionMethodOk.run();

                        }
                    }
            );

            alertDialog.show();

        }});
    }

    // Metodo para mostrar un AlertDialog con los botones OK y Cancel
    public static void showAlertOkCancel(final Activity activity, final String title, final String msg, final Runnable actionMethodOk, final Runnable actionMethodCancel){
        // Same as showAlertOkOnly with a Cancel button added; either runnable may be null, and the
        // dialog closes after either button.
        activity.runOnUiThread(new Runnable() {public void run() {

            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

            alertDialog.setTitle(title);
            alertDialog.setMessage(msg);
            alertDialog.setIcon(R.mipmap.ic_launcher);

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            if(actionMethodOk != null)
                                actionMethodOk.run();

                        }
                    }
            );

            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            if(actionMethodCancel != null)
                                actionMethodCancel.run();

                        }
                    }
            );

            alertDialog.show();

        }});
    }

    // Metodo para mostrar un diálogo de texto
    public static void showAlertInputText(final Activity activity, final String title, final String msg, final String inputTextValue, final int minChars, final int maxChars, final int editTextLines, final Runnable actionMethodOk, final Runnable actionMethodCancel){
        // msg must not be null, since it is compared with equals, and an empty msg shows no
        // message line. The EditText is built with the shared static context rather than with the
        // activity.
        activity.runOnUiThread(new Runnable() {public void run() {

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
            alertBuilder.setTitle(title);
            if(!msg.equals("")) {
                alertBuilder.setMessage(msg);
            }

            final EditText input = new EditText(context);
            input.setText(inputTextValue);
            input.setLines(editTextLines);

            alertBuilder.setView(input);

            // Positive button
            alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Store result
                    alertDialogInputText = input.getText().toString();

                    // Run positive action
                    if(actionMethodOk != null)
                        actionMethodOk.run();
                }
            });

            // Negative button
            alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // Run cancel action
                    if(actionMethodCancel != null)
                        actionMethodCancel.run();
                }
            });

            // Create alert
            final AlertDialog alertDialog = alertBuilder.create();
            alertDialog.setIcon(R.mipmap.ic_launcher);

            // Check input field text
            if(minChars != 0) {

                // Add text watcher
                input.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        // Ok is enabled when the length is at least minChars and at most maxChars,
                        // where maxChars 0 means no upper limit. Example with minChars 3 and
                        // maxChars 10: "ab" disables Ok, "abc" enables it, and 11 characters
                        // disable it again.
                        Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                        if(input.getText().length() >= minChars && (input.getText().length() <= maxChars || maxChars == 0)) {
                            okButton.setEnabled(true);
                        }else{
                            okButton.setEnabled(false);
                        }

                    }
                });
            }


            // getButton returns the button only after show, which is why the first check of the
            // prefilled text comes after this call.
            alertDialog.show();

            Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if(input.getText().length() >= minChars && (input.getText().length() <= maxChars || maxChars == 0)) {
                okButton.setEnabled(true);
            }else{
                okButton.setEnabled(false);
            }


        }});
    }

    // Method to show progressDialog modal with loading
    public static void     showProgressDialog(final Activity activity){
        // Each call replaces progressDialog with a new one built on the calling thread; only show
        // is posted to the UI thread. It cannot be cancelled by the user, so it stays until
        // hideProgressDialog, and the message passes through getString so a translation is used
        // when the table has one.
        progressDialog = new ProgressDialog(activity, AlertDialog.THEME_HOLO_DARK);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString("Loading, please wait..."));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);

        activity.runOnUiThread(new Runnable() {public void run() {
            progressDialog.show();
        }});
    }

    // Method to show progressDialog modal with loading
    public static void     showProgressDialog(final Activity activity, final String msg){
        // Same as above, but the message is shown as given, with no getString lookup.
        progressDialog = new ProgressDialog(activity, AlertDialog.THEME_HOLO_DARK);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);

        activity.runOnUiThread(new Runnable() {public void run() {
            progressDialog.show();
        }});
    }

    // Method to show progressDialog modal with title and loading
    public static void     showProgressDialog(final String title, final String msg){

        // Reuses the existing progressDialog on the static activity's UI thread, hiding it if it
        // is open and then showing it again with the new title and message.
        activity.runOnUiThread(new Runnable() {public void run() {

            if (progressDialog.isShowing()) {
                progressDialog.hide();
            }

            progressDialog.setTitle(title);
            progressDialog.setMessage(msg);
            progressDialog.show();
        }});
    }

    // Method to hide progressDialog modal
    public static void     hideProgressDialog() {
        // hide keeps the dialog object, so showProgressDialog(title, msg) can show it again later;
        // the call is posted to the static activity, not to the one passed when the dialog was
        // shown.
        activity.runOnUiThread(new Runnable() {public void run() {
            progressDialog.hide();
        }});
    }

    // Metodo para poner un mensaje de loading
    public static void showDownloadBar(final String message){

        // Reuses the single downloadBar from the constructor and resets it each time to a
        // horizontal bar at 0 of 100.
        activity.runOnUiThread(new Runnable() {public void run() {
            downloadBar.setCancelable(false);
            downloadBar.setMessage(message);
            downloadBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadBar.setProgress(0);
            downloadBar.setMax(100);
            downloadBar.show();
        }});
    }

    // Metodo para quitar el mensaje de loading
    public static void hideDownloadBar() {

        activity.runOnUiThread(new Runnable() {public void run() {
            // Like hideProgressDialog, hide keeps downloadBar for the next showDownloadBar.
            downloadBar.hide();
        }});
    }

    // Metodo para mostrar en el log
    public static void     log(String cadena) {
        // Logs at verbose level under TAG.
        Log.v(TAG, cadena);
    }

    // Metodo para convertir dp a px
    public static int      getPx(int dimensionDp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel, e.g. 3dp at
        // density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dimensionDp * density + 0.5f);
    }

    // Method to get path from URI
    public static String   getPath(Uri uri) {
        // Asks the content resolver for the media file path column of the uri and returns the
        // value in its first row; a null cursor yields null.
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {
            int column_index    = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            cursor.close();
            return path;
        }

        return null;
    }

    // Metodos para comprobar tipos
    public static boolean isDouble(String stringToTest){
        // Accepts anything Double.parseDouble accepts, including "1e3", "NaN" and text with
        // surrounding spaces.
        try {
            Double.parseDouble(stringToTest);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Same test with Float.parseFloat; a value beyond float range such as "1e40" parses to
     * infinity and still returns true.
     */
    public static boolean isFloat(String stringToTest){
        try {
            Float.parseFloat(stringToTest);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Integer.parseInt rejects decimals, spaces and values outside int range, so "3.0", " 3" and
     * "2147483648" all return false; null also throws NumberFormatException and returns false.
     */
    public static boolean isInt(String stringToTest){
        try {
            Integer.parseInt(stringToTest);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // Metodo para devolver el int de un string
    public static int      strToInt(String cadena){
        // 0 comes back both for "0" and for any text that fails to parse, such as "12a" or
        // "2147483648", so the result alone cannot tell them apart.
        int intValue = 0;

        try{
            intValue = Integer.parseInt(cadena);
        }catch (NumberFormatException e) {

        }

        return intValue;
    }

    // Metodo para devolver el string de un int
    public static String   intToStr(int num){
        return "" + num;
    }

    /**
     * Gets the current registration id for application on GCM service.
     *
     * @return registration id, or empty string if there is none, the app
     *         version changed or the registration has expired.
     */
    public static String   getRegistrationId() {
        // The stored id is returned only when it is non-empty, matches the current versionCode and
        // has not passed its expiry.
        String registrationId = settings.getString(PROPERTY_REG_ID, "");

        if (registrationId.length() == 0) {
            return "";
        }

        // Check if app was updated
        int registeredVersion   = settings.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion      = getAppVersion();

        // A missing version reads as Integer.MIN_VALUE and fails the match; after an app update
        // the stored versionCode differs, which also forces a new registration.
        if (registeredVersion != currentVersion || isRegistrationExpired()) {
            return "";
        }

        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);

            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Checks if the registration has expired.
     *
     * @return true if the registration has expired.
     */
    private static boolean isRegistrationExpired(){
        // A missing expiry reads as -1, which any current time after the epoch exceeds, so an id
        // stored without one counts as expired.
        long expirationTime = settings.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);

        return System.currentTimeMillis() > expirationTime;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration id, app versionCode, and expiration time in the
     * application's shared preferences and sends the token to the server.
     */
    public static void            registerBackground() {

        // doInBackground runs off the main thread because gcm.register blocks until the push
        // service answers.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }

                    // The id is cached and copied to devToken before the server post, so it stays
                    // stored even if that post fails; the response is ignored either way.
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration id=" + regid;

                    setRegistrationId(regid);

                    // Update devtoken
                    Common.devToken = Common.regid;

                    // Send request to update user dev token in server
                    RequestParams httpParams = new RequestParams();

                    // The server receives the userImei preference, empty if it was never stored,
                    // together with the new token.
                    httpParams.put("userImei", Common.settings.getString("userImei", ""));
                    httpParams.put("token", regid);

                    Log.v("SMM", "android_insertDevToken.php REQUEST");

                    AsyncHttpClient client = new AsyncHttpClient();
                    client.setTimeout(10);
                    client.post(URL + "android_insertDevToken.php", httpParams, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        }
                    });

                } catch (IOException ex) {
                    // An IOException from register ends the attempt with only this message, which
                    // onPostExecute does not use.
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }

    /**
     * Stores the registration id, app versionCode, and expiration time in the
     * application's {@code SharedPreferences}.
     *
     * @param regId registration id
     */
    private static void setRegistrationId(String regId) {
        // getAppVersion throws a RuntimeException if the package lookup fails, before anything is
        // written.
        final int appVersion            = getAppVersion();

        Common.editor.putString(PROPERTY_REG_ID, regId);
        Common.editor.putInt(PROPERTY_APP_VERSION, appVersion);

        // Example: an id stored at 1000000 ms expires once the clock passes 605800000 ms.
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
        Common.editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);

        Common.editor.commit();
    }

    // Image download; Picasso holds a target only weakly, so the pending ones are kept here
    private static final List<Target> imageDownloadTargets = new ArrayList<>();

    /**
     * The target goes into imageDownloadTargets before the load starts, so it stays reachable
     * until one of its callbacks removes it.
     */
    public static void     imageDownload(Context ctx, String url, String filepath){
        Target target = getTarget(filepath);
        imageDownloadTargets.add(target);
        Picasso.with(ctx).load(url).into(target);
    }

    private static Target getTarget(final String filepath){
        Target target = new Target(){

            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from){
                // Removing itself first drops the strong reference once the bitmap has arrived;
                // the file is written on a new thread, so the JPEG compression and disk write stay
                // off the thread that delivers this callback.
                imageDownloadTargets.remove(this);

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // createNewFile only makes sure the file exists; FileOutputStream
                        // truncates it, so an earlier download at the same path is overwritten,
                        // and finally closes the stream even if compress or flush throws.
                        File file = new File(filepath);

                        try {
                            file.createNewFile();
                            FileOutputStream ostream = new FileOutputStream(file);
                            try {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, ostream);
                                ostream.flush();
                            } finally {
                                ostream.close();
                            }
                        } catch (IOException e) {
                            Log.e("IOException", e.getLocalizedMessage());
                        }

                    }
                }).start();

            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // On failure nothing is written, and any earlier file at filepath stays as it was.
                imageDownloadTargets.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        return target;
    }

    // Chat methods
    public static void firebaseSignIn() {
        // Does nothing once connectedToFirebase is set. Sign-in needs the logged_in flag plus a
        // stored Firebase email and password; without them only connectingToFirebase changes.
        if (!Common.connectedToFirebase) {
            Common.connectingToFirebase = true;

            if (Common.settings.getBoolean("logged_in", false) == true && !Common.settings.getString("profileFirebaseEmail", "").isEmpty() && !Common.settings.getString("profileFirebasePassword", "").isEmpty()) {
                // Delete typing event
                try {
                    // Clears a typing entry left under this user's id; a null firebaseTypingRef or
                    // any other error is ignored.
                    Common.firebaseTypingRef.child(Common.settings.getString("profileUserId", "")).removeValue();
                } catch (Exception e) {

                }

                // Create Firebase online ref
                try{
                    // Marks the user online at once, before the connection listener reports any
                    // state.
                    Common.firebaseOnlineRef = FirebaseDatabase
                                               .getInstance()
                                               .getReference()
                                               .child("online")
                                               .child(Common.settings.getString("profileUserId", ""));

                    // Update user status in Firebase
                    Common.firebaseOnlineRef.setValue(true);
                } catch (Exception e){

                }

                // Connection listener, replacing the one of an earlier sign-in attempt
                if (Common.firebaseConnectionRef != null) {
                    Common.firebaseConnectionRef.removeEventListener(Common.firebaseConnectionValueEventListener);
                }
                // .info/connected holds a boolean that the database client keeps in step with its
                // own link to the server; toString followed by parseBoolean turns it into a Java
                // boolean.
                Common.firebaseConnectionValueEventListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                            Object dataExists = dataSnapshot.getValue();

                            boolean connected = Boolean.parseBoolean(dataExists.toString());

                            if (connected) {
                                // On each connect the online flag is written again and a removal
                                // is queued on the server for the next disconnect, so the flag
                                // goes away even if the app drops without signing out; other code
                                // learns of the change from the chatConnected local broadcast.
                                Common.log("CHAT CONNECTED");

                                // Update status in Firebase
                                Common.firebaseOnlineRef.setValue(true);

                                // Delete online when disconnect
                                Common.firebaseOnlineRef.onDisconnect().removeValue();

                                // Do things on connection
                                Intent intent = new Intent("chatConnected");
                                LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
                            } else {
                                // When the link is lost, the online flag is removed and
                                // chatDisconnected is broadcast.
                                Common.log("CHAT DISCONNECTED");

                                // Delete online status
                                Common.firebaseOnlineRef.removeValue();

                                // Do things on disconnection
                                Intent intent = new Intent("chatDisconnected");
                                LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                };
                // Attaching the listener makes it fire once with the current state and again on
                // each change.
                Common.firebaseConnectionRef = FirebaseDatabase
                                               .getInstance()
                                               .getReference(".info/connected");
                Common.firebaseConnectionRef.addValueEventListener(Common.firebaseConnectionValueEventListener);

                // Sign in with Firebase user
                if (!Common.settings.getString("profileFirebaseEmail", "").isEmpty() && !Common.settings.getString("profileFirebasePassword", "").isEmpty()) {
                    // The completion listener runs when the sign-in attempt finishes, whether it
                    // succeeded or not.
                    FirebaseAuth.getInstance()
                            .signInWithEmailAndPassword(Common.settings.getString("profileFirebaseEmail", ""), Common.settings.getString("profileFirebasePassword", ""))
                            .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    // Success marks the chat as connected and attaches the badge
                                    // listener; failure schedules firebaseSignIn again after 10000
                                    // ms, and since connectedToFirebase is still false, that call
                                    // repeats the whole setup.
                                    if (task.isSuccessful()) {
                                        Common.connectedToFirebase = true;

                                        // Create badge child event listener, replacing the one of an earlier sign-in
                                        if (Common.firebaseBadgesRef != null && Common.firebaseBadgesChildEventListener != null) {
                                            Common.firebaseBadgesRef.removeEventListener(Common.firebaseBadgesChildEventListener);
                                        }
                                        Common.firebaseBadgesChildEventListener = new ChildEventListener() {
                                            @Override
                                            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                                                // Each child under badges/<userId> has an integer
                                                // key and an integer value, stored as a pair in
                                                // unreadMessagesHashMap. onChildAdded also fires for
                                                // every child already present when the listener
                                                // attaches, so the map fills at sign-in. Example:
                                                // child "12" with value 3 stores 12 -> 3 and sends
                                                // reloadBadgeCount.
                                                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                                    // Get key and value
                                                    Object tmpKeyObject     = dataSnapshot.getKey();
                                                    Object tmpValueObject   = dataSnapshot.getValue();

                                                    // Convert data to strings
                                                    String tmpKeyString     = String.valueOf(tmpKeyObject);
                                                    String tmpValueString   = String.valueOf(tmpValueObject);

                                                    // Convert string to int
                                                    Integer tmpKeyInteger   = Integer.parseInt(tmpKeyString);
                                                    Integer tmpValueInteger = Integer.parseInt(tmpValueString);

                                                    // Save into hashmap
                                                    Common.unreadMessagesHashMap.put(tmpKeyInteger, tmpValueInteger);

                                                    // Reload badges
                                                    Intent intent = new Intent("reloadBadgeCount");
                                                    LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
                                                }
                                            }

                                            @Override
                                            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                                                // A changed value overwrites the map entry for the
                                                // same key, and the badges are reloaded the same
                                                // way.
                                                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                                    // Get key and value
                                                    Object tmpKeyObject     = dataSnapshot.getKey();
                                                    Object tmpValueObject   = dataSnapshot.getValue();

                                                    // Convert data to strings
                                                    String tmpKeyString     = String.valueOf(tmpKeyObject);
                                                    String tmpValueString   = String.valueOf(tmpValueObject);

                                                    // Convert string to int
                                                    Integer tmpKeyInteger   = Integer.parseInt(tmpKeyString);
                                                    Integer tmpValueInteger = Integer.parseInt(tmpValueString);

                                                    // Save into hashmap
                                                    Common.unreadMessagesHashMap.put(tmpKeyInteger, tmpValueInteger);

                                                    // Reload badges
                                                    Intent intent = new Intent("reloadBadgeCount");
                                                    LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
                                                }
                                            }

                                            @Override
                                            public void onChildRemoved(DataSnapshot dataSnapshot) {
                                                // A removed child drops its key from the map, after
                                                // the same null-value check as the other callbacks.
                                                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                                    // Get key
                                                    Object tmpKeyObject = dataSnapshot.getKey();

                                                    // Convert data to strings
                                                    String tmpKeyString = String.valueOf(tmpKeyObject);

                                                    // Convert string to int
                                                    Integer tmpKeyInteger = Integer.parseInt(tmpKeyString);

                                                    // Remove from hashmap
                                                    Common.unreadMessagesHashMap.remove(tmpKeyInteger);

                                                    // Reload badges
                                                    Intent intent = new Intent("reloadBadgeCount");
                                                    LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
                                                }
                                            }

                                            @Override
                                            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {

                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        };

                                        // Add badge listener
                                        try{
                                            // The reference is stored before the listener is
                                            // added, so firebaseSignOut can detach it later; a
                                            // failure here is ignored and leaves no badge
                                            // listener.
                                            Common.firebaseBadgesRef = FirebaseDatabase
                                                                       .getInstance()
                                                                       .getReference()
                                                                       .child("badges")
                                                                       .child(Common.settings.getString("profileUserId", ""));
                                            Common.firebaseBadgesRef.addChildEventListener(Common.firebaseBadgesChildEventListener);

                                        } catch (Exception e) {

                                        }

                                    } else {

                                        // Try again in 10 seconds
                                        Handler handler = new Handler();
                                        // new Handler() binds to the looper of the thread running
                                        // this callback, which for task completion listeners is
                                        // the main thread.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Common.firebaseSignIn();
                                            }
                                        }, 10000);

                                    }
                                }
                            });
                }

            }
        }
    }

    /**
     * Detaches the connection and badge listeners and nulls their fields, so a later
     * firebaseSignIn starts from scratch, and then signs out of Firebase authentication.
     */
    public static void firebaseSignOut() {
        // Connection status java vars
        Common.connectingToFirebase     = false;
        Common.connectedToFirebase      = false;

        // Remove connection listener
        if (Common.firebaseConnectionRef != null) {
            Common.firebaseConnectionRef.removeEventListener(Common.firebaseConnectionValueEventListener);
        }
        Common.firebaseConnectionRef            = null;
        Common.firebaseConnectionValueEventListener    = null;

        // Remove badges listener
        if (Common.firebaseBadgesRef != null && Common.firebaseBadgesChildEventListener != null) {
            Common.firebaseBadgesRef.removeEventListener(Common.firebaseBadgesChildEventListener);
        }
        Common.firebaseBadgesRef            = null;
        Common.firebaseBadgesChildEventListener    = null;

        // Signout from Firebase
        FirebaseAuth.getInstance().signOut();
    }


    /**
     * Shows the shared progress dialog and posts the package id and version, the user's stored id
     * and password, and the blocked id; on a JSON object reply it hides the dialog and runs
     * runnable. The base address comes from the kBaseUrlWeb string resource.
     */
    public static void doBlockUser(final Activity activity, final String userId, final Runnable runnable) {
        // Show progress loader
        Common.showProgressDialog(activity);

        // Set postURL
        String postURL = activity.getResources().getString(R.string.kBaseUrlWeb) + "doBlock.php";

        // Set postParams to send
        RequestParams httpParams = new RequestParams();

        httpParams.put("bundle_id", Common.bundleId);
        httpParams.put("bundle_version", Common.bundleVersion);

        httpParams.put("id", Common.settings.getString("profileUserId", ""));
        httpParams.put("password", Common.settings.getString("profilePassword", ""));

        httpParams.put("blocked_id", userId);

        Common.log(postURL);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(10);
        client.post(postURL, httpParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Hide progress loader
                Common.hideProgressDialog();

                if(runnable != null) {
                    runnable.run();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Any failure hides the dialog without running runnable.
                super.onFailure(statusCode, headers, throwable, errorResponse);

                // Hide progress loader
                Common.hideProgressDialog();

                throwable.printStackTrace();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A reply that is not JSON arrives here as text and is passed to the JSON failure
                // handler above with a null body, so both kinds of failure end the same way.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Same flow as doBlockUser, but against setReport.php, with the reported id and the integer
     * type added.
     */
    public static void doReportUser(final Activity activity, final String userId, final int type, final Runnable runnable) {
        // Show progress loader
        Common.showProgressDialog(activity);

        // Set postURL
        String postURL = activity.getResources().getString(R.string.kBaseUrlWeb) + "setReport.php";

        // Set postParams to send
        RequestParams httpParams = new RequestParams();

        httpParams.put("bundle_id", Common.bundleId);
        httpParams.put("bundle_version", Common.bundleVersion);

        httpParams.put("id", Common.settings.getString("profileUserId", ""));
        httpParams.put("password", Common.settings.getString("profilePassword", ""));

        httpParams.put("report_id", userId);
        httpParams.put("type", type);

        Common.log(postURL);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(10);
        client.post(postURL, httpParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Hide progress loader
                Common.hideProgressDialog();

                if(runnable != null) {
                    runnable.run();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                // Hide progress loader
                Common.hideProgressDialog();

                throwable.printStackTrace();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Cuts the largest centered square, scales it to sizeX by sizeY without filtering and writes a
     * JPEG at quality 90; errors are dropped silently. Example: 1920x1080 crops a 1080 square from
     * x = 960 - 540 = 420, and 1080x1920 crops from y = 420. If sizeX and sizeY differ, the square
     * is stretched.
     */
    public static void saveResizedBitmap(Bitmap inBitmap, String outFilePath, int sizeX, int sizeY) {
        Bitmap tmpBitmap;

        if (inBitmap.getWidth() >= inBitmap.getHeight()) {
            tmpBitmap = Bitmap.createBitmap(inBitmap, inBitmap.getWidth() / 2 - inBitmap.getHeight() / 2, 0, inBitmap.getHeight(), inBitmap.getHeight());

        } else {
            tmpBitmap = Bitmap.createBitmap(inBitmap, 0, inBitmap.getHeight() / 2 - inBitmap.getWidth() / 2, inBitmap.getWidth(), inBitmap.getWidth());
        }

        Bitmap outBitmap = Bitmap.createScaledBitmap(tmpBitmap, sizeX, sizeY, false);

        try {
            FileOutputStream fOut = new FileOutputStream(new File(outFilePath));
            outBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e){
        }
    }

    /**
     * Decodes in two passes: the first, with inJustDecodeBounds, reads only the size, and the
     * second decodes with the subsampling factor from calculateInSampleSize; it then crops and
     * scales the same way as the Bitmap overload.
     */
    public static void saveResizedBitmap(String inFilePath, String outFilePath, int reqWidth, int reqHeight) {

        try {
            Bitmap outBitmap;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(inFilePath, options);
            int outHeight   = options.outHeight;
            int outWidth    = options.outWidth;
            String outMimeType = options.outMimeType;

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            // decodeFile returns null for an unreadable file; the exception that follows is caught
            // below and printed.
            Bitmap inBitmap = BitmapFactory.decodeFile(inFilePath, options);

            Bitmap tmpBitmap;

            if (inBitmap.getWidth() >= inBitmap.getHeight()) {
                tmpBitmap = Bitmap.createBitmap(inBitmap, inBitmap.getWidth() / 2 - inBitmap.getHeight() / 2, 0, inBitmap.getHeight(), inBitmap.getHeight());

            } else {
                tmpBitmap = Bitmap.createBitmap(inBitmap, 0, inBitmap.getHeight() / 2 - inBitmap.getWidth() / 2, inBitmap.getWidth(), inBitmap.getWidth());
            }

            outBitmap = Bitmap.createScaledBitmap(tmpBitmap, reqWidth, reqHeight, false);

            FileOutputStream fOut = new FileOutputStream(new File(outFilePath));
            outBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Keeps doubling the factor while both half-sides divided by it stay at least the requested
     * size, so the result is a power of two. Example: 4000x3000 with 500x500 requested has halves
     * 2000 and 1500; factors 1 and 2 pass, and at 4 the height gives 1500 / 4 = 375, below 500, so
     * the loop stops at 4 and the decode gives 1000x750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height        = options.outHeight;
        final int width         = options.outWidth;
        int inSampleSize = 1;

        // An image no larger than requested on either side keeps the factor 1 and decodes at full
        // size.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth  = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Moves today back one calendar day in the default time zone and compares its year, month and
     * day with those of the timestamp; Calendar.add handles boundaries, so on the first day of a
     * year it checks the last day of the previous one.
     */
    public static boolean isYesterday(long date) {
        Calendar now    = Calendar.getInstance();
        Calendar cdate  = Calendar.getInstance();

        cdate.setTimeInMillis(date);
        now.add(Calendar.DATE,-1);

        return now.get(Calendar.YEAR) == cdate.get(Calendar.YEAR) && now.get(Calendar.MONTH) == cdate.get(Calendar.MONTH) && now.get(Calendar.DATE) == cdate.get(Calendar.DATE);
    }

    // Returns the localized string for the key, or the key itself if none is found
    public static String getString(String key){
        String value = "";

        try{
            value = Common.strings.get(key);
        } catch (Exception e){
            e.printStackTrace();
        }

        // An empty value falls back to the key just as a missing one does, e.g.
        // getString("Loading, please wait...") returns that English text when the table has no
        // translation.
        if(value != null && !value.isEmpty()){

        } else {
            value = key;
        }

        return value;
    }

}
