/*
 * Shows the in-call controls over a video chat: a mute toggle, a stop button, a caller name and a
 * report/block menu. The host activity must implement OnCallEvents, because onAttach casts it and
 * the buttons forward hang-up and mic toggles to it. onCreateView inflates the layout and wires
 * the mute and stop buttons. onStart then reads the launch arguments to fill in the username, show
 * or hide the stop button and install the report listener. Report and block choices call Common
 * helpers with the chat partner's user id and show a success dialog from the Runnable passed to
 * them.
 */
package org.bradarex.apprtc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrilor.randomvideochat.Common;
import com.ixrilor.randomvideochat.R;

/**
 * Fragment for in-call controls.
 */
public class CallFragment extends Fragment {
  /**
   * Host activity cast in onAttach; the mute and stop handlers call it, so clicks before
   * attachment would throw a NullPointerException.
   */
  private OnCallEvents callEvents;
  private View controlView;
  private ImageButton toggleMuteButton;
  private boolean videoCallEnabled = true;
  private TextView usernameTextView;
  private Button stopButton;
  private Activity mActivity;
  private ImageButton reportButton;
  private RelativeLayout stopLayout;
  /**
   * Connecting indicator; stays visible until hideCallingIndicator is called.
   */
  private LinearLayout callingLayout;
  
  /**
   * Filled from arguments in onStart and stays null when no arguments were given, so
   * sendReportWithType would then pass null.
   */
  private String currentChatUserId;
  private String chatId;
  private boolean isLiveChat;
  private String currentChatUsername = "";

  /**
   * Call control interface for container activity.
   */
  public interface OnCallEvents {
    void onCallHangUp();
    void onCaptureFormatChange(int width, int height, int framerate);
    /**
     * Returns the new mic state, which the mute button uses to pick its icon.
     */
    boolean onToggleMic();
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	  
	mActivity = getActivity();
	    
	// attachToRoot is false because the framework adds the returned view to the container itself.
	controlView =inflater.inflate(R.layout.fragment_call, container, false);

    // Create UI controls.
    usernameTextView =(TextView) controlView.findViewById(R.id.username);
    stopButton =(Button) controlView.findViewById(R.id.button_stop);
    toggleMuteButton =(ImageButton) controlView.findViewById(R.id.button_call_toggle_mic);
    reportButton =(ImageButton) controlView.findViewById(R.id.button_report);
    stopLayout =(RelativeLayout) controlView.findViewById(R.id.layout_stop);
    callingLayout = (LinearLayout) controlView.findViewById(R.id.calling_layout);
    // Kept local because its text is set only once, here.
    TextView connectingTextview =(TextView) controlView.findViewById(R.id.connecting_textview);

