/*
 * Feeds the chat list, where each row is either a chat built from one server JSON object or the
 * trailing loader row that pulls in the next page. Paging is driven by drawing: when getView()
 * draws the loader row while hasNext is 1, fetchData() posts for page currentPage. On success the
 * loader is removed, the new chats are appended, a fresh loader is added behind them and the list
 * is redrawn, which repeats the cycle until the server sends a hasNext other than 1. hasNext,
 * currentPage and itemsArrayList are public so MessagesActivity can reset them and read row JSON;
 * isLoading limits the adapter to one request at a time.
 */
package com.ixrilor.randomvideochat;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

class MessagesAdapter extends ArrayAdapter<MessagesItem> {

    /**
     * Flag from the server: 1 means another page may follow and the loader row fetches it; any
     * other value hides the loader and stops fetching.
     */
    public int hasNext = 1;
    /**
     * Zero-based number of the next page to request; each successful response raises it by one.
     */
    public int currentPage = 0;
    /**
     * True while a page request is on its way, so redrawing the loader row asks for no page twice.
     */
    private boolean isLoading = false;

    private final Context context;
    /**
     * The same list the ArrayAdapter was built on; it is changed directly both here and from
     * MessagesActivity.
     */
    public final ArrayList<MessagesItem> itemsArrayList;
    LayoutInflater inflater;

