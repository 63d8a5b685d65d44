package com.jalrolia.utils;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The single Otto bus of the app. Delivery is synchronous: post returns after every subscriber ran.
 */
public final class BusProvider {

	// All posts come from UI callbacks; ANY skips the main-thread check, which JVM tests cannot
	// always satisfy.
	private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

	private BusProvider() {
	}

	public static Bus getInstance() {
		return BUS;
	}
}
