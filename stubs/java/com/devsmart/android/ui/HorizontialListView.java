// Stand-in for the vendored horizontal list, which the first commit lacks: a Gallery, which
// already lays an adapter's views out in a row and reports item clicks.
package com.devsmart.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class HorizontialListView extends Gallery {

	public HorizontialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
