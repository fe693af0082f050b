/*
 * Shows the users who liked one tone, fetched once with a POST to the requests endpoint. onCreate
 * reads the "toneId" argument, and onCreateView builds an empty user list bound to a UsersAdapter
 * and sends the request. The response listener then fills that same list and notifies the adapter.
 * The progress bar is hidden on both success and error, and the activity's tab bar is hidden while
 * this screen is resumed.
 */
package com.milatra.android;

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
import com.milatra.android.adapters.UsersAdapter;
import com.milatra.android.app.AppController;
import com.milatra.android.model.User;
import com.milatra.android.utils.Constants;
import com.milatra.android.utils.CustomRequest;
import com.milatra.android.utils.Globals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikersFragment extends BaseFragment {

    /**
     * Shared by reference with the adapter; the response listener appends to this instance, so it
     * must be the one passed to UsersAdapter.
     */
    ArrayList<User> userList;
    UsersAdapter adapter;

    ListView usersListView;

    /**
     * Set only from the fragment arguments in onCreate, so getArguments() must hold a "toneId"
     * entry before onCreateView sends the request.
     */
    String toneId;
    ProgressBar progressBarLoadLikers;

    @Override
    public void onResume() {
        super.onResume();

        // prevent TabHost from showing
        mActivity.getTabHost().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // stop preventing TabHost from showing
        mActivity.getTabHost().setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // setup action bar
        mActivity.getActionBar().setTitle("Likes");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get args info
        toneId = getArguments().getString("toneId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // init data list and adapter for the list
        userList = new ArrayList<>();

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_users, container, false);

        usersListView = (ListView) rootView.findViewById(R.id.usersListView);
        progressBarLoadLikers = (ProgressBar) rootView.findViewById(R.id.progressBarLoadLikers);

        // userList and the adapter are recreated each time the view is rebuilt, so a rebuilt view
        // starts empty and sends a fresh request instead of appending to old entries.
        adapter = new UsersAdapter(mActivity, userList);
        usersListView.setAdapter(adapter);

        // request users list
        createLikersRequest();

        return rootView;
    }

    /**
     * Sends the "tones_users_likes" request with the global session access key and the tone id.
     * Volley delivers both callbacks on the main thread, so they can touch views directly.
     */
    void createLikersRequest() {

        Map<String, String> params = new HashMap<String, String>();
        params.put("request", "tones_users_likes");
        params.put("access_key", Globals.ACCESS_KEY_VALUE);
        params.put("tone_id", toneId);

        CustomRequest likersReq = new CustomRequest(Request.Method.POST,
                Constants.REQUESTS_URL, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        // Hidden before parsing, so the spinner goes away even when the result is
                        // not "successful" or parsing throws.
                        progressBarLoadLikers.setVisibility(View.GONE);

                        try {
                            // Any result other than "successful" leaves the list empty with no
                            // message; a missing "result" key throws JSONException, caught below.
                            if (response.getString("result").equals("successful")) {
                                JSONArray users_array = response.getJSONArray("users");
                                for (int i = 0; i < users_array.length(); ++i) {
                                    // Each array element is read as a JSON object and parsed by
                                    // the User constructor.
                                    JSONObject obj = (JSONObject) users_array.get(i);
                                    User user = new User(obj);
                                    userList.add(user);
                                }
                                // One redraw after the loop; for example three users give three
                                // additions and then a single notify.
                                adapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            // On a parse error the list keeps the users added so far, and the
                            // adapter is not notified.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("wewea", "Error: " + error.getMessage());
                // Network or server errors only log and hide the spinner; the list stays empty.
                progressBarLoadLikers.setVisibility(View.GONE);
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(likersReq);

    }
}
