/*
 * Feeds a ViewPager with one page per featured hashtag. Each page is inflated when the pager asks
 * for it, filled with the hashtag's image, name and tone count, and attached to the container.
 * destroyItem detaches it again. Tapping a page's image pushes a HashtagTonesFragment for that
 * hashtag onto MainActivty, so the context must be that activity.
 */
package com.milatra.android.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.milatra.android.MainActivty;
import com.milatra.android.R;
import com.milatra.android.app.AppController;
import com.milatra.android.model.Hashtag;
import com.milatra.android.tab0.HashtagTonesFragment;
import com.milatra.android.utils.Constants;
import com.milatra.android.utils.Globals;

import java.util.ArrayList;

public class FeaturedHashtagsSlidesAdapter extends PagerAdapter {

	Context mContext;
	LayoutInflater mLayoutInflater;
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();
	ArrayList<Hashtag> featuredHashTags;

	public FeaturedHashtagsSlidesAdapter(Context context,
			ArrayList<Hashtag> featuredHashTags) {
		mContext = context;
		// The inflater is fetched once here and used for every page.
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.featuredHashTags = featuredHashTags;
	}

	@Override
	public int getCount() {
		return featuredHashTags.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key object is the page view itself, as returned by instantiateItem. The cast
		// assumes the layout's root view is a RelativeLayout.
		return view == ((RelativeLayout) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The page is inflated without attaching it, then added to the container explicitly below,
		// so it is added only once.
		View itemView = mLayoutInflater.inflate(
				R.layout.featured_hashtag_layout, container, false);

		NetworkImageView imageView = (NetworkImageView) itemView
				.findViewById(R.id.imageView);
		TextView hashtagNameTxt = (TextView) itemView.findViewById(R.id.hashtagNameTxt);
		TextView tonesCountNumber = (TextView) itemView.findViewById(R.id.tonesCountNumberTxt);
		TextView tonesCount = (TextView) itemView.findViewById(R.id.tonesCountTxt);
		
		final Hashtag hashtag = featuredHashTags.get(position);
		
		String uri = String
				.format("%s?request=download_image_android&access_key=%s&image_path=%s",
						Constants.REQUESTS_URL, Globals.ACCESS_KEY_VALUE,
						hashtag.imageUrl);
		imageView.setImageUrl(uri, imageLoader);
		
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashtagTonesFragment hashTagsFragment = new HashtagTonesFragment();
				Bundle bundle = new Bundle();
				// The tones fragment receives the hashtag under the key "hashtagName", without the
				// "#".
				bundle.putString("hashtagName", hashtag.name);
				hashTagsFragment.setArguments(bundle);
				((MainActivty) mContext).pushFragments(hashTagsFragment);
			}
		});
		
		// A name like "music" is shown as "#music".
		hashtagNameTxt.setText("#" + hashtag.name);
		tonesCountNumber.setText(hashtag.tonesCount);
		
		// The typeface is loaded from assets each time a page is created. The font file must be in
		// the assets folder, or createFromAsset throws.
		Typeface font = Typeface.createFromAsset(mContext.getAssets(), "Handlee-Regular.ttf");
		hashtagNameTxt.setTypeface(font);
		tonesCountNumber.setTypeface(font);
		tonesCount.setTypeface(font);

		// Add the page view to the pager
		container.addView(itemView);

		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Undoes the addView from instantiateItem when the pager drops a page.
		container.removeView((RelativeLayout) object);
	}
}
