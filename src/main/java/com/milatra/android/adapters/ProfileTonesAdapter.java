/*
 * A tone list for profiles that marks each tone's image green when its file exists and yellow when
 * it doesn't.
 */
package com.milatra.android.adapters;

import android.app.Activity;

import com.milatra.android.R;
import com.milatra.android.model.Tone;

import java.util.List;

public class ProfileTonesAdapter extends TonesAdapter {

	public ProfileTonesAdapter(Activity activity, List<Tone> toneItems){
		super(activity, toneItems);
	}
	
	protected void setViewFileExists(ToneViewHolder holder) {
		// Setting both the default resource and the current image shows the colour at once and
		// keeps it as the fallback while or if a network image loads.
		holder.toneImageView.setDefaultImageResId(R.drawable.tone_green);
		holder.toneImageView.setImageResource(R.drawable.tone_green);
	}

	protected void setViewFileNotExists(ToneViewHolder holder) {
		holder.toneImageView.setDefaultImageResId(R.drawable.tone_yellow);
		holder.toneImageView.setImageResource(R.drawable.tone_yellow);
	}

}
