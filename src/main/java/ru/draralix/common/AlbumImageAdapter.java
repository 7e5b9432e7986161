/*
 * Supplies cover-flow bitmaps for a fixed number of album slots that start empty and are filled on
 * demand. For a filled slot, createBitmap asks TTCoverart for the cover. For an empty one, it
 * loads the album through AlbumUtils, stores it, notifies the listener and then asks for the
 * cover. Covers delivered later through a Handler go straight into the ImageView and bitmapMap,
 * and a scaled placeholder is returned in the meantime.
 */
package ru.draralix.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import pl.polidea.coverflow.AbstractCoverFlowImageAdapter;

import ru.draralix.android.R;
import ru.draralix.api.AlbumUtils;
import ru.draralix.entities.TTAlbum;
import ru.draralix.entities.TTEntity;

public class AlbumImageAdapter extends AbstractCoverFlowImageAdapter {
    private int capacity;
    private ArrayList<TTAlbum> albums;
    public interface OnFirstItemGet {
        public void itemRecieved(TTAlbum firstAlbum, int postion);
    }
    private OnFirstItemGet onFirstItemGet;
    public void setOnFirstItemGet(OnFirstItemGet onFirstItemGet){
        this.onFirstItemGet = onFirstItemGet;
    }
    public ArrayList<TTAlbum> getAlbums() {
        return albums;
    }
    private Bitmap placeholder;
    /**
     * Filling the list with capacity nulls keeps get and set in range for every position below
     * capacity; capacity 5 gives five empty slots.
     */
    public AlbumImageAdapter(Context context, int capacity){
        this.capacity = capacity;
        albums = new ArrayList<TTAlbum>();
        for (int i = 0; i < capacity; i++){
            albums.add(null);
        }

        placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.album_temp2);
    }
    @Override
    public synchronized int getCount() {
        return capacity;
    }
    @Override
    protected Bitmap createBitmap(final int position, final ImageView imgView){

        if (albums.get(position) != null){
            final TTAlbum album = albums.get(position);
            // The Handler runs on the looper of the thread calling createBitmap, so a late cover
            // updates imgView there; a non-null return is a cover available at once.
            Bitmap cover = TTCoverart.getSharedInstance().getCover(album.id, album.title, album.artist, album.cover_art_url, new Handler(){
                public void handleMessage(Message message){
                    Bitmap b = ((BitmapWithId)message.obj).bitmap;
                    imgView.setImageBitmap(b);
                    bitmapMap.put(position, new WeakReference<Bitmap>(b));
                }
            }, TTCoverart.COVER_NO_BACKING, false);
            if (cover != null)
                return cover;
        }else{
            // Errors are ignored and leave the slot null, so the next createBitmap for this
            // position sends the request again.
            AlbumUtils.getSharedInstance().Values(position, 1, "upload_date", "desc", new CommonHandler.CommonHandlerCallback() {
                @Override
                public void handlerError(Exception e) {

                }

                @Override
                public void handlerCompleted(ArrayList<TTEntity> result) {
                    if (result.size()>0){
                        final TTAlbum album = (TTAlbum)result.get(0);
                        if (onFirstItemGet != null){
                            onFirstItemGet.itemRecieved(album, position);
                        }
                        // Once stored, later calls for this position take the cover branch above.
                        albums.set(position, album);
                        TTCoverart.getSharedInstance().getCover(album.id, album.title, album.artist, album.cover_art_url, new Handler(){
                            public void handleMessage(Message message){
                                Bitmap b = ((BitmapWithId)message.obj).bitmap;
                                imgView.setImageBitmap(b);
                                bitmapMap.put(position, new WeakReference<Bitmap>(b));
                            }
                        }, TTCoverart.COVER_NO_BACKING, false);

                    }
                }
            });
        }


        // Used whenever no cover came back synchronously, scaled to the adapter's current width
        // and height.
        return Bitmap.createScaledBitmap(placeholder, (int)getWidth(), (int)getHeight(), true);
    }
}
