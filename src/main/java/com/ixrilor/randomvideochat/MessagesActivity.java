/*
 * Shows the signed-in user's chat list, which MessagesAdapter loads page by page, and lets the
 * user open a chat or block the other person in it. onCreate sets up the views, the adapter, the
 * tap and long-press handlers and an interstitial ad. If settings say the user is not logged in,
 * it also offers a route to ProfileActivity. Each onResume calls reloadMessages, which resets the
 * adapter to a single loader row; drawing that row makes the adapter fetch page 0, so this
 * activity never sends a request itself. onResume also counts visits in settings to decide when to
 * show the interstitial.
 */
package com.ixrilor.randomvideochat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import org.json.JSONObject;

public class MessagesActivity extends AppCompatActivity {

    private Activity mActivity;
    private ListView messagesListView;
    private Button closeButton;
    private TextView emptyListItemTextView;
    private MessagesAdapter mAdapter;

    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_messages);

        mActivity = this;

        // The instance is not kept; everything below reaches Common only through its static
        // members.
        new Common(this, this);

        // INTERSTITIAL ADS
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(Common.adRequestInterstitial);
        // After each close, a fresh request is built into the shared Common.adRequestInterstitial
        // and loaded, so a later show() in onResume has a new ad to display.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Common.adRequestInterstitial = new AdRequest.Builder()
                        .build();
                mInterstitialAd.loadAd(Common.adRequestInterstitial);
            }
        });

        // VIEWS INITIALIZATION
        messagesListView = (ListView) findViewById(R.id.listview_messages);
        closeButton = (Button) findViewById(R.id.close_button);
        emptyListItemTextView = (TextView) findViewById(R.id.empty_list_item);
        TextView titleTextview = (TextView) findViewById(R.id.title_textview);

        // SETUP LAYOUT
        titleTextview.setText(Common.getString("Messages"));
        emptyListItemTextView.setText(Common.getString("No results"));
        mAdapter = new MessagesAdapter(mActivity, new ArrayList<MessagesItem>());
        // Rows are changed straight through itemsArrayList, which never notifies the list by
        // itself, so each change is followed by an explicit notifyDataSetChanged() in
        // reloadMessages() or fetchData().
        mAdapter.setNotifyOnChange(false);
        mAdapter.itemsArrayList.clear();
        messagesListView.setAdapter(mAdapter);
        // The "No results" text shows only when there are no rows at all; a list holding just the
        // loader row is not empty, so the text stays hidden while a page loads.
        messagesListView.setEmptyView(emptyListItemTextView);

        // ON LIST LONG CLICK
        messagesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
                // The row's chat is taken now, so a reload before "Confirm and block" can't change
                // which user is blocked.
                final JSONObject pressedChat = mAdapter.itemsArrayList.get(pos).json;
                // The listener already runs on the UI thread, where runOnUiThread runs the dialog
                // code at once.
                mActivity.runOnUiThread(new Runnable() { // UI thread
                    public void run() {
                        AlertDialog alertDialogBlock = new AlertDialog.Builder(mActivity).create();
                        alertDialogBlock.setTitle(Common.getString("Block user"));
                        alertDialogBlock.setMessage(Common.getString("Do you really want to block this user. This action can't be canceled. If you continue the user won't be able to bother you anymore."));
                        alertDialogBlock.setIcon(R.drawable.cell_block);
                        alertDialogBlock.setButton(AlertDialog.BUTTON_NEGATIVE, Common.getString("Cancel"), new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) { }
                        });
                        // Only this button acts; Cancel just closes the dialog.
                        alertDialogBlock.setButton(AlertDialog.BUTTON_POSITIVE, Common.getString("Confirm and block"), new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The loader row's json has no "user", which throws
                                    // and is only printed.
                                    JSONObject jsonUser = pressedChat.getJSONObject("user");
                                    String userId = jsonUser.getString("id");
                                    // The Runnable passed to doBlockUser shows a success dialog,
                                    // and that dialog's Continue button calls reloadMessages() to
                                    // fetch the list again from page 0.
                                    Common.doBlockUser(mActivity, userId, new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                                alertDialog.setTitle(Common.getString("Success!"));
                                                alertDialog.setMessage(Common.getString("This user has been blocked, he won't be able to bother you anymore."));
                                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Common.getString("Continue"), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        reloadMessages();
                                                    }
                                                });
                                                alertDialog.show();
                                            }
                                            catch (Exception e) { Common.log("ERROR: " + e.toString()); }
                                        }
                                    });
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        alertDialogBlock.show();
                    }
                });

                // CONSUME EVENT
                return true;
            }
        });

        // ON LIST ITEM CLICKED
        messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < mAdapter.itemsArrayList.size()) {

                }

                // OPEN CHAT ACTIVITY
                final JSONObject currentChat = mAdapter.itemsArrayList.get(position).json;
                Intent intent = new Intent(getBaseContext(), ChatTextActivity.class);
                intent.putExtra("currentChat", currentChat.toString());
                intent.putExtra("isLiveChat", false);
                startActivity(intent);

            }
        });

        // CLOSE BUTTON
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });

        // 1 - LOGIN NEEDED
        if (!Common.settings.getBoolean("logged_in", false)) {
            Common.showAlertOkOnly(this, Common.getString("Oops!"), Common.getString("You have to be registered and logged in to see this informations.\nDo you want to register now?"), new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getBaseContext(), ProfileActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs before the login check, so the list is reset and fetched again on every resume,
        // logged in or not; only the ad counting below needs a login.
        reloadMessages();

        // 1 - LOGIN NEEDED
        if (!Common.settings.getBoolean("logged_in", false)) {
            return;
        }

        // INTERSTITIAL ADS
        int interstitialCount = Common.settings.getInt("interstitialCount", 0);
        if (Common.settings.getInt("profilePaid", 0) != 1 && getResources().getInteger(R.integer.interstitial_enabled) != 0) {
            interstitialCount++;
            if (Common.settings.getBoolean("interstitialShown", false)) {
                if (interstitialCount >= getResources().getInteger(R.integer.admob_interstital_count)) {
                    mInterstitialAd.show();
                    interstitialCount = 0;
                }
            }
            else {
                if (interstitialCount >= getResources().getInteger(R.integer.admob_interstital_first_count)) {
                    Common.editor.putBoolean("interstitialShown", true);
                    mInterstitialAd.show();
                    interstitialCount = 0;
                }
            }
            // Saved whether or not an ad was shown, so either the raised count or the reset 0 is
            // kept.
            Common.editor.putInt("interstitialCount", interstitialCount);
            Common.editor.apply();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Puts the adapter back to its first state: page 0, more pages expected, one loader row. It
     * sends no request itself; notifyDataSetChanged() redraws the loader row, and getView() then
     * calls fetchData() for page 0.
     */
    private void reloadMessages() {
        // RELOAD MESSAGES
        mAdapter.currentPage = 0;
        mAdapter.hasNext = 1;
        mAdapter.itemsArrayList.clear();
        mAdapter.addLoaderItem();
        mAdapter.notifyDataSetChanged();

        // LOCAL BROADCAST RELOAD BADGE
        Intent intent = new Intent("reloadBadgeCount");
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

}
