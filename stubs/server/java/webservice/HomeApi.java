/*
 * Stand-in web service: the home tab, apps, documents, settings, favourites and the user's own info (application/, docs/, system/).
 */
package webservice;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static webservice.WebService.*;

class HomeApi {

    static void register(WebService ws) {
        // default=true: the home grid; catalogID: one catalog; folderID: the apps inside a folder app
        ws.on("application/GetAuthAppList", req -> {
            String folder = req.get("folderID"), catalog = req.get("catalogID");
            List<JsonObject> apps = new ArrayList<>();
            for (JsonObject a : ws.rows("apps", a -> str(a, "OrgID").equals(req.get("orgID"))
                    && ("0".equals(str(a, "ProfileType")) || str(a, "ProfileType").equals(req.get("profileType")))
                    && (folder != null ? folder.equals(str(a, "FolderID")) : catalog != null
                    ? catalog.equals(str(a, "CatalogID")) : "1".equals(str(a, "blnDefault"))))) {
                JsonObject o = a.deepCopy();
                if ("0".equals(str(a, "AppType")) && str(a, "Android_URL").startsWith("/")) {
                    o.addProperty("Android_URL", ws.url() + str(a, "Android_URL"));
                }
                apps.add(o);
            }
            if ("true".equals(req.get("default"))) {
                JsonObject o = state(1, "");
                o.add("list", array(apps));
                return o;
            }
            return page(apps, req);
        });
        ws.on("application/GetAppCatalog", req -> {
            JsonObject o = state(1, "");
            o.add("list", array(ws.rows("appCatalogs", c -> str(c, "OrgID").equals(req.get("orgID")))));
            return o;
        });
        ws.page("wx/app/AppPage", req -> {
            JsonObject app = ws.find("apps", "AppID", req.get("appID"));
            JsonObject user = ws.find("users", "UserID", req.get("userID"));
            return html(str(app, "DisplayName"), "<p>" + escape(str(app, "Desc")) + "</p><p>用户："
                    + escape(str(user, "Caption")) + "</p>");
        });
        ws.on("docs/GetArticleList", req -> {
            List<JsonObject> list = ws.rows("articles", a -> str(a, "DocID").equals(req.get("docID")));
            list.sort(Comparator.comparing(a -> str(a, "CatalogID")));
            List<JsonObject> rows = new ArrayList<>();
            list.forEach(a -> rows.add(pick(a, "ArticleID", "Title", "CatalogID", "CatalogName")));
            return page(rows, req);
        });
        ws.on("docs/GetArticleContent", req -> {
            JsonObject a = ws.find("articles", "ArticleID", req.get("articleID"));
            return a == null ? html("文章不存在", "") : html(str(a, "Title"), "<p>" + escape(str(a, "Content")) + "</p>");
        });
        ws.on("file/FilePreview", req -> {
            String file = req.get("fileURL", "");
            return html(file.substring(file.lastIndexOf('/') + 1), "<p><a href=\"" + ws.url() + "/res/" + escape(file)
                    + "\">下载原文件</a></p>");
        });
        ws.on("system/ChangePassword", req -> {
            JsonObject user = ws.find("users", "UserID", req.get("userID"));
            if (user == null || req.get("newPwd", "").isEmpty()) {
                return result(false, "密码修改失败");
            }
            if (!str(user, "Password").equalsIgnoreCase(req.get("oldPwd", ""))) {
                return result(false, "旧密码错误");
            }
            user.addProperty("Password", SystemApi.md5(req.get("newPwd")));
            return result(true, "密码修改成功");
        });
        ws.on("system/TestWXBind", req -> {
            JsonObject user = ws.find("users", "UserID", req.get("userID"));
            JsonObject org = ws.find("orgs", "OrgID", req.get("orgID"));
            if (user == null || str(user, "OpenID") == null || str(user, "OpenID").isEmpty()) {
                return result(false, "尚未绑定微信");
            }
            return result(true, "测试消息已发送到您的微信（" + str(org, "OrgName") + "）");
        });
        ws.on("system/GetUserFavorStatistics", req -> {
            JsonObject o = state(1, "");
            String[][] keys = {{"ufc1", "topic"}, {"ufc2", "info"}, {"ufc4", "letter"}};
            for (String[] k : keys) {
                o.addProperty(k[0], ws.rows("favors", f -> k[1].equals(str(f, "Area"))
                        && str(f, "UserID").equals(req.get("userID"))).size());
            }
            return o;
        });
        ws.on("system/UpdateAvatar", req -> {
            JsonObject user = ws.find("users", "UserID", req.get("userID"));
            Upload file = req.files.get("avatarFile");
            if (user == null || file == null || file.bytes.length == 0) {
                return result(false, "头像上传失败");
            }
            ws.saveUpload(str(user, "UserID") + "/avatar/header.jpg", file.bytes);
            user.addProperty("AvatarTS", String.valueOf(System.currentTimeMillis()));
            JsonObject o = result(true, "头像已更新");
            o.addProperty("avatarTS", str(user, "AvatarTS"));
            return o;
        });
    }
}
