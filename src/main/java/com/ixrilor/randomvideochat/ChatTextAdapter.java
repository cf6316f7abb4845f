/*
 * Turns a list of chat messages into list rows. getView reuses recycled rows through a ViewHolder
 * kept in the view tag. It aligns each bubble right when the item's user_id matches the stored
 * profile id, and left otherwise. It then shows either the message text or a rounded picture
 * loaded with Picasso. When must_show_date is set, the GMT timestamp is shown in local time as
 * "Today HH:mm", "Yesterday HH:mm" or a relative date. Tapping a picture opens it in a
 * full-screen, zoomable dialog that closes on a tap outside the photo.
 */
package com.ixrilor.randomvideochat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.chrisbanes.photoview.OnOutsidePhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

class ChatTextAdapter extends ArrayAdapter<ChatTextItem> {
	private final Context context;
	/**
	 * getView reads every item straight from this list, the same one handed to the ArrayAdapter
	 * superclass.
	 */
	public final ArrayList<ChatTextItem> itemsArrayList;

	LayoutInflater inflater;

	public ChatTextAdapter(Context context, ArrayList<ChatTextItem> itemsArrayList) {
		super(context, R.layout.row_chattext, itemsArrayList);
		this.context = context;
		this.itemsArrayList = itemsArrayList;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Caches the four child views of a row, so findViewById runs only when a row is first inflated
	 * and not on each rebind.
	 */
	static class ViewHolder {
		TextView message, time;
		ImageView picture;
		LinearLayout layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_chattext, parent, false);
			holder = new ViewHolder();
			holder.picture = (ImageView) convertView.findViewById(R.id.picture);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.picture.setTag("iconView_" + position);

		String user_id = itemsArrayList.get(position).user_id;
		int type = itemsArrayList.get(position).type;

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The stored "profileUserId" defaults to an empty string, so while none is stored, an item
		// whose user_id is also empty counts as the user's own message.
		if (user_id.equals(Common.settings.getString("profileUserId", ""))) {

			if(type == 0)
				holder.layout.setBackground(context.getResources().getDrawable(R.drawable.chatto_bg_normal));
			else
				holder.layout.setBackground(context.getResources().getDrawable(R.drawable.chatto_bg_normal));

			layoutParams.gravity = Gravity.RIGHT;

		} else {

			if(type == 0)
				holder.layout.setBackground(context.getResources().getDrawable(R.drawable.chatfrom_bg_normal));
			else
				holder.layout.setBackground(context.getResources().getDrawable(R.drawable.chatfrom_bg_normal));

			layoutParams.gravity = Gravity.LEFT;
		}

		// Set on every bind, because a recycled row may still carry the opposite gravity from the
		// item it showed before.
		holder.layout.setLayoutParams(layoutParams);

		// The stored time is parsed as "yyyy-MM-dd HH:mm:ss" in GMT; the labels below are then
		// formatted in the device's default zone.
		if(itemsArrayList.get(position).must_show_date) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			try {
				Date d1 = formatter.parse(itemsArrayList.get(position).time);

				String timeText = "";
				long d1Milliseconds = d1.getTime();
				// DateUtils.isToday and Common.isYesterday both take epoch milliseconds, so
				// parsing as GMT first keeps the day comparison correct.
				if(DateUtils.isToday(d1Milliseconds)) {
					SimpleDateFormat f = new SimpleDateFormat("HH:mm");
					f.setTimeZone(TimeZone.getDefault());
					timeText = Common.getString("Today") + " " + f.format(d1);
				}
				else if(Common.isYesterday(d1Milliseconds)) {
					SimpleDateFormat f = new SimpleDateFormat("HH:mm");
					f.setTimeZone(TimeZone.getDefault());
					timeText = Common.getString("Yesterday") + " " + f.format(d1);
				}
				else
					timeText = DateUtils.getRelativeDateTimeString(context, d1.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString();

				holder.time.setText(timeText);
			} catch (Exception e) {
				e.printStackTrace();
			}
			holder.time.setVisibility(View.VISIBLE);
		}
		else
			holder.time.setVisibility(View.GONE);

		if(type == 0) {
			holder.message.setText(itemsArrayList.get(position).message);
			holder.message.setVisibility(View.VISIBLE);
			holder.picture.setVisibility(View.GONE);
		}
		else {
			holder.message.setVisibility(View.GONE);
			holder.picture.setVisibility(View.VISIBLE);

			// The thumbnail goes through RoundRectTransform before it reaches the row's image
			// view.
			Picasso.with(context).load(itemsArrayList.get(position).picture).transform(new RoundRectTransform()).into(holder.picture);

			// Captured as a final local so the click listener opens the picture of this position,
			// not whatever the recycled row shows later.
			final String pictureUri = itemsArrayList.get(position).picture;

			// Tapping a picture opens it full screen; tapping outside the photo closes it
			holder.picture.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A fullscreen, untitled dialog stretched to match the parent, over a
					// semi-transparent black background.
					final Dialog builder = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
					builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
					builder.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.black_alpha_30)));
					builder.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
						}
					});
					PhotoView imageView = new PhotoView(context);
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					Picasso.with(context).load(pictureUri).into(imageView);
					// A tap on the dimmed area around the zoomed photo dismisses the dialog; taps
					// on the photo itself are left to PhotoView for zooming.
					imageView.setOnOutsidePhotoTapListener(new OnOutsidePhotoTapListener() {
						@Override
						public void onOutsidePhotoTap(ImageView imageView) {
							builder.dismiss();
						}
					});
					builder.addContentView(imageView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					builder.show();
				}
			});
		}

		return convertView;
	}
}