    public MessagesAdapter(Context context, ArrayList<MessagesItem> itemsArrayList) {
        super(context, R.layout.row_messages, itemsArrayList);
        this.context = context;
        this.itemsArrayList = itemsArrayList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Row views are looked up once per inflated row and kept as its tag, so reused rows skip
     * findViewById.
     */
    static class ViewHolder {
        ImageView lock;
        ImageView picture;
        AVLoadingIndicatorView placeholder;
        TextView username;
        TextView message;
        TextView time;
        TextView badge;
        LinearLayout main_layout;
        RelativeLayout loader_layout;
        AVLoadingIndicatorView loader_indicator;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is a recycled row when it is not null, and its views keep whatever the last
        // row set, so both branches below set the visibility of the main and loader layouts.
        View rowView = convertView;
        if(rowView == null) {
            rowView = inflater.inflate(R.layout.row_messages, parent, false);

            // CACHE VIEWS
            final ViewHolder holder = new ViewHolder();
            holder.lock = (ImageView)rowView.findViewById(R.id.lock);
            holder.picture = (ImageView) rowView.findViewById(R.id.picture);
            holder.placeholder = (AVLoadingIndicatorView) rowView.findViewById(R.id.placeholder);
            holder.username = (TextView) rowView.findViewById(R.id.username);
            holder.message = (TextView) rowView.findViewById(R.id.message);
            holder.time = (TextView) rowView.findViewById(R.id.time);
            holder.badge = (TextView) rowView.findViewById(R.id.badge);
            holder.main_layout = (LinearLayout) rowView.findViewById(R.id.main_layout);
            holder.loader_layout = (RelativeLayout) rowView.findViewById(R.id.loader_layout);
            holder.loader_indicator = (AVLoadingIndicatorView) rowView.findViewById(R.id.loader_indicator);
            rowView.setTag(holder);
        }

        final ViewHolder holder = (ViewHolder) rowView.getTag();
        holder.picture.setTag("iconView_" + position);

        if (itemsArrayList.get(position).isLoader) {
            holder.main_layout.setVisibility(View.GONE);
            holder.loader_layout.setVisibility(View.VISIBLE);

            // With hasNext not 1 the whole loader row is hidden, so a finished list ends without a
            // spinner even though the loader item stays in the list.
            if (hasNext == 1) {
                holder.loader_indicator.setVisibility(View.VISIBLE);
                holder.loader_layout.setVisibility(View.VISIBLE);

                // Runs each time the loader row is redrawn; fetchData() sends nothing while a page
                // is still on its way.
                fetchData();
            }
            else {
                holder.loader_indicator.setVisibility(View.GONE);
                holder.loader_layout.setVisibility(View.GONE);
            }

        }
        else {
            holder.main_layout.setVisibility(View.VISIBLE);
            holder.loader_layout.setVisibility(View.GONE);

            try {
                final JSONObject json = itemsArrayList.get(position).json;

                // BADGES
                final int thisChatId = Integer.parseInt(json.getJSONObject("chat").getString("id"));
                int badgeCount = 0;
                if (Common.unreadMessagesHashMap.get(thisChatId) != null) {
                    badgeCount = Common.unreadMessagesHashMap.get(thisChatId);
                }
                holder.badge.setText("" + badgeCount);
                if (badgeCount > 0) {
                    holder.badge.setVisibility(View.VISIBLE);
                }
                else {
                    holder.badge.setVisibility(View.INVISIBLE);
                }

                // USERNAME
                holder.username.setText(json.getJSONObject("user").getString("username"));

                // LAST MESSAGE
                String last_message = json.getJSONObject("chat").getString("last_message");
                // last_message is compared with the marker strings from Common.getString; a match
                // shows a short label instead of the raw text.
                if (last_message.equals(Common.getString("##-##Picture##-##"))) {
                    holder.message.setText(Common.getString("Picture"));
                }
                else if (last_message.equals(Common.getString("##-##Audio##-##"))) {
                    holder.message.setText(Common.getString("Audio"));
                }
                else {
                    holder.message.setText(last_message);
                }

                // TIME
                if (context.getResources().getString(R.string.chats_show_time).equals("1")) {
                    // Cleared first, so a reused row shows no time from another chat when
                    // ts_lastupdate is empty or unreadable.
                    holder.time.setText("");
                    if(!json.getJSONObject("chat").getString("ts_lastupdate").isEmpty())
                    {
                        // YYYY-MM-DD HH:MM:SS needs to be UTC
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // Server times are read as UTC and shown in the device zone; for example,
                        // 23:30:00 read on a device at UTC+2 is shown as 01:30.
                        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                        Date date;
                        try {
                            date = formatter.parse(json.getJSONObject("chat").getString("ts_lastupdate"));
                            long time = date.getTime();

                            String timeString = "";
                            if (DateUtils.isToday(time)) {
                                // SHOW AS TODAY
                                SimpleDateFormat localFormatter = new SimpleDateFormat("HH:mm");
                                localFormatter.setTimeZone(TimeZone.getDefault());
                                timeString = Common.getString("Today") + " " + localFormatter.format(date);
                            }
                            else if (Common.isYesterday(time)) {
                                // SHOW AS YESTERDAY
                                SimpleDateFormat localFormatter = new SimpleDateFormat("HH:mm");
                                localFormatter.setTimeZone(TimeZone.getDefault());
                                timeString = Common.getString("Yesterday") + " " + localFormatter.format(date);
                            }
                            else {
                                // USE ANDROID BUILTIN LIBRARY
                                timeString = DateUtils.getRelativeDateTimeString(context, date.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString();
                            }

                            holder.time.setText(timeString);
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
                else {
                    holder.time.setText("");
                }

                // LOCK
                if (Common.settings.getInt("profilePaid", 0) == 1) {
                    // USER IS PREMIUM
                    holder.lock.setVisibility(View.INVISIBLE);
                }
                else {
                    if (json.getJSONObject("chat").getString("is_chat").equals("1")) {
                        // LOCK NOT NEEDED
                        holder.lock.setVisibility(View.INVISIBLE);
                    }
                    else {
                        // NOT PREMIUM
                        holder.lock.setVisibility(View.VISIBLE);
                    }
                }

                // PICTURE
                if (json.getJSONObject("user").getString("avatar_thumb").isEmpty()) {
                    int drawable = R.drawable.user_placeholder_2;
                    if (json.getJSONObject("user").getString("gender").equals("0")) {
                        drawable = R.drawable.user_placeholder_1;
                    }
                    // On both success and error, the loading indicator over the picture is hidden
                    // once Picasso finishes.
                    Picasso.with(context)
                            .load(drawable)
                            .into(holder.picture, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    holder.placeholder.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError() {
                                    holder.placeholder.setVisibility(View.GONE);
                                }
                            });
                }
                else {
                    Picasso.with(context)
                            .load(json.getJSONObject("user").getString("avatar_thumb"))
                            .into(holder.picture, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    holder.placeholder.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError() {
                                    holder.placeholder.setVisibility(View.GONE);
                                }
                            });
                }

            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return rowView;
    }

    /**
     * Posts one page request. Repeat calls from redraws do nothing while hasNext is not 1 or a
     * request is pending, and isLoading is cleared in the success handler and in both failure
     * handlers.
     */
    private void fetchData() {

        if (hasNext != 1 || isLoading)
            return;
        isLoading = true;

        final String postURL = context.getResources().getString(R.string.kBaseUrlWeb) + "getMessagesList.php";

        RequestParams httpParams = new RequestParams();
        httpParams.put("bundle_id", Common.bundleId);
        httpParams.put("bundle_version", Common.bundleVersion);
        // Credentials come from settings and are sent as empty strings when they are absent.
        httpParams.put("id", Common.settings.getString("profileUserId", ""));
        httpParams.put("password", Common.settings.getString("profilePassword", ""));
        httpParams.put("page", currentPage);
        // Page size comes from the table_max_results resource; the adapter relies on the server's
        // hasNext rather than counting the rows that arrive.
        httpParams.put("max_results", context.getResources().getInteger(R.integer.table_max_results));

        // PARAMS CONTAIN THE PASSWORD, SO ONLY THE PAGE IS LOGGED
        Common.log(postURL + " - PAGE: " + currentPage);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(10);
        client.post(postURL, httpParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Cleared before parsing, so even a malformed response lets a later redraw of the
                // loader row send another request.
                isLoading = false;
                try {
                    // Example: page 0 answered with 20 chats and hasNext 1 leaves currentPage at 1
                    // and the list as 20 chats plus a loader, and drawing that loader asks for
                    // page 1. If page 0 comes back with no chats, the list stays empty, no loader
                    // is added and the empty view shows.
                    currentPage++;

                    hasNext = response.getInt("hasNext");

                    // The old loader row must go before appending, or it would sit between the old
                    // and new chats.
                    removeLoaderItem();

                    JSONArray data = response.getJSONArray("content");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject json = data.getJSONObject(i);

                        MessagesItem messagesItem = new MessagesItem();

                        messagesItem.isLoader = false;
                        messagesItem.json = json;

                        itemsArrayList.add(messagesItem);

                        Common.log(json.toString());
                    }

                    // A loader is appended even when hasNext is 0; getView then hides it instead
                    // of fetching.
                    if (itemsArrayList.size() > 0) {
                        addLoaderItem();
                    }

                    // Needed because the list was changed directly; this redraw also draws the new
                    // loader row, which asks for the next page.
                    notifyDataSetChanged(); // important !!

                }
                catch (Exception e) {
                    Common.log(postURL + " - ERROR: " + e.toString());
                }
            }

            // The loader row stays in the list, so the next time it is drawn the same page is
            // requested again.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                isLoading = false;
                throwable.printStackTrace();
            }

            // Failures without JSON are sent to the handler above so that isLoading is cleared
            // there too; the cast picks the JSONObject overload.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Removes only a trailing loader, so on a list without one it changes nothing.
     */
    public void removeLoaderItem() {
        if (itemsArrayList.size() > 0 && itemsArrayList.get(itemsArrayList.size() - 1).isLoader) {
            itemsArrayList.remove(itemsArrayList.size() - 1);
        }
    }
    /**
     * Appends without checking for an existing loader; callers clear the list or call
     * removeLoaderItem() first.
     */
    public void addLoaderItem() {
        MessagesItem messagesItem = new MessagesItem();
        messagesItem.isLoader = true;
        itemsArrayList.add(messagesItem);
    }

}
