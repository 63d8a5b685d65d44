package com.jalrolia.componentes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView used for the municipality drawers, with fast scroll turned on by its callers.
 */
public class IndexableListView extends ListView {

	public IndexableListView(Context context) {
		super(context);
	}

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
