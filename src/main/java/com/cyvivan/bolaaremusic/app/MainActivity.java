/*
 * Shows a list of the player screens' titles, built in code without a layout, and starts the
 * tapped screen by its class name. SCREENS and TITLES are parallel arrays: row i shows TITLES[i]
 * and opens the class "Audio" + SCREENS[i].
 */
package com.cyvivan.bolaaremusic.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the twelve player screens by title and opens the one tapped. */
public class MainActivity extends AppCompatActivity {
	/**
	 * Suffixes of the screen class names; they must stay in the same order and count as TITLES.
	 */
	private static final String[] SCREENS = { "596388", "596414", "596423", "596427", "596428", "598702",
			"598704", "598705", "598729", "598736", "598739", "598751" };
	private static final int[] TITLES = { R.string.Audio596388_activity_title,
			R.string.Audio596414_activity_title, R.string.Audio596423_activity_title,
			R.string.Audio596427_activity_title, R.string.Audio596428_activity_title,
			R.string.Audio598702_activity_title, R.string.Audio598704_activity_title,
			R.string.Audio598705_activity_title, R.string.Audio598729_activity_title,
			R.string.Audio598736_activity_title, R.string.Audio598739_activity_title,
			R.string.Audio598751_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.app_name);
		String[] titles = new String[SCREENS.length];
		for (int i = 0; i < SCREENS.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The class is named only as a string, so a screen missing from the app fails with
				// ActivityNotFoundException only when its row is tapped.
				startActivity(new Intent().setClassName(MainActivity.this,
						"com.cyvivan.bolaaremusic.app.Audio" + SCREENS[position]));
			}
		});
		setContentView(list);
	}
}
