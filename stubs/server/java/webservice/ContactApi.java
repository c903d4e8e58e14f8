/*
 * Stand-in web service: contacts and contact groups (profile/).
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static webservice.WebService.*;

class ContactApi {

    static void register(WebService ws) {
        ws.on("profile/GetProfileList", req -> page(nodes(ws, req.get("pathType", ""), req.get("pathID", "")), req));
        ws.on("profile/SearchProfiles", req -> {
            String key = req.get("queryKey", "").trim();
            JsonObject o = state(1, "");
            o.add("list", array(profiles(ws, p -> !key.isEmpty() && req.get("orgID", "").equals(str(p, "OrgID"))
                    && (str(p, "ProfileName").contains(key) || tel(ws, p).contains(key)))));
            return o;
        });
        ws.on("profile/GetProfileDetail", req -> {
            JsonObject p = ws.find("profiles", "ProfileID", req.get("profileID"));
            if (p == null) {
                return result(false, "该联系人不存在");
            }
            String pid = str(p, "ProfileID");
            JsonObject o = state(1, "");
            o.add("data", row(ws, p, true));
            JsonArray labels = new JsonArray(), topics = new JsonArray(), classes = new JsonArray();
            for (JsonObject m : ws.rows("labelMembers", m -> pid.equals(str(m, "ProfileID")))) {
                JsonObject l = ws.find("labels", "LabelID", str(m, "LabelID")), g = new JsonObject();
                g.addProperty("GroupID", str(l, "LabelID"));
                g.addProperty("GroupName", str(l, "LabelName"));
                labels.add(g);
            }
            String uid = str(p, "UserID");
            List<JsonObject> own = ws.rows("topics", t -> uid != null && !uid.isEmpty() && uid.equals(str(t, "UserID")));
            for (int i = own.size() - 1; i >= 0 && topics.size() < 4; i--) {
                JsonElement attach = own.get(i).get("AttachList");
                for (int j = 0; attach != null && attach.isJsonArray() && j < attach.getAsJsonArray().size() && topics.size() < 4; j++) {
                    JsonObject a = pick(attach.getAsJsonArray().get(j).getAsJsonObject(), "AttachID", "AttachURL");
                    a.addProperty("TopicID", str(own.get(i), "TopicID"));
                    topics.add(a);
                }
            }
            for (JsonObject c : classesOf(ws, pid)) {
                JsonObject k = new JsonObject();
                k.addProperty("ClassID", str(c, "ClassID"));
                k.addProperty("ClassName", str(c, "ClassCaption"));
                k.addProperty("MC", String.valueOf(ws.rows("classMembers", m -> str(c, "ClassID").equals(str(m, "ClassID"))).size()));
                classes.add(k);
            }
            o.add("groupList", labels);
            o.add("topicList", topics);
            o.add("list", classes);
            return o;
        });
        ws.on("profile/GetUserContactGroup", req -> {
            JsonObject o = state(1, "");
            o.add("list", array(nodes(ws, "groupList", req.get("userID", ""))));
            return o;
        });
        ws.on("profile/AddUserContactGroup", req -> {
            String name = req.get("groupName", "").trim();
            if (name.isEmpty() || ws.find("users", "UserID", req.get("userID")) == null) {
                return result(false, "组名称不能为空！");
            }
            int n = ws.table("contactGroups").size() + 1;
            while (ws.find("contactGroups", "ContactGroupID", "g" + n) != null) n++;
            JsonObject g = new JsonObject();
            g.addProperty("ContactGroupID", "g" + n);
            g.addProperty("UserID", req.get("userID"));
            g.addProperty("GroupName", name);
            ws.table("contactGroups").add(g);
            JsonObject o = result(true, "添加成功");
            o.addProperty("ContactGroupID", "g" + n);
            return o;
        });
        ws.on("profile/RenameUserContactGroup", req -> {
            JsonObject g = ws.find("contactGroups", "ContactGroupID", req.get("contactGroupID"));
            String name = req.get("groupName", "").trim();
            if (g == null || name.isEmpty()) {
                return result(false, g == null ? "该分组不存在" : "组名称不能为空！");
            }
            g.addProperty("GroupName", name);
            return result(true, "修改成功");
        });
        ws.on("profile/DelUserContactGroup", req -> {
            String gid = req.get("contactGroupID");
            JsonObject g = ws.find("contactGroups", "ContactGroupID", gid);
            if (g == null || !str(g, "UserID").equals(req.get("userID"))) {
                return result(false, "该分组不存在");
            }
            ws.table("contactGroups").remove(g);
            ws.rows("contactGroupMembers", m -> gid.equals(str(m, "ContactGroupID"))).forEach(ws.table("contactGroupMembers")::remove);
            return result(true, "删除成功");
        });
        ws.on("profile/AddContactGroupMember", req -> {
            String gid = req.get("contactGroupID"), pid = req.get("profileID");
            if (ws.find("contactGroups", "ContactGroupID", gid) == null || ws.find("profiles", "ProfileID", pid) == null) {
                return result(false, "该分组或联系人不存在");
            }
            if (!member(ws, gid, pid).isEmpty()) {
                return result(false, "该联系人已在此分组中");
            }
            JsonObject m = new JsonObject();
            m.addProperty("ContactGroupID", gid);
            m.addProperty("ProfileID", pid);
            ws.table("contactGroupMembers").add(m);
            return result(true, "添加成功");
        });
        ws.on("profile/RemoveContactGroupMember", req -> {
            List<JsonObject> m = member(ws, req.get("contactGroupID"), req.get("profileID"));
            if (m.isEmpty()) {
                return result(false, "该联系人不在此分组中");
            }
            ws.table("contactGroupMembers").remove(m.get(0));
            return result(true, "移除成功");
        });
    }

    /** The rows of a node of the contact tree: its containers first, then its profiles. */
    static List<JsonObject> nodes(WebService ws, String type, String id) {
        List<JsonObject> list = new ArrayList<>();
        switch (type) {
            case "org":
            case "dept":
                for (JsonObject d : ws.rows("depts", d -> "org".equals(type)
                        ? id.equals(str(d, "OrgID")) && "".equals(str(d, "ParentID")) : id.equals(str(d, "ParentID")))) {
                    list.add(node(str(d, "DeptID"), "dept", str(d, "DeptName")));
                }
                if ("org".equals(type)) {
                    for (JsonObject c : ws.rows("classes", c -> id.equals(str(c, "OrgID")))) {
                        list.add(node(str(c, "ClassID"), "class", str(c, "ClassCaption")));
                    }
                    list.addAll(profiles(ws, p -> id.equals(str(p, "OrgID")) && "".equals(dept(ws, p))
                            && classesOf(ws, str(p, "ProfileID")).isEmpty()));
                } else {
                    list.addAll(profiles(ws, p -> id.equals(dept(ws, p))));
                }
                break;
            case "classList":
                for (JsonObject c : classesOf(ws, id)) {
                    list.add(node(str(c, "ClassID"), "class", str(c, "ClassCaption")));
                }
                break;
            case "labelList":
                for (JsonObject l : ws.rows("labels", l -> id.equals(str(l, "OrgID")))) {
                    list.add(node(str(l, "LabelID"), "label", str(l, "LabelName")));
                }
                break;
            case "groupList":
                for (JsonObject g : ws.rows("contactGroups", g -> id.equals(str(g, "UserID")))) {
                    list.add(node(str(g, "ContactGroupID"), "group", str(g, "GroupName")));
                }
                break;
            case "class":
                list.addAll(profiles(ws, p -> !ws.rows("classMembers", m -> id.equals(str(m, "ClassID"))
                        && str(p, "ProfileID").equals(str(m, "ProfileID"))).isEmpty()));
                break;
            case "label":
                list.addAll(profiles(ws, p -> !ws.rows("labelMembers", m -> id.equals(str(m, "LabelID"))
                        && str(p, "ProfileID").equals(str(m, "ProfileID"))).isEmpty()));
                break;
            case "group":
                list.addAll(profiles(ws, p -> !member(ws, id, str(p, "ProfileID")).isEmpty()));
                break;
            default:
                break;
        }
        return list;
    }

    static JsonObject node(String id, String type, String caption) {
        JsonObject o = new JsonObject();
        o.addProperty("ID", id);
        o.addProperty("Type", type);
        o.addProperty("Caption", caption);
        return o;
    }

    static List<JsonObject> profiles(WebService ws, Predicate<JsonObject> filter) {
        List<JsonObject> list = new ArrayList<>();
        ws.rows("profiles", filter).forEach(p -> list.add(row(ws, p, false)));
        return list;
    }

    /**
     * A profile as a contact row (ID, Caption, Info1), or with detail as the card and the profile tab read it (ProfileID,
     * ProfileName, TelNo, ..., PhotoURL); UserID is JSON null for a profile without an account ("" in the data).
     */
    static JsonObject row(WebService ws, JsonObject p, boolean detail) {
        JsonObject c = ws.find("profileContacts", "ProfileID", str(p, "ProfileID"));
        JsonObject user = ws.find("users", "UserID", str(p, "UserID"));
        JsonObject d = ws.find("depts", "DeptID", dept(ws, p));
        List<JsonObject> classes = classesOf(ws, str(p, "ProfileID"));
        String deptName = d == null ? "" : str(d, "DeptName");
        String className = classes.isEmpty() ? "" : str(classes.get(0), "ClassCaption");
        JsonObject o = new JsonObject();
        o.addProperty(detail ? "ProfileID" : "ID", str(p, "ProfileID"));
        o.addProperty("Type", "profile");
        o.addProperty(detail ? "ProfileName" : "Caption", str(p, "ProfileName"));
        o.addProperty("ProfileType", str(p, "ProfileType"));
        o.addProperty(detail ? "TelNo" : "Info1", tel(ws, p));
        o.addProperty("Info2", "1".equals(str(p, "ProfileType")) ? className : deptName);
        String uid = str(p, "UserID");
        o.add("UserID", uid == null || uid.isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(uid));
        o.addProperty("AvatarTS", user == null ? "0" : str(user, "AvatarTS"));
        if (detail) {
            o.addProperty("ClassName", className);
            o.addProperty("DeptName", deptName);
            o.addProperty("ProfileNo", c == null ? "" : str(c, "ProfileNo"));
            o.addProperty("blnLock", c == null || c.get("blnLock") == null ? 0 : c.get("blnLock").getAsInt());
            o.addProperty("PhotoURL", p.has("PhotoURL") ? str(p, "PhotoURL") : "profile/" + str(p, "ProfileID") + "/photo.jpg");
        }
        return o;
    }

    static String tel(WebService ws, JsonObject p) {
        JsonObject c = ws.find("profileContacts", "ProfileID", str(p, "ProfileID"));
        return c == null ? "" : str(c, "TelNo");
    }

    static String dept(WebService ws, JsonObject p) {
        JsonObject c = ws.find("profileContacts", "ProfileID", str(p, "ProfileID"));
        return c == null || str(c, "DeptID") == null ? "" : str(c, "DeptID");
    }

    static List<JsonObject> classesOf(WebService ws, String profileID) {
        return ws.rows("classes", c -> !ws.rows("classMembers", m -> str(c, "ClassID").equals(str(m, "ClassID"))
                && str(m, "ProfileID").equals(profileID)).isEmpty());
    }

    static List<JsonObject> member(WebService ws, String groupID, String profileID) {
        return ws.rows("contactGroupMembers", m -> str(m, "ContactGroupID").equals(groupID) && str(m, "ProfileID").equals(profileID));
    }
}
