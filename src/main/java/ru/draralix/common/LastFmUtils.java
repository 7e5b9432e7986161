/*
 * Fetches cover art from the Last.fm web service and queues scrobble requests that did not go
 * through. getCover answers at once from the in-memory cache, and on a miss starts a thread that
 * tries the disk cache file, then downloadCoverFromLastFm, and posts any result to the caller's
 * Handler. A download asks album.getInfo first and artist.getInfo second, picks an image URL from
 * the XML reply by XPath, and decodes that image. Scrobbles are posted through ScrobbleHandler,
 * whose callbacks either flush the serialized scrobble list kept in the cache directory or append
 * to it.
 */
package ru.draralix.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.draralix.android.PlayerService;
import ru.draralix.api.RequestUtils;

public class LastFmUtils {
    private static final String LAST_FM_API_URL = "http://ws.audioscrobbler.com/2.0/";
    /**
     * Format arguments in order: API base URL, API key, URL-encoded artist, URL-encoded album.
     */
    private static final String ALBUM_ART_URL = "%1$s?method=album.getInfo&api_key=%2$s&artist=%3$s&album=%4$s&autocorrect=1";
    private static final String ARTIST_ART_URL = "%1$s?method=artist.getInfo&api_key=%2$s&artist=%3$s&autocorrect=1";
    /**
     * The wildcard matches any child of the lfm root, so one expression serves both album and
     * artist replies.
     */
    private static final String IMAGE_XPATH_EXPRESSION = "/lfm/*/image";

    /**
     * Positions in the image node list, not pixel sizes: the search starts at index 2 for small
     * covers or 4 for big ones and walks down toward 0.
     */
    private static final int SMALL_COVER_SIZE_INDEX = 2;
    private static final int BIG_COVER_SIZE_INDEX = 4;

    /**
     * File in Utils.getCachePath() holding the serialized list of pending scrobble payloads.
     */
    public static final String SCROBBLE_LIST_FILENAME = "scrobble_list";

    /**
     * Returns the in-memory cached cover, or null; on a miss with a non-null handler the cover
     * arrives later as a message with what 0 carrying a BitmapWithId. With a null handler nothing
     * is fetched.
     */
    public static Bitmap getCover(final String artist, final String album, final String albumId, final Handler onCoverGet, final boolean isBigCover)
    {
        Bitmap result = TTCoverart.getSharedInstance().getBitmapFromCache(getCacheId(albumId, artist, isBigCover));

        if(onCoverGet != null && result == null ){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Null when both albumId and artist are empty, and then the handler never
                    // hears back.
                    String cacheId = getCacheId(albumId, artist, isBigCover);
                    if (cacheId == null) {
                        return;
                    }
                    File cacheFile = new File(Utils.getCachePath(), cacheId);
                    Bitmap bitmap = null;

                    // A file that exists but fails to decode falls through to a fresh download.
                    if (cacheFile.exists()) {
                        bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                    }

                    if (bitmap == null ) {
                        bitmap = downloadCoverFromLastFm(artist, album, isBigCover);

                        if ( bitmap != null ) {
                            try {
                                // PNG is lossless, so the quality 90 has no effect; the file is
                                // named by the cache id, so a later miss for the same key decodes
                                // it instead of downloading.
                                FileOutputStream fos = new FileOutputStream(cacheFile);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if ( bitmap != null ) {
                        BitmapWithId data = new BitmapWithId();
                        // id is albumId even when the cache key came from artist, so for
                        // artist-only lookups it can be null or empty.
                        data.id = albumId;
                        data.bitmap = bitmap;

                        Message message = Message.obtain(onCoverGet, 0, data);
                        // Stored under the same id that getCover's first lookup uses, before the
                        // message goes out.
                        TTCoverart.getSharedInstance().putLastFmBitmapToCache(bitmap, cacheId);
                        onCoverGet.sendMessage(message);
                    }
                }
            }).start();
        }

        return result;
    }

