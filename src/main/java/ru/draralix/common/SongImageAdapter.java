/*
 * Supplies cover-flow bitmaps for a fixed number of song slots that start empty and are filled on
 * demand. For a known song, createBitmap asks TTCoverart for its album art. For an empty slot, it
 * loads the song through SongsUtils, stores it, notifies the listener and then asks for the art.
 * Art delivered later through a Handler is set on the ImageView and recorded in this class's own
 * bitmapMap, and the placeholder is returned in the meantime.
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
import java.util.HashMap;
import java.util.Map;

import pl.polidea.coverflow.AbstractCoverFlowImageAdapter;

import ru.draralix.android.R;
import ru.draralix.api.SongsUtils;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTSong;

public class SongImageAdapter extends AbstractCoverFlowImageAdapter {
    private int capacity;
    private ArrayList<TTSong> songs;
    /**
     * Holds weak references only, so an entry may read back as null once its bitmap is collected.
     */
    private final Map<Integer, WeakReference<Bitmap>> bitmapMap = new HashMap<Integer, WeakReference<Bitmap>>();
    public interface OnFirstItemGet {
        public void itemRecieved(TTSong firstAlbum, int postion);
    }
    private OnFirstItemGet onFirstItemGet;
    public void setOnFirstItemGet(OnFirstItemGet onFirstItemGet){
        this.onFirstItemGet = onFirstItemGet;
    }
    /**
     * Returns the song list field itself, with nulls for slots not yet loaded.
     */
    public ArrayList<TTSong> getAlbums() {
        return songs;
    }
    private Bitmap placeholder;
    public SongImageAdapter(Context context, int capacity){
        this.capacity = capacity;
        songs = new ArrayList<TTSong>();
        // Filling the list with capacity nulls keeps get and set in range for every position below
        // capacity.
        for (int i = 0; i < capacity; i++){
            songs.add(null);
        }
        placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.album_temp2);
    }
    @Override
    public synchronized int getCount() {
        return capacity;
    }
    @Override
    protected Bitmap createBitmap(final int position, final ImageView imgView){

        if (songs.get(position) != null){
            final TTSong song = songs.get(position);
            // The Handler runs on the looper of the thread calling createBitmap; a non-null return
            // is art that was available at once.
            Bitmap cover = TTCoverart.getSharedInstance().getCover(song.album_id, song.album, song.artist, song.getCoverArtUrl(), new Handler(){
                public void handleMessage(Message message){
                    Bitmap b = ((BitmapWithId)message.obj).bitmap;
                    imgView.setImageBitmap(b);
                    bitmapMap.put(position, new WeakReference<Bitmap>(b));
                }
            }, TTCoverart.COVER_NO_BACKING, false);
            if (cover != null)
                return cover;
        }else{
            // Empty sort arguments are passed; errors leave the slot null, so the next call for
            // this position asks again.
            SongsUtils.getSharedInstance().Values(position, 1, "", "", new CommonHandler.CommonHandlerCallback() {
                @Override
                public void handlerError(Exception e) {

                }

                @Override
                public void handlerCompleted(ArrayList<TTEntity> result) {
                    if (result.size()>0){
                        final TTSong song = (TTSong)result.get(0);
                        if (onFirstItemGet != null){
                            onFirstItemGet.itemRecieved(song, position);
                        }
                        songs.set(position, song);
                        TTCoverart.getSharedInstance().getCover(song.album_id, song.album, song.artist, song.getCoverArtUrl(), new Handler(){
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


        // Unlike the album adapter, this returns the placeholder at its decoded size without
        // scaling.
        return placeholder;
    }
}
