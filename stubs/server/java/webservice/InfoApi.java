/*
 * Stand-in web service: news and notices (info/, notice/).
 */
package webservice;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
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
        ws.on("info/GetInfoCommentList", req -> page(ws.comments("infoComments", "InfoID", req.get("infoID")), req));
        ws.on("info/AddInfoComment", req -> ws.addComment("infoComments", "InfoID", req.get("infoID"), req));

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
}
