package com.jalrolia.fragments;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Common base of the app's Sherlock fragments. It adds nothing of its own.
 */
public class IBSFragment extends SherlockFragment {
}
