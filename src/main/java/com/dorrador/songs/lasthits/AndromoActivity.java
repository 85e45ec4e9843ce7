package com.dorrador.songs.lasthits;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the subclass's content, sets its toolbar as the action bar and
 * offers up navigation to the parent screen when there is one.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConnectivityUtils.init(this);
		setContentView();

		// The toolbar is looked up only after setContentView has set the layout. A layout without
		// R.id.toolbar gets no support action bar here.
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null && isParentReachable()) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
			}
		}
	}

	/** Sets the subclass's layout. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	/** Names of the screens this one can go up to, relative to the package. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Sets both the activity title and the action bar's. The action bar can be absent when the
	 * toolbar is disabled or missing.
	 */
	protected void setToolbarTitle(int resId) {
		setTitle(resId);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	/**
	 * Menu creation shared by the screens; the subclass has inflated its own items already.
	 * @param hasSearch whether the subclass asks for a search action; no screen of this app has one
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasSearch) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Called with the toolbar's colour and a colour that reads on it (-1: none), once they are known. */
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
	}

	/** Called when the screen is ready for its ad. */
	public void onDelayedAdLoad() {
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Each listed name is resolved against the package. The first one that is not this screen
		// is started with CLEAR_TOP, so an instance already in the task is brought back instead of
		// stacked.
		String own = getClass().getName();
		for (String name : getParentClassNamesArray()) {
			String parent = getPackageName() + "." + name;
			if (!parent.equals(own)) {
				startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				break;
			}
		}
		// The screen always finishes and reports the up event as handled, even when no parent was
		// started.
		finish();
		return true;
	}

	public static class ThemeHelper {
		/** The parent is reachable when another screen of the task opened this one. */
		public boolean isParentReachable(Activity activity, String themeName) {
			// A screen that is the root of its task has nothing to go up to.
			return !activity.isTaskRoot();
		}
	}
}
