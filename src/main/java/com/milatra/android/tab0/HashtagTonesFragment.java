/*
 * Lists the tones for one hashtag, whose name arrives in the fragment arguments under
 * "hashtagName". onCreate reads the name. onCreateView builds the list over an empty list and
 * posts a hashtag_tones request, whose reply fills that list in place and notifies the adapter.
 * The options menu offers adding a tone to this hashtag by opening a new conversation screen with
 * the name passed along.
 */
package com.milatra.android.tab0;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.milatra.android.R;
import com.milatra.android.TonesFragment;
import com.milatra.android.adapters.FeaturedTonesAdapter;
import com.milatra.android.app.AppController;
import com.milatra.android.model.Tone;
import com.milatra.android.tab2.NewConversationFragment;
import com.milatra.android.utils.Constants;
import com.milatra.android.utils.CustomRequest;
import com.milatra.android.utils.Globals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HashtagTonesFragment extends TonesFragment{
	ArrayList<Tone> hashtagTones;
	/**
	 * Declared here as well as in TonesFragment, so the assignment in onCreateView sets only this
	 * field, not the inherited one.
	 */
	FeaturedTonesAdapter tonesAdapter;
	ProgressBar progressBarLoadTones;
	String hashtagName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must be set before this fragment is created. With no arguments, this line
		// throws NullPointerException.
		hashtagName = getArguments().getString("hashtagName");
		
	}

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
	    super.onCreateOptionsMenu(menu, inflater);
	    inflater.inflate(R.menu.hashtag_tone_menu, menu);
	    // For a name such as "music", the title reads "#music".
	    mActivity.getActionBar().setTitle("#"+hashtagName);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		
		// Only the add-tone item is handled here. Every item still falls through to super, whose
		// result is returned.
		switch(id){
			case R.id.action_addToneHashtag:
				NewConversationFragment fragment = new NewConversationFragment();
				Bundle bundle = new Bundle();
				// The new conversation screen receives the name under the key "hashtag", which
				// differs from the key this screen reads.
				bundle.putString("hashtag", hashtagName);
				fragment.setArguments(bundle);
				mActivity.pushFragments(fragment );
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_hashtag_tones, container, false);
		listView = (ListView) rootView.findViewById(R.id.hashtagTonesListView);
		progressBarLoadTones = (ProgressBar) rootView.findViewById(R.id.progressBarLoadTones);
		// A fresh list is made on every view build, so coming back to this screen reloads the
		// tones instead of appending them to old ones.
		hashtagTones = new ArrayList<Tone>();
		tonesAdapter = new FeaturedTonesAdapter(mActivity, hashtagTones);
		listView.setAdapter(tonesAdapter);
		createHashtagTonesRequest(hashtagTones);
		
		return rootView;
	}
	
	/**
	 * The parameter hides the field of the same name. Called from onCreateView, both refer to the
	 * same list the adapter reads.
	 */
	public void createHashtagTonesRequest(final ArrayList<Tone> hashtagTones) 
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("request", "hashtag_tones");
		params.put("hashtag", hashtagName);
		params.put("access_key", Globals.ACCESS_KEY_VALUE);
		CustomRequest hashtagTonesReq = new CustomRequest(Request.Method.POST, Constants.REQUESTS_URL, params, new Response.Listener<JSONObject>() {

		        @Override
					public void onResponse(JSONObject response) {
		        	try {
						JSONArray tones_array = response.getJSONArray("tones");
						for (int i = 0; i < tones_array.length(); i++) {
							JSONObject obj = (JSONObject) tones_array.get(i);
							Tone tone = new Tone(obj);
							hashtagTones.add(tone);
						}
						// The progress bar is hidden once the reply is read; a request error or
						// JSONException hides it too.
						progressBarLoadTones.setVisibility(View.GONE);
						tonesAdapter.notifyDataSetChanged();
						
		        	} catch (JSONException e) {
						// Entries parsed before the failing one remain, and the adapter is still
						// notified, so they are shown.
						e.printStackTrace();
						progressBarLoadTones.setVisibility(View.GONE);
						tonesAdapter.notifyDataSetChanged();
					}
					
		        }
		    }, new Response.ErrorListener() {

		        @Override
		        public void onErrorResponse(VolleyError error) {
		            VolleyLog.d("maoa", "Error: " + error.getMessage());
		            // On a request error the list keeps whatever it held, which is empty on first
		            // load, and the spinner is hidden.
		            progressBarLoadTones.setVisibility(View.GONE);
		        }
		    });
		AppController.getInstance().addToRequestQueue(hashtagTonesReq);
	}
}
