/*
 * Stand-in web service: the profile tab, classes, organisations and identities (profile/, system/).
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import static webservice.WebService.*;

class ProfileApi {

    static void register(WebService ws) {
        ws.on("profile/UpdatePhoto", req -> {
            JsonObject p = ws.find("profiles", "ProfileID", req.get("profileID"));
            Upload f = req.files.get("photoFile");
            if (p == null || f == null || f.bytes.length == 0) {
                return result(false, "照片上传失败");
            }
            String path = "profile/" + str(p, "ProfileID") + "/" + System.currentTimeMillis() + ".jpg";
            ws.saveUpload(path, f.bytes);
            p.addProperty("PhotoURL", path);
            JsonObject o = result(true, "照片已更新");
            o.addProperty("photoURL", path);
            return o;
        });
        ws.on("profile/GetClassProfile", req -> {
            JsonArray list = new JsonArray();
            for (JsonObject m : ws.rows("classMembers", m -> req.get("classID", "").equals(str(m, "ClassID")))) {
                JsonObject p = ws.find("profiles", "ProfileID", str(m, "ProfileID"));
                JsonObject o = pick(p, "ProfileID", "ProfileName", "ProfileType");
                o.addProperty("PhotoURL", photo(p));
                list.add(o);
            }
            JsonObject o = state(1, "");
            o.add("list", list);
            return o;
        });
        ws.page("wx/operation/OperationMain", req -> {
            JsonObject p = ws.find("profiles", "ProfileID", req.get("objectID"));
            if (p == null) {
                return html("名片", "<p>该成员不存在</p>");
            }
            StringBuilder classes = new StringBuilder();
            for (JsonObject c : classesOf(ws, str(p, "ProfileID"))) {
                classes.append(classes.length() > 0 ? "、" : "").append(str(c, "ClassCaption"));
            }
            String type = str(p, "ProfileType");
            return html(str(p, "ProfileName"), "<p>" + ("1".equals(type) ? "学生" : "2".equals(type) ? "教师" : "职员") + " · "
                    + escape(str(ws.find("orgs", "OrgID", str(p, "OrgID")), "OrgName")) + "</p><p>班级: " + escape(classes.toString()) + "</p>");
        });
        ws.on("system/GetOrgInfo", req -> {
            JsonObject org = ws.find("orgs", "OrgID", req.get("orgID"));
            if (org == null) {
                return result(false, "机构不存在");
            }
            JsonObject o = new JsonObject();
            o.add("orgInfo", pick(org, "OrgID", "LogoTS", "OrgName", "CityName", "DistrictName", "Address", "Coordinate", "Tel", "WebSite", "Summary"));
            o.add("orgGallery", org.has("Photos") ? org.get("Photos") : new JsonArray());
            return o;
        });
        ws.on("system/UserOrgRelationIdentify", req -> {
            String uid = req.get("userID", ""), orgID = req.get("orgID", "");
            List<JsonObject> match = ws.rows("profiles", p -> orgID.equals(str(p, "OrgID")) && req.get("profileType", "").equals(str(p, "ProfileType"))
                    && req.get("identifyNo", "").equals(str(p, "IdentifyNo")));
            if (match.isEmpty() || ws.find("users", "UserID", uid) == null) {
                return result(false, "认证信息不符,请核对后重试");
            }
            JsonObject p = match.get(0);
            if (!"".equals(str(p, "UserID")) && !uid.equals(str(p, "UserID"))) {
                return result(false, "该身份已被其他账号认证");
            }
            p.addProperty("UserID", uid);
            if (ws.rows("relations", r -> uid.equals(str(r, "UserID")) && str(p, "ProfileID").equals(str(r, "ProfileID"))).isEmpty()) {
                JsonObject r = new JsonObject();
                r.addProperty("RelationID", ws.nextId("relations", "RelationID"));
                r.addProperty("UserID", uid);
                r.addProperty("OrgID", orgID);
                r.addProperty("ProfileID", str(p, "ProfileID"));
                r.addProperty("blnPrimary", mine(ws, uid).isEmpty() ? 1 : 0);
                ws.table("relations").add(r);
            }
            return withList(ws, uid, result(true, "认证成功"));
        });
        ws.on("system/SetUserOrgRelationPrimary", req -> {
            String uid = req.get("userID", "");
            JsonObject rel = relation(ws, req);
            if (rel == null) {
                return result(false, "该身份不存在");
            }
            mine(ws, uid).forEach(r -> r.addProperty("blnPrimary", r == rel ? 1 : 0));
            return withList(ws, uid, result(true, "已设为默认登录身份"));
        });
        ws.on("system/DelUserOrgRelation", req -> {
            String uid = req.get("userID", "");
            JsonObject rel = relation(ws, req);
            if (rel == null) {
                return result(false, "该身份不存在");
            }
            ws.table("relations").remove(rel);
            List<JsonObject> left = mine(ws, uid);
            if (rel.get("blnPrimary").getAsInt() == 1 && !left.isEmpty()) {
                left.get(0).addProperty("blnPrimary", 1);
            }
            return withList(ws, uid, result(true, "已删除"));
        });
    }

    /** A profile's photo path below /res/ (the placeholder serves it until one is uploaded). */
    static String photo(JsonObject p) {
        return p.has("PhotoURL") ? str(p, "PhotoURL") : "profile/" + str(p, "ProfileID") + "/photo.jpg";
    }

    static List<JsonObject> classesOf(WebService ws, String profileID) {
        return ws.rows("classes", c -> !ws.rows("classMembers", m -> str(c, "ClassID").equals(str(m, "ClassID"))
                && profileID.equals(str(m, "ProfileID"))).isEmpty());
    }

    private static List<JsonObject> mine(WebService ws, String uid) {
        return ws.rows("relations", r -> uid.equals(str(r, "UserID")));
    }

    private static JsonObject relation(WebService ws, Request req) {
        List<JsonObject> list = ws.rows("relations", r -> req.get("userID", "").equals(str(r, "UserID"))
                && req.get("relationID", "").equals(str(r, "RelationID")));
        return list.isEmpty() ? null : list.get(0);
    }

    private static JsonObject withList(WebService ws, String uid, JsonObject o) {
        o.add("userOrgRelationList", SystemApi.relations(ws, uid));
        return o;
    }
}
