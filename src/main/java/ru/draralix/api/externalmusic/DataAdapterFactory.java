/*
 * Hands out one shared DataAdapter per fully qualified class name. Each adapter is created lazily
 * by reflection and cached in a map held by a lazily created singleton.
 */
package ru.draralix.api.externalmusic;

import java.util.HashMap;
import java.util.Map;

public class DataAdapterFactory {

    private static DataAdapterFactory instance = null;

    private Map<String, DataAdapter> dataAdapters = new HashMap<String, DataAdapter>();

    private DataAdapterFactory() {
    }

    public static DataAdapterFactory getInstance() {
        if (instance == null) {
            instance = new DataAdapterFactory();
        }
        return instance;
    }

    /**
     * adapterName must be loadable by Class.forName and must have an accessible no-argument
     * constructor. Failures propagate to the caller, and nothing is cached in that case.
     */
    public DataAdapter getDataAdapter(String adapterName) throws Exception {
        DataAdapter da = dataAdapters.get(adapterName);
        if (da == null) {
            Class<?> DA = Class.forName(adapterName);
            da = (DataAdapter) DA.newInstance();
            dataAdapters.put(adapterName, da);
        }
        return da;
    }

}
