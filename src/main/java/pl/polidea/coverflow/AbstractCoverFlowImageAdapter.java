/*
 * Supplies bitmaps to a gallery-style view for a subclass that knows how to build them. getView
 * reuses the recycled ImageView or creates one sized from the stored width and height, then asks
 * getItem(position, view) for the picture. getItem returns a bitmap still held weakly in
 * bitmapMap, or else calls the subclass's createBitmap. The result of createBitmap is not stored
 * by this class. Width and height must be set before the first view is created, because they are
 * read only when a new ImageView is laid out.
 */
package pl.polidea.coverflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractCoverFlowImageAdapter extends BaseAdapter {

    /**
     * Keyed by adapter position. Weak references let the garbage collector reclaim a bitmap, and a
     * cleared entry then counts as a miss.
     */
    public final Map<Integer, WeakReference<Bitmap>> bitmapMap = new HashMap<Integer, WeakReference<Bitmap>>();
    private float width = 0;
    private float height = 0;

    public synchronized void setWidth(final float width) {
        this.width = width;
    }

    public synchronized float getWidth() {
        return width;
    }

    public synchronized void setHeight(final float height) {
        this.height = height;
    }

    public synchronized float getHeight() {
        return height;
    }

    @Override
    public final Bitmap getItem(final int position) {
        return getItem(position, null);
    }

    public final Bitmap getItem(final int position, ImageView view) {
        // A missing key and a cleared reference both fall through to createBitmap. The view
        // argument is the ImageView being filled, or null when this is reached through
        // getItem(int).
        final WeakReference<Bitmap> weakBitmapReference = bitmapMap.get(position);
        Bitmap bitmap;
        if (weakBitmapReference != null) {
            bitmap = weakBitmapReference.get();
            if (bitmap != null) {
                return bitmap;
            }
        }
        bitmap = createBitmap(position, view);
        return bitmap;
    }

    protected abstract Bitmap createBitmap(final int position, ImageView view);

    @Override
    public final synchronized long getItemId(final int position) {
        // The position doubles as the item id, so ids are stable only while positions keep their
        // meaning.
        return position;
    }

    /**
     * Do not override from derived classes.
     */
    @Override
    public final synchronized ImageView getView(final int position, final View convertView, final ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            final Context c = parent.getContext();
            imageView = new ImageView(c);

            // The float sizes are truncated by the cast, so 100.7 becomes 100 pixels. Only new
            // views get these layout params, so a recycled view keeps the size it was created
            // with.
            imageView.setLayoutParams(new Gallery.LayoutParams((int) width, (int) height));
        } else {
            imageView = (ImageView) convertView;
        }

        final Bitmap bitmap = getItem(position, imageView);
        imageView.setImageBitmap(bitmap);
        return imageView;
    }
}
