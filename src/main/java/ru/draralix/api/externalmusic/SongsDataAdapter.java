/*
 * Fetches the top-songs listing from the remote music API, optionally filtered by tag. The
 * blocking GET response is parsed into TTExternalSong objects.
 */
package ru.draralix.api.externalmusic;

import java.net.URLEncoder;
import java.util.List;

import ru.draralix.api.RequestUtils;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTExternalSong;

public class SongsDataAdapter extends DataAdapter {

	@Override
	public List<TTEntity> getEntities(int start, int limit, String sort, String sortDir, String tag) {
        StringBuilder sb = new StringBuilder("http://music-api.example");
        sb.append("/api/external_music").append("/").append("jamendo").append("/top_songs?");
        sb.append("start=").append(start);
        sb.append("&limit=").append(limit);
        // A null tag, an empty tag, or the text null in any letter case all leave the listing
        // unfiltered. This also covers GenresDataAdapter passing a genre id along as the tag.
        if (tag != null && tag.length() > 0 && !tag.equalsIgnoreCase("null")) {
            sb.append("&tag=").append(URLEncoder.encode(tag));
        }
        String jsonString = RequestUtils.getInstance().getRequestSynchronous(sb.toString());
        return processJSON(jsonString, TTExternalSong.class);
	}

	@Override
	public List<TTEntity> getEntityDetails(String id, int start, int limit, String sort, String dir, String tag) {
		return null;
	}

}
