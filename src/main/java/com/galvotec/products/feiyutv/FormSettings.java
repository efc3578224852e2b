/*
 * Hosts the settings screen, which is built entirely from an XML resource.
 */
package com.galvotec.products.feiyutv;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The switches that AppSettings reads, stored in the default shared preferences.
 */
public class FormSettings extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// PreferenceActivity writes each toggle itself, so this class needs no save or load code.
		addPreferencesFromResource(R.xml.settings);
	}
}
