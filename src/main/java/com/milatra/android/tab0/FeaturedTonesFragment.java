/*
 * Shows the featured screen: a header pager of featured hashtags above a list of featured tones.
 * onCreateView builds both adapters over empty lists, then sends two POST requests. Their
 * listeners fill those same lists in place and notify the adapters. The firstFinished field is
 * shared by both success listeners, so whichever successful reply arrives second is the one that
 * re-enables touches and hides the progress bar.
 */
package com.milatra.android.tab0;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.milatra.android.R;
import com.milatra.android.TonesFragment;
import com.milatra.android.adapters.FeaturedHashtagsSlidesAdapter;
import com.milatra.android.adapters.FeaturedTonesAdapter;
import com.milatra.android.app.AppController;
import com.milatra.android.model.Hashtag;
import com.milatra.android.model.Tone;
import com.milatra.android.utils.Constants;
import com.milatra.android.utils.CustomRequest;
import com.milatra.android.utils.Globals;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedTonesFragment extends TonesFragment{

	/**
	 * This is the list the tones adapter reads, and the tones request appends to it in place, so
	 * it must not be replaced once the adapter holds it.
	 */
	ArrayList<Tone> featuredTones;
	ArrayList<Hashtag> featuredHashTags;
	FeaturedHashtagsSlidesAdapter hashtagsAdapter;
	/**
	 * Set true by the first successful reply. The second successful reply finds it true and ends
	 * the loading state.
	 */
	boolean firstFinished;
	ViewPager mViewPager;
	ProgressBar progressBarLoadFeatured;
	
	@Override
	public void onResume(){
		super.onResume();
		mActivity.getTabHost().setVisibility(View.VISIBLE);
	}
	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		// The home/up button is turned off so this screen offers no back navigation from the
		// action bar.
		mActivity.getActionBar().setDisplayHomeAsUpEnabled(false);
		mActivity.getActionBar().setHomeButtonEnabled(false);
		mActivity.getActionBar().setTitle("Featured");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Touches are ignored while the two requests load. This flag is cleared by the
		// second successful response, or by either request's error. If a reply's JSON does not
		// parse, the flag stays set and the progress bar stays visible.
		mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		// Reset here so that a rebuilt view again waits for both replies before touches come back.
		firstFinished = false;
		featuredTones = new ArrayList<Tone>();
		featuredHashTags = new ArrayList<Hashtag>();
		View rootView = inflater.inflate(R.layout.fragment_featured, container, false);
		// The header is inflated with no parent and then added to the list, so the hashtag pager
		// scrolls together with the tones.
		View header = inflater.inflate(R.layout.featured_tones_header, null);
		mViewPager = (ViewPager) header.findViewById(R.id.pager);
		CirclePageIndicator mIndicator = (CirclePageIndicator)header.findViewById(R.id.indicator);
		progressBarLoadFeatured = (ProgressBar) rootView.findViewById(R.id.progressBarLoadFeatured);
		listView = (ListView) rootView.findViewById(R.id.featuredTonesListView);
		hashtagsAdapter = new FeaturedHashtagsSlidesAdapter(mActivity, featuredHashTags);
		tonesAdapter = new FeaturedTonesAdapter(mActivity, featuredTones);
		mViewPager.setAdapter(hashtagsAdapter);
		// Keeps up to three pages on each side of the current slide alive, so nearby slides are
		// not rebuilt while swiping.
		mViewPager.setOffscreenPageLimit(3);
        mIndicator.setViewPager(mViewPager);
		// The header is added before setAdapter, because older Android versions throw if a header
		// is added after the adapter is set.
		listView.addHeaderView(header);
		listView.setAdapter(tonesAdapter);
		// Both requests are sent at once and can reply in either order, which is why each listener
		// runs the same check on firstFinished.
		createFeaturedHashtagsRequest(featuredHashTags);
		createFeaturedTonesRequest(featuredTones);
		return rootView;
		}
	
	/**
	 * Posts a featured_hashtags request with the access key and appends each returned object, as a
	 * Hashtag, to the given list, which is the pager adapter's list.
	 */
	public void createFeaturedHashtagsRequest(final ArrayList<Hashtag> featuredHashTags) 
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("request", "featured_hashtags");
		params.put("access_key", Globals.ACCESS_KEY_VALUE);
		CustomRequest featuredHashtagsReq = new CustomRequest(Request.Method.POST, Constants.REQUESTS_URL, params, new Response.Listener<JSONObject>() {

		        @Override
					public void onResponse(JSONObject response) {
		        	try {
						JSONArray hashtags_array = response.getJSONArray("featured_hashtags");
						for (int i = 0; i < hashtags_array.length(); i++) {
							JSONObject obj = (JSONObject) hashtags_array.get(i);
							Hashtag hashtag = new Hashtag(obj);
							featuredHashTags.add(hashtag);
						}
						// Example: if the tones reply lands first, it sets firstFinished. This
						// reply then sees true and clears the touch block and the progress bar.
						if(firstFinished){
							mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
							progressBarLoadFeatured.setVisibility(View.GONE);
						}else firstFinished = true;
						hashtagsAdapter.notifyDataSetChanged();
						
		        	} catch (JSONException e) {
						// Entries parsed before the failing one stay in the list, but the adapter
						// is not notified of them and firstFinished is left unchanged.
						e.printStackTrace();
					}
					
		        }
		    }, new Response.ErrorListener() {

		        @Override
		        public void onErrorResponse(VolleyError error) {
		            VolleyLog.d("maoa", "Error: " + error.getMessage());
		            // An error ends loading at once, without waiting for the other request, so the
		            // other list may still fill in afterwards.
		            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		            progressBarLoadFeatured.setVisibility(View.GONE);
		        }
		    });
		AppController.getInstance().addToRequestQueue(featuredHashtagsReq);
	}
	
	/**
	 * Same flow as the hashtag request, but asks for home_tones and fills the tones list behind
	 * the list adapter.
	 */
	public void createFeaturedTonesRequest(final ArrayList<Tone> toneList) 
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("request", "home_tones");
		params.put("access_key", Globals.ACCESS_KEY_VALUE);
		CustomRequest homeTonesReq = new CustomRequest(Request.Method.POST, Constants.REQUESTS_URL, params, new Response.Listener<JSONObject>() {

		        @Override
					public void onResponse(JSONObject response) {
		        	try {
						JSONArray tones_array = response.getJSONArray("tones");
						for (int i = 0; i < tones_array.length(); i++) {
							JSONObject obj = (JSONObject) tones_array.get(i);
							Tone tone = new Tone(obj);
							toneList.add(tone);
						}
						// Whichever of the two successful replies runs second ends loading. The
						// first only sets the flag.
						if(firstFinished){
							mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
							progressBarLoadFeatured.setVisibility(View.GONE);
						}else firstFinished = true;
						tonesAdapter.notifyDataSetChanged();
						
		        	} catch (JSONException e) {
						e.printStackTrace();
					}
					
		        }
		    }, new Response.ErrorListener() {

		        @Override
		        public void onErrorResponse(VolleyError error) {
		            VolleyLog.d("maoa", "Error: " + error.getMessage());
		            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		            progressBarLoadFeatured.setVisibility(View.GONE);
		        }
		    });
		AppController.getInstance().addToRequestQueue(homeTonesReq);
	}
}
