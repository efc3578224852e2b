// Stand-in for the ad SDK's banner (an ad service is not rebuilt here): loadAd shows a plain
// placeholder banner and reports it loaded; a click on it reports the ad opened.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView {
	private AdListener FListener = null;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (FListener != null)
					FListener.onAdOpened();
			}
		});
	}

	public void setAdListener(AdListener listener) {
		FListener = listener;
	}

	/**
	 * Shows fixed text and always reports loaded, unlike the SDK, which fetches an ad and can
	 * report a failure.
	 */
	public void loadAd(AdRequest request) {
		setBackgroundColor(Color.rgb(0x2F, 0x6F, 0xD6));
		setTextColor(Color.WHITE);
		setText("广告");
		post(new Runnable() {
			@Override
			public void run() {
				if (FListener != null)
					FListener.onAdLoaded();
			}
		});
	}
}
