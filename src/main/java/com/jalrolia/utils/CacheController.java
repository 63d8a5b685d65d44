package com.jalrolia.utils;

import android.location.Location;

/**
 * Keeps the best recent location fix in memory. It is null until LocationService stores one.
 */
public class CacheController {

	private static final CacheController instance = new CacheController();

	// Written on the location callback thread and read on the UI thread.
	private volatile Location location;

	private CacheController() {
	}

	public static CacheController getInstance() {
		return instance;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}
}
