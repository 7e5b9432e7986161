/*
 * Fetches the artist listing and the songs of one artist from the remote music API. Each method
 * builds a query URL, makes a blocking GET through RequestUtils, and parses the items array with
 * the inherited processJSON into TTExternalArtist or TTExternalSong objects.
 */
package ru.draralix.api.externalmusic;

import java.util.List;

import ru.draralix.api.RequestUtils;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTExternalArtist;
import ru.draralix.entities.TTExternalSong;

public class ArtistsDataAdapter extends DataAdapter {

	@Override
	public List<TTEntity> getEntities(int start, int limit, String sort, String sortDir, String tag) {
        StringBuilder sb = new StringBuilder("http://music-api.example");
        sb.append("/api/external_music").append("/").append("jamendo").append("/artists?");
        sb.append("start=").append(start);
        sb.append("&limit=").append(limit);
        // Unlike the album listing, sort and sortDir are forwarded only when they are non-empty.
        // The tag argument is never sent.
        if (sort != null && sort.length() > 0) {
            sb.append("&sort=").append(sort);
        }
        if (sortDir != null && sortDir.length() > 0) {
            sb.append("&sortDir=").append(sortDir);
        }
        String jsonString = RequestUtils.getInstance().getRequestSynchronous(sb.toString());
        return processJSON(jsonString, TTExternalArtist.class);
	}

	@Override
	public List<TTEntity> getEntityDetails(String id, int start, int limit, String sort, String sortDir, String tag) {
        StringBuilder sb = new StringBuilder("http://music-api.example");
        sb.append("/api/external_music").append("/artists/");
        sb.append(id).append("/songs?");
        sb.append("start=").append(start);
        sb.append("&limit=").append(limit);
        // The song sort defaults to track_number. An empty direction is simply left out, so the
        // server's default applies.
        sort = sort == null || sort.length() == 0 ? "track_number" : sort;
        sb.append("&sort=").append(sort);
        if (sortDir != null && sortDir.length() > 0) {
            sb.append("&sortDir=").append(sortDir);
        }
        String jsonString = RequestUtils.getInstance().getRequestSynchronous(sb.toString());
        return processJSON(jsonString, TTExternalSong.class);
	}

}
