/*
 * Preference fragment whose onCreatePreferences adds nothing, so its preference screen stays
 * empty.
 */
package com.cyvivan.bolaaremusic.app;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
