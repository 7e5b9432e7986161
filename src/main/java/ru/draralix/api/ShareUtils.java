/*
 * Posts lists of song ids to the service's share endpoint and hands the returned link to an
 * OnShareMusic listener. shareSongs builds the list from songs it is given. The album, artist,
 * playlist, folder and genre variants load songs from TTDatabaseHelper in an AsyncTask background
 * step and continue on the main thread in onPostExecute. Every path turns the ids into a JSON
 * array and picks a subject: "artist - title" for exactly one song, a localized invitation
 * otherwise. It then calls showProgress and ShareMusic, whose Handler calls hideProgress on either
 * outcome and shareSucceed only when a link came back.
 */
package ru.draralix.api;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.draralix.android.R;
import ru.draralix.android.TTApplication;
import ru.draralix.common.GoogleAnalyticsUtils;
import ru.draralix.common.TTDatabaseHelper;
import ru.draralix.common.Utils;
import ru.draralix.entities.TTSong;

public class ShareUtils {
    
    /**
     * One listener serves one share: showProgress comes before the request, hideProgress when the
     * response arrives, and shareSucceed after that only on success.
     */
    public interface OnShareMusic {
        public void shareSucceed(String url, String subject);
        public void hideProgress();
        public void showProgress();
    }

    /**
     * The no-argument Handler binds to the current thread's Looper, so this must run on a Looper
     * thread; the AsyncTask variants call it from onPostExecute on the main thread.
     */
    private static void ShareMusic(String idsArrayInJson,
            final String messageSubject, final OnShareMusic onShareMusic) {
        
        Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 2: request succeeded, 1: request failed
                if (msg.what == 2) {
                    String url = null;
                    try {
                        // A body that isn't JSON or lacks "result" leaves url null, so progress is
                        // hidden but shareSucceed is skipped.
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        if (jsonObject.has("result")) {
                            url = jsonObject.getString("result");
                        }
                    } catch (JSONException e) {
                        Utils.reportError(e, false);
                        e.printStackTrace();
                    }
                    onShareMusic.hideProgress();
                    // org.json's getString returns a JSON null as the text "null", so that text
                    // also counts as no link.
                    if (url != null && !url.equalsIgnoreCase("null")) {
                        onShareMusic.shareSucceed(url, messageSubject);
                    }
                } else if (msg.what == 1) {
                    // Failure only hides progress; message codes other than 1 and 2 are ignored
                    // and leave progress showing.
                    onShareMusic.hideProgress();
                }
            }
        };
        // For example, ids a and b give ["a","b"], which is posted as
        // song_ids=%5B%22a%22%2C%22b%22%5D along with the session cookie.
        RequestUtils.getInstance().postRequest("/api/music/songs/share",
                "song_ids=" + URLEncoder.encode(idsArrayInJson),
                mHandler);
    }
    
    /**
     * Runs ShareMusic on the calling thread, so the caller must be on a Looper thread such as the
     * main thread; a null songs list throws in the loop.
     */
    public static void shareSongs(ArrayList<TTSong> songs, final OnShareMusic onShareMusic) {
        ArrayList<String> ids = new ArrayList<String>();
        for (TTSong song : songs) {
            // Ids keep the list order, and duplicates are sent as they are.
            ids.add(song.id);
        }
        JSONArray array = new JSONArray(ids);
        String idsArrayInJson = array.toString();
        long songsSize = songs.size();
        
        // Analytics counts only non-empty shares, but an empty list is still sent to the server as
        // [].
        if (songsSize > 0) {
            GoogleAnalyticsUtils.sendEvent(TTApplication.getAppContext(), "user_action", "action_with_music", "share_tracks", songsSize);
        }
        
        if (idsArrayInJson != null) {
            onShareMusic.showProgress();
            String messageSubject;
            // Zero songs also take the invitation subject, since only a count of exactly one
            // selects artist and title.
            if (songsSize == 1) {
                messageSubject = new StringBuilder(songs.get(0).artist).append(" - ").append(songs.get(0).title).toString();
            } else {
                messageSubject = TTApplication.R().getString(R.string.ui__share__listen_with_me);
            }
            ShareMusic(idsArrayInJson, messageSubject, onShareMusic);
        }
    }
    
    public static void shareAlbum(final String albumId, final OnShareMusic onShareMusic) {
        // Database access stays off the main thread; messageSubject is a field of the task so that
        // doInBackground can set it and onPostExecute can read it, and AsyncTask makes the value
        // visible across the two threads.
        new AsyncTask<Void, Void, String>() {
            String messageSubject;
            
            @Override
            protected String doInBackground(Void... params) {
                String idsArrayInJson = null;
                try {
                    List<TTSong> songs = TTDatabaseHelper.getSharedInstance().getAlbumSongs(albumId, null);
                    long songsSize = songs.size();
                    if (songsSize > 0) {
                        // The event's value is the number of songs in the album, sent only when
                        // there is at least one.
                        GoogleAnalyticsUtils.sendEvent(TTApplication.getAppContext(), "user_action", "action_with_music", "share_tracks", songsSize);
                    }
                    if (songsSize == 1) {
                        messageSubject = new StringBuilder(songs.get(0).artist).append(" - ").append(songs.get(0).title).toString();
                    } else {
                        messageSubject = TTApplication.R().getString(R.string.ui__share__listen_with_me);
                    }
                    
                    ArrayList<String> ids = new ArrayList<String>();
                    for (TTSong song : songs) {
                        ids.add(song.id);
                    }
                    JSONArray array = new JSONArray(ids);
                    idsArrayInJson = array.toString();
                } catch (Exception e) {
                    // Any exception, including one from the query, is reported and leaves the
                    // result null.
                    Utils.reportError(e, false);
                    e.printStackTrace();
                }
                return idsArrayInJson;
            }
            
            @Override
            protected void onPostExecute(String result) {
                // A null result means loading failed, so the listener gets no callback at all and
                // progress is never shown.
                if (result != null) {
                    onShareMusic.showProgress();
                    ShareUtils.ShareMusic(result, messageSubject, onShareMusic);
                }
            };
        }.execute();
    }
    
    public static void shareArtist(final String artistId, final OnShareMusic onShareMusic) {
        // Same flow as shareAlbum, with songs chosen by artist id.
        new AsyncTask<Void, Void, String>() {
            String messageSubject;
            
            @Override
            protected String doInBackground(Void... params) {
                String idsArrayInJson = null;
                try {
                    List<TTSong> songs = TTDatabaseHelper.getSharedInstance().getArtistSongs(artistId, null);
                    long songsSize = songs.size();
                    if (songsSize > 0) {
                        GoogleAnalyticsUtils.sendEvent(TTApplication.getAppContext(), "user_action", "action_with_music", "share_tracks", songsSize);
                    }
                    if (songsSize == 1) {
                        // The subject depends on the count fetched here; an artist with a single
                        // stored song gets "artist - title".
                        messageSubject = new StringBuilder(songs.get(0).artist).append(" - ").append(songs.get(0).title).toString();
                    } else {
                        messageSubject = TTApplication.R().getString(R.string.ui__share__listen_with_me);
                    }
                    
                    ArrayList<String> ids = new ArrayList<String>();
                    for (TTSong song : songs) {
                        ids.add(song.id);
                    }
                    JSONArray array = new JSONArray(ids);
                    idsArrayInJson = array.toString();
                } catch (Exception e) {
                    Utils.reportError(e, false);
                    // On failure nothing is posted and the listener hears nothing.
                    e.printStackTrace();
                }
                return idsArrayInJson;
            }
            
            @Override
            protected void onPostExecute(String result) {
                if (result != null) {
                    onShareMusic.showProgress();
                    ShareUtils.ShareMusic(result, messageSubject, onShareMusic);
                }
            };
        }.execute();
    }
    
    public static void sharePlaylist(final String playlistId, final OnShareMusic onShareMusic) {
        // Same flow again, with songs taken from a playlist; getPlaylistSongs takes only the id.
        new AsyncTask<Void, Void, String>() {
            String messageSubject;
            
            @Override
            protected String doInBackground(Void... params) {
                String idsArrayInJson = null;
                try {
                    List<TTSong> songs = new ArrayList<TTSong>();
                    // The empty list built on the line above is replaced by the query result.
                    songs = TTDatabaseHelper.getSharedInstance().getPlaylistSongs(playlistId);
                    long songsSize = songs.size();
                    if (songsSize > 0) {
                        GoogleAnalyticsUtils.sendEvent(TTApplication.getAppContext(), "user_action", "action_with_music", "share_tracks", songsSize);
                    }
                    if (songsSize == 1) {
                        messageSubject = new StringBuilder(songs.get(0).artist).append(" - ").append(songs.get(0).title).toString();
                    } else {
                        messageSubject = TTApplication.R().getString(R.string.ui__share__listen_with_me);
                    }
                    
                    ArrayList<String> ids = new ArrayList<String>();
                    for (TTSong song : songs) {
                        ids.add(song.id);
                    }
                    JSONArray array = new JSONArray(ids);
                    idsArrayInJson = array.toString();
                } catch (Exception e) {
                    Utils.reportError(e, false);
                    e.printStackTrace();
                }
                return idsArrayInJson;
            }
            
            @Override
            protected void onPostExecute(String result) {
                if (result != null) {
                    // Progress is shown only once ids exist, so a failed load never leaves a
                    // spinner up.
                    onShareMusic.showProgress();
                    ShareUtils.ShareMusic(result, messageSubject, onShareMusic);
                }
            };
        }.execute();
    }
    
    public static void shareFolder(final String folderId, final OnShareMusic onShareMusic) {
        // Same flow, with the songs of a folder.
        new AsyncTask<Void, Void, String>() {
            String messageSubject;
            
            @Override
            protected String doInBackground(Void... params) {
                String idsArrayInJson = null;
                try {
                    List<TTSong> songs = new ArrayList<TTSong>();
                    // The null second argument goes to getFolderSongs unchanged, as in the album,
                    // artist and genre variants.
                    songs = TTDatabaseHelper.getSharedInstance().getFolderSongs(folderId, null);
                    long songsSize = songs.size();
                    if (songsSize > 0) {
                        GoogleAnalyticsUtils.sendEvent(TTApplication.getAppContext(), "user_action", "action_with_music", "share_tracks", songsSize);
                    }
                    if (songsSize == 1) {
                        messageSubject = new StringBuilder(songs.get(0).artist).append(" - ").append(songs.get(0).title).toString();
                    } else {
                        messageSubject = TTApplication.R().getString(R.string.ui__share__listen_with_me);
                    }
                    
                    ArrayList<String> ids = new ArrayList<String>();
                    for (TTSong song : songs) {
                        ids.add(song.id);
                    }
                    JSONArray array = new JSONArray(ids);
                    idsArrayInJson = array.toString();
                } catch (Exception e) {
                    Utils.reportError(e, false);
                    e.printStackTrace();
                }
                return idsArrayInJson;
            }
            
            @Override
            protected void onPostExecute(String result) {
                // Runs on the main thread, which ShareMusic's Handler needs.
                if (result != null) {
                    onShareMusic.showProgress();
                    ShareUtils.ShareMusic(result, messageSubject, onShareMusic);
                }
            };
        }.execute();
    }
    
    public static void shareGenre(final String genreId, final OnShareMusic onShareMusic) {
        // Same flow, with the songs of a genre.
        new AsyncTask<Void, Void, String>() {
            String messageSubject;
            
            @Override
            protected String doInBackground(Void... params) {
                String idsArrayInJson = null;
                try {
                    List<TTSong> songs = new ArrayList<TTSong>();
                    songs = TTDatabaseHelper.getSharedInstance().getGenreSongs(genreId, null);
                    long songsSize = songs.size();
                    if (songsSize > 0) {
                        GoogleAnalyticsUtils.sendEvent(TTApplication.getAppContext(), "user_action", "action_with_music", "share_tracks", songsSize);
                    }
                    if (songsSize == 1) {
                        messageSubject = new StringBuilder(songs.get(0).artist).append(" - ").append(songs.get(0).title).toString();
                    } else {
                        messageSubject = TTApplication.R().getString(R.string.ui__share__listen_with_me);
                    }
                    
                    ArrayList<String> ids = new ArrayList<String>();
                    for (TTSong song : songs) {
                        ids.add(song.id);
                    }
                    JSONArray array = new JSONArray(ids);
                    // An empty genre yields [], which is still posted with the invitation subject.
                    idsArrayInJson = array.toString();
                } catch (Exception e) {
                    Utils.reportError(e, false);
                    e.printStackTrace();
                }
                return idsArrayInJson;
            }
            
            @Override
            protected void onPostExecute(String result) {
                if (result != null) {
                    onShareMusic.showProgress();
                    // The subject set in doInBackground travels with the ids into the request.
                    ShareUtils.ShareMusic(result, messageSubject, onShareMusic);
                }
            };
        }.execute();
    }
    
}
