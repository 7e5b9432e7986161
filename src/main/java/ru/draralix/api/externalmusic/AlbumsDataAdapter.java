/*
 * Fetches album listings and the songs of one album from the remote music API. Each method builds
 * a query URL and makes a blocking GET through RequestUtils on the calling thread. The inherited
 * processJSON then turns each element of the response's items array into a TTExternalAlbum or a
 * TTExternalSong.
 */
package ru.draralix.api.externalmusic;

import java.net.URLEncoder;
import java.util.List;

import ru.draralix.api.RequestUtils;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTExternalAlbum;
import ru.draralix.entities.TTExternalSong;

public class AlbumsDataAdapter extends DataAdapter {

	@Override
	public List<TTEntity> getEntities(int start, int limit, String sort, String sortDir, String tag) {
        StringBuilder sb = new StringBuilder("http://music-api.example");
        sb.append("/api/external_music").append("/").append("jamendo").append("/top_albums?");
        sb.append("start=").append(start);
        sb.append("&limit=").append(limit);
        // The tag filter is added only when it is non-empty, and it is URL-encoded, so "hip hop"
        // is sent as hip+hop. This listing ignores sort and sortDir.
        if (tag != null && tag.length() > 0) {
            sb.append("&tag=").append(URLEncoder.encode(tag));
        }
        String jsonString = RequestUtils.getInstance().getRequestSynchronous(sb.toString());
        return processJSON(jsonString, TTExternalAlbum.class);
	}

	@Override
	public List<TTEntity> getEntityDetails(String id, int start, int limit, String sort, String sortDir, String tag) {
        StringBuilder sb = new StringBuilder("http://music-api.example");
        sb.append("/api/external_music").append("/albums/");
        sb.append(id).append("/songs?");
        sb.append("start=").append(start);
        sb.append("&limit=").append(limit);
        // A missing sort or direction falls back to artist and asc, so a call with both null
        // requests sort=artist&sortDir=asc. The tag argument is ignored here.
        sort = sort == null || sort.length() == 0 ? "artist" : sort;
        sb.append("&sort=").append(sort);
        sortDir = sortDir == null || sortDir.length() == 0 ? "asc" : sortDir;
        sb.append("&sortDir=").append(sortDir);
        String jsonString = RequestUtils.getInstance().getRequestSynchronous(sb.toString());
        return processJSON(jsonString, TTExternalSong.class);
	}

}
