/*
 * Turns a JSON array of order objects into a list of string maps, one map per order, keyed by the
 * same field names as the JSON.
 */
package com.evsara.education.pay.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderBean {

	/**
	 * Every key except OrderDetail is required, because org.json's getString and getDouble throw
	 * when a key is absent. Any such failure, or input that is not a JSON array, makes the method
	 * return null instead of a partial list.
	 */
	public static List<Map<String,String>> getListMap(String strJson){
		List<Map<String,String>> listMap = new ArrayList<Map<String,String>>() ;
		try {
			JSONArray ja = new JSONArray(strJson);
			for(int i =0;i<ja.length();i++){
				JSONObject obj = ja.getJSONObject(i);
				Map<String,String> map = new HashMap<String,String>() ;
				map.put("OrderID", obj.getString("OrderID"));
				map.put("OrderCode", obj.getString("OrderCode"));
				map.put("OrderDate", obj.getString("OrderDate"));
				map.put("OrgName",obj.getString("OrgName"));
				map.put("OrderSource", obj.getString("OrderSource"));
				map.put("OrderState", obj.getString("OrderState"));
				map.put("StateCaption", obj.getString("StateCaption"));
				// TotalPrice is read as a double and then joined to an empty string, so a JSON
				// value of 12 is stored as "12.0".
				map.put("TotalPrice", obj.getDouble("TotalPrice")+"");
				map.put("TotalNum", obj.getString("TotalNum"));	
				
				// OrderDetail is optional. When it is absent, the map has no such key rather than
				// an empty value.
				if(obj.has("OrderDetail")){
					map.put("OrderDetail", obj.getString("OrderDetail"));
				}
				listMap.add(map);
			}
		} catch (Exception e) {
			listMap = null ;
		}
		return listMap ;
	}
}
