/*
 * Turns a JSON array of flow nodes into a list of string maps, one per element, copying six
 * required keys and UserRuntimeList when it is present. An empty array gives an empty list. Bad
 * JSON or a missing required key makes the whole result null rather than a partial list.
 */
package com.evsara.education.coor.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlowInfoBean {
    /**
     * 流程信息转Map
     */
    public static List<Map<String, String>> getListMap(String strJson) {
        List<Map<String, String>> listMap = new ArrayList<Map<String, String>>();

        try {
            JSONArray jsonArray = new JSONArray(strJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                Map<String, String> map = new HashMap<String, String>();
                map.put("NodeID", jsonObject.getString("NodeID"));
                map.put("NodeCode", jsonObject.getString("NodeCode"));
                map.put("NodeType", jsonObject.getString("NodeType"));
                map.put("NodeName", jsonObject.getString("NodeName"));
                map.put("ActiveTime", jsonObject.getString("ActiveTime"));
                map.put("SubmitTime", jsonObject.getString("SubmitTime"));
                // UserRuntimeList is optional, so maps for nodes without it lack the key entirely
                // instead of holding null.
                if(jsonObject.has("UserRuntimeList")) {
                    map.put("UserRuntimeList", jsonObject.getString("UserRuntimeList"));
                }

                listMap.add(map);
            }
        } catch (Exception ex) {
            listMap = null;
        }

        return listMap;
    }
}
