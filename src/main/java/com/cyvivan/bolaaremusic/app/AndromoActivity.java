/*
 * Subclasses supply the layout, the toolbar switch and the parent class list through the abstract
 * hooks, and this class turns them into Up navigation. onCreate sets the layout, then decides
 * whether the Up arrow shows. A press on Up is resolved by ParentChecker.findParent when it is
 * handled. The swatch, ad and menu hooks do nothing here, so subclasses override only what they
 * need.
 */
package com.cyvivan.bolaaremusic.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every player screen: lays out the screen through {@link #setContentView()}, shows the
 * action bar with Up when a parent screen can be reached, and opens that parent on Up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		// With no action bar, or the toolbar turned off, the Up arrow is never set up and no error
		// is raised.
		if (isToolbarEnabled() && actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int titleRes) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleRes);
		}
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean b) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the Up item is handled here. When no parent class loads, Up falls through to the
		// platform default.
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = ParentChecker.findParent(this);
			if (parent != null) {
				Intent intent = new Intent(this, parent);
				// CLEAR_TOP with SINGLE_TOP returns to a parent instance already in the back stack
				// instead of stacking a new copy. finish then removes this screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	public static class ParentChecker {

		/**
		 * Any activity that is not an AndromoActivity counts as having no parent.
		 */
		public boolean isReachable(Activity activity, String style) {
			return activity instanceof AndromoActivity && findParent((AndromoActivity) activity) != null;
		}

		/** The first class of the activity's parent list that loads and is not its own. */
		static Class<?> findParent(AndromoActivity activity) {
			String[] names = activity.getParentClassNamesArray();
			// A null list gives no parent. An empty list also ends with null after the loop.
			if (names == null) {
				return null;
			}
			// Names are tried in order. For example, with ["A", own class name] where A does not
			// load, A is skipped by the catch, the own class is skipped by the check, and null is
			// returned.
			for (String name : names) {
				try {
					Class<?> parent = Class.forName(name);
					if (parent != activity.getClass()) {
						return parent;
					}
				} catch (ClassNotFoundException e) {
					// Try the next one.
				}
			}
			return null;
		}
	}
}
