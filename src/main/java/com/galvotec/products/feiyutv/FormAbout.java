/*
 * Builds the About screen in code, with no layout resource: one centred text view showing the app
 * name and, on the next line, the version that TvPackageInfo reports.
 */
package com.galvotec.products.feiyutv;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows the app's name and its version.
 */
public class FormAbout extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setText(String.format("%s\n版本 %s", getString(R.string.app_name), TvPackageInfo.GetVersion(this)));
		setContentView(text);
	}
}
