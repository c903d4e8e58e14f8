/*
 * Stand-in web service: messages (message/). "messages" holds one row per message between two users (SenderID,
 * ReceiverID, ReadMark of the receiver; SenderDel/ReceiverDel once a side deleted it); "systemMessages" the
 * system's notices to a user (UserID, OrgID, ReadMark), whose Params point at a letter, topic, news item, activity
 * or coordination.
 */
package webservice;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static webservice.WebService.*;

class MessageApi {

    static void register(WebService ws) {
        ws.on("message/GetUserGroupingMessageList", req -> {
            String uid = req.get("userID", "");
            Map<String, JsonObject> rows = new LinkedHashMap<>();
            for (JsonObject m : newest(ws.rows("messages", m -> visible(m, uid)))) {
                String other = other(m, uid);
                JsonObject o = rows.get(other);
                if (o == null) {
                    rows.put(other, o = pick(m, "Content"));
                    o.addProperty("AuthorID", other);
                    o.addProperty("direction", uid.equals(str(m, "SenderID")) ? "send" : "receive");
                    user(ws, other, o);
                    o.addProperty("urCount", "0");
                }
                if (uid.equals(str(m, "ReceiverID")) && "0".equals(str(m, "ReadMark"))) {
                    o.addProperty("urCount", String.valueOf(Integer.parseInt(str(o, "urCount")) + 1));
                }
            }
            return page(new ArrayList<>(rows.values()), req);
        });
        ws.on("message/GetUserMessageList", req -> {
            String uid = req.get("userID", "");
            List<JsonObject> list = newest(ws.rows("messages", m -> visible(m, uid) && other(m, uid).equals(req.get("authorID"))));
            list.replaceAll(m -> {
                JsonObject o = pick(m, "MessageID", "Content", "Params", "AddTime");
                o.addProperty("ReadMark", uid.equals(str(m, "SenderID")) ? "1" : str(m, "ReadMark"));
                o.addProperty("direction", uid.equals(str(m, "SenderID")) ? "send" : "receive");
                o.addProperty("UserID", str(m, "SenderID"));
                user(ws, str(m, "SenderID"), o);
                return o;
            });
            return page(list, req);
        });
        ws.on("message/GetSystemMessageList", req -> {
            List<JsonObject> list = newest(ws.rows("systemMessages", m -> str(m, "UserID").equals(req.get("userID"))
                    && str(m, "OrgID").equals(req.get("orgID"))));
            list.replaceAll(m -> pick(m, "MessageID", "Title", "Content", "Params", "AddTime", "ReadMark"));
            return page(list, req);
        });
        ws.on("message/GetMessageContent", req -> {
            String uid = req.get("userID", "");
            JsonObject m = ws.find("messages", "MessageID", req.get("messageID"));
            m = m != null ? m : ws.find("systemMessages", "MessageID", req.get("messageID"));
            if (m == null) {
                return "";
            }
            if ((uid.equals(str(m, "ReceiverID")) || uid.equals(str(m, "UserID"))) && "0".equals(str(m, "ReadMark"))) {
                m.addProperty("ReadMark", "1");
                m.addProperty("ReceiveTime", now());
            }
            JsonObject o = m.deepCopy();
            o.add("ReceiveTime", m.has("ReceiveTime") ? m.get("ReceiveTime") : JsonNull.INSTANCE);
            return o;
        });
        ws.on("message/SendMessage", req -> {
            String uid = req.get("userID", ""), content = req.get("content", "").trim();
            List<String> to = new ArrayList<>();
            for (JsonElement e : new JsonParser().parse(req.get("indexData", "[]")).getAsJsonArray()) {
                String user = "user".equals(str(e.getAsJsonObject(), "Type")) ? str(e.getAsJsonObject(), "ID") : null;
                if (ws.find("users", "UserID", user) != null && !uid.equals(user) && !to.contains(user)) {
                    to.add(user);
                }
            }
            if (content.isEmpty() || to.isEmpty()) {
                return result(false, content.isEmpty() ? "请输入消息内容" : "请选择收件人");
            }
            for (String user : to) {
                JsonObject m = new JsonObject();
                m.addProperty("MessageID", String.valueOf(ws.nextId("messages", "MessageID")));
                m.addProperty("SenderID", uid);
                m.addProperty("ReceiverID", user);
                m.addProperty("Content", content);
                m.addProperty("AddTime", now());
                m.addProperty("ReadMark", "0");
                ws.table("messages").add(m);
            }
            return result(true, "发送成功");
        });
        ws.on("message/DelMessage", req -> {
            JsonObject m = ws.find("messages", "MessageID", req.get("messageID"));
            if (m == null || !visible(m, req.get("userID", ""))) {
                return result(false, "消息不存在");
            }
            delete(ws, m, req.get("userID"));
            return result(true, "消息已删除");
        });
        ws.on("message/DelMessageByUser", req -> {
            String uid = req.get("userID", "");
            for (JsonObject m : ws.rows("messages", m -> visible(m, uid) && other(m, uid).equals(req.get("authorID")))) {
                delete(ws, m, uid);
            }
            return result(true, "消息已删除");
        });
    }

    static boolean visible(JsonObject m, String uid) {
        return uid.equals(str(m, "SenderID")) && !m.has("SenderDel") || uid.equals(str(m, "ReceiverID")) && !m.has("ReceiverDel");
    }

    static String other(JsonObject m, String uid) {
        return uid.equals(str(m, "SenderID")) ? str(m, "ReceiverID") : str(m, "SenderID");
    }

    static void user(WebService ws, String uid, JsonObject o) {
        JsonObject u = ws.find("users", "UserID", uid);
        o.add("Caption", u.get("Caption"));
        o.add("AvatarTS", u.get("AvatarTS"));
    }

    /** Deletes the message for one side (the receiver's copy counts as read); the row goes when both sides did. */
    static void delete(WebService ws, JsonObject m, String uid) {
        if (uid.equals(str(m, "SenderID"))) {
            m.addProperty("SenderDel", "1");
        }
        if (uid.equals(str(m, "ReceiverID"))) {
            m.addProperty("ReceiverDel", "1");
            m.addProperty("ReadMark", "1");
        }
        if (m.has("SenderDel") && m.has("ReceiverDel")) {
            ws.table("messages").remove(m);
        }
    }
}