    /**
     * Returns null when PlayerService.isNeedDownloadCover refuses, when artist is empty, when no
     * image URL is found, or when fetching or decoding fails. It does network I/O on the calling
     * thread, so Android requires calling it off the main thread.
     */
    public static Bitmap downloadCoverFromLastFm(String artist, String album, boolean isBigCover)
    {
        Bitmap bitmap = null;
        if (!PlayerService.isNeedDownloadCover(isBigCover)) {
            return null;
        }

        String imgUrl = null;
        // The album lookup needs both names; if it yields no URL, the artist lookup is tried.
        if (!TextUtils.isEmpty(album) && !TextUtils.isEmpty(artist)) {
            imgUrl = getUrlByAlbum(artist, album, isBigCover);
        }

        if (TextUtils.isEmpty(imgUrl) && !TextUtils.isEmpty(artist)) {
            imgUrl = getUrlByArtist(artist, isBigCover);
        }

        if (!TextUtils.isEmpty(imgUrl)) {
            // Throwable is caught so that a decode failure such as OutOfMemoryError yields null
            // instead of ending the worker thread.
            try {
                InputStream is = getInputStream(imgUrl);
                if (is != null) {
                    bitmap = BitmapFactory.decodeStream(is);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }
    
    /**
     * Names the cache entry by the hashCode of albumId, or of artist if albumId is empty, and
     * returns null when both are empty. For example, albumId "42" hashes to 52*31+50 = 1662,
     * giving "last_1662" or, for a big cover, "last_big_1662".
     */
    private static String getCacheId(String albumId, String artist, boolean isBigCover) 
    {
        String name = null;
        if (!TextUtils.isEmpty(albumId)) {
            name = albumId;
        } else if (!TextUtils.isEmpty(artist)) {
            name = artist;
        }
        if (name != null) {
            name = String.format("last_%s%d", isBigCover ? "big_" : "", name.hashCode());
        }
        return name;
    }
    
    private static String getUrlByAlbum(String artist, String album, boolean isBigCover)
    {
        String imgUrl = null;
        try {
             // Artist and album are URL-encoded as UTF-8 so spaces and symbols survive in the
             // query string.
             imgUrl = getImageFromLastFmRequest(String.format(ALBUM_ART_URL, LAST_FM_API_URL, Constants.LAST_FM_API_KEY,
                     URLEncoder.encode(artist, "UTF-8"), URLEncoder.encode(album, "UTF-8")), isBigCover);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return imgUrl;
    }
    
    private static String getUrlByArtist(String artist, boolean isBigCover)
    {
        String imgUrl = null;
        try {
             imgUrl = getImageFromLastFmRequest(String.format(ARTIST_ART_URL, LAST_FM_API_URL, Constants.LAST_FM_API_KEY,
                     URLEncoder.encode(artist, "UTF-8")), isBigCover);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return imgUrl;
    }
    
    /**
     * Reads the images of an album.getInfo or artist.getInfo reply (/lfm/album/image or
     * /lfm/artist/image).
     */
    private static String getImageFromLastFmRequest(String url, boolean isBigCover)
    {
        String imgUrl = null;
        XPathFactory factory = XPathFactory.newInstance();
        XPath xPath = factory.newXPath();
        try {
            InputStream is = getInputStream(url);
            if (is != null) {
                // Example: a big cover with three images in the reply starts at 4, is clamped to
                // 2, and walks 2, 1, 0. An empty reply gives -1, the loop never runs, and the
                // result is null.
                int startSize = isBigCover ? BIG_COVER_SIZE_INDEX : SMALL_COVER_SIZE_INDEX;
                NodeList imageList = (NodeList)xPath.evaluate(IMAGE_XPATH_EXPRESSION, new InputSource(is), XPathConstants.NODESET);
                if ( imageList != null) {
                    if (imageList.getLength() < startSize + 1) {
                        startSize = imageList.getLength() - 1;
                    }
                    // walk down from the wanted size to the first non-empty image url
                    for (int i = startSize; i >= 0; i--) {
                        Node image = imageList.item(i);
                        if (image != null) {
                            imgUrl = image.getTextContent();
                        }
                        // An empty text leaves imgUrl empty, so the loop moves on to the next
                        // smaller size.
                        if (!TextUtils.isEmpty(imgUrl)) {
                            break;
                        }
                    }
                }
            }
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DOMException e) {
            e.printStackTrace();
        }
        
        return imgUrl;
    }
    
    /**
     * Any status other than 200 returns null instead of throwing; connection errors still reach
     * the caller as IOException.
     */
    private static InputStream getInputStream(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        return connection.getInputStream();
    }

    public static void tryToScrobble(Looper looper, String raw) {
        // The handler is not marked as coming from the cache, so a what 2 reply to this scrobble
        // flushes the stored ones.
        scrobble(new ScrobbleHandler(looper, raw, false));
    }

    private static void scrobble(ScrobbleHandler handler) {
        // The handler is passed along with the payload, so its handleMessage runs on the given
        // looper for the codes handled below.
        RequestUtils.getInstance().postRequest("/api/oauthlfapi/scrobbling_raw", handler.getRaw(), handler);
    }

    private static class ScrobbleHandler extends Handler {
        /**
         * True for resends of cached entries; their what 2 replies do not flush again, so one
         * flush never starts another.
         */
        private boolean mFromCache;
        private String mRaw;
        public ScrobbleHandler(Looper looper, String raw, boolean fromCache) {
            super(looper);
            mRaw = raw;
            mFromCache = fromCache;
        }

        private String getRaw() {
            return mRaw;
        }

        // what == 2: resend the cached scrobbles; what == 1: cache this scrobble for later
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                if (!mFromCache) {
                    ArrayList<String> cacheList = getScrobbleCache();
                    if (cacheList != null) {
                        // The file is cleared before the resends start, so an entry that fails
                        // again and is re-added through what 1 lands in a new file and is not
                        // deleted.
                        clearScrobbleCache();
                        for (String raw : cacheList) {
                            // Each resend gets its own handler on the same looper, carrying its
                            // own payload in case it has to be cached again.
                            scrobble(new ScrobbleHandler(getLooper(), raw, true));
                        }
                    }
                }
            } else if (msg.what == 1) {
                // This also runs for cached resends, so a payload that keeps failing stays queued.
                addToScrobbleCache(mRaw);
            }
        }
    }

    /**
     * Reads the whole list, appends, and rewrites the file; synchronized so two concurrent calls
     * can't both read the old list and drop each other's entry. Duplicates are kept.
     */
    public static synchronized void addToScrobbleCache(String raw) {
        ArrayList<String> list = getScrobbleCache();
        if (list == null) {
            list = new ArrayList<String>();
        }
        list.add(raw);
        File file = new File(Utils.getCachePath(), SCROBBLE_LIST_FILENAME);
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            // FileOutputStream truncates the file, so the full list is written each time.
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(list);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) { 
                try {
                    fos.close();
                } catch (IOException e) {;}
            }
            if (oos != null) { 
                try {
                    oos.close();
                } catch (IOException e) {;}
            }
        }
    }

    /**
     * Deleting the file is enough, because getScrobbleCache treats a missing file as no list.
     */
    public static void clearScrobbleCache() {
        File file = new File(Utils.getCachePath(), SCROBBLE_LIST_FILENAME);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Returns null when the file is missing or can't be read or deserialized; callers take null as
     * nothing to send.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<String> getScrobbleCache() {
        ArrayList<String> list = null;
        File file = new File(Utils.getCachePath(), SCROBBLE_LIST_FILENAME);
        if (file.exists()) {
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try {
                fis = new FileInputStream(file);
                ois = new ObjectInputStream(fis);
                // The unchecked cast matches what addToScrobbleCache writes, an ArrayList of
                // String.
                list = (ArrayList<String>)ois.readObject();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (fis != null) { 
                    try {
                        fis.close();
                    } catch (IOException e) {;}
                }
                if (ois != null) { 
                    try {
                        ois.close();
                    } catch (IOException e) {;}
                }
            }
        }
        return list;
    }
}
