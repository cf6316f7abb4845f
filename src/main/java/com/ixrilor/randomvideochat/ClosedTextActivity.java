/*
 * Shows who a chat was closed with and offers two actions. onCreate reads the chat as a JSON
 * string, from the launching intent on first start or from saved state on recreation. It then
 * pulls the user name, chat id and friend id out of it. One button simply finishes the screen. The
 * other, for accounts whose stored profilePaid is 1, posts to startChat.php; on success it marks
 * the chat's is_chat as "1" and opens ChatTextActivity with the updated JSON. Unpaid accounts, and
 * a "notpaid" reply, go to PremiumActivity instead.
 */
package com.ixrilor.randomvideochat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

public class ClosedTextActivity extends AppCompatActivity {

	private Activity mActivity;

	private JSONObject currentChat;
	private String currentChatUsername = "";
	private String currentChatId;
	private String currentChatFriendId = "";
	private Boolean closedByYou;

	private TextView usernameTextView;
	private Button findNewConversationButton, startPermanentChatButton;
	private TextView chatClosedWithTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_closedtext);

		findNewConversationButton = (Button) findViewById(R.id.findnewconversation_button);
		startPermanentChatButton = (Button) findViewById(R.id.startpermanentchat_button);
		usernameTextView = (TextView) findViewById(R.id.username);
		chatClosedWithTextView = (TextView) findViewById(R.id.chatclosedwith_textview);

		mActivity = this;
		// Common is constructed with this activity before any of the Common helpers below are
		// used.
		new Common(this, this);

		chatClosedWithTextView.setText(Common.getString("Chat closed with"));
		findNewConversationButton.setText(Common.getString("SEND A MESSAGE"));
		startPermanentChatButton.setText(Common.getString("New chat"));

		String tmpCurrentChat = "";
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			// Without extras the JSON string is empty, so the parse below throws and is logged;
			// the name stays "", the chat id stays null and the friend id stays "".
			if (extras == null) {
				tmpCurrentChat = "";
				closedByYou = false;
			} else {
				tmpCurrentChat = extras.getString("currentChat");
				closedByYou = extras.getBoolean("closedByYou");
			}
		} else {
			// These keys are the ones written by onSaveInstanceState, so recreation restores the
			// same chat and flag.
			tmpCurrentChat = (String) savedInstanceState.getSerializable("currentChat");
			closedByYou = (Boolean) savedInstanceState.getSerializable("closedByYou");
		}

		// The fields are read in order, and the first missing key aborts the rest: if "chat" is
		// absent, the username is set but the chat id stays null and the friend id stays "".
		try {
			currentChat = new JSONObject(tmpCurrentChat);
			Common.log(currentChat.toString());
			currentChatUsername = currentChat.getJSONObject("user").getString("username");
			currentChatId = currentChat.getJSONObject("chat").getString("id");
			currentChatFriendId = currentChat.getJSONObject("user").getString("id");
		} catch (Exception e) {
			Common.log(e.toString());
		}

		usernameTextView.setText(currentChatUsername);

		findNewConversationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		startPermanentChatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// New permanent chat
				if(Common.settings.getInt("profilePaid", 0) == 1) {
					Common.showProgressDialog(mActivity);
					// The endpoint is the kBaseUrlWeb string resource with "startChat.php"
					// appended; the request carries the app identifiers, the stored credentials
					// and both ids parsed above.
					String postURL = getResources().getString(R.string.kBaseUrlWeb) + "startChat.php";
					RequestParams params = new RequestParams();
					params.put("bundle_id", Common.bundleId);
					params.put("bundle_version", Common.bundleVersion);
					params.put("id", Common.settings.getString("profileUserId", ""));
					params.put("password", Common.settings.getString("profilePassword", ""));
					params.put("chat_id", currentChatId);
					params.put("friend_id", currentChatFriendId);
					Common.log(postURL);
					AsyncHttpClient client = new AsyncHttpClient();
					client.setTimeout(10);
					client.post(postURL, params, new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
							// The progress dialog is hidden before the result is checked, so it
							// closes whichever branch runs.
							Common.hideProgressDialog();
							try {
								if (response.getString("result").equals("success")) {
									Common.log("Conversation became a chat");

									// The local chat JSON is updated in place, so ChatTextActivity
									// receives is_chat "1" without fetching the chat again.
									JSONObject jsonObjectChat = currentChat.getJSONObject("chat");
									jsonObjectChat.put("is_chat", "1");
									currentChat.put("chat", jsonObjectChat);

									// Finishing first takes this screen off the back stack, so
									// going back from the new chat does not return here.
									finish();
									Intent intent = new Intent(getBaseContext(), ChatTextActivity.class);
									intent.putExtra("currentChat", currentChat.toString());
									intent.putExtra("isLiveChat", false);
									startActivity(intent);
								} else if (response.getString("result").equals("notpaid")) {
									finish();
									Intent intent = new Intent(getBaseContext(), PremiumActivity.class);
									startActivity(intent);
								} else {
									AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
									alertDialog.setTitle(Common.getString("Oops!"));
									alertDialog.setMessage(Common.getString("There has been an error during the operation, please retry."));
									alertDialog.setIcon(R.mipmap.ic_launcher);

									alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Common.getString("Continue"), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
									});

									alertDialog.show();
								}
							} catch (Exception e) {
								e.printStackTrace();
								// A malformed response is sent to the JSON failure handler with a
								// null body, so the user sees the same error alert as for a
								// network failure.
								onFailure(statusCode, headers, e, (JSONObject) null);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable, errorResponse);
							Common.hideProgressDialog();
							AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
							alertDialog.setTitle(Common.getString("Oops!"));
							alertDialog.setMessage(Common.getString("There has been an error during the operation, please retry."));
							alertDialog.setIcon(R.mipmap.ic_launcher);

							alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Common.getString("Continue"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});

							alertDialog.show();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
							onFailure(statusCode, headers, throwable, (JSONObject) null);
						}
					});
				} else {
					// Go to premium
					finish();
					Intent intent = new Intent(getBaseContext(), PremiumActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back by onCreate when the screen is recreated
		outState.putSerializable("currentChat", String.valueOf(currentChat));
		outState.putSerializable("closedByYou", closedByYou);
	}
}
