// A small stand-in for a library that no registry serves: the Sherlock navigation-drawer toggle.
// It is the support-v4 ActionBarDrawerToggle plus the ActionBarSherlock MenuItem overload.
package com.sherlock.navigationdrawer.compat;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

public class SherlockActionBarDrawerToggle extends android.support.v4.app.ActionBarDrawerToggle {

	private final DrawerLayout mDrawerLayout;

	public SherlockActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
			int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
		mDrawerLayout = drawerLayout;
	}

	/**
	 * Toggles the start drawer when the home item is pressed and the indicator is enabled.
	 * Returns true only then.
	 */
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		if (item != null && item.getItemId() == android.R.id.home && isDrawerIndicatorEnabled()) {
			if (mDrawerLayout.isDrawerVisible(GravityCompat.START)) {
				mDrawerLayout.closeDrawer(GravityCompat.START);
			} else {
				mDrawerLayout.openDrawer(GravityCompat.START);
			}
			return true;
		}
		return false;
	}
}
