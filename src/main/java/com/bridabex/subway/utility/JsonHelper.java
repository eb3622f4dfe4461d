/*
 * Wraps org.json parsing so that parse failures are logged and returned as null instead of thrown,
 * and adds two array utilities. loadJsonFromAssets reads a file under the resource/ asset folder
 * through EntityService and parses it as an object. parseObject and parseArray parse given strings
 * the same way. removeJsonObject builds an array without one element, and joinStrings concatenates
 * an array's values.
 */
package com.bridabex.subway.utility;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.service.EntityService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class includes helper methods to make easy the data loading from
 * JSON String's or JSON file.
 */
public final class JsonHelper {

    public static JSONObject loadJsonFromAssets(String filename) {
        // The name is prefixed with resource/, so callers pass a path relative to that folder.
        String dictionaryFromResourcePath = EntityService.getInstance(SubwayApplication.getAppContext().getAssets())
                .readFile("resource/" + filename);
        JSONObject jsonDictionary;
        try {
            jsonDictionary = new JSONObject(dictionaryFromResourcePath);
        } catch (JSONException e) {
            Logger.logError("JSONHelper.loadJSONDictionaryFromMainBundlePath: " + e);
            jsonDictionary = null;
        }
        return jsonDictionary;
    }

    /**
     * Removes a json object of a JSONArray.
     * Returns the new JSONArray.
     * */
    public static JSONArray removeJsonObject(final int index, final JSONArray jsonArray){
        int jsonArraySize = jsonArray.length();
        List<JSONObject> list = new ArrayList<JSONObject>(jsonArraySize);
        JSONObject object;
        // Non-object elements such as strings, numbers or nulls are dropped here, so index counts
        // only object elements and the returned array holds only objects.
        for (int i = 0; i < jsonArraySize; i++) {
            object = jsonArray.optJSONObject(i);
            if (object != null) {
                list.add(object);
            }
        }

        // An out-of-range index returns the input array itself; for example, with three objects,
        // index 3 logs an error and returns the original array.
        if (index < 0 || index >= list.size()) {
            Logger.logError(
                    String.format(
                            "JSONHelper.removeJsonObject: object %d couldn't be removed, " +
                            "JSONArraySize = %d",
                            index, list.size())
            );
            return jsonArray;
        } else {
            list.remove(index);
            // rebuild the JSONArray
            JSONArray newJsonArray = new JSONArray();
            for (JSONObject obj:list) {
                newJsonArray.put(obj);
            }
            return newJsonArray;
        }
    }

    public static JSONObject parseObject(String jsonString) {
        JSONObject returnObject;
        try {
            returnObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            Logger.logError("JSONHelper.objectFromJSONString Cannot parse provided data");
            returnObject = null;
        }
        return returnObject;
    }

    public static JSONArray parseArray(String jsonString) {
        JSONArray returnArray;
        try {
            returnArray = new JSONArray(jsonString);
        } catch (JSONException e) {
            Logger.logError("JSONHelper.arrayFromJSONString Cannot parse provided data");
            returnArray = null;
        }
        return returnArray;
    }

    /**
     * Join the strings in the JSONArray separated by 'separator'
     * */
    public static String joinStrings(final JSONArray array, final String separator) {
        // For ["a","b","c"] and ", " the result is "a, b, c"; no separator follows the last item,
        // and an empty array gives an empty string.
        String joinedString = "";
        for (int i = 0; i < array.length(); i++) {
            joinedString += array.optString(i);
            if (i < (array.length() - 1)) {
                joinedString += separator;
            }
        }
        return joinedString;
    }



}
