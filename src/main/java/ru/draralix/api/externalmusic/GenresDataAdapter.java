/*
 * Loads the genre tag list from the remote music API and orders it by translated name for display.
 * Genre detail requests are delegated to the songs adapter, with the genre id used as its tag
 * filter.
 */
package ru.draralix.api.externalmusic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.draralix.api.RequestUtils;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTExternalGenre;

public class GenresDataAdapter extends DataAdapter {
    @Override
    public List<TTEntity> getEntities(int start, int limit, String sort,
                                      String sortDir, String tag) {
        StringBuilder sb = new StringBuilder("http://music-api.example");
        // The tag list is fetched whole, so start, limit, sort, sortDir and tag are all ignored.
        sb.append("/api/external_music").append("/").append("jamendo").append("/tags");
        String jsonString = RequestUtils.getInstance().getRequestSynchronous(sb.toString());
        List<TTEntity> genres = processJSON(jsonString, TTExternalGenre.class);
        List<TTEntity> sortedGenres = new ArrayList<TTEntity>();
        Map<String, TTEntity> genresMap = new HashMap<String, TTEntity>();
        String genreName;
        for (TTEntity genre : genres) {
            genreName = ((TTExternalGenre) genre).name;
            // The map is keyed by translated name, so two genres whose names translate to the same
            // text collapse into the one that comes later in the response.
            genresMap.put(TTExternalGenre.getTranslatedName(genreName), genre);
        }
        if (genresMap.size() > 0) {
            // The empty-name genre, if present, is placed first.
            TTEntity emptyGenre = genresMap.remove(TTExternalGenre.EMPTY_GENRE_NAME);
            if (emptyGenre != null) {
                sortedGenres.add(emptyGenre);
            }
            // The remaining keys are Strings, so they sort in natural UTF-16 order, which puts
            // uppercase before lowercase.
            Object[] sortedTranslatedGenreNames = genresMap.keySet().toArray();
            Arrays.sort(sortedTranslatedGenreNames);
            for (Object genre : sortedTranslatedGenreNames) {
                sortedGenres.add(genresMap.get(genre));
            }
        }
        return sortedGenres;
    }

    @Override
    public List<TTEntity> getEntityDetails(String id, int start, int limit, String sort, String sortDir, String tag) {
        List<TTEntity> entities = null;
        try {
            // Passing id as the tag makes SongsDataAdapter request top songs filtered by this
            // genre. Any exception is printed and null is returned.
            entities = DataAdapterFactory.getInstance().getDataAdapter(SongsDataAdapter.class.getCanonicalName()).getEntities(start, limit, sort, sortDir, id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entities;
    }
}
