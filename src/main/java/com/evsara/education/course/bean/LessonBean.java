/*
 * Parses a JSON array of lessons into a list of string maps for the lesson adapters, copying fixed
 * fields, marking only the first lesson as selected, and for type 1 or type 2 also copying DocList
 * or FeedbackList when the element has it.
 */
package com.evsara.education.course.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 讲堂
 *
 */
public class LessonBean {

    public static List<Map<String, String>> getListMap(String strJson, int type) {
        List<Map<String, String>> listMap = new ArrayList<Map<String, String>>();

        Map<String, String> map;
        try {
            JSONArray ja = new JSONArray(strJson);
            for (int i = 0; i < ja.length(); i++) {
                JSONObject obj = ja.getJSONObject(i);
                map = new HashMap<String, String>();
                map.put("LessonID", obj.getString("LessonID"));
                map.put("LessonName", obj.getString("LessonName"));
                map.put("Content", obj.getString("Content"));
                map.put("LessonTime", obj.getString("LessonTime"));
                map.put("OpenState", obj.getString("OpenState"));
                // Only index 0 gets "1", so the first lesson starts expanded in the list.
                if(i ==  0 ){
                    map.put("isSelect","1");
                }else{
                    map.put("isSelect","0");
                }
                switch (type) {
                    case 1:
                        //课件
                        if(obj.has("DocList")){
                            map.put("DocList", obj.getString("DocList"));
                        }
                        break;

                    case 2:
                        //获取反馈信息列表
                        if(obj.has("FeedbackList")){
                            map.put("FeedbackList", obj.getString("FeedbackList"));
                        }
                        break;
                }
                listMap.add(map);
            }
            return listMap;
        } catch (Exception e) {
        }
        return null;
    }

}
