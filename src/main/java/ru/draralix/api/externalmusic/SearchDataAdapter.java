/*
 * Runs a free-text song search against the remote search endpoint. The query arrives in the tag
 * argument and is sent URL-encoded with start and limit. The blocking response is parsed into
 * TTExternalSong objects.
 */
package ru.draralix.api.externalmusic;

import java.net.URLEncoder;
import java.util.List;

import ru.draralix.api.RequestUtils;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTExternalSong;

public class SearchDataAdapter extends DataAdapter {

    @Override
    public List<TTEntity> getEntities(int start, int limit, String sort, String sortDir, String tag) {
        StringBuilder sb = new StringBuilder("http://music-api.example");
        sb.append("/api/external_search").append("/songs");
        sb.append("?service=").append("jamendo");
        sb.append("&q=").append(URLEncoder.encode(tag));
        sb.append("&start=").append(start);
        sb.append("&limit=").append(limit);
        String jsonString = RequestUtils.getInstance().getRequestSynchronous(sb.toString());
        return processJSON(jsonString, TTExternalSong.class);
    }

    @Override
    public List<TTEntity> getEntityDetails(String id, int start, int limit, String sort, String sortDir, String tag) {
        // This adapter offers no detail lookup, so every call throws.
        throw new UnsupportedOperationException();
    }
}
