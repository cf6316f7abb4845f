/*
 * Lets the user sign up or edit a profile made of username, password, gender and an avatar photo.
 * onCreate fills the form from Common.settings and wires the gender buttons, the save button and
 * the avatar tap menu. Save posts to a signup or a profile-update endpoint, picked by the
 * "logged_in" flag, and a success response writes the returned account fields back into settings,
 * signs in and closes the screen. Picking a photo goes through the camera or album to
 * onActivityResult, which resizes it into Common.profileFilePath and hands it to uploadPhoto. The
 * "gender" int in settings (0 or 1) is shared state read by updateGenderButtons and by both
 * requests.
 */
package com.ixrilor.randomvideochat;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

	/**
	 * Holds this activity so the anonymous listeners and HTTP callbacks can pass it to Common's
	 * dialogs, Picasso and FileProvider.
	 */
	private Activity mActivity;

	private ImageView backgroundImageView;
	private TextView subtitleTextView;
	private ImageView avatarImageview;
	private TextView avatarTitleTextView;
	private TextView usernameTitleTextView;
	private TextView passwordTitleTextView;
	private TextView genderTitleTextView;
	private EditText usernameEditText;
	private EditText passwordEditText;
	private Button genderMaleButton;
	private Button genderFemaleButton;
	private Button saveButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		// Each view is looked up once here, and the listeners below capture these fields, so every
		// id must exist in activity_profile.
		backgroundImageView = findViewById(R.id.background_imageview);
		subtitleTextView = findViewById(R.id.subtitle_textview);
		avatarTitleTextView = findViewById(R.id.profile_title_avatar);
		usernameTitleTextView = findViewById(R.id.profile_title_username);
		usernameEditText = findViewById(R.id.username_edittext);
		passwordTitleTextView = findViewById(R.id.profile_title_password);
		passwordEditText = findViewById(R.id.password_edittext);
		genderTitleTextView = findViewById(R.id.profile_title_gender);
		genderMaleButton = findViewById(R.id.profile_gender_male);
		avatarImageview = findViewById(R.id.avatar_imageview);
		genderFemaleButton = findViewById(R.id.profile_gender_female);
		saveButton = findViewById(R.id.save_button);


		mActivity = this;
		// The new instance is not kept; everything after this line uses Common's static members,
		// such as settings, editor and getString, which is why this runs before any of them is
		// read.
		new Common(this, this);


		// fit().centerCrop() scales the background to the view's measured size and crops the
		// overflow instead of distorting it.
		Picasso.with(this)
				.load(R.drawable.profile_background)
				.fit()
				.centerCrop()
				.into(backgroundImageView);

		// Each label is looked up through Common.getString, keyed by its English text, so the key
		// strings here must stay in step with Common's table.
		avatarTitleTextView.setText(Common.getString("Avatar"));
		usernameTitleTextView.setText(Common.getString("Username"));
		passwordTitleTextView.setText(Common.getString("Password"));
		genderTitleTextView.setText(Common.getString("Gender"));
		genderMaleButton.setText(Common.getString("Male"));
		genderFemaleButton.setText(Common.getString("Female"));
		saveButton.setText(Common.getString("NEXT"));
		// Prefills the form from the stored profile; with nothing stored both fields start empty.
		usernameEditText.setText(Common.settings.getString("profileUsername", ""));
		passwordEditText.setText(Common.settings.getString("profilePassword", ""));
		updateGenderButtons();
		// Once registered, the title switches to the profile wording and the username is locked,
		// although save still sends it.
		if (Common.settings.getBoolean("logged_in", false)) {
			subtitleTextView.setText(Common.getString("PROFILE"));
			usernameEditText.setEnabled(false);
		}
		else subtitleTextView.setText(Common.getString("SIGNUP"));


		// A gender tap writes 0 to settings at once, before save is pressed, so the choice
		// persists even if the user leaves without saving.
		genderMaleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.settings.edit().putInt("gender", 0).apply();
				updateGenderButtons();
			}
		});

		// Same as the male button but stores 1; updateGenderButtons repaints both buttons from the
		// stored value.
		genderFemaleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.settings.edit().putInt("gender", 1).apply();
				updateGenderButtons();
			}
		});

		// An avatar file left by an earlier pick is shown; without one the placeholder appears,
		// and the tap menu offers no Delete.
		File file = new File(Common.profileFilePath);
		if (file.exists()) {
			Picasso.with(mActivity).load(file).fit().centerCrop().into(avatarImageview);
		} else {
			Picasso.with(mActivity).load(R.drawable.user_placeholder_1).fit().into(avatarImageview);
		}

		usernameEditText.setText(Common.settings.getString("profileUsername", ""));
		passwordEditText.setText(Common.settings.getString("profilePassword", ""));
		if (Common.settings.getBoolean("logged_in", false)) {
			usernameEditText.setEnabled(false);
		}


		// Save does nothing while Common.loaderIsActive is true, which keeps a second tap from
		// sending a duplicate request.
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Common.loaderIsActive) {
					// The username is checked before the password, so at most one alert appears;
					// for example "abcde" (5 characters) stops here and nothing is sent.
					if (usernameEditText.getText().toString().length() < 6) {
						Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("The username must be at least 6 characters long."), null);
					} else {
						if (passwordEditText.getText().toString().length() < 6) {
							Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("The password must be at least 6 characters long."), null);
						}
						else {
							// The progress dialog opens before the request, and every response
							// path below hides it again.
							Common.showProgressDialog(mActivity);
							String postURL = "";
							RequestParams httpParams = new RequestParams();

							// A logged-in user updates through setProfile.php, authenticated by
							// the stored id and stored password, while the typed password goes as
							// "newpassword"; a new user signs up with the typed password.
							if (Common.settings.getBoolean("logged_in", false)) {
								postURL = getResources().getString(R.string.kBaseUrlWeb) + "setProfile.php";
								httpParams.put("bundle_id", Common.bundleId);
								httpParams.put("bundle_version", Common.bundleVersion);
								httpParams.put("id", Common.settings.getString("profileUserId", ""));
								httpParams.put("password", Common.settings.getString("profilePassword", ""));
							}
							else {
								postURL = getResources().getString(R.string.kBaseUrlWeb) + "doSignup.php";
								httpParams.put("bundle_id", Common.bundleId);
								httpParams.put("bundle_version", Common.bundleVersion);
								httpParams.put("password", passwordEditText.getText().toString());
							}

							// These fields go to both endpoints; gender is sent as the string "0"
							// or "1", defaulting to 0 if never chosen.
							httpParams.put("username", usernameEditText.getText().toString());
							httpParams.put("newpassword", passwordEditText.getText().toString());
							httpParams.put("gender", "" + Common.settings.getInt("gender", 0));
							httpParams.put("tz", Common.timezoneString);
							httpParams.put("thumbWidth", getResources().getString(R.string.thumb_width));

							// The avatar file is attached only on signup, because logged-in users
							// already upload it through uploadPhoto right after picking; a
							// FileNotFoundException just drops the field.
							if (!Common.settings.getBoolean("logged_in", false)) {
								File file = new File(Common.profileFilePath);
								if (file.exists()) {
									//la carico solo se nuovo
									try {
										httpParams.put("avatar", file);
									} catch (FileNotFoundException e) { }
								}
							}

							final String finalPostURL = postURL;
							Common.log(finalPostURL);

							AsyncHttpClient client = new AsyncHttpClient();
							client.setTimeout(10);
							client.post(finalPostURL, httpParams, new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
									Common.hideProgressDialog();
									try {
										if (response.getString("result").equals("success")) {
											// firstTime is read from logged_in before this
											// response is stored, so only a real signup counts; it
											// alone stores the avatar URLs and a paid value of 0,
											// while an update takes "paid" from the response.
											boolean firstTime = false;
											if (!Common.settings.getBoolean("logged_in", false)) {
												firstTime = true;
												Common.editor.putString("profileUserId", response.getJSONObject("content").getString("id"));
												Common.editor.putInt("profilePaid", 0);
												Common.editor.putString("profileImage", response.getJSONObject("content").getString("avatar"));
												Common.editor.putString("profileImageThumb", response.getJSONObject("content").getString("avatar_thumb"));
												Common.editor.putString("profileUsername", usernameEditText.getText().toString());
												Common.editor.putString("profilePassword", passwordEditText.getText().toString());
												// profileGender holds the translated label from
												// Common.getString, not the 0/1 code, which stays in
												// "gender".
												Common.editor.putInt("gender", Common.settings.getInt("gender", 0));
												if (Common.settings.getInt("gender", 0) == 0) Common.editor.putString("profileGender", Common.getString("Male"));
												else Common.editor.putString("profileGender", Common.getString("Female"));

												Common.editor.putString("profileFirebaseEmail", response.getJSONObject("content").getString("firebase_email"));
												Common.editor.putString("profileFirebasePassword", response.getJSONObject("content").getString("firebase_password"));

												// Both branches end logged in; the puts take effect
												// together with the apply below, and an exception on
												// any getString skips that apply here.
												Common.editor.putBoolean("logged_in", true);
											}
											else {
												Common.editor.putString("profileUserId", response.getJSONObject("content").getString("id"));
												Common.editor.putInt("profilePaid", response.getJSONObject("content").getInt("paid"));
												Common.editor.putString("profileUsername", usernameEditText.getText().toString());
												Common.editor.putString("profilePassword", passwordEditText.getText().toString());
												if (Common.settings.getInt("gender", 0) == 0) Common.editor.putString("profileGender", Common.getString("Male"));
												else Common.editor.putString("profileGender", Common.getString("Female"));

												Common.editor.putString("profileFirebaseEmail", response.getJSONObject("content").getString("firebase_email"));
												Common.editor.putString("profileFirebasePassword", response.getJSONObject("content").getString("firebase_password"));

												Common.editor.putBoolean("logged_in", true);
											}
											Common.editor.apply();

											Common.log("logged in");
											// Sign-in runs only after a success and after the new
											// values are applied.
											Common.firebaseSignIn();
											// A first signup shows the agreement alert and
											// finishes only when its OK runnable runs; an update
											// finishes at once.
											if (firstTime) {
												Common.showAlertOkOnly(mActivity, Common.getString("EULA"), Common.getString("I confirm that i am an adult, at least 18 (eighteen) years of age or older and i will use this application responsibly. I will not post any sexual photos or text in my profile. I will not harass, abuse or threaten other users in any way. I will not exchange any content that could cause offence. I will not engage in any unlawful activities. I will not solicit, advertise or sell any services on this application. I have fully reviewed the TERMS OF USE (the full version is found by visiting www.aladdinapp.com/terms.htm). I understand that any violation of any of this terms will result in the immediate termination of my account."), new Runnable() {
													@Override
													public void run() {
														finish();
													}
												});
											}
											else {
												//già fatta la prima volta
												finish();
											}

										} else if (response.getString("result").equals("dupusername")) {
											Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("This username is already taken, please try another one."), null);
										} else {
											Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("There has been an error during the process. Please retry."), null);
										}
									} catch (Exception e) {
										Common.log(finalPostURL + " - ERROR: " + e.toString());
										Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("There has been an error during the operation, please retry."), null);
									}
								}

								@Override
								public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
									super.onFailure(statusCode, headers, throwable, errorResponse);
									// Response Failed
									Common.hideProgressDialog();
									//mah la connessione non funziona
									Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("There has been an error during the process. Please retry."), null);
								}

								@Override
								public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
									onFailure(statusCode, headers, throwable, (JSONObject) null);
								}
							});
						}
					}
				}
			}
		});

		// Acts only on ACTION_UP and returns true for every event, consuming the touch; the menu
		// depends on whether the local avatar file exists.
		avatarImageview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					try {
						File profileFile = new File(Common.profileFilePath);
						if (!profileFile.exists()) {
							//non esiste uno specifico avatar caricato
							PopupMenu popupMenu = new PopupMenu(Common.context, avatarImageview);
							// Item ids 1 (camera) and 2 (album) match the switch cases below; the
							// second menu adds 3 (delete).
							popupMenu.getMenu().add(0, 1, 0, Common.getString("Take picture from Camera"));//groupId, itemId, order, title
							popupMenu.getMenu().add(0, 2, 0, Common.getString("Select photo from Album"));
							popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									switch(item.getItemId()) {
										case 1 :
											//Camera
											boolean go_on = true;
											// On API 23 and above, askPermissions returns false
											// whenever it had to request something, so the camera
											// does not open and the user must tap again after
											// granting.
											if (shouldAskPermissions()) {
												go_on = askPermissions();
											}
											if (go_on) {
												// The camera writes the full photo to
												// Common.tmpFilePath through a FileProvider content
												// Uri, whose authority must match the provider
												// declared for the app.
												File tmpProfileFile = new File(Common.tmpFilePath);
												Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
												intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

												Uri photoPath = FileProvider.getUriForFile(mActivity, "com.ixrilor.randomvideochat.provider", tmpProfileFile);

												intent.putExtra(MediaStore.EXTRA_OUTPUT, photoPath);

												// The photo comes back through onActivityResult
												// under PICK_IMAGE_FROM_CAMERA.
												startActivityForResult(intent, Common.PICK_IMAGE_FROM_CAMERA);
											}
											break;

										case 2 :
											//Album
											try {
												Intent intent = new Intent();
												intent.setType("image/*");
												intent.setAction(Intent.ACTION_GET_CONTENT);
												startActivityForResult(Intent.createChooser(intent, Common.getString("Upload avatar")), Common.PICK_IMAGE_FROM_ALBUM);
											} catch (Exception e) {
												e.printStackTrace();
											}
											break;
									}
									return true;
								}
							});
							popupMenu.show();
						} else {
							// Same menu as above plus Delete, shown only when a local avatar file
							// exists.
							PopupMenu popupMenu = new PopupMenu(Common.context, avatarImageview);
							popupMenu.getMenu().add(0, 1, 0, Common.getString("Take picture from Camera"));//groupId, itemId, order, title
							popupMenu.getMenu().add(0, 2, 0, Common.getString("Select photo from Album"));
							popupMenu.getMenu().add(0, 3, 0, Common.getString("Delete photo"));
							popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									switch(item.getItemId()) {
										case 1 :
											//Camera
											// Without the permissions they are asked for, as in the menu above
											if (shouldAskPermissions() && !askPermissions()) {
												break;
											}
											Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
											File file = new File(Common.tmpFilePath);

											intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

											Uri photoPath = FileProvider.getUriForFile(mActivity, "com.ixrilor.randomvideochat.provider", file);
											intent.putExtra(MediaStore.EXTRA_OUTPUT, photoPath);

											startActivityForResult(intent, Common.PICK_IMAGE_FROM_CAMERA);
											break;
										case 2 :
											//Album
											try {
												Intent intentAlbum = new Intent();
												intentAlbum.setType("image/*");
												intentAlbum.setAction(Intent.ACTION_GET_CONTENT);
												startActivityForResult(Intent.createChooser(intentAlbum, Common.getString("Upload avatar")), Common.PICK_IMAGE_FROM_ALBUM);
											} catch (Exception e) {
											}
											break;
										case 3 :
											//Delete
											profileFile.delete();
											Picasso.with(mActivity).load(R.drawable.user_placeholder_1).fit().centerCrop().into(avatarImageview);
											break;
									}
									return true;
								}
							});
							popupMenu.show();
						}
					} catch (Exception e) {
						// Any exception while building the menu is printed and the touch is still
						// consumed.
						e.printStackTrace();
					}
				}
				return true;
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == Common.PICK_IMAGE_FROM_CAMERA) {
			if (resultCode == Activity.RESULT_OK) {
				// The camera path reads the full photo from the temporary file it asked the camera
				// to write.
				Common.saveResizedBitmap(Common.tmpFilePath, Common.profileFilePath, 560, 560);

				Picasso.with(mActivity).load(new File(Common.profileFilePath)).fit().centerCrop().into(avatarImageview);
				uploadPhoto();
			}
		}

		else if (requestCode == Common.PICK_IMAGE_FROM_ALBUM) {
			if (resultCode == Activity.RESULT_OK) {
				// The album path decodes the returned content Uri into a Bitmap; an IOException is
				// logged and the avatar is left as it was.
				Uri selectedImageUri = data.getData();
				try {
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);

					Common.saveResizedBitmap(bitmap, Common.profileFilePath, 560, 560);

					Picasso.with(mActivity).load(new File(Common.profileFilePath)).fit().centerCrop().into(avatarImageview);
					uploadPhoto();
				} catch (IOException e) {
					e.printStackTrace();
					Common.log("IMAGE SELECTION ERROR: " + e.getMessage().toString());
				}
			}
		}
	}

	/**
	 * Does nothing while a loader is active or before signup; a new user's picked file waits in
	 * profileFilePath and goes with the signup request instead.
	 */
	public void uploadPhoto() {
		if (!Common.loaderIsActive) {
			if (Common.settings.getBoolean("logged_in", false)) {
				String postURL = "";
				Common.showProgressDialog(mActivity);

				RequestParams httpParams = new RequestParams();

				postURL = getResources().getString(R.string.kBaseUrlWeb) + "uploadAvatar.php";
				httpParams.put("bundle_id", Common.bundleId);
				httpParams.put("bundle_version", Common.bundleVersion);

				// Authenticates with the stored id and password, not the text in the form.
				httpParams.put("id", Common.settings.getString("profileUserId", ""));
				httpParams.put("password", Common.settings.getString("profilePassword", ""));
				httpParams.put("thumbWidth", getResources().getString(R.string.thumb_width));

				File file = new File(Common.profileFilePath);
				if (file.exists()) {
					try {
						httpParams.put("avatar", file);
					} catch (FileNotFoundException e) { }
				}

				final String finalPostURL = postURL;
				Common.log(finalPostURL);

				AsyncHttpClient client = new AsyncHttpClient();
				client.setTimeout(10);
				client.post(finalPostURL, httpParams, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						Common.hideProgressDialog();
						try {
							// Success stores the new avatar URLs; any other result, exception or
							// failure deletes the local file, so the next onCreate shows the
							// placeholder and no Delete item.
							if (response.getString("result").equals("success")) {
								Common.editor.putString("profileImage", response.getJSONObject("content").getString("avatar"));
								Common.editor.putString("profileImageThumb", response.getJSONObject("content").getString("avatar_thumb"));

								Common.editor.apply();
							}
							else {
								Common.showAlertOkOnly(mActivity, Common.getString("Select a username"), Common.getString("Select a password"), null);
								File profileFile = new File(Common.profileFilePath);
								if (profileFile.exists()) {
									profileFile.delete();
								}
							}
						} catch (Exception e) {
							Common.log(finalPostURL + " - ERROR: " + e.toString());
							Common.showAlertOkOnly(mActivity, Common.getString("Select a username"), Common.getString("Select a password"), null);
							File profileFile = new File(Common.profileFilePath);
							if (profileFile.exists()) {
								profileFile.delete();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						// Network or HTTP failure also deletes the local file after the alert.
						super.onFailure(statusCode, headers, throwable, errorResponse);
						// Response Failed
						Common.hideProgressDialog();
						//mah la connessione non funziona
						Common.showAlertOkOnly(mActivity, Common.getString("Select a username"), Common.getString("Select a password"), null);
						File profileFile = new File(Common.profileFilePath);
						if (profileFile.exists()) {
							profileFile.delete();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						onFailure(statusCode, headers, throwable, (JSONObject) null);
					}
				});
			}
		}
	}

	@Override
	public void onStart() {
		// Focus always starts in the username field; the keyboard is forced open only when no
		// username is stored, as on a first signup.
		super.onStart();

		usernameEditText.requestFocus();

		if (Common.settings.getString("profileUsername", "").isEmpty()) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}


	protected boolean shouldAskPermissions() {
		// True on API 23 and above, since LOLLIPOP_MR1 is API 22.
		return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
	}
	@TargetApi(23)
	protected boolean askPermissions() {
		boolean go_on = true;
		List<String> listPermissionsNeeded = new ArrayList<>();

		int permissionCamera = checkSelfPermission(Manifest.permission.CAMERA);
		int permissionReadExternalStorage = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
		int permissionWriteExternalStorage = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.CAMERA);
		}
		if (permissionReadExternalStorage != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if (permissionWriteExternalStorage != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		if (!listPermissionsNeeded.isEmpty()) {
			go_on = false;
			ActivityCompat.requestPermissions(mActivity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 11110);
		}
		return go_on;
	}





	/**
	 * The button matching the stored value gets its highlight colour and white text, the other
	 * turns grey; a value other than 0 or 1 leaves both grey.
	 */
	private void updateGenderButtons() {
		if (Common.settings.getInt("gender", 0) == 0) {
			genderMaleButton.setBackgroundColor(getResources().getColor(R.color.color_04b5ff));
			genderMaleButton.setTextColor(getResources().getColor(R.color.white));
		}
		else {
			genderMaleButton.setBackgroundColor(getResources().getColor(R.color.grey_ccc));
			genderMaleButton.setTextColor(getResources().getColor(R.color.grey_666));
		}

		if (Common.settings.getInt("gender", 0) == 1) {
			genderFemaleButton.setBackgroundColor(getResources().getColor(R.color.color_ff0664));
			genderFemaleButton.setTextColor(getResources().getColor(R.color.white));
		}
		else {
			genderFemaleButton.setBackgroundColor(getResources().getColor(R.color.grey_ccc));
			genderFemaleButton.setTextColor(getResources().getColor(R.color.grey_666));
		}
	}
}
