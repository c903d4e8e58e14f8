package com.evsara.education.utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 字符串工具: the server's JSON as maps of strings.
 */
public class StringUtils {

    /**
     * A JSON array of objects as a list of maps; every value as text (nested arrays and objects as their JSON
     * text, JSON null as "null"). Null when the text is not a JSON array of objects.
     */
    public static List<Map<String, String>> jsonStrToListMap(String jsonStr) {
        try {
            JSONArray array = new JSONArray(jsonStr);
            List<Map<String, String>> list = new ArrayList<Map<String, String>>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toMap(array.getJSONObject(i)));
            }
            return list;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /**
     * A JSON object as a map with every value as text; null when the text is not a JSON object.
     */
    public static Map<String, String> jsonStrToMap(String jsonStr) {
        try {
            return toMap(new JSONObject(jsonStr));
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    private static Map<String, String> toMap(JSONObject jo) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = jo.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, String.valueOf(jo.get(key)));
        }
        return map;
    }

    /**
     * 手机号码: eleven digits starting with 1.
     */
    public static boolean checkMobileNumber(String mobileNumber) {
        return mobileNumber != null && mobileNumber.matches("1\\d{10}");
    }
}
