/*
 * Rule that reads a JSON array from parameter 11 and keeps its elements as strings; for example
 * the text ["a","b"] yields the list a, b.
 */
package com.normezo.sdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

class ListRule extends BaseEvent {

    private List<String> values;

    ListRule(long timestamp, short ruleId, int version, Map<Short, String> params) {
        super(timestamp, ruleId, version);
        try {
            // Null or empty parameters, a missing or empty key 11, an empty array and any parse
            // error all mark the rule invalid and leave values null. Only a non-empty array sets
            // it valid explicitly.
            if (params != null && !params.isEmpty()) {
                if (!params.containsKey((short) 11)) {
                    setValid(false);
                } else {
                    String s = params.get((short) 11);
                    if (TextUtils.isEmpty(s)) {
                        setValid(false);
                    } else {
                        JSONArray jsonArray = new JSONArray(s);
                        if (jsonArray == null || jsonArray.length() == 0) {
                            setValid(false);
                        } else {
                            values = new ArrayList<String>(jsonArray.length());
                            for (int i = 0; i < jsonArray.length(); i++) {
                                values.add(jsonArray.getString(i));
                            }
                            setValid(true);
                        }
                    }
                }
            } else {
                setValid(false);
            }
        } catch (Throwable t) {
            setValid(false, t);
        }
    }


    List<String> getValues() {
        return values;
    }
}
