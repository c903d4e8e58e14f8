/*
 * Turns a JSON array of past coordination records into a list of string maps, one per element,
 * holding CoordinateID, CoordinateName and NodeList. NodeList is read with getString like the
 * others, so every map value is a string. Bad JSON or a missing key returns null instead of a
 * partial list.
 */
package com.evsara.education.coor.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HisCoorBean {
    /**
     * 历史协同信息转Map
     */
    public static List<Map<String, String>> getListMap(String strJson) {
        List<Map<String, String>> listMap = new ArrayList<Map<String, String>>();

        try {
            JSONArray jsonArray = new JSONArray(strJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                Map<String, String> map = new HashMap<String, String>();
                map.put("CoordinateID", jsonObject.getString("CoordinateID"));
                map.put("CoordinateName", jsonObject.getString("CoordinateName"));
                map.put("NodeList", jsonObject.getString("NodeList"));

                listMap.add(map);
            }
        } catch (Exception ex) {
            listMap = null;
        }

        return listMap;
    }
}
