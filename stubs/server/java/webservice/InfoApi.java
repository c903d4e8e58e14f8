/*
 * Stand-in web service: news and notices (info/, notice/).
 */
package webservice;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static webservice.WebService.*;

class InfoApi {

    static void register(WebService ws) {
        ws.favors("info", "infoID", "infos", "InfoID");
        ws.on("info/GetOrgChannelList", req -> {
            JsonObject o = state(1, "");
            o.add("list", array(ws.rows("channels", c -> str(c, "OrgID").equals(req.get("orgID")))));
            return o;
        });
        ws.on("info/GetInfoList", req -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject i : ws.rows("infos", i -> str(i, "ChannelID").equals(req.get("channelID")))) {
                list.add(0, pick(i, "InfoID", "Title", "Summary", "AddTime", "AttachURL"));
            }
            return page(list, req);
        });
        ws.on("info/GetInfo", req -> {
            JsonObject info = ws.find("infos", "InfoID", req.get("infoID"));
            if (info == null) {
                return result(false, "资讯不存在");
            }
            JsonObject data = pick(info, "Title", "Summary", "Caption", "AddTime");
            data.addProperty("FavorID", ws.favorID(req.get("userID"), "info", req.get("infoID")));
            data.addProperty("CCount", ws.rows("infoComments", c -> str(c, "InfoID").equals(req.get("infoID"))).size());
            JsonObject o = result(true, "");
            o.add("data", data);
            return o;
        });
        Endpoint detail = req -> {
            JsonObject info = ws.find("infos", "InfoID", req.get("infoID"));
            return info == null ? html("资讯不存在", "") : html(str(info, "Title"), "<p>" + escape(str(info, "Caption"))
                    + "  " + escape(str(info, "AddTime")) + "</p><p>" + escape(str(info, "Content")) + "</p>");
        };
        ws.on("info/GetInfoDetail", detail);
        ws.page("wx/info/GetInfoDetail", detail);
        ws.on("info/GetInfoCommentList", req -> page(comments(ws, "infoComments", "InfoID", req.get("infoID")), req));
        ws.on("info/AddInfoComment", req -> addComment(ws, req, "infoComments", "InfoID", req.get("infoID")));

        ws.on("notice/GetNoticeList", req -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject n : ws.rows("notices", n -> str(n, "OrgID").equals(req.get("orgID")))) {
                JsonObject o = pick(n, "NoticeID", "NoticeTitle", "NoticeDate", "NoticeContent");
                long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(str(n, "NoticeDate").substring(0, 10)));
                o.addProperty("DiffDay", String.valueOf(Math.max(0, days)));
                o.addProperty("blnAlarm", ws.rows("noticeAlarms", a -> str(a, "NoticeID").equals(str(n, "NoticeID"))
                        && str(a, "UserID").equals(req.get("userID"))).isEmpty() ? "0" : "1");
                list.add(o);
            }
            return page(list, req);
        });
        ws.on("notice/SetUserNotice", req -> {
            if (ws.find("notices", "NoticeID", req.get("noticeID")) == null) {
                return result(false, "通知不存在");
            }
            ws.table("noticeAlarms").remove(ws.rows("noticeAlarms", a -> str(a, "NoticeID").equals(req.get("noticeID"))
                    && str(a, "UserID").equals(req.get("userID"))).stream().findFirst().orElse(null));
            if ("1".equals(req.get("blnAlarm"))) {
                JsonObject a = new JsonObject();
                a.addProperty("NoticeID", req.get("noticeID"));
                a.addProperty("UserID", req.get("userID"));
                ws.table("noticeAlarms").add(a);
                return result(true, "已开启提醒");
            }
            return result(true, "已关闭提醒");
        });
    }

    /** The comments on an item, newest first, with the author's and the replied author's captions. */
    static List<JsonObject> comments(WebService ws, String table, String idKey, String id) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : ws.rows(table, c -> str(c, idKey).equals(id))) {
            JsonObject user = ws.find("users", "UserID", str(c, "UserID"));
            JsonObject o = pick(c, "CommentID", "UserID", "AddTime", "Comment", "ReferID");
            o.add("Caption", user.get("Caption"));
            o.add("AvatarTS", user.get("AvatarTS"));
            JsonObject refer = ws.find(table, "CommentID", str(c, "ReferID"));
            o.addProperty("ReferCaption", refer == null ? "" : str(ws.find("users", "UserID", str(refer, "UserID")), "Caption"));
            list.add(o);
        }
        Collections.reverse(list);
        return list;
    }

    /** Stores a comment (referID 0) or a reply (referID = the replied CommentID) on an item. */
    static JsonObject addComment(WebService ws, Request req, String table, String idKey, String id) {
        String comment = req.get("comment", "").trim();
        if (comment.isEmpty()) {
            return result(false, "请输入评论内容");
        }
        JsonObject c = new JsonObject();
        c.addProperty("CommentID", String.valueOf(ws.nextId(table, "CommentID")));
        c.addProperty(idKey, id);
        c.addProperty("UserID", req.get("userID"));
        c.addProperty("Comment", comment);
        c.addProperty("ReferID", req.get("referID", "0"));
        c.addProperty("AddTime", now());
        ws.table(table).add(c);
        return result(true, "评论成功");
    }
}
