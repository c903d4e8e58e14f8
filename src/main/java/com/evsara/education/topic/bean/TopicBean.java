/*
 * Turns a JSON array string of topics into a list of string maps, one per topic, keyed by the
 * field names the topic list adapter reads. Every key except AttachList is required.
 */
package com.evsara.education.topic.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicBean {
    public static List<Map<String, String>> getListMap(String strJson) {
        List<Map<String, String>> listMap = new ArrayList<Map<String, String>>();

        try {
            JSONArray ja = new JSONArray(strJson);

            for (int i = 0; i < ja.length(); i++) {
                JSONObject obj = ja.getJSONObject(i);

                Map<String, String> map = new HashMap<String, String>();
                map.put("TopicID",obj.getString("TopicID"));
                map.put("TopicTitle", obj.getString("TopicTitle"));
                map.put("TopicContent", obj.getString("TopicContent"));
                map.put("UserID", obj.getString("UserID"));
                map.put("AvatarTS", obj.getString("AvatarTS"));
                map.put("Caption", obj.getString("Caption"));
                map.put("OrgName", obj.getString("OrgName"));
                map.put("AddTime", obj.getString("AddTime"));
                map.put("LocationAddress", obj.getString("LocationAddress"));
                map.put("UpCount", obj.getString("UpCount"));
                map.put("DownCount", obj.getString("DownCount"));
                map.put("CCount", obj.getString("CCount"));

                // AttachList is optional; without it the map lacks the key, the adapter's lookup
                // gets null and that row's gallery is hidden.
                if(obj.has("AttachList")){
                    map.put("AttachList", obj.getString("AttachList"));
                }

                listMap.add(map);
            }
        } catch (Exception ex) {
            // Any failure, such as malformed JSON or a missing required key, throws away the rows
            // already built and returns null, so callers must check for null; an empty array gives
            // an empty list.
            listMap = null;
        }

        return listMap;
    }
}
