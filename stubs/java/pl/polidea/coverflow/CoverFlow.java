// Stand-in for the vendored cover-flow widget, which the first commit lacks: a plain Gallery
// that shows AbstractCoverFlowImageAdapter's covers in a row, without the 3D tilt.
package pl.polidea.coverflow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class CoverFlow extends Gallery {

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
