/*
 * Defines the contract each remote listing adapter implements: a paged list call and a paged
 * detail call for one id, both returning TTEntity lists. It also holds the JSON parser that
 * subclasses feed with raw response text.
 */
package ru.draralix.api.externalmusic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.draralix.entities.TTEntity;

abstract public class DataAdapter {

    abstract public List<TTEntity> getEntities(int start, int limit, String sort, String sortDir, String tag);

    abstract public List<TTEntity> getEntityDetails(String id, int start, int limit, String sort, String sortDir, String tag);

    /**
     * Expects a JSON object whose items key holds an array, and builds one aClass instance per
     * element using its no-argument constructor and fromJSON. Text that is not such an object
     * yields an empty list. A failure partway through the array keeps the entries already built,
     * for example three of five.
     */
    protected List<TTEntity> processJSON(String jsonString, Class<? extends TTEntity> aClass) {
        List<TTEntity> items = new ArrayList<TTEntity>();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray itemsArray = jsonObject.getJSONArray("items");
            try {
                for (int i = 0; i < itemsArray.length(); i++) {
                    JSONObject itemJSON = itemsArray.getJSONObject(i);
                    TTEntity tte = aClass.newInstance();
                    tte.fromJSON(itemJSON);
                    items.add(tte);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

}
