/*
 * Stand-in web service: letters (letter/). A letter goes to every user of its organisation but its author; each
 * reader's read and sign times are kept in "letterReaders", votes in "letterVotes", comments in "letterComments",
 * attachments in "letterAttach"; favourites on the shared "favors" table.
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.List;

import static webservice.WebService.*;

class LetterApi {

    /** Label colours by LetterType (the enumeration 14). */
    static final String[] COLORS = {"#9E9E9E", "#2196F3", "#FF9800", "#4CAF50"};

    static void register(WebService ws) {
        ws.favors("letter", "letterID", "letters", "LetterID");
        ws.on("letter/GetLetterList", req -> {
            String uid = req.get("userID", ""), type = req.get("letterType"), from = req.get("startDate"), to = req.get("endDate");
            List<JsonObject> list = ws.rows("letters", l -> str(l, "OrgID").equals(req.get("orgID")) && reader(ws, l, uid) != null
                    && (type == null || type.equals(str(l, "LetterType")))
                    && (from == null || day(l).compareTo(from) >= 0) && (to == null || day(l).compareTo(to) <= 0));
            list.replaceAll(l -> {
                JsonObject o = pick(l, "LetterID", "LetterTitle", "LetterContent", "AddTime", "UserID");
                o.addProperty("ReadMark", str(reader(ws, l, uid), "ReadTime") == null ? "0" : "1");
                o.addProperty("AddDate", day(l));
                o.addProperty("ACount", String.valueOf(ws.rows("letterAttach", a -> id(l).equals(str(a, "LetterID"))).size()));
                o.addProperty("ReadCount", String.valueOf(ws.rows("letterReaders", r -> id(l).equals(str(r, "LetterID")) && str(r, "ReadTime") != null).size()));
                o.addProperty("LetterColor", COLORS[Integer.parseInt(str(l, "LetterType")) % COLORS.length]);
                author(ws, l, o);
                return o;
            });
            return page(newest(list), req);
        });
        ws.on("letter/GetCreatedLetterList", req -> {
            List<JsonObject> list = ws.rows("letters", l -> str(l, "UserID").equals(req.get("userID")) && str(l, "OrgID").equals(req.get("orgID")));
            list.replaceAll(l -> {
                JsonObject o = pick(l, "LetterID", "AddTime", "LetterTitle", "LetterContent");
                JsonObject e = ws.rows("enums", x -> "14".equals(str(x, "MasterID")) && str(x, "DetailID").equals(str(l, "LetterType"))).get(0);
                o.add("LetterType", e.get("Caption"));
                return o;
            });
            return page(newest(list), req);
        });
        ws.on("letter/GetLetterInfo", req -> {
            String uid = req.get("userID", "");
            JsonObject l = ws.find("letters", "LetterID", req.get("letterID"));
            if (l == null) {
                return result(false, "信件不存在或已被删除");
            }
            JsonObject me = reader(ws, l, uid);
            if (me != null && str(me, "ReadTime") == null) {
                me.addProperty("ReadTime", now());
            }
            JsonObject info = pick(l, "LetterID", "UserID", "intState", "AddTime", "LetterTitle", "LetterContent", "blnComment", "blnSign");
            author(ws, l, info);
            info.addProperty("FavorID", ws.favorID(uid, "letter", id(l)));
            info.addProperty("CCount", ws.rows("letterComments", c -> id(l).equals(str(c, "LetterID"))).size());
            info.add("MarkSignTime", me == null || !me.has("MarkSignTime") ? JsonNull.INSTANCE : me.get("MarkSignTime"));
            info.addProperty("UpCount", ws.rows("letterVotes", v -> id(l).equals(str(v, "LetterID"))).size());
            info.addProperty("VoteID", vote(ws, l, uid) == null ? "0" : str(vote(ws, l, uid), "VoteID"));
            JsonArray signs = new JsonArray();
            for (JsonObject r : ws.rows("letterReaders", r -> id(l).equals(str(r, "LetterID")))) {
                JsonObject s = pick(r, "UserID", "MarkSignTime");
                JsonObject u = ws.find("users", "UserID", str(r, "UserID"));
                s.add("Caption", u.get("Caption"));
                s.add("AvatarTS", u.get("AvatarTS"));
                signs.add(s);
            }
            JsonObject o = result(true, "");
            o.add("letterInfo", info);
            o.add("signList", signs);
            o.add("letterAttach", array(ws.rows("letterAttach", a -> id(l).equals(str(a, "LetterID")))));
            return o;
        });
        ws.on("letter/AddLetterVote", req -> {
            JsonObject l = ws.find("letters", "LetterID", req.get("letterID"));
            JsonObject v = vote(ws, l, req.get("userID"));
            if (v == null) {
                v = new JsonObject();
                v.addProperty("VoteID", String.valueOf(ws.nextId("letterVotes", "VoteID")));
                v.addProperty("LetterID", id(l));
                v.addProperty("UserID", req.get("userID"));
                ws.table("letterVotes").add(v);
            }
            JsonObject o = result(true, "点赞成功");
            o.add("VoteID", v.get("VoteID"));
            return o;
        });
        ws.on("letter/RemoveLetterVote", req -> {
            ws.table("letterVotes").remove(vote(ws, ws.find("letters", "LetterID", req.get("letterID")), req.get("userID")));
            JsonObject o = result(true, "已取消点赞");
            o.addProperty("VoteID", "0");
            return o;
        });
        ws.on("letter/UserSign", req -> {
            JsonObject l = ws.find("letters", "LetterID", req.get("letterID"));
            JsonObject me = l == null ? null : reader(ws, l, req.get("userID", ""));
            if (me == null) {
                return result(false, "您不在签收名单中");
            }
            me.addProperty("MarkSignTime", now());
            return result(true, "签收成功");
        });
        ws.on("letter/DelLetterAttach", req -> ws.table("letterAttach").remove(ws.find("letterAttach", "AttachID", req.get("attachID")))
                ? result(true, "附件已删除") : result(false, "附件不存在"));
        ws.on("letter/DelLetter", req -> {
            JsonObject l = ws.find("letters", "LetterID", req.get("letterID"));
            if (l == null || !str(l, "UserID").equals(req.get("userID"))) {
                return result(false, "只有发件人可以删除信件");
            }
            ws.table("letters").remove(l);
            return result(true, "信件已删除");
        });
        ws.on("letter/GetLetterComment", req -> page(ws.comments("letterComments", "LetterID", req.get("letterID")), req));
        ws.on("letter/AddLetterComment", req -> {
            JsonObject l = ws.find("letters", "LetterID", req.get("letterID"));
            if (l == null || "0".equals(str(l, "blnComment")) || "2".equals(str(l, "intState"))) {
                return result(false, "该信件不允许评论");
            }
            return ws.addComment("letterComments", "LetterID", id(l), req);
        });
        ws.on("letter/AddLetter", req -> {
            String uid = req.get("userID", ""), org = req.get("orgID", "");
            if (req.get("letterContent", "").trim().isEmpty()) {
                return result(false, "请输入信件内容");
            }
            if (ws.rows("profiles", p -> uid.equals(str(p, "UserID")) && org.equals(str(p, "OrgID")) && "2".equals(str(p, "ProfileType"))).isEmpty()) {
                return result(false, "只有教师可以发送信件");
            }
            String id = String.valueOf(ws.nextId("letters", "LetterID"));
            JsonObject l = new JsonObject();
            l.addProperty("LetterID", id);
            l.addProperty("OrgID", org);
            l.addProperty("UserID", uid);
            l.addProperty("LetterType", String.valueOf(Math.max(1, req.getInt("letterType", 1))));
            l.addProperty("LetterTitle", req.get("letterTitle", "").trim());
            l.addProperty("LetterContent", req.get("letterContent").trim());
            l.addProperty("AddTime", now());
            l.addProperty("intState", 1);
            l.addProperty("blnComment", "1");
            l.addProperty("blnSign", "1");
            ws.table("letters").add(l);
            for (JsonObject r : ws.rows("relations", r -> org.equals(str(r, "OrgID")) && !uid.equals(str(r, "UserID")))) {
                JsonObject reader = pick(r, "UserID");
                reader.addProperty("LetterID", id);
                ws.table("letterReaders").add(reader);
            }
            for (Upload f : req.files.values()) {
                JsonObject a = new JsonObject();
                String attachID = String.valueOf(ws.nextId("letterAttach", "AttachID")), type = f.fileName.substring(f.fileName.lastIndexOf('.') + 1).toLowerCase();
                String path = "letter/" + id + "/s/" + attachID + "." + type;
                a.addProperty("AttachID", attachID);
                a.addProperty("LetterID", id);
                a.addProperty("AttachType", type);
                a.addProperty("AttachURL", path);
                a.addProperty("AttachName", f.fileName);
                ws.table("letterAttach").add(a);
                ws.saveUpload(path, f.bytes);
                ws.saveUpload(path.replace("/s/", "/o/"), f.bytes);
            }
            JsonObject o = result(true, "信件已发送");
            o.addProperty("LetterID", id);
            return o;
        });
    }

    static String id(JsonObject letter) {
        return str(letter, "LetterID");
    }

    static String day(JsonObject row) {
        return str(row, "AddTime").substring(0, 10);
    }

    static JsonObject reader(WebService ws, JsonObject letter, String uid) {
        List<JsonObject> list = ws.rows("letterReaders", r -> id(letter).equals(str(r, "LetterID")) && uid.equals(str(r, "UserID")));
        return list.isEmpty() ? null : list.get(0);
    }

    static JsonObject vote(WebService ws, JsonObject letter, String uid) {
        List<JsonObject> list = ws.rows("letterVotes", v -> id(letter).equals(str(v, "LetterID")) && str(v, "UserID").equals(uid));
        return list.isEmpty() ? null : list.get(0);
    }

    /** The author's Caption and AvatarTS of a row with a UserID. */
    static void author(WebService ws, JsonObject row, JsonObject o) {
        JsonObject u = ws.find("users", "UserID", str(row, "UserID"));
        o.add("Caption", u.get("Caption"));
        o.add("AvatarTS", u.get("AvatarTS"));
    }
}