    stopButton.setText(Common.getString("Stop conversation"));
    connectingTextview.setText(Common.getString("Connecting to videochat"));
    stopButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          stopConversation();
        }
    });

    // Add buttons click events.
    toggleMuteButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // The host toggles the mic, and the returned state decides the icon, so the button shows
        // the state the host reports rather than flipping locally.
        boolean enabled =callEvents.onToggleMic();
        toggleMuteButton.setImageResource(enabled ?R.drawable.audio_on : R.drawable.audio_off);
      }
    });

    return controlView;
  }

  @Override
  public void onStart() {
    super.onStart();

    // Final so the anonymous block listener below can read the user id from it later.
    final Bundle args =getArguments();
    
    // With no arguments, the username, stop-button visibility and report listener are all left as
    // inflated, so the report button does nothing.
    if (args != null) {
      this.chatId =args.getString("org.bradarex.apprtc.ROOMID");
      this.currentChatUserId =args.getString("org.bradarex.apprtc.USERID");
      this.currentChatUsername =args.getString("org.bradarex.apprtc.USERNAME");
      
      usernameTextView.setText(this.currentChatUsername);
      
      // Missing keys fall back to true for video and false for live chat, which hides the stop
      // button.
      videoCallEnabled =args.getBoolean("org.bradarex.apprtc.VIDEO_CALL", true);
      isLiveChat =args.getBoolean("org.bradarex.apprtc.ISLIVECHAT", false);

      // The stop button is shown only for live chats.
      if (isLiveChat) {
          stopLayout.setVisibility(View.VISIBLE);
      } else {
          stopLayout.setVisibility(View.GONE);
      }
      
      //The report button listener
      reportButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              // Array positions are the item indices the click handler receives: 0 to 3 are report
              // types and 4 is block.
              CharSequence[] items = { Common.getString("Report spam"),
              						   Common.getString("Report explicit images"),
              						   Common.getString("Report explicit messages"), 
              						   Common.getString("Report fake profile"), 
              						   Common.getString("Block user")};

              AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
              builder.setTitle(Common.getString("Report user profile"));
              builder.setIcon(R.mipmap.ic_launcher);
              
              builder.setItems(items, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int item) {
                      // Indices 0 to 3 go straight through as the report type, so reordering the
                      // items array changes which type is sent.
                      switch (item) {
                          case 0:
                          case 1:
                          case 2:
                          case 3:
                              // Report with the selected type
                              sendReportWithType(item);
                              break;

                          case 4:
                              //Block user
                              mActivity.runOnUiThread(new Runnable() {
                                  public void run() {
                                      AlertDialog alertDialogBlock = new AlertDialog.Builder(mActivity).create();
                                      alertDialogBlock.setTitle(Common.getString("Block user"));
                                      alertDialogBlock.setMessage(Common.getString("Do you really want to block this user. This action can't be canceled. If you continue the user won't be able to bother you anymore."));
                                      alertDialogBlock.setIcon(R.drawable.cell_block);

                                      // Cancel has an empty handler; the dialog simply closes and
                                      // nothing is sent.
                                      alertDialogBlock.setButton(DialogInterface.BUTTON_NEGATIVE, Common.getString("Cancel"), new DialogInterface.OnClickListener() {
                                          public void onClick(DialogInterface dialog, int which) {
                                          }
                                      });

                                      alertDialogBlock.setButton(DialogInterface.BUTTON_POSITIVE, Common.getString("Confirm and block"), new DialogInterface.OnClickListener() {
                                          public void onClick(DialogInterface dialog, int which) {
                                              try {
                                                  // The user id is read again from the captured
                                                  // arguments rather than from currentChatUserId,
                                                  // though both come from the same key.
                                                  Common.doBlockUser(mActivity, args.getString("org.bradarex.apprtc.USERID"),new Runnable() {
                                                      public void run() {
                                                          try {
                                                              final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                                              alertDialog.setTitle(Common.getString("Success!"));
                                                              alertDialog.setMessage(Common.getString("This user has been blocked, he won't be able to bother you anymore."));

                                                              alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Common.getString("Continue"), new DialogInterface.OnClickListener() {
                                                                  public void onClick(DialogInterface dialog, int which) {
                                                                      // After a block succeeds, Continue also ends the
                                                                      // call, so the blocked user is dropped at once.
                                                                      stopConversation();
                                                                  }
                                                              });

                                                              alertDialog.show();
                                                          } catch (Exception e) {
                                                              // Dialog failures are only logged, so the block
                                                              // result is not shown to the user.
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
                      }

                  }
              });

              AlertDialog alert = builder.create();
              alert.show();

          }
      });
    }
  }

  /**
   * callingLayout is set in onCreateView, so calling this before the view exists throws a
   * NullPointerException.
   */
  public void hideCallingIndicator() {
	callingLayout.setVisibility(View.GONE);
  }

  /**
   * Ends the call by delegating to the host; the fragment does not tear anything down itself.
   */
  private void stopConversation() {
    callEvents.onCallHangUp();
  }

  /**
   * type is the chosen menu index, 0 to 3; for example, picking the second entry sends type 1.
   */
  public void sendReportWithType(final int type) {
      mActivity.runOnUiThread(new Runnable() {
          public void run() {
              try {
                  Common.doReportUser(mActivity, currentChatUserId, type, new Runnable() {
                      public void run() {
                          try {
                              AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                              alertDialog.setTitle(Common.getString("Success!"));
                              alertDialog.setMessage(Common.getString("Your report has been sent successfully."));

                              // The Continue handler is empty; it only closes the dialog.
                              alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Common.getString("Continue"), new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int which) {
                                  }
                              });

                              alertDialog.show();
                          } catch (Exception e) {
                              // Dialog failures are logged rather than thrown, so a failed dialog
                              // leaves no visible error.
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
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Uses the Activity overload, so callEvents is set only when the host is an Activity
    // implementing OnCallEvents.
    callEvents =(OnCallEvents) activity;
  }
}
