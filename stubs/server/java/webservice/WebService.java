/*
 * Stand-in for the school's web service, which can't be had: a small HTTP server (the JDK's
 * com.sun.net.httpserver) that tests and the launcher start in-process on a free port of 127.0.0.1. Its data comes
 * from a JSON file (stubs/server/data.json unless another path is given); every write is kept for the rest of the
 * run. /api/<area>/<Method> answers the app's calls, /res/<path> serves files (uploads first, then
 * stubs/server/files/, then a placeholder of the same kind), other paths are the site's HTML pages.
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class WebService {

    public interface Endpoint {
        /** A JsonElement answers as JSON, a String as an HTML page. */
        Object handle(Request req) throws Exception;
    }

    public static class Upload {
        public final String fileName;
        public final byte[] bytes;

        Upload(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    public static class Request {
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, Upload> files = new HashMap<>();

        public String get(String key) {
            return params.get(key);
        }

        public String get(String key, String def) {
            String v = params.get(key);
            return v == null ? def : v;
        }

        public int getInt(String key, int def) {
            try {
                return Integer.parseInt(params.get(key).trim());
            } catch (RuntimeException e) {
                return def;
            }
        }
    }

    public final JsonObject data;
    private final HttpServer server;
    private final File filesDir;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, Endpoint> pages = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();

    public static WebService start() throws IOException {
        return start(System.getProperty("webservice.data", "stubs/server/data.json"));
    }

    public static WebService start(String dataPath) throws IOException {
        return new WebService(new File(dataPath));
    }

    private WebService(File dataFile) throws IOException {
        data = new JsonParser().parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        filesDir = new File(dataFile.getAbsoluteFile().getParentFile(), "files");
        SystemApi.register(this);
        HomeApi.register(this);
        LetterApi.register(this);
        ContactApi.register(this);
        MessageApi.register(this);
        InfoApi.register(this);
        CourseApi.register(this);
        TopicApi.register(this);
        ActivityApi.register(this);
        CoorApi.register(this);
        ProfileApi.register(this);
        PayApi.register(this);
        SignApi.register(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** The site root, e.g. http://127.0.0.1:41234 (no trailing "/"). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers an endpoint under its path below /api/, e.g. "system/CheckUserState". */
    public void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /** Registers an HTML page of the site under its path below the root, e.g. "wx/org/OrgQR". */
    public void page(String path, Endpoint endpoint) {
        pages.put(path, endpoint);
    }

    /** Keeps an uploaded file, served afterwards under /res/path. */
    public synchronized void saveUpload(String path, byte[] bytes) {
        uploads.put(path, bytes);
    }

    // ---------------------------------------------------------------- data helpers for the endpoints

    /**
     * An area's favourites on the "favors" table: area/AddUserFavor and area/RemoveUserFavor (userID and the
     * item's id as idParam; they answer the new FavorID, "0" when none) and area/GetUserFavorList (the user's
     * favourite rows of the table, newest first).
     */
    public void favors(String area, String idParam, String table, String idKey) {
        on(area + "/AddUserFavor", req -> {
            String id = favorID(req.get("userID"), area, req.get(idParam));
            if ("0".equals(id)) {
                JsonObject f = new JsonObject();
                id = String.valueOf(nextId("favors", "FavorID"));
                f.addProperty("FavorID", id);
                f.addProperty("UserID", req.get("userID"));
                f.addProperty("Area", area);
                f.addProperty("DataID", req.get(idParam));
                table("favors").add(f);
            }
            JsonObject o = result(true, "收藏成功");
            o.addProperty("FavorID", id);
            return o;
        });
        on(area + "/RemoveUserFavor", req -> {
            String id = favorID(req.get("userID"), area, req.get(idParam));
            table("favors").remove(find("favors", "FavorID", id));
            JsonObject o = result(true, "已取消收藏");
            o.addProperty("FavorID", "0");
            return o;
        });
        on(area + "/GetUserFavorList", req -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject f : rows("favors", f -> area.equals(str(f, "Area")) && str(f, "UserID").equals(req.get("userID")))) {
                JsonObject row = find(table, idKey, str(f, "DataID"));
                if (row != null) {
                    list.add(0, row);
                }
            }
            return page(list, req);
        });
    }

    /** The comments on an item, newest first, with the author's and the replied author's captions. */
    public List<JsonObject> comments(String table, String key, String id) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : rows(table, c -> str(c, key).equals(id))) {
            JsonObject o = pick(c, "CommentID", "ReferID", "Comment", "AddTime", "UserID");
            JsonObject user = find("users", "UserID", str(c, "UserID"));
            o.add("Caption", user.get("Caption"));
            o.add("AvatarTS", user.get("AvatarTS"));
            JsonObject refer = find(table, "CommentID", str(c, "ReferID"));
            o.addProperty("ReferCaption", refer == null ? "" : str(find("users", "UserID", str(refer, "UserID")), "Caption"));
            list.add(o);
        }
        return newest(list);
    }

    /** Stores a comment (referID "0") or a reply (referID = the replied CommentID) on an item. */
    public JsonObject addComment(String table, String key, String id, Request req) {
        String comment = req.get("comment", "").trim();
        if (comment.isEmpty()) {
            return result(false, "评论内容不能为空");
        }
        if (find("users", "UserID", req.get("userID")) == null) {
            return result(false, "评论失败");
        }
        JsonObject c = new JsonObject();
        c.addProperty("CommentID", String.valueOf(nextId(table, "CommentID")));
        c.addProperty(key, id);
        c.addProperty("ReferID", req.get("referID", "0"));
        c.addProperty("UserID", req.get("userID"));
        c.addProperty("Comment", comment);
        c.addProperty("AddTime", now());
        table(table).add(c);
        return result(true, "评论成功");
    }

    /** Enrols the user in an item (an activity or a course) and answers the new EnrollID. */
    public JsonObject addEnroll(String table, String key, String id, String uid) {
        JsonObject e = new JsonObject();
        e.addProperty("EnrollID", String.valueOf(nextId(table, "EnrollID")));
        e.addProperty(key, id);
        e.addProperty("UserID", uid);
        e.addProperty("AddTime", now());
        table(table).add(e);
        JsonObject o = result(true, "报名成功");
        o.add("EnrollID", e.get("EnrollID"));
        return o;
    }

    /** The user's FavorID of an item, "0" when it is no favourite. */
    public String favorID(String uid, String area, String id) {
        List<JsonObject> list = rows("favors", f -> area.equals(str(f, "Area")) && str(f, "UserID").equals(uid)
                && str(f, "DataID").equals(id));
        return list.isEmpty() ? "0" : str(list.get(0), "FavorID");
    }

    public JsonArray table(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        return data.getAsJsonArray(name);
    }

    public List<JsonObject> rows(String table, Predicate<JsonObject> filter) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : table(table)) {
            if (filter.test(e.getAsJsonObject())) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    /** The first row whose key has the value (compared as text), or null. */
    public JsonObject find(String table, String key, String value) {
        List<JsonObject> list = rows(table, o -> value != null && value.equals(str(o, key)));
        return list.isEmpty() ? null : list.get(0);
    }

    /** One more than the largest numeric value of the key in the table. */
    public int nextId(String table, String key) {
        int max = 0;
        for (JsonElement e : table(table)) {
            try {
                max = Math.max(max, Integer.parseInt(str(e.getAsJsonObject(), key)));
            } catch (NumberFormatException ignored) {
            }
        }
        return max + 1;
    }

    public static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static JsonObject result(boolean result, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        o.addProperty("msg", msg);
        return o;
    }

    public static JsonObject state(int state, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("state", state);
        o.addProperty("msg", msg);
        return o;
    }

    /** A page of rows as the app reads it: state, totalPage (at least 1), totalRow, pageIndex, list. */
    public static JsonObject page(List<JsonObject> rows, Request req) {
        int pageIndex = req.getInt("pageIndex", 0);
        int pageSize = req.getInt("pageSize", 10);
        JsonArray list = new JsonArray();
        for (int i = pageIndex * pageSize; i < Math.min(rows.size(), (pageIndex + 1) * pageSize); i++) {
            list.add(rows.get(i));
        }
        JsonObject o = state(1, "");
        o.addProperty("totalPage", Math.max(1, (rows.size() + pageSize - 1) / pageSize));
        o.addProperty("totalRow", rows.size());
        o.addProperty("pageIndex", pageIndex);
        o.add("list", list);
        return o;
    }

    /** Newest first; of rows added in the same second, the later one first. */
    public static List<JsonObject> newest(List<JsonObject> list) {
        Collections.reverse(list);
        list.sort(Comparator.comparing((JsonObject o) -> str(o, "AddTime")).reversed());
        return list;
    }

    public static JsonArray array(List<JsonObject> rows) {
        JsonArray list = new JsonArray();
        rows.forEach(list::add);
        return list;
    }

    /** A copy of the row with only the keys given. */
    public static JsonObject pick(JsonObject row, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) {
            if (row.has(k)) {
                o.add(k, row.get(k));
            }
        }
        return o;
    }

    public static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h3>"
                + escape(title) + "</h3>" + body + "</body></html>";
    }

    public static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        byte[] body;
        String type;
        int status = 200;
        try {
            if (path.startsWith("res/")) {
                body = file(URLDecoder.decode(path.substring(4), "UTF-8"));
                type = "application/octet-stream";
                if (body == null) {
                    status = 404;
                    body = new byte[0];
                }
            } else {
                Endpoint endpoint = path.startsWith("api/") ? endpoints.get(path.substring(4)) : pages.get(path);
                if (endpoint == null) {
                    status = 404;
                    body = ("no such endpoint: " + path).getBytes(StandardCharsets.UTF_8);
                    type = "text/plain; charset=utf-8";
                } else {
                    Object answer;
                    synchronized (this) {
                        answer = endpoint.handle(request(ex));
                    }
                    type = answer instanceof JsonElement ? "application/json; charset=utf-8" : "text/html; charset=utf-8";
                    body = answer.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            type = "text/plain; charset=utf-8";
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized byte[] file(String path) throws IOException {
        if (uploads.containsKey(path)) {
            return uploads.get(path);
        }
        File f = new File(filesDir, path);
        if (f.isFile() && f.getCanonicalPath().startsWith(filesDir.getCanonicalPath())) {
            return Files.readAllBytes(f.toPath());
        }
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        File placeholder = new File(filesDir, "placeholder." + ext);
        return placeholder.isFile() ? Files.readAllBytes(placeholder.toPath()) : null;
    }

    private static Request request(HttpExchange ex) throws IOException {
        Request req = new Request();
        parseForm(ex.getRequestURI().getRawQuery(), req);
        byte[] body = readAll(ex.getRequestBody());
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), req);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), req);
        }
        return req;
    }

    private static void parseForm(String form, Request req) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            req.params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Request req) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (fileName != null) {
                req.files.put(name, new Upload(new String(fileName.getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8), bytes));
            } else if (name != null) {
                req.params.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static String attribute(String headers, String name) {
        int i = headers.indexOf(" " + name + "=\"");
        if (i < 0) {
            i = headers.indexOf(";" + name + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int start = i + name.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
