/*
 * A tone list for featured tones. It leaves the file-state hooks empty and makes each tone's image
 * open its author's profile. A tap on your own tone opens MyProfileFragment. Anyone else's tone
 * opens PartnerProfileFragment, given the author's id and picture URL.
 */
package com.milatra.android.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.milatra.android.MainActivty;
import com.milatra.android.PartnerProfileFragment;
import com.milatra.android.model.Tone;
import com.milatra.android.tab3.MyProfileFragment;
import com.milatra.android.utils.Constants;
import com.milatra.android.utils.Globals;

import java.util.List;

public class FeaturedTonesAdapter extends TonesAdapter {

	public FeaturedTonesAdapter(Activity activity, List<Tone> toneItems) {
		super(activity, toneItems);
	}

	/**
	 * Left empty, so a featured row's image is unchanged whether or not the tone file exists.
	 */
	protected void setViewFileExists(ToneViewHolder holder) {
	}

	protected void setViewFileNotExists(ToneViewHolder holder) {
	}

	/**
	 * Only the click handler is set here. The URL built below is only handed to the partner
	 * profile and is not loaded into the image.
	 */
	@Override
	protected void setPlaceHolder(ToneViewHolder holder, int position) {
		// getting tone data for the row
		final Tone tone = getItem(position);

		final String uri = String
				.format("%s?request=download_image_android&access_key=%s&image_path=%s",
						Constants.REQUESTS_URL, Globals.ACCESS_KEY_VALUE,
						tone.userProfilePicturePath);
		holder.toneImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// user is visiting his own profile
				if (tone.userId.equals(Globals.LOGGED_USER.getId())) {
					((MainActivty) activity).pushFragments(new MyProfileFragment());
				} else {
					// The partner profile receives the author's id and the same picture URL under
					// "userId" and "imageUri".
					PartnerProfileFragment profileFragment = new PartnerProfileFragment();
					Bundle bundle = new Bundle();
					bundle.putString("userId", tone.userId);
					bundle.putString("imageUri", uri);
					profileFragment.setArguments(bundle);
					((MainActivty) activity).pushFragments(profileFragment);
				}
			}
		});
	}

}
