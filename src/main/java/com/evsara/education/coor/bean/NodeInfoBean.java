/*
 * Turns a JSON array of coordination nodes into a list of maps holding each element's NodeID and
 * Executors as strings. An empty array gives an empty list, while any parse error or missing key
 * gives null, so callers must check for null separately from emptiness.
 */
package com.evsara.education.coor.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NodeInfoBean {
    /**
     * 协同节点信息转Map
     */
    public static List<Map<String, String>> getListMap(String strJson) {
        List<Map<String, String>> listMap = new ArrayList<Map<String, String>>();

        try {
            JSONArray jsonArray = new JSONArray(strJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                Map<String, String> map = new HashMap<String, String>();
                map.put("NodeID", jsonObject.getString("NodeID"));
                map.put("Executors", jsonObject.getString("Executors"));

                listMap.add(map);
            }
        } catch (Exception ex) {
            listMap = null;
        }

        return listMap;
    }
}
