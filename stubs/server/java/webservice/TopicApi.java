/*
 * Stand-in web service: class topics (topic/).
 */
package webservice;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static webservice.WebService.*;

class TopicApi {

    static void register(WebService ws) {
        ws.on("topic/GetClassTopicList", req -> {
            String cid = req.get("classID", "");
            boolean wall = "1".equals(req.get("blnInclude"));
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject t : ws.rows("topics", t -> str(t, "ClassID").equals(cid)
                    && (!wall || "1".equals(str(t, "blnInclude"))))) {
                JsonObject o = topic(ws, t, "TopicID", "TopicTitle", "TopicContent", "UserID", "AddTime", "LocationAddress");
                o.addProperty("UpCount", String.valueOf(votes(ws, t, 1)));
                o.addProperty("DownCount", String.valueOf(votes(ws, t, 0)));
                o.addProperty("CCount", String.valueOf(ws.rows("topicComments", c -> str(c, "TopicID").equals(str(t, "TopicID"))).size()));
                o.addProperty("AttachList", array(attaches(ws, t)).toString());
                list.add(o);
            }
            list.sort((a, b) -> str(b, "AddTime").compareTo(str(a, "AddTime")));
            return page(list, req);
        });
        ws.on("topic/TopicVote", req -> {
            String uid = req.get("userID"), id = req.get("topicID");
            if (ws.find("topics", "TopicID", id) == null) {
                return result(false, "该话题已删除");
            }
            if (!ws.rows("topicVotes", v -> str(v, "UserID").equals(uid) && str(v, "TopicID").equals(id)).isEmpty()) {
                return result(false, "您已经投过票了");
            }
            JsonObject v = new JsonObject();
            v.addProperty("TopicID", id);
            v.addProperty("UserID", uid);
            v.addProperty("Vote", req.getInt("vote", 1));
            ws.table("topicVotes").add(v);
            return result(true, req.getInt("vote", 1) == 1 ? "点赞成功" : "已踩");
        });
        ws.on("topic/GetTopicInfo", req -> {
            JsonObject t = ws.find("topics", "TopicID", req.get("topicID"));
            if (t == null) {
                return result(false, "该话题已删除");
            }
            t.addProperty("ReadCount", t.get("ReadCount").getAsInt() + 1);
            JsonObject info = topic(ws, t, "TopicID", "TopicTitle", "TopicContent", "UserID", "LocationAddress", "AddTime", "ReadCount");
            info.addProperty("FavorID", ws.favorID(req.get("userID"), "topic", str(t, "TopicID")));
            JsonObject o = result(true, "");
            o.add("topicInfo", info);
            o.add("topicAttach", array(attaches(ws, t)));
            return o;
        });
        ws.on("topic/GetTopicComment", req -> page(ws.comments("topicComments", "TopicID", req.get("topicID")), req));
        ws.on("topic/AddTopicComment", req -> ws.find("topics", "TopicID", req.get("topicID")) == null ? result(false, "该话题已删除")
                : ws.addComment("topicComments", "TopicID", req.get("topicID"), req));
        ws.favors("topic", "topicID", "topics", "TopicID");
        ws.on("topic/IncludeTopic", req -> {
            JsonObject t = ws.find("topics", "TopicID", req.get("topicID"));
            String uid = req.get("userID");
            if (t == null || ws.rows("profiles", p -> str(p, "UserID").equals(uid) && "2".equals(str(p, "ProfileType"))
                    && str(p, "OrgID").equals(str(t, "OrgID"))).isEmpty()) {
                return result(false, "只有老师才能收录话题");
            }
            if ("1".equals(str(t, "blnInclude"))) {
                return result(false, "该话题已收录");
            }
            t.addProperty("blnInclude", 1);
            return result(true, "已收录到班级墙");
        });
        ws.on("topic/DelTopic", req -> {
            JsonObject t = ws.find("topics", "TopicID", req.get("topicID"));
            if (t == null || !str(t, "UserID").equals(req.get("userID"))) {
                return result(false, "只能删除自己发表的话题");
            }
            ws.table("topics").remove(t);
            return result(true, "删除成功");
        });
        ws.on("topic/AddTopic", req -> {
            String content = req.get("topicContent", "").trim();
            if (content.isEmpty() && req.files.isEmpty()) {
                return result(false, "请填写话题内容");
            }
            JsonObject t = new JsonObject();
            String id = String.valueOf(ws.nextId("topics", "TopicID"));
            t.addProperty("TopicID", id);
            t.addProperty("ClassID", req.get("classID"));
            t.addProperty("UserID", req.get("userID"));
            t.addProperty("OrgID", req.get("orgID"));
            t.addProperty("TopicTitle", content.length() > 10 ? content.substring(0, 10) : content);
            t.addProperty("TopicContent", content);
            t.addProperty("LocationAddress", req.get("locationAddress", "").isEmpty() ? null : req.get("locationAddress"));
            t.addProperty("AddTime", now());
            t.addProperty("ReadCount", 0);
            t.addProperty("blnInclude", 0);
            for (Map.Entry<String, Upload> f : new java.util.TreeMap<>(req.files).entrySet()) {
                JsonObject a = new JsonObject();
                String aid = String.valueOf(ws.nextId("topicAttaches", "AttachID"));
                a.addProperty("AttachID", aid);
                a.addProperty("TopicID", id);
                a.addProperty("AttachURL", "topic/" + id + "/s/" + aid + ".jpg");
                ws.saveUpload("topic/" + id + "/s/" + aid + ".jpg", f.getValue().bytes);
                ws.saveUpload("topic/" + id + "/o/" + aid + ".jpg", f.getValue().bytes);
                ws.table("topicAttaches").add(a);
            }
            ws.table("topics").add(t);
            return result(true, "发表成功");
        });
    }

    /** The topic's keys with its author's Caption and AvatarTS and its organisation's name. */
    static JsonObject topic(WebService ws, JsonObject t, String... keys) {
        JsonObject o = pick(t, keys);
        JsonObject user = ws.find("users", "UserID", str(t, "UserID"));
        o.add("Caption", user.get("Caption"));
        o.add("AvatarTS", user.get("AvatarTS"));
        o.add("OrgName", ws.find("orgs", "OrgID", str(t, "OrgID")).get("OrgName"));
        return o;
    }

    static List<JsonObject> attaches(WebService ws, JsonObject t) {
        List<JsonObject> list = new ArrayList<>();
        ws.rows("topicAttaches", a -> str(a, "TopicID").equals(str(t, "TopicID"))).forEach(a -> list.add(pick(a, "AttachID", "AttachURL")));
        return list;
    }

    static int votes(WebService ws, JsonObject t, int vote) {
        return ws.rows("topicVotes", v -> str(v, "TopicID").equals(str(t, "TopicID")) && v.get("Vote").getAsInt() == vote).size();
    }
}
