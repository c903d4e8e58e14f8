/*
 * Stand-in web service: campus activities (activity/).
 */
package webservice;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static webservice.WebService.*;

class ActivityApi {

    static void register(WebService ws) {
        ws.favors("activity", "activityID", "activities", "ActivityID");
        ws.on("activity/GetActivityList", req -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject a : ws.rows("activities", a -> str(a, "OrgID").equals(req.get("orgID")))) {
                list.add(0, pick(a, "ActivityID", "ActivityName", "TimeInfo", "Desc", "AttachURL"));
            }
            return page(list, req);
        });
        ws.on("activity/GetActivityInfo", req -> {
            JsonObject a = ws.find("activities", "ActivityID", req.get("activityID"));
            if (a == null) {
                return result(false, "活动不存在");
            }
            JsonObject info = pick(a, "ActivityName", "Desc", "Price", "LimitNum", "TimeInfo", "AddressInfo", "ContactInfo");
            info.addProperty("EnrollCount", enrolls(ws, req.get("activityID"), null).size());
            info.addProperty("FavorID", ws.favorID(req.get("userID"), "activity", req.get("activityID")));
            List<JsonObject> mine = enrolls(ws, req.get("activityID"), req.get("userID"));
            info.addProperty("EnrollID", mine.isEmpty() ? "0" : str(mine.get(0), "EnrollID"));
            JsonObject o = result(true, "");
            o.add("activityAttach", a.get("Attach"));
            o.add("activityInfo", info);
            return o;
        });
        ws.on("activity/GetActivityDetail", req -> {
            JsonObject a = ws.find("activities", "ActivityID", req.get("activityID"));
            return a == null ? html("活动不存在", "") : html(str(a, "ActivityName"), "<p>" + escape(str(a, "Detail")) + "</p>");
        });
        ws.on("activity/GetActivityComment", req -> {
            List<JsonObject> list = ws.comments("activityComments", "ActivityID", req.get("activityID"));
            if (req.get("pageIndex") != null) {
                return page(list, req);
            }
            JsonObject o = state(1, "");
            o.add("list", array(list));
            return o;
        });
        ws.on("activity/AddActivityComment", req -> ws.addComment("activityComments", "ActivityID", req.get("activityID"), req));
        ws.on("activity/AddUserEnroll", req -> {
            JsonObject a = ws.find("activities", "ActivityID", req.get("activityID"));
            if (a == null) {
                return result(false, "活动不存在");
            }
            if (!enrolls(ws, req.get("activityID"), req.get("userID")).isEmpty()) {
                return result(false, "您已报名");
            }
            if (enrolls(ws, req.get("activityID"), null).size() >= a.get("LimitNum").getAsInt()) {
                return result(false, "报名人数已满");
            }
            return ws.addEnroll("activityEnrolls", "ActivityID", req.get("activityID"), req.get("userID"));
        });
    }

    /** The enrolments of an activity, of one user when uid is given. */
    private static List<JsonObject> enrolls(WebService ws, String id, String uid) {
        return ws.rows("activityEnrolls", e -> str(e, "ActivityID").equals(id) && (uid == null || str(e, "UserID").equals(uid)));
    }
}
