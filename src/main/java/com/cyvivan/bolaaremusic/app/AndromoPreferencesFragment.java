package com.cyvivan.bolaaremusic.app;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	/**
	 * Empty body, so this fragment adds nothing beyond its superclass.
	 */
	@Override
	public final void a() {
	}
}
