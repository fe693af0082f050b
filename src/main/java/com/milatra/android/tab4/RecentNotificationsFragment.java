/*
 * Shows the logged-in user's recent notifications in a list. onCreateView inflates the layout,
 * binds an adapter to a fresh empty list and sends one POST through the shared Volley queue. The
 * response listener hides the progress bar, turns each entry of the answer's notifications array
 * into a RecentNotification appended to that same list, and tells the adapter to redraw. The
 * access key in Globals must be set before the view is created, because it goes into the request
 * as is.
 */
package com.milatra.android.tab4;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.milatra.android.BaseFragment;
import com.milatra.android.R;
import com.milatra.android.adapters.RecentNotificationsAdapter;
import com.milatra.android.app.AppController;
import com.milatra.android.model.RecentNotification;
import com.milatra.android.utils.Constants;
import com.milatra.android.utils.CustomRequest;
import com.milatra.android.utils.Globals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recents tab: the logged-in user's recent notifications, newest first, fetched each time the
 * view is created.
 */
public class RecentNotificationsFragment extends BaseFragment {

    /**
     * Owned by this fragment and shared with the adapter; replaced by a new empty list on every
     * onCreateView, so a recreated view fetches again rather than keeping old rows.
     */
    ArrayList<RecentNotification> notificationList;
    ListView listView;
    RecentNotificationsAdapter adapter;
    ProgressBar progressBarLoadNotifications;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // This screen shows no up arrow and no clickable home icon; only the title changes.
        mActivity.getActionBar().setDisplayHomeAsUpEnabled(false);
        mActivity.getActionBar().setHomeButtonEnabled(false);
        mActivity.getActionBar().setTitle("Recents");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        notificationList = new ArrayList<RecentNotification>();

        View rootView = inflater.inflate(R.layout.fragment_recent_notifications, container, false);

        listView = (ListView) rootView.findViewById(R.id.recentNotificationsListView);
        progressBarLoadNotifications = (ProgressBar) rootView.findViewById(R.id.progressBarLoadNotifications);

        // The adapter and the request get the same list instance, so rows the response appends
        // appear after notifyDataSetChanged without setting the adapter again.
        adapter = new RecentNotificationsAdapter(mActivity, notificationList);
        listView.setAdapter(adapter);

        createRecentNotificationsRequest(notificationList);

        return rootView;
    }

    void createRecentNotificationsRequest(final ArrayList<RecentNotification> notificationList) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("request", "recent_notifications");
        params.put("access_key", Globals.ACCESS_KEY_VALUE);

        CustomRequest notificationsReq = new CustomRequest(Request.Method.POST,
                Constants.REQUESTS_URL, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // Hidden first, whatever the result, so an unsuccessful answer leaves an empty
                // list with no spinner.
                progressBarLoadNotifications.setVisibility(View.GONE);

                try {
                    // Only the result "successful" fills the list; getString throws JSONException
                    // when the key is missing, which lands in the catch below.
                    if (response.getString("result").equals("successful")) {

                        JSONArray notifications_array = response.getJSONArray("notifications");

                        for (int i = 0; i < notifications_array.length(); i++) {
                            JSONObject obj = (JSONObject) notifications_array.get(i);
                            // Rows are appended in the array's order; the list starts empty for
                            // each view, so it holds exactly the server's entries.
                            notificationList.add(new RecentNotification(obj));
                        }
                        adapter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("RecentNotifications", "Error: " + error.getMessage());
            }
        });

        AppController.getInstance().addToRequestQueue(notificationsReq);
    }
}
