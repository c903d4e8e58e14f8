/*
 * Stand-in web service: attendance sign-in (sign/).
 */
package webservice;

import com.google.gson.JsonObject;

import java.util.List;

import static webservice.WebService.*;

class SignApi {

    static void register(WebService ws) {
        ws.on("sign/GetUserSignList", req -> {
            List<JsonObject> list = ws.rows("signs", s -> str(s, "UserID").equals(req.get("userID"))
                    && str(s, "OrgID").equals(req.get("orgID")));
            list.replaceAll(s -> pick(s, "SignID", "SignDate", "Caption", "SignTime", "SignAddress"));
            list.sort((a, b) -> (str(b, "SignDate") + str(b, "SignTime")).compareTo(str(a, "SignDate") + str(a, "SignTime")));
            JsonObject o = state(1, "");
            o.add("list", array(list));
            return o;
        });
        ws.on("sign/UserSign", req -> {
            JsonObject user = ws.find("users", "UserID", req.get("userID"));
            if (user == null || req.get("signAddress", "").trim().isEmpty()) {
                return result(false, user == null ? "用户不存在" : "未获取到签到位置");
            }
            String now = now();
            JsonObject s = new JsonObject();
            s.addProperty("SignID", String.valueOf(ws.nextId("signs", "SignID")));
            s.addProperty("UserID", str(user, "UserID"));
            s.addProperty("OrgID", req.get("orgID"));
            s.addProperty("Caption", str(user, "Caption"));
            s.addProperty("SignDate", now.substring(0, 10));
            s.addProperty("SignTime", now.substring(11));
            s.addProperty("SignAddress", req.get("signAddress").trim());
            s.addProperty("Longitude", req.get("longitude"));
            s.addProperty("Latitude", req.get("latitude"));
            ws.table("signs").add(s);
            return result(true, "签到成功");
        });
    }
}
