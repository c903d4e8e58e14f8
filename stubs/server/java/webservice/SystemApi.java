/*
 * Stand-in web service: the system/ endpoints (login, password retrieval, user state, system notice, app update).
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Random;

import static webservice.WebService.*;

class SystemApi {

    static void register(WebService ws) {
        ws.on("system/v2/UserLoginIdentify", req -> {
            String account = new String(Base64.getMimeDecoder().decode(req.get("userName", "")), StandardCharsets.UTF_8).trim();
            JsonObject user = ws.find("users", "Account", account);
            if (user == null || !str(user, "Password").equalsIgnoreCase(req.get("password", ""))) {
                return result(false, "用户名或密码错误");
            }
            JsonObject o = result(true, "");
            o.add("userInfo", pick(user, "UserID", "AvatarTS", "Caption", "SignText", "Email", "MobilePhone"));
            o.add("userOrgRelationList", relations(ws, str(user, "UserID")));
            return o;
        });
        ws.on("system/RetrievePassword", req -> {
            JsonObject user = ws.find("users", "MobilePhone", req.get("mobilePhone"));
            if (user == null) {
                return result(false, "该手机号码未注册");
            }
            String pwd = String.format("%06d", new Random().nextInt(1000000));
            user.addProperty("Password", md5(pwd));
            JsonObject sms = new JsonObject();
            sms.addProperty("MobilePhone", str(user, "MobilePhone"));
            sms.addProperty("Content", "您的新密码为" + pwd);
            ws.table("sms").add(sms);
            return result(true, "新密码已发送至您的手机");
        });
        ws.on("system/CheckUserState", req -> {
            String uid = req.get("userID", "");
            JsonObject user = ws.find("users", "UserID", uid);
            JsonObject system = ws.data.getAsJsonObject("system");
            JsonObject o = user == null ? state(0, "用户不存在") : state(user.get("State").getAsInt(), str(user, "StateMsg"));
            o.addProperty("noticeUPT", str(system, "NoticeUPT"));
            o.addProperty("openid", user == null || str(user, "OpenID") == null ? "" : str(user, "OpenID"));
            o.addProperty("urLive", String.valueOf(ws.rows("systemMessages", m -> uid.equals(str(m, "UserID"))
                    && "0".equals(str(m, "ReadMark"))).size()));
            o.addProperty("urMessage", String.valueOf(ws.rows("messages", m -> uid.equals(str(m, "ReceiverID"))
                    && "0".equals(str(m, "ReadMark"))).size()));
            return o;
        });
        ws.on("system/SystemNoticePage", req -> {
            JsonObject system = ws.data.getAsJsonObject("system");
            return html(str(system, "NoticeTitle"), "<p>" + escape(str(system, "NoticeContent")) + "</p><p>"
                    + escape(str(system, "NoticeUPT")) + "</p>");
        });
        ws.on("system/GetEnumDetail", req -> {
            JsonObject o = state(1, "");
            o.add("list", array(ws.rows("enums", e -> req.get("masterID", "").equals(str(e, "MasterID")))));
            return o;
        });
        ws.on("system/v2/CheckAPPUpdate", req -> {
            JsonObject app = ws.data.getAsJsonObject("system").getAsJsonObject("App");
            int clientCode = new JsonParser().parse(req.get("clientInfo", "{}")).getAsJsonObject().get("VersionCode").getAsInt();
            if (app.get("VersionCode").getAsInt() <= clientCode) {
                return result(false, "已是最新版本");
            }
            JsonObject o = result(true, str(app, "Notes"));
            o.addProperty("versionName", str(app, "VersionName"));
            o.addProperty("downLoadURL", ws.url() + "/res/" + str(app, "File"));
            return o;
        });
    }

    /** The user's organisation relations with the organisation's and the profile's names. */
    static JsonArray relations(WebService ws, String uid) {
        JsonArray list = new JsonArray();
        for (JsonObject r : ws.rows("relations", r -> uid.equals(str(r, "UserID")))) {
            JsonObject org = ws.find("orgs", "OrgID", str(r, "OrgID"));
            JsonObject profile = ws.find("profiles", "ProfileID", str(r, "ProfileID"));
            JsonObject o = pick(r, "RelationID", "OrgID", "ProfileID", "blnPrimary");
            o.add("OrgType", org.get("OrgType"));
            o.add("OrgName", org.get("OrgName"));
            o.add("LogoTS", org.get("LogoTS"));
            o.add("ProfileName", profile.get("ProfileName"));
            o.add("ProfileType", profile.get("ProfileType"));
            list.add(o);
        }
        return list;
    }

    static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
